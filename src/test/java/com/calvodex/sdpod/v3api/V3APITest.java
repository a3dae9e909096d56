/*
 * Checks the generic v3 record operations on association types over HTTP: add, read, update, paged
 * list and delete. It then runs the same add and read through the internal SDPAPIUtil calls,
 * without an HTTP request. Every name the test adds starts with V3, and all such types are deleted
 * before the test.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.TestServer;

class V3APITest
{
	static final String KEY = "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D";
	private final HttpClient client = TestServer.client();

	@BeforeAll
	static void clean() throws Exception
	{
		TestServer.start();
		// Clears association types whose names match V3*, which covers every name the test adds.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AssociationType", "NAME"), "V3*", QueryConstants.LIKE));
	}

	private JSONObject call(String method, String path, String inputData, int expectedStatus) throws Exception
	{
		HttpResponse<String> response = TestServer.v3(client, method, path, inputData, "authtoken", KEY);
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	@Test
	void recordsAddedReadUpdatedListedAndDeleted() throws Exception
	{
		JSONObject added = call("POST", "association_types", "{\"association_type\":{\"name\":\"V3 Depends on\",\"inverse_name\":\"V3 Required by\"}}", 201).getJSONObject("association_type");
		String id = added.getString("id");
		assertEquals("V3 Required by", call("GET", "association_types/" + id, null, 200).getJSONObject("association_type").getString("inverse_name"));
		assertEquals("blocked", call("PUT", "association_types/" + id, "{\"association_type\":{\"description\":\"blocked\"}}", 200).getJSONObject("association_type").getString("description"));
		call("POST", "association_types", "{\"association_type\":{\"name\":\"V3 Blocks\"}}", 201);

		// Both V3 types match the lower-case search. Sorted by name descending, "V3 Depends on"
		// comes before "V3 Blocks", so one row returns it and has_more_rows is true because Blocks
		// remains.
		JSONObject list = call("GET", "association_types", "{\"list_info\":{\"row_count\":1,\"sort_field\":\"name\",\"sort_order\":\"desc\",\"search_fields\":{\"name\":\"v3 \"}}}", 200);
		assertEquals("V3 Depends on", list.getJSONArray("association_types").getJSONObject(0).getString("name"));
		assertTrue(list.getJSONObject("list_info").getBoolean("has_more_rows"));

		call("DELETE", "association_types/" + id, null, 200);
		// A read after the delete must give 404.
		call("GET", "association_types/" + id, null, 404);

		// The internal add returns its result in er, and the id of the new record in entityId,
		// which is used for the read below.
		APIRequest internal = SDPAPIUtil.invokeAddAPI("association_type", null, new JSONObject().put("name", "V3 Internal"), 1L, false, false, false, false, null, false, false);
		assertEquals(201, internal.er.getFinalHttpStatusCode(EntityOperation.ADD));
		APIRequest read = SDPAPIUtil.invokeGetAPI("association_type", internal.entityId, null, 1L, false, false, false, null);
		assertEquals("V3 Internal", read.er.getData().getString("name"));
	}
}
