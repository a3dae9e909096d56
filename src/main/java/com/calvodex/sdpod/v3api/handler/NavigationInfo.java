/*
 * Describes the parent record a path reaches an entity through, chained to the parent's own
 * navigation through grandParentInfo. Handlers read its fields to narrow queries to the parent,
 * and getParentBean loads and keeps the parent record so validators can inspect it.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The parent record that a v3 path reaches an entity through (/api/v3/parents/{id}/children, or
 * /api/v3/parents/{id}/{field of the parent}): the parent entity and id, the parent's field that
 * leads to the child where the path names one, the child's field that holds the parent, and the
 * grandparent, if any.
 */
public class NavigationInfo
{
	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	private final Field parentField;
	/**
	 * The parent's own navigation, so reading the parent keeps each higher level's restriction.
	 */
	private final NavigationInfo grandParentInfo;
	/**
	 * Filled lazily by getParentBean, so it is not final.
	 */
	private EntityBeanObject parentBean;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, Field parentField, NavigationInfo grandParentInfo)
	{
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.parentField = parentField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity()
	{
		return parentEntity;
	}

	public Long getParentId()
	{
		return parentId;
	}

	/** The parent's field that leads to the child, or null where the path names the child entity. */
	public Field getRefField()
	{
		return refField;
	}

	/** The child's field that holds the parent's id. */
	public Field getParentField()
	{
		return parentField;
	}

	public NavigationInfo getGrandParentInfo()
	{
		return grandParentInfo;
	}

	/** The parent record, read once through the parent entity's handler. */
	public EntityBeanObject getParentBean() throws Exception
	{
		if (parentBean == null)
		{
			// The parent is read as a GET under the grandparent's navigation, so it is found only
			// within its own parent; no input body is given.
			APIRequest request = APIRequest.getInstance(new InputData(parentEntity, (org.json.JSONObject) null), grandParentInfo, true, EntityOperation.GET);
			request.entityId = parentId;
			// The parent entity's handler must extend AbstractEntityHandler for this cast. A
			// missing parent gives null, which is not kept, so the next call reads it again.
			parentBean = ((AbstractEntityHandler) parentEntity.getHandlerInstance()).getBean(request, parentId);
		}
		return parentBean;
	}
}
