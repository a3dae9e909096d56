/*
 * Tests links between records of a solutions-to-topics module relationship, made from either side
 * through each module's relationship path. Setup creates the relationship under a unique suffix
 * along with three solutions and three topics, and each test uses its own indexes so their links
 * do not overlap. A link is posted under the relationship's name with a destination id. The
 * response always shows the far record, while the stored row always keeps the solution as source
 * and the topic as destination. Searches from the destination side filter on the far end's fields,
 * and the relationship is deleted after all tests.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestServer;

class InstanceRelationshipTest
{
	/**
	 * Index i holds the id of the solution or topic with that number in its title. The first test
	 * uses 0 and 1 and the second uses 2.
	 */
	private static final String[] SOLUTIONS = new String[3];
	private static final String[] TOPICS = new String[3];
	private static String suffix;
	private static JSONObject relationship;
	private final HttpClient client = TestServer.client();

	@BeforeAll
	static void modulesRelated() throws Exception
	{
		TestServer.start();
		HttpClient client = TestServer.client();
		// Base-36 text of nanoTime gives this run's titles and relationship names a unique suffix,
		// so records from other runs do not match.
		suffix = Long.toString(System.nanoTime(), 36);
		relationship = ModuleRelationshipListenerTest.relationship(client, suffix);
		for (int i = 0; i < 3; i++)
		{
			SOLUTIONS[i] = new JSONObject(TestServer.v3(client, "POST", "solutions", "{\"solution\":{\"title\":\"Solution " + i + " " + suffix + "\"}}", "authtoken", ModuleRelationshipListenerTest.KEY).body())
					.getJSONObject("solution").getString("id");
			TOPICS[i] = new JSONObject(TestServer.v3(client, "POST", "topics", "{\"topic\":{\"name\":\"Topic " + i + " " + suffix + "\"}}", "authtoken", ModuleRelationshipListenerTest.KEY).body())
					.getJSONObject("topic").getString("id");
		}
	}

	@AfterAll
	static void relationshipDeleted() throws Exception
	{
		// The response is not checked; deleting the relationship also drops its association table,
		// as ModuleRelationshipListenerTest asserts.
		TestServer.v3(TestServer.client(), "DELETE", "module_relationships/" + relationship.getString("id"), null, "authtoken", ModuleRelationshipListenerTest.KEY);
	}

	/** Links from the record's side: module plural name, record id, its field of the relationship. */
	private JSONObject link(String path, String destinationId, int expectedStatus) throws Exception
	{
		// The body looks like {"solution_topics_<suffix>": {"destination": {"id": ...}}}, keyed by
		// the relationship's name.
		String input = new JSONObject().put(relationship.getString("name"), new JSONObject().put("destination", new JSONObject().put("id", destinationId))).toString();
		HttpResponse<String> response = TestServer.v3(client, "POST", path, input, "authtoken", ModuleRelationshipListenerTest.KEY);
		// The response body is the failure message, so a wrong status shows the server's reason.
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return new JSONObject(response.body()).getJSONObject(relationship.getString("name"));
	}

	private JSONObject search(String path, String variable, String value, int expectedStatus) throws Exception
	{
		// Builds a single "is" condition on one field, for example destination.title is "Solution
		// 2 <suffix>".
		String input = new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONObject().put("field", variable).put("condition", "is").put("value", value))).toString();
		HttpResponse<String> response = TestServer.v3(client, "GET", path, input, "authtoken", ModuleRelationshipListenerTest.KEY);
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	@Test
	void linksFromEitherSideAreStoredSourceFirstAndShowTheFarEnd() throws Exception
	{
		JSONObject fromSource = link("solutions/" + SOLUTIONS[0] + "/explained_topics_" + suffix, TOPICS[0], 201);
		// From the solution side the far end is a topic, and the association type shows its
		// forward name, Explains.
		assertEquals(TOPICS[0] + " topic Explains " + suffix, fromSource.getJSONObject("destination").getString("id") + " " + fromSource.getJSONObject("destination").getJSONObject("entity").getString("name")
				+ " " + fromSource.getJSONObject("association_type").getString("name"));
		JSONObject fromDestination = link("topics/" + TOPICS[1] + "/explaining_solutions_" + suffix, SOLUTIONS[1], 201);
		// From the topic side the far end is the solution, and the type shows its inverse name,
		// Explained by.
		assertEquals(SOLUTIONS[1] + " solution Explained by " + suffix, fromDestination.getJSONObject("destination").getString("id") + " " + fromDestination.getJSONObject("destination").getJSONObject("entity").getString("name")
				+ " " + fromDestination.getJSONObject("association_type").getString("name"));

		Map<String, String> stored = new HashMap<>();
		Iterator<Row> rows = ResourcesUtil.getInstance().get(relationship.getString("table_name"), null).getRows(relationship.getString("table_name"));
		// Maps source to destination. A source with two rows would keep only the last, but each
		// solution here has one link.
		rows.forEachRemaining(row -> stored.put(row.get("SOURCE_INSTANCE_ID").toString(), row.get("DESTINATION_INSTANCE_ID").toString()));
		// Both rows have the solution as SOURCE_INSTANCE_ID, including the link made from the
		// topic's side.
		assertEquals(TOPICS[0] + " " + TOPICS[1], stored.get(SOLUTIONS[0]) + " " + stored.get(SOLUTIONS[1]));

		// Without a destination a link is refused from the destination side too (by the validator's swap of the ends).
		String noDestination = new JSONObject().put(relationship.getString("name"), new JSONObject()).toString();
		HttpResponse<String> refused = TestServer.v3(client, "POST", "topics/" + TOPICS[0] + "/explaining_solutions_" + suffix, noDestination, "authtoken", ModuleRelationshipListenerTest.KEY);
		assertEquals(400, refused.statusCode(), refused.body());
	}

	@Test
	void farEndVariablesFromTheDestinationSideNameTheSourceModulesFields() throws Exception
	{
		String fromDestination = "topics/" + TOPICS[2] + "/explaining_solutions_" + suffix;
		link(fromDestination, SOLUTIONS[2], 201);
		// From the topic side, destination means the solution, so its title finds SOLUTIONS[2].
		JSONObject found = search(fromDestination, "destination.title", "Solution 2 " + suffix, 200);
		assertEquals(SOLUTIONS[2], found.getJSONArray(relationship.getString("name")).getJSONObject(0).getJSONObject("destination").getString("id"));
		// Solution 1 is linked only to topic 1, so the same search under topic 2 returns an empty
		// list.
		assertEquals(0, search(fromDestination, "destination.title", "Solution 1 " + suffix, 200).getJSONArray(relationship.getString("name")).length());
		// From the solution side the destination is a topic, and the same title variable is
		// refused with 400.
		JSONObject refused = search("solutions/" + SOLUTIONS[2] + "/explained_topics_" + suffix, "destination.title", "Solution 2 " + suffix, 400);
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}
}
