/*
 * Tests the lifecycle of a module relationship through the v3 API and the metadata it leaves
 * behind. Creating a relationship between modules 10 and 11 gives a table named from the
 * relationship id, one relationship field per module in ColumnAliases, and an EntityCategoryConfig
 * row. Custom fields in the association category become columns of that table, and renaming a side
 * updates its alias. Deleting the relationship removes the table, the aliases and any custom
 * fields still in it. The relationship helper and KEY are shared with InstanceRelationshipTest.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestServer;

class ModuleRelationshipListenerTest
{
	/**
	 * Package-visible so InstanceRelationshipTest sends the same authtoken.
	 */
	static final String KEY = "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D";
	private final HttpClient client = TestServer.client();

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
	}

	private JSONObject call(String method, String path, String inputData, int expectedStatus) throws Exception
	{
		HttpResponse<String> response = TestServer.v3(client, method, path, inputData, "authtoken", KEY);
		// The response body is the failure message, so a wrong status shows the server's reason.
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/** A relationship of solutions (source) and topics, its sides named by the suffix; its record as the response gives it. */
	static JSONObject relationship(HttpClient client, String suffix) throws Exception
	{
		// The association type is added first because the relationship refers to it by id. Its
		// name and inverse name are the labels that links show from each side. The status is not
		// checked here; a failed add makes the getJSONObject below throw.
		HttpResponse<String> type = TestServer.v3(client, "POST", "association_types", new JSONObject().put("association_type", new JSONObject().put("name", "Explains " + suffix)
				.put("inverse_name", "Explained by " + suffix)).toString(), "authtoken", KEY);
		// The plural names become record paths, for example
		// solutions/<id>/explained_topics_<suffix> on the source side and
		// topics/<id>/explaining_solutions_<suffix> on the other.
		JSONObject relationship = new JSONObject().put("name", "solution_topics_" + suffix).put("source_module", new JSONObject().put("id", "10")).put("destination_module", new JSONObject().put("id", "11"))
				.put("association_type", new JSONObject().put("id", new JSONObject(type.body()).getJSONObject("association_type").getString("id")))
				.put("source_api_plural_name", "explained_topics_" + suffix).put("source_display_name", "Explained topics " + suffix)
				.put("destination_api_plural_name", "explaining_solutions_" + suffix).put("destination_display_name", "Explaining solutions " + suffix);
		HttpResponse<String> response = TestServer.v3(client, "POST", "module_relationships", new JSONObject().put("module_relationship", relationship).toString(), "authtoken", KEY);
		// A unique suffix keeps this add from colliding with relationships made by earlier calls.
		assertEquals(201, response.statusCode(), response.body());
		return new JSONObject(response.body()).getJSONObject("module_relationship");
	}

	/** The relationship's fields of the two modules: API name → display name and module. */
	private static Map<String, String> aliases(long relationshipId) throws Exception
	{
		// Map equality ignores order, so the TreeMap only keeps failure output sorted.
		Map<String, String> aliases = new TreeMap<>();
		Iterator<Row> rows = ResourcesUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), relationshipId, QueryConstants.EQUAL)).getRows("ColumnAliases");
		while (rows.hasNext())
		{
			Row alias = rows.next();
			// Each alias's COLUMNALIASESID is the FIELD_ID in EntityFieldMapping, which gives the
			// owning module. An entry reads, for example, "Explaining solutions <suffix> @11".
			Object module = ResourcesUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), alias.get("COLUMNALIASESID"), QueryConstants.EQUAL))
					.getFirstValue("EntityFieldMapping", "ENTITY_ID");
			aliases.put(alias.getString("API_NAME"), alias.getString("ALIASNAME") + " @" + module);
		}
		return aliases;
	}

	@Test
	void relationshipDefinedWithAFieldRenamedAndDeleted() throws Exception
	{
		String suffix = Long.toString(System.nanoTime(), 36);
		JSONObject relationship = relationship(client, suffix);
		long id = Long.parseLong(relationship.getString("id"));
		String table = relationship.getString("table_name");
		// The table name comes from the relationship id, so id 42 gives Association_42.
		assertEquals("Association_" + id, table);
		assertEquals(Map.of("explained_topics_" + suffix, "Explained topics " + suffix + " @10", "explaining_solutions_" + suffix, "Explaining solutions " + suffix + " @11"), aliases(id));
		assertNotNull(MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName("DESTINATION_INSTANCE_ID"));
		Row config = ResourcesUtil.getInstance().get("EntityCategoryConfig", new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), id, QueryConstants.EQUAL)).getRow("EntityCategoryConfig");
		// The three columns are compared as one string, so each value is checked as printed text.
		assertEquals(table + " 3 90", config.get("CURRENT_TABLE") + " " + config.get("CATEGORY_ID") + " " + config.get("MAX_FIELDS"));

		// A Single Line field in the association category, with the relationship id as its module,
		// must become a column of the association table.
		JSONObject field = call("POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("display_name", "Reviewed " + suffix).put("field_type", "Single Line")
				.put("category", new JSONObject().put("name", "association")).put("module", new JSONObject().put("id", String.valueOf(id)))).toString(), 201).getJSONObject("udf_field");
		assertEquals(table, field.getString("table_name"));
		assertNotNull(MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName(field.getString("column_name")));
		call("DELETE", "udf_fields/" + field.getString("id"), null, 200);

		// Only the source display name is sent. The alias keeps its API name and module and
		// changes only its display text.
		call("PUT", "module_relationships/" + id, new JSONObject().put("module_relationship", new JSONObject().put("source_display_name", "Topics " + suffix)).toString(), 200);
		assertEquals("Topics " + suffix + " @10", aliases(id).get("explained_topics_" + suffix));

		// This field is kept on purpose, so deleting the relationship must also remove fields
		// still in its table.
		String kept = call("POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("display_name", "Checked " + suffix).put("field_type", "Single Line")
				.put("category", new JSONObject().put("name", "association")).put("module", new JSONObject().put("id", String.valueOf(id)))).toString(), 201).getJSONObject("udf_field").getString("id");
		call("DELETE", "module_relationships/" + id, null, 200);
		// A null definition means the table is gone from the metadata.
		assertNull(MetaDataUtil.getTableDefinitionByName(table));
		assertEquals(Map.of(), aliases(id));
		// The kept field's alias row is deleted along with the relationship's own aliases.
		assertNull(ResourcesUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), Long.valueOf(kept), QueryConstants.EQUAL)).getRow("ColumnAliases"));
	}
}
