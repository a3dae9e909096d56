/*
 * Checks that opening a bell notification through redirectModuleUrl does three things: it marks
 * the user's notification read, sets the PORTALID cookie to the request's helpdesk, and answers
 * 302 with the request view as the target. The rows form a chain: notification 8822 points at work
 * order 8821, which belongs to helpdesk 2, where user 1 is a technician.
 */
package com.calvodex.servicedesk.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

class DynamicNotificationActionTest
{
	@Test
	void openingABellNotificationMarksItReadSwitchesPortalAndRedirects() throws Exception
	{
		TestServer.start();
		TestRows.put("HelpDeskDetails", "HELPDESKID", 2L, "NAME", "HR Helpdesk");
		TestRows.put("PortalUsers", "HELPDESKID", 2L, "USERID", 1L, "ISTECHNICIAN", true);
		TestRows.put("WorkOrder", "WORKORDERID", 8821L, "HELPDESKID", 2L);
		TestRows.put("DynamicNotifications", "DYNAMICNOTIFICATIONID", 8822L, "MODULE", "Request", "MODULEID", 8821L, "NOTIFY_TYPE", "req-assign");
		// ISREAD starts false, so the check at the end shows that the action set it.
		TestRows.put("UserNotifications", "DYNAMICNOTIFICATIONID", 8822L, "USERID", 1L, "ISREAD", false);
		try
		{
			HttpClient client = TestServer.client();
			TestServer.signIn(client, "administrator", "admin");
			HttpResponse<String> response = TestServer.get(client, "/DynamicNotification.do?method=redirectModuleUrl&notifyType=req-assign&moduleId=8821&dynamicNotifId=8822");

			assertEquals(302, response.statusCode());
			// The Location header ends with the view of work order 8821, the MODULEID of the
			// notification.
			assertTrue(response.headers().firstValue("Location").get().endsWith("/WorkOrder.do?woMode=viewWO&woID=8821"));
			// The portal switch shows up as a PORTALID=2 cookie, helpdesk 2 being the work order's
			// portal.
			assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("PORTALID=2")));
			assertTrue(ResourcesUtil.getInstance().get("UserNotifications", new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), 8822L, QueryConstants.EQUAL))
					.getRow("UserNotifications").getBoolean("ISREAD"));
		}
		finally
		{
			// Helpdesk 2 and its membership are removed so later tests in the same database do not
			// see a second portal.
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), 2L, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), 2L, QueryConstants.EQUAL));
		}
	}
}
