/*
 * Declares the create, start, stop and destroy calls by which the interceptor service is managed,
 * with create receiving a DataObject.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;

/**
 * The life cycle of the service that reacts to committed database operations.
 */
public interface NotificationsHandleInterceptorMBean
{
	void create(DataObject serviceDO);

	void start();

	void stop();

	void destroy();
}
