/*
 * Starts the server, signs in, and seeds two sites, two manufacturers and four users with ids
 * 93101 to 93104 and names starting with "Select2"; the last two users are technicians. It then
 * queries the site, manufacturer and user select-tag actions with a JSONP callback and compares
 * the text entries in each answer. Lower-case searches show that matching ignores case, and an
 * unmatched phrase must give an empty list. The user lookup returns requesters by default and
 * technicians when filtered by site.
 */
package com.calvodex.select2.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestServer;

class Select2LookupTest
{
	/**
	 * Shared by every test so the session that records() signs in carries over to each lookup.
	 */
	private static final HttpClient CLIENT = TestServer.client();

	@BeforeAll
	static void records() throws Exception
	{
		TestServer.start();
		TestServer.signIn(CLIENT, "administrator", "admin");
		// Rows from earlier runs are removed first so the fixed ids can be inserted again.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SiteDefinition", "NAME"), "Select2*", QueryConstants.LIKE));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), "Select2*", QueryConstants.LIKE));
		// PortalUsers rows are removed before the AaaUser rows that share their ids.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PortalUsers", "USERID"), new Long[] {93101L, 93102L, 93103L, 93104L}, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long[] {93101L, 93102L, 93103L, 93104L}, QueryConstants.IN));
		// All seeded rows go into one DataObject and are added with a single call.
		DataObject data = ResourcesUtil.getInstance().constructDataObject();
		data.addRow(row("SiteDefinition", "SITEID", 93101L, "NAME", "Select2 North"));
		data.addRow(row("SiteDefinition", "SITEID", 93102L, "NAME", "Select2 South"));
		data.addRow(row("SoftwareManufacturer", "SWMANUFACTURERID", 93101L, "NAME", "Select2 Maker One"));
		data.addRow(row("SoftwareManufacturer", "SWMANUFACTURERID", 93102L, "NAME", "Select2 Maker Two"));
		String[] users = {"Select2 Ann", "Select2 Ben", "Select2 Tech Cy", "Select2 Tech Dee"};
		for (int i = 0; i < users.length; i++)
		{
			// 93101L + i gives 93101 to 93104 for Ann, Ben, Cy and Dee in turn.
			data.addRow(row("AaaUser", "USER_ID", 93101L + i, "FIRST_NAME", users[i]));
			Row portalUser = row("PortalUsers", "USERID", 93101L + i, "HELPDESKID", 1L);
			// i >= 2 makes Cy and Dee (93103 and 93104) technicians; Ann and Ben stay requesters.
			portalUser.set("ISTECHNICIAN", i >= 2);
			data.addRow(portalUser);
		}
		ResourcesUtil.getInstance().add(data);
	}

	private static Row row(String table, String column1, Object value1, String column2, Object value2)
	{
		Row row = new Row(table);
		row.set(column1, value1);
		row.set(column2, value2);
		return row;
	}

	/** The texts of the look-up's answer, which must be wrapped in the callback cb. */
	private static List<String> lookUp(String path) throws Exception
	{
		// Every path passed in already has a query string, so the callback is joined with "&".
		String body = TestServer.get(CLIENT, path + "&callback=cb").body();
		// The answer must be exactly the callback cb wrapped around a JSON array; otherwise the
		// body is shown.
		assertTrue(body.startsWith("cb([") && body.endsWith("])"), body);
		List<String> texts = new ArrayList<>();
		// substring(3, length - 1) drops the leading "cb(" and the trailing ")", so "cb([])"
		// becomes "[]".
		JSONArray entries = new JSONArray(body.substring(3, body.length() - 1));
		for (int i = 0; i < entries.length(); i++)
		{
			texts.add(entries.getJSONObject(i).getString("text"));
		}
		return texts;
	}

	@Test
	void sites() throws Exception
	{
		// The lower-case "select2" still finds both sites, North before South.
		assertEquals(List.of("Select2 North", "Select2 South"), lookUp("/CustomSelectTag.do?searchText=select2"));
		// "+" is a space in the query, so the search is "Select2 East", which matches nothing.
		assertEquals(List.of(), lookUp("/CustomSelectTag.do?searchText=Select2+East"));
	}

	@Test
	void manufacturers() throws Exception
	{
		assertEquals(List.of("Select2 Maker One", "Select2 Maker Two"), lookUp("/ManufacturerSelectTag.do?searchText=select2+maker"));
		assertEquals(List.of(), lookUp("/ManufacturerSelectTag.do?searchText=Select2+Nobody"));
	}

	@Test
	void requestersAndTechnicians() throws Exception
	{
		// Without a site filter, only the requesters Ann and Ben come back.
		assertEquals(List.of("Select2 Ann", "Select2 Ben"), lookUp("/UserSelectTag.do?searchText=select2"));
		// With isFilterBySite and siteId -1, only the technicians Cy and Dee come back.
		assertEquals(List.of("Select2 Tech Cy", "Select2 Tech Dee"), lookUp("/UserSelectTag.do?isFilterBySite=true&siteId=-1&searchText=select2"));
		assertEquals(List.of(), lookUp("/UserSelectTag.do?searchText=Select2+Nobody"));
	}
}
