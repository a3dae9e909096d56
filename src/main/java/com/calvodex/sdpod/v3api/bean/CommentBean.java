/*
 * Adds typed access to a comment record on top of the JSON bean. Content and owner are read from
 * the JSON values, while mentions live in a plain field outside the JSON. The parent comment and
 * the record commented on come from the bean's parent reference and its navigation info.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

/**
 * A comment on a record: its content, the comment it replies to (parent), its owner (created_by),
 * and the users it mentions, which the call keeps with the bean.
 */
public class CommentBean extends EntityBeanObject
{
	/**
	 * Kept outside the JSON values, so it never appears in the bean's serialized form.
	 */
	private List<Long> mentions;

	public String getContent()
	{
		return optString("content", null);
	}

	public void setContent(String content)
	{
		put("content", content);
	}

	public List<Long> getMentions()
	{
		return mentions;
	}

	public void setMentions(List<Long> mentions)
	{
		this.mentions = mentions;
	}

	/** The comment this one replies to, or null. */
	public CommentBean getParentBean() throws Exception
	{
		EntityBeanObject parent = optJSONObject("parent") instanceof EntityBeanObject ? (EntityBeanObject) optJSONObject("parent") : null;
		// The parent is loaded by a fresh get call on the same entity with the parent's id, and
		// the response data is cast to CommentBean.
		return parent == null || parent.getId() == null ? null : (CommentBean) SDPAPIUtil.invokeGetAPI(entity.getName(), parent.getId(), null, null, true, true, false, null).er.getData();
	}

	public Long getCommentOwner()
	{
		// created_by may be a number or a string; its text is parsed, so a non-numeric value
		// throws NumberFormatException.
		return isNull("created_by") ? null : Long.valueOf(get("created_by").toString());
	}

	/** The name of the entity of the record commented on. */
	public String getParentEntity()
	{
		return parentInfo.getParentEntity().getName();
	}

	public Long getParentEntityId()
	{
		return parentInfo.getParentId();
	}

	public String getEntityOrRelationName()
	{
		return entity.getName();
	}
}
