/*
 * Hooks into the write of a comment entity at two points: beforeDBEvent changes the bean before it
 * is saved, and afterDBEvent acts on the saved bean. Other event types pass through untouched, and
 * the work is delegated to CommentUtil.
 */
package com.calvodex.servicedesk.comment;

import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener of comments: an added comment is owned by its caller; on add and update, the
 * mentions are checked before the write; after it, the mentioned users (and the owner of the
 * comment replied to) are notified and the custom triggers run.
 */
public class CommentListener implements EntityListener
{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		if (event.getType() == EventType.ADD)
		{
			// Set only on add, so an update does not change who made the comment.
			event.new_beanobj.put("created_by", event.request.userId);
		}
		if (event.getType() == EventType.ADD || event.getType() == EventType.UPDATE)
		{
			// Runs before the write, so whatever it changes on the new bean is what gets saved.
			CommentUtil.getInstance().handleMentions(event);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		if (event.getType() == EventType.ADD || event.getType() == EventType.UPDATE)
		{
			CommentBean bean = (CommentBean) event.new_beanobj;
			// A mutable list, because a reply adds a second type; mention notices are always sent.
			ArrayList<String> notificationTypes = new ArrayList<>(List.of("CommentMention"));
			// A parent bean marks the comment as a reply.
			if (bean.getParentBean() != null)
			{
				notificationTypes.add("CommentReply");
			}
			CommentUtil.getInstance().sendNotifications(bean, event.getNavigationInfo(), notificationTypes);
			CommentUtil.getInstance().handleCustomtriggers(event);
		}
	}
}
