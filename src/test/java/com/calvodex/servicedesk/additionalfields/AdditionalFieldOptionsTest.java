/*
 * Drives the v3 udf_fields API over HTTP. The first test creates a Pick List field in the request
 * category and checks its column in the metadata and its ColumnAliases row. It then adds three
 * options with "High" as the default, checks an option's index and the field's default, sees an
 * over-long name refused, deletes all options and sees the field marked deleted. The second test
 * gives a category a full current table and checks that a new field goes to the next numbered
 * table and that the category's CURRENT_TABLE moves there.
 */
package com.calvodex.servicedesk.additionalfields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

class AdditionalFieldOptionsTest
{
	/**
	 * Sent as the authtoken with every v3 call in this class.
	 */
	private static final String KEY = "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D";
	private static String fieldId;
	private final HttpClient client = TestServer.client();

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
	}

	@AfterAll
	static void clean() throws Exception
	{
		// The field's option rows are removed before the field itself is deleted.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UDFPickList", "FIELD_ID"), Long.valueOf(fieldId), QueryConstants.EQUAL));
		TestServer.v3(TestServer.client(), "DELETE", "udf_fields/" + fieldId, null, "authtoken", KEY);
	}

	/**
	 * Every path called must answer with JSON, because the body is parsed whatever the status; a
	 * wrong status shows the body.
	 */
	private JSONObject call(String method, String path, String inputData, int expectedStatus) throws Exception
	{
		HttpResponse<String> response = TestServer.v3(client, method, path, inputData, "authtoken", KEY);
		assertEquals(expectedStatus, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	@Test
	void pickListFieldWithOptionsDefaultAndDeletion() throws Exception
	{
		// The nanosecond time in the display name keeps each run's field name distinct.
		JSONObject field = call("POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("display_name", "Priority " + System.nanoTime())
				.put("field_type", "Pick List").put("category", new JSONObject().put("name", "request"))).toString(), 201).getJSONObject("udf_field");
		fieldId = field.getString("id");
		String table = field.getString("table_name");
		String column = field.getString("column_name");
		// A pick list field gets a column named UDF_PICK followed by digits.
		assertTrue(column.matches("UDF_PICK\\d+"), column);
		assertNotNull(MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName(column));
		// The ColumnAliases row has the same id as the field, and it points at the field's table
		// and column.
		Row alias = ResourcesUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), Long.valueOf(fieldId), QueryConstants.EQUAL)).getRow("ColumnAliases");
		assertEquals(table + "." + column, alias.getString("TABLENAME") + "." + alias.getString("COLUMNNAME"));
		assertEquals("published", field.getJSONObject("status").getString("name"));

		String options = "udf_fields/" + fieldId + "/options";
		JSONArray ids = new JSONArray();
		// Options are created in this order, so ids holds Low at 0, High at 1 and Medium at 2.
		for (String name : new String[] {"Low", "High", "Medium"})
		{
			JSONObject option = new JSONObject().put("name", name);
			ids.put(call("POST", options, new JSONObject().put("option", "High".equals(name) ? option.put("default", true) : option).toString(), 201).getJSONObject("option").getString("id"));
		}
		// Medium, the third option created, has index "3", so indices count from 1 in order of
		// creation.
		assertEquals("3", call("GET", options + "/" + ids.getString(2), null, 200).getJSONObject("option").getString("index"));
		// The field's default value is High, the option posted with default true.
		assertEquals(ids.getString(1), call("GET", "udf_fields/" + fieldId, null, 200).getJSONObject("udf_field").getJSONObject("default_value").getString("id"));

		// 101 characters is one more than the 100 allowed, so the add is refused with 400 and this
		// message.
		JSONObject refused = call("POST", options, new JSONObject().put("option", new JSONObject().put("name", "x".repeat(101))).toString(), 400);
		assertEquals("An option name can have at most 100 characters.", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));

		// One DELETE with the ids array removes all three options; with none left, the field's
		// status becomes "deleted".
		call("DELETE", options, new JSONObject().put("ids", ids).toString(), 200);
		assertEquals("deleted", call("GET", "udf_fields/" + fieldId, null, 200).getJSONObject("udf_field").getJSONObject("status").getString("name"));
	}

	@Test
	void fieldOfAFullTableGoesToTheNextTable() throws Exception
	{
		// Category 9431 allows one column per table, and its current table UDF_FieldsTest1 already
		// has its one UDF column, so there is no room for a new field.
		TestRows.put("EntityCategory", "CATEGORY_ID", 9431L, "NAME", "fields_test", "MAX_COLUMNS", 1);
		TestRows.put("EntityCategoryConfig", "ID", 9432L, "CATEGORY_ID", 9431L, "CURRENT_TABLE", "UDF_FieldsTest1", "MAX_FIELDS", 10);
		// The full table is created directly through DataAccess with an ID key and one UDF_CHAR1
		// column.
		DataAccess.createTable(new TableDefinition("UDF_FieldsTest1", List.of(new ColumnDefinition("ID", "bigint", false, null), new ColumnDefinition("UDF_CHAR1", "character varying", true, null)),
				new PrimaryKeyDefinition(List.of("ID"))));
		try
		{
			JSONObject field = call("POST", "udf_fields", new JSONObject().put("udf_field", new JSONObject().put("display_name", "Plate").put("field_type", "Single Line")
					.put("category", new JSONObject().put("id", "9431"))).toString(), 201).getJSONObject("udf_field");
			// Deleted before the assertions so a failing assertion leaves no field behind.
			call("DELETE", "udf_fields/" + field.getString("id"), null, 200);
			// The field is placed in the next numbered table, UDF_FieldsTest2, as its first
			// character column.
			assertEquals("UDF_FieldsTest2.UDF_CHAR1", field.getString("table_name") + "." + field.getString("column_name"));
			// The category config now names the new table as current.
			assertEquals("UDF_FieldsTest2", ResourcesUtil.getInstance().get("EntityCategoryConfig", new Criteria(Column.getColumn("EntityCategoryConfig", "ID"), 9432L, QueryConstants.EQUAL))
					.getFirstValue("EntityCategoryConfig", "CURRENT_TABLE"));
		}
		finally
		{
			// Drops the table that the field created, using plain SQL, then removes its definition
			// from the metadata; IF EXISTS lets the cleanup run even when the table was never
			// made.
			try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement())
			{
				statement.execute("DROP TABLE IF EXISTS UDF_FieldsTest2");
			}
			MetaDataUtil.removeTableDefinition("UDF_FieldsTest2");
		}
	}
}
