/*
 * Records which tables each database commit touches while a v3 call runs. A static block
 * subscribes once to the persistence topic and appends each commit's sorted table list to a shared
 * list, but only while a volatile flag is raised. The test checks three cases: a refused create
 * commits nothing; a create writes association type, relationship, alias and mapping, then
 * category config, in that order; a delete removes the alias before the relationship and drops the
 * relationship's table definition.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.OperationInfo;
import com.calvodex.test.TestServer;

/**
 * The hooks of a v3 write in their order, seen through the module relationship's listener and
 * transformer: what the database is told, and when (the job scheduler's own writes aside).
 */
class V3PipelineHookOrderTest
{
	/**
	 * The messenger callback appends here while the test thread clears and copies it;
	 * copy-on-write lets that happen without locks, and callers get a copy so later commits can't
	 * change a returned answer.
	 */
	private static final List<List<String>> WRITES = new CopyOnWriteArrayList<>();
	/**
	 * Volatile so the callback thread sees each raise and drop at once; commits that arrive while
	 * it is false are ignored.
	 */
	private static volatile boolean recording;
	private final HttpClient client = TestServer.client();

	static
	{
		// Subscribed once per class load, so test instances never add a second listener. Commits
		// touching any table that starts with "Job" are skipped, so scheduler writes made during a
		// call don't change the expected order. Tables of one commit are sorted, so a commit of
		// EntityFieldMapping and ColumnAliases is recorded as [ColumnAliases, EntityFieldMapping].
		Messenger.subscribe(DataAccess.TOPIC, message -> {
			List<String> tables = ((OperationInfo) message).getTableNames();
			if (recording && tables.stream().noneMatch(table -> table.startsWith("Job")))
			{
				WRITES.add(tables.stream().sorted().toList());
			}
		}, false, null);
	}

	/** The tables written, in order, while the call runs (those of one commit sorted by name). */
	private List<List<String>> writes(String method, String path, String inputData, int expectedStatus) throws Exception
	{
		// Clearing before raising the flag keeps commits from earlier calls out of this call's
		// answer.
		WRITES.clear();
		recording = true;
		HttpResponse<String> response = TestServer.v3(client, method, path, inputData, "authtoken", ModuleRelationshipListenerTest.KEY);
		recording = false;
		// Checked only after recording stops, and with the body as the message, so a wrong status
		// shows the server's reply.
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return List.copyOf(WRITES);
	}

	@Test
	void validatorBeforeDBEventDatabaseAfterDBEventTransformer() throws Exception
	{
		// A create refused with 400 must commit nothing, because validation runs before any
		// database event.
		assertEquals(List.of(), writes("POST", "module_relationships", "{\"module_relationship\":{\"name\":\"refused\"}}", 400));

		// This call goes through relationship() rather than writes(), so the flag is raised by
		// hand; the list is already empty after the refused call, so it isn't cleared.
		recording = true;
		// The nanosecond time in base 36 gives every run a fresh name, so the create never clashes
		// with a relationship left by an earlier run.
		JSONObject relationship = ModuleRelationshipListenerTest.relationship(client, Long.toString(System.nanoTime(), 36));
		recording = false;
		assertEquals(List.of(List.of("AssociationType"), List.of("ModuleRelationship"), List.of("ColumnAliases", "EntityFieldMapping"), List.of("EntityCategoryConfig")), List.copyOf(WRITES));

		String id = relationship.getString("id");
		JSONObject seenFromTopics = new JSONObject(TestServer.v3(client, "GET", "modules/11/module_relationships/" + id, null, "authtoken", ModuleRelationshipListenerTest.KEY).body()).getJSONObject("module_relationship");
		assertEquals("topic topic true true", seenFromTopics.getJSONObject("created_in").getString("name") + " " + seenFromTopics.getJSONObject("source_module").getString("name")
				+ " " + seenFromTopics.getBoolean("is_inverse") + " " + seenFromTopics.getBoolean("is_custom"));

		// The delete commits two separate times: the alias first, then the relationship.
		assertEquals(List.of(List.of("ColumnAliases"), List.of("ModuleRelationship")), writes("DELETE", "module_relationships/" + id, null, 200));
		// After the delete, no table definition remains under the relationship's table name.
		assertNull(MetaDataUtil.getTableDefinitionByName(relationship.getString("table_name")));
	}
}
