/*
 * Checks three pieces of custom-module and form handling against rows seeded in the test database:
 * the detail object built from an entity row, layout parsing that rejects a repeated field, and
 * binding request values through a form bean into a DataObject. The @BeforeAll method starts the
 * shared web server and writes every row the test reads, so it has to run first. TicketForm is the
 * bean that SDFormUtil fills and reads back. Its UDF table name matches the table of the seeded
 * ColumnAliases row, and that is the table the last assertion reads.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

public class CustomModuleLayoutFormTest
{
	/**
	 * Form bean for the binding step: title is the plain property, and getUDFTableName names
	 * UDF_FormTest, the table that the ColumnAliases row for Shift points at.
	 */
	public static class TicketForm extends SDPBaseForm
	{
		private Object title;

		public Object getTitle()
		{
			return title;
		}

		public void setTitle(Object title)
		{
			this.title = title;
		}

		@Override
		public String getUDFTableName()
		{
			return "UDF_FormTest";
		}
	}

	@BeforeAll
	static void rows() throws Exception
	{
		TestServer.start();
		// TestRows.put first deletes any row with the same first-column value, so a rerun on the
		// same database replaces these rows instead of duplicating them. Entity 9441 gets a
		// permission row and a sub-entity mapping, and 9442 gets neither, which the null
		// permission check relies on.
		TestRows.put("EntityDefinition", "ENTITY_ID", 9441L, "API_NAME", "cm_vehicle", "API_PLURAL_NAME", "cm_vehicles", "DISPLAY_NAME", "Vehicle", "CATEGORY_ID", 2L, "STATUS_ID", 2L, "ICON", 12L);
		TestRows.put("EntityDefinition", "ENTITY_ID", 9442L, "API_NAME", "cm_vehicle_part", "CATEGORY_ID", 2L, "STATUS_ID", 2L, "ENTITY_TYPE", "sub_entity");
		TestRows.put("ModuleConfiguration", "ID", 9447L, "ENTITY_ID", 9441L, "NAME", "permission", "VALUE", "{\"add\":[\"SDAdmin\"]}");
		TestRows.put("SubEntityMapping", "MAPPING_ID", 9446L, "NAME", "parts", "SUB_ENTITY_ID", 9442L, "PARENT_ENTITY_ID", 9441L, "IS_COLLECTION", true, "HELPDESKID", 1L);
		// The test later expects the form value Night in UDF_FormTest.UDF_CHAR1, the column this
		// alias row names; the two UDFPickList rows give the alias its options Day and Night.
		TestRows.put("ColumnAliases", "COLUMNALIASESID", 9443L, "ALIASNAME", "Shift", "FIELD_TYPE", "Pick List", "TABLENAME", "UDF_FormTest", "COLUMNNAME", "UDF_CHAR1");
		TestRows.put("UDFPickList", "PICKLISTID", 9444L, "FIELD_ID", 9443L, "VALUE", "Day");
		TestRows.put("UDFPickList", "PICKLISTID", 9445L, "FIELD_ID", 9443L, "VALUE", "Night");
	}

	@Test
	void moduleDetailsLayoutAndFormBinding() throws Exception
	{
		SDModuleDetail module = CustomModuleUtil.getModuleDetails(9441L);
		// similar compares JSON content without regard to key order, so the expected string only
		// needs the same keys and values.
		assertTrue(new JSONObject("{\"icon\":12,\"is_default\":false,\"name\":\"cm_vehicle\",\"display_name\":\"Vehicle\",\"id\":9441,\"api_plural_name\":\"cm_vehicles\"}").similar(module.getModuleDetailAsJSON()));
		assertNotNull(module.getModulePermission());
		assertNull(CustomModuleUtil.getModuleDetails(9442L).getModulePermission());
		assertEquals(1, module.getSubEntities().size());
		// Goes through the HTTP API with an authtoken header; the module list must include the
		// seeded cm_vehicle and no "solution" entry.
		String customModules = TestServer.v3(TestServer.client(), "GET", "custom_modules", "{\"list_info\":{\"row_count\":100}}", "authtoken", "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D").body();
		assertTrue(customModules.contains("\"cm_vehicle\"") && !customModules.contains("\"solution\""), customModules);

		// shift appears in two sections, once as udf_fields.shift and once bare; the expected
		// error names only "shift", so the parser is expected to treat both spellings as one
		// field.
		JSONObject layout = new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("fields", new JSONArray().put(new JSONObject().put("name", "udf_fields.shift")).put(new JSONObject().put("name", "title"))))
				.put(new JSONObject().put("fields", new JSONArray().put(new JSONObject().put("name", "shift")))));
		SDPAPIException duplicate = assertThrows(SDPAPIException.class, () -> Layout.parse(layout));
		assertTrue(new JSONObject("{\"status_code\":4001,\"type\":\"failed\",\"message\":\"The layout has fields more than once.\",\"fields\":[\"shift\"]}").similar(duplicate.toMessageJSON()));

		TicketForm form = new TicketForm();
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, SDFormUtil.getInstance().loadMapToRequestWrapper(Map.of("title", "Flat tyre", "Shift", "Night"), false), Map.of("title", "Title", "Shift", "UDFValue"));
		// uvhPKColumn names the primary-key column, and each other entry maps Table:COLUMN to the
		// form property written there; the two row checks below read those columns back.
		Hashtable<String, Object> columns = new Hashtable<>(Map.of("uvhPKColumn", "Ticket:TICKETID", "Ticket:TITLE", "Title", "UDF_FormTest:UDF_CHAR1", "UDFValue"));
		DataObject ticket = SDFormUtil.getInstance().loadFormToDO(form, columns);
		assertEquals("Flat tyre", ticket.getRow("Ticket").get("TITLE"));
		assertEquals("Night", ticket.getRow("UDF_FormTest").get("UDF_CHAR1"));
	}
}
