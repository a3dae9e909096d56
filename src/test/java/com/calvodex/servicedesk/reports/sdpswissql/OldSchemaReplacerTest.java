/*
 * Checks OldSchemaReplacer, which takes SQL written for the old schema and yields newQuery plus an
 * isReplaced flag. start() boots the service-desk context, writes the file renaming user-defined
 * columns and seeds one vendor, organization, contact and site under id 4201. Each test rewrites a
 * query through replace(), compares the text exactly and runs it with firstValue against those
 * rows, so a rewrite that parses but reads the wrong table shows as a different value.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.calvodex.test.TestRows;

/**
 * Queries written for the old schema, rewritten by the rules of server/conf/old-schema-mapping.json
 * and run on PostgreSQL.
 */
class OldSchemaReplacerTest
{
	/**
	 * Lives in the server's log directory; the UDF column rename in the tests is read from it.
	 */
	private static final File UDF_FILE = new File(SDDataManager.getInstance().getLogDir(), "UserAdditionalFields.json");

	/**
	 * The chain from VendorDefinition through SDOrganization and SDOrgContactInfo to
	 * AaaContactInfo by which aci columns reach the vendor; shared so expected queries keep the
	 * same tail.
	 */
	private static final String VENDOR_JOINS = " FROM VendorDefinition vd LEFT JOIN SDOrganization org ON vd.VENDORID = org.ORG_ID"
		+ " LEFT JOIN SDOrgContactInfo oc ON org.ORG_ID = oc.ORG_ID LEFT JOIN AaaContactInfo aci ON oc.CONTACTINFO_ID = aci.CONTACTINFO_ID";

	@BeforeAll
	static void start() throws Exception
	{
		// No servlet context is passed; startup runs before the file is written and the rows are
		// seeded.
		new ServiceDeskStartupListener().contextInitialized(null);
		// Maps UDF_CHAR1 to UDF_SLINE_301.
		FileUtils.writeStringToFile(UDF_FILE, "{\"UDF_CHAR1\": \"UDF_SLINE_301\"}", StandardCharsets.UTF_8);
		// Every row uses id 4201 so all joins in the tests meet. The vendor's email differs from
		// the contact's, so the value read back shows which table a column came from.
		TestRows.put("VendorDefinition", "VENDORID", 4201L, "NAME", "Acme", "EMAILID", "sales@acme.test", "LANDLINE", "555-0100", "WEB_URL", "acme.test");
		TestRows.put("SDOrganization", "ORG_ID", 4201L, "NAME", "Acme", "DESCRIPTION", "Acme site");
		TestRows.put("SDOrgContactInfo", "ORG_ID", 4201L, "CONTACTINFO_ID", 4201L);
		TestRows.put("AaaContactInfo", "CONTACTINFO_ID", 4201L, "EMAILID", "old@acme.test");
		TestRows.put("SiteDefinition", "SITEID", 4201L, "NAME", "Acme site");
	}

	@AfterAll
	static void removeUdfFile()
	{
		UDF_FILE.delete();
	}

	@Test
	void oldSchemaQueriesAreRewrittenAndRun() throws Exception
	{
		OldSchemaReplacer vendor = replace("SELECT vd.NAME, aci.EMAILID, aci.LANDLINE, aci.WEB_URL" + VENDOR_JOINS + " WHERE vd.VENDORID = 4201");
		// Email, phone and web address are read from VendorDefinition itself once the chained
		// joins reach the vendor, so column 2 is the vendor's email, not the contact's.
		assertEquals("SELECT vd.NAME, vd.EMAILID, vd.LANDLINE, vd.WEB_URL" + VENDOR_JOINS + " WHERE vd.VENDORID = 4201", vendor.newQuery);
		assertTrue(vendor.isReplaced);
		assertEquals("sales@acme.test", firstValue(vendor.newQuery, 2));

		OldSchemaReplacer site = replace("SELECT s.SITENAME FROM SDSite s WHERE s.SITEID = 4201");
		// Table SDSite becomes SiteDefinition and its SITENAME column NAME, under the same alias.
		assertEquals("SELECT s.NAME FROM SiteDefinition s WHERE s.SITEID = 4201", site.newQuery);
		assertTrue(site.isReplaced);
		assertEquals("Acme site", firstValue(site.newQuery, 1));

		// A query already in the current schema comes back identical, with isReplaced false.
		String current = "SELECT s.NAME, org.NAME FROM SiteDefinition s JOIN SDOrganization org ON org.ORG_ID = s.SITEID WHERE s.SITEID = 4201";
		OldSchemaReplacer unchanged = replace(current);
		assertEquals(current, unchanged.newQuery);
		assertFalse(unchanged.isReplaced);
		assertEquals("Acme", firstValue(unchanged.newQuery, 2));
	}

	@Test
	void renamedTablesColumnsAndUserDefinedFieldsTakeTheirNewNames() throws Exception
	{
		// a column qualified by the old table's own name follows the table; the UDF column is renamed by UserAdditionalFields.json
		assertEquals("SELECT SiteDefinition.NAME, SiteDefinition.UDF_SLINE_301 FROM SiteDefinition", replace("SELECT SDSite.SITENAME, SDSite.UDF_CHAR1 FROM SDSite").newQuery);
		// a sub-query is rewritten by its own walk, and counts for the whole query
		OldSchemaReplacer subQuery = replace("SELECT v.NAME FROM VendorDefinition v WHERE v.VENDORID IN (SELECT s.SITEID FROM SDSite s)");
		assertEquals("SELECT v.NAME FROM VendorDefinition v WHERE v.VENDORID IN (SELECT s.SITEID FROM SiteDefinition s)", subQuery.newQuery);
		assertTrue(subQuery.isReplaced);
		assertEquals("Acme", firstValue(subQuery.newQuery, 1));
	}

