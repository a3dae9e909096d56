/*
 * Checks portal-scoped authorization over HTTP. A second help desk portal with id 2 is added
 * before the tests and deleted after them. The signed-in administrator must be refused on portal 2
 * both by the v3 API and by a web page, while portal 1 passes the filter.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestServer;

class ESMAuthorizationFilterTest
{
	@BeforeAll
	static void secondPortal() throws Exception
	{
		TestServer.start();
		// Deleting first lets the add succeed even if an interrupted run left a HelpDeskDetails
		// row with id 2.
		removeSecondPortal();
		DataObject portal = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("HelpDeskDetails");
		row.set("HELPDESKID", 2L);
		row.set("NAME", "HR Portal");
		portal.addRow(row);
		ResourcesUtil.getInstance().add(portal);
	}

	@AfterAll
	static void removeSecondPortal() throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), 2L, QueryConstants.EQUAL));
	}

	@Test
	void usersOutsideThePortalAreRefused() throws Exception
	{
		HttpClient client = TestServer.client();
		TestServer.signIn(client, "administrator", "admin");
		HttpResponse<String> api = TestServer.get(client, "/api/v3/requests?PORTALID=2");
		// The API refusal is a 403 whose JSON body carries its own status code in the first
		// message.
		assertEquals(403, api.statusCode());
		assertEquals(4002, new JSONObject(api.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		HttpResponse<String> page = TestServer.get(client, "/WOListView.do?PORTALID=2");
		// A page refusal is a redirect to the error page with the no-privilege message key, not an
		// error status.
		assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege"));
		// A 404 on portal 1 shows that the request got past authorization, unlike the refused
		// request on portal 2.
		assertEquals(404, TestServer.get(client, "/WOListView.do?PORTALID=1").statusCode());
	}
}
