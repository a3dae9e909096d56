/*
 * Carries one write's type, both records, the changed fields and the request to each listener. All
 * of these are fixed at construction.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What a listener is told of a write: the record before (read only) and after, the changed fields, the call.
 */
public class EntityEvent
{
	private final EventType type;
	/**
	 * May be null; the listeners shown fall back to old_ro_beanobj when it is.
	 */
	public final EntityBeanObject new_beanobj;
	public final EntityBeanObject old_ro_beanobj;
	public final Map<String, FieldDiff> differingValues;
	public final APIRequest request;

	/**
	 * The parameters come old first, then new, the reverse of the field declarations.
	 */
	public EntityEvent(EventType type, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, APIRequest request)
	{
		this.type = type;
		this.old_ro_beanobj = oldBean;
		this.new_beanobj = newBean;
		this.differingValues = differingValues;
		this.request = request;
	}

	public EventType getType()
	{
		return type;
	}

	public NavigationInfo getNavigationInfo()
	{
		// Read from the request each time, not stored on the event.
		return request.navigationInfo;
	}
}
