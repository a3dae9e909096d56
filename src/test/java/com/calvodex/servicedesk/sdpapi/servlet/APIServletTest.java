/*
 * Drives the v1 API servlet by form posts: call() builds the form, operation() unwraps the answer
 * in XML or JSON, and statusCode() and records() read from it. clean() deletes configuration items
 * whose type matches "V1 *" so counts start from none. The tests then add, read, update and delete
 * items of type V1 Server and check refusals by status code.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestServer;

class APIServletTest
{
	/**
	 * Sent as TECHNICIAN_KEY.
	 */
	static final String KEY = "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D";
	/**
	 * Criteria selecting every item of type V1 Server, used by the reads.
	 */
	static final String BY_TYPE = "<?xml version=\"1.0\"?><API version=\"1.0\"><criteria><type>V1 Server</type></criteria></API>";
	private final HttpClient client = TestServer.client();

	@BeforeAll
	static void clean() throws Exception
	{
		TestServer.start();
		// The LIKE pattern "V1 *" clears items of the test type that exist before the tests, so
		// the counts below are exact.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CIDetails", "CITYPE"), "V1 *", QueryConstants.LIKE));
	}

	/** A v1 call of the path; input (may be null) goes as INPUT_DATA, key null leaves it out. */
	private String call(String path, String operation, String input, String key, String format) throws Exception
	{
		// Each optional part is left out when null; the input is URL-encoded in UTF-8 so XML
		// markup survives the form body.
		String form = "format=" + format + (operation == null ? "" : "&OPERATION_NAME=" + operation) + (key == null ? "" : "&TECHNICIAN_KEY=" + key)
				+ (input == null ? "" : "&INPUT_DATA=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
		return TestServer.post(client, path, form).body();
	}

	/** The operation element of an answer in XML (or JSON). */
	private static JSONObject operation(String body)
	{
		// A JSON answer starts with "{"; an XML answer is converted and sits inside API and
		// response.
		JSONObject answer = body.startsWith("{") ? new JSONObject(body) : XML.toJSONObject(body);
		return (answer.has("API") ? answer.getJSONObject("API").getJSONObject("response") : answer).getJSONObject("operation");
	}

	private static int statusCode(String body)
	{
		return operation(body).getJSONObject("result").getInt("statuscode");
	}

	private static JSONArray records(JSONObject operation)
	{
		Object records = operation.getJSONObject("Details").opt("record");
		// A single record arrives as an object instead of an array, so it is wrapped to give a
		// length of 1.
		return records instanceof JSONArray ? (JSONArray) records : new JSONArray().put(records);
	}

	@Test
	void configurationItemsAddedReadUpdatedAndDeleted() throws Exception
	{
		String added = call("/api/cmdb", "add", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><API version=\"1.0\"><records>"
				+ "<record><name>v1-web-01</name><type>V1 Server</type><description>Web server</description></record>"
				+ "<record><name>v1-db-01</name><type>V1 Server</type></record></records></API>", KEY, "xml");
		// Both records of the one add call are counted.
		assertEquals("2 record(s) added.", operation(added).getJSONObject("result").getString("message"));

		assertEquals(2, records(operation(call("/api/cmdb", "read", BY_TYPE, KEY, "xml"))).length());
		assertEquals(2, records(operation(call("/api/cmdb", "read", BY_TYPE, KEY, "json"))).length());

		call("/api/cmdb", "update", "<?xml version=\"1.0\"?><API version=\"1.0\"><criteria><name>v1-web-01</name></criteria>"
				+ "<record><description>Front web server</description></record></API>", KEY, "xml");
		call("/api/cmdb", "delete", "<?xml version=\"1.0\"?><API version=\"1.0\"><criteria><name>v1-db-01</name></criteria></API>", KEY, "xml");
		// After the update and delete only v1-web-01 remains, with its new description.
		JSONArray left = records(operation(call("/api/cmdb", "read", BY_TYPE, KEY, "json")));
		assertEquals(1, left.length());
		assertEquals("Front web server", left.getJSONObject(0).getString("description"));
	}

	@Test
	void missingKeyOrDataBadXmlAndUnknownModulesAreRefused() throws Exception
	{
		// No key gives 3005, no input 3003, JSON input 3004, unclosed XML 3001 and the assets path
		// 3010.
		assertEquals(3005, statusCode(call("/api/cmdb", "read", BY_TYPE, null, "xml")));
		assertEquals(3003, statusCode(call("/api/cmdb", "read", null, KEY, "xml")));
		assertEquals(3004, statusCode(call("/api/cmdb", "read", "{\"criteria\":{}}", KEY, "xml")));
		assertEquals(3001, statusCode(call("/api/cmdb", "read", "<?xml version=\"1.0\"?><API version=\"1.0\"><criteria>", KEY, "xml")));
		assertEquals(3010, statusCode(call("/api/assets", "read", BY_TYPE, KEY, "json")));
	}
}