	@Test
	void movedColumnIsReadThroughItsNewTableOnlyWhereTheQueryJoinsIt() throws Exception
	{
		String joins = " FROM SDOrganization o JOIN SDOrgContactInfo oc ON oc.ORG_ID = o.ORG_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = oc.CONTACTINFO_ID";
		OldSchemaReplacer moved = replace("SELECT o.NAME, o.EMAILID" + joins);
		// EMAILID moves to AaaContactInfo, joined here as c through SDOrgContactInfo, so the
		// contact's email is read.
		assertEquals("SELECT o.NAME, c.EMAILID" + joins, moved.newQuery);
		assertEquals("old@acme.test", firstValue(moved.newQuery, 2));

		// Without the joined table the same column stays as written.
		OldSchemaReplacer notJoined = replace("SELECT o.EMAILID FROM SDOrganization o");
		assertEquals("SELECT o.EMAILID FROM SDOrganization o", notJoined.newQuery);
		assertFalse(notJoined.isReplaced);
	}

	@Test
	void splitDeletedTableBecomesItsFirstTableWithTheOthersJoined() throws Exception
	{
		OldSchemaReplacer split = replace("SELECT SDOrgContact.NAME, SDOrgContact.CONTACTINFO_ID FROM SDOrgContact WHERE SDOrgContact.ORG_ID = 4201");
		// SDOrgContact becomes SDOrganization under the old name as alias; its other table joins
		// as SDOrgContact_SDOrgContactInfo on ORG_ID, and each column moves to the table that
		// holds it.
		assertEquals("SELECT SDOrgContact.NAME, SDOrgContact_SDOrgContactInfo.CONTACTINFO_ID FROM SDOrganization SDOrgContact LEFT JOIN SDOrgContactInfo SDOrgContact_SDOrgContactInfo"
			+ " ON SDOrgContact.ORG_ID = SDOrgContact_SDOrgContactInfo.ORG_ID WHERE SDOrgContact.ORG_ID = 4201", split.newQuery);
		assertTrue(split.isReplaced);
		// CONTACTINFO_ID 4201 comes through the added join.
		assertEquals("4201", firstValue(split.newQuery, 2));
	}

	@Test
	void splitTableJoinsItsNewTableOnceBeforeTheJoinsThatUseIt() throws Exception
	{
		OldSchemaReplacer split = replace("SELECT s.NAME, s.DESCRIPTION FROM SiteDefinition s JOIN SDOrganization o ON o.DESCRIPTION = s.DESCRIPTION");
		// s.DESCRIPTION moves to SDOrganization, joined once as s_SDOrganization on SITEID =
		// ORG_ID ahead of the written JOIN, whose ON clause then refers to the new alias.
		assertEquals("SELECT s.NAME, s_SDOrganization.DESCRIPTION FROM SiteDefinition s LEFT JOIN SDOrganization s_SDOrganization ON s.SITEID = s_SDOrganization.ORG_ID"
			+ " JOIN SDOrganization o ON o.DESCRIPTION = s_SDOrganization.DESCRIPTION", split.newQuery);
		assertTrue(split.isReplaced);
		// Reads the organization's description through the added alias.
		assertEquals("Acme site", firstValue(split.newQuery, 2));
	}

	@Test
	void deletedTableIsReplacedBySubQueryUnderItsAlias() throws Exception
	{
		OldSchemaReplacer replaced = replace("SELECT vc.VENDORNAME, vc.EMAILID FROM VendorContacts vc WHERE vc.VENDORID = 4201");
		// The deleted VendorContacts becomes a sub-query over VendorDefinition that renames NAME
		// to VENDORNAME and keeps the alias vc, so the outer query stays as written.
		assertEquals("SELECT vc.VENDORNAME, vc.EMAILID FROM (SELECT VENDORID, NAME AS VENDORNAME, EMAILID FROM VendorDefinition) vc WHERE vc.VENDORID = 4201", replaced.newQuery);
		assertTrue(replaced.isReplaced);
		assertEquals("sales@acme.test", firstValue(replaced.newQuery, 2));
	}

	@Test
	void vendorAliasesAreTakenOnlyFromTheQueryAtHand() throws Exception
	{
		// Its result is discarded; it only leaves a vendor query's aliases behind for the next
		// call to ignore.
		replace("SELECT aci.EMAILID" + VENDOR_JOINS);
		// org stood for VendorDefinition in the query before, not in this one
		assertEquals("SELECT org.NAME FROM SDOrganization org", replace("SELECT org.NAME FROM SDOrganization org").newQuery);
		// without the join from SDOrganization to SDOrgContactInfo, AaaContactInfo does not reach the vendor
		String unchained = "SELECT aci.EMAILID FROM VendorDefinition vd LEFT JOIN SDOrganization org ON vd.VENDORID = org.ORG_ID LEFT JOIN AaaContactInfo aci ON org.ORG_ID = aci.CONTACTINFO_ID";
		// The chain skips SDOrgContactInfo, so the aci column stays as written.
		assertEquals(unchained, replace(unchained).newQuery);
	}

	private static OldSchemaReplacer replace(String query) throws Exception
	{
		// A new replacer per query; replace() returns the replacer whose newQuery and isReplaced
		// the tests read.
		return new OldSchemaReplacer(query).replace();
	}

	/** The first row's value in the column, so the rewritten query is shown to run. */
	private static String firstValue(String query, int column) throws Exception
	{
		// Fails when the query returns no rows; columns count from 1 and getString returns numbers
		// as text, so 4201 reads as "4201".
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement(); ResultSet rows = statement.executeQuery(query))
		{
			assertTrue(rows.next(), query);
			return rows.getString(column);
		}
	}
}
