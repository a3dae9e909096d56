/*
 * Runs the start-up database checks against the live schema and inspects what they leave behind.
 * The listener runs once to reach a known state, then again after an extra column is added to
 * DomainInfo; the analyzer's diff file in the log directory must report that column. A DomainInfo
 * row whose id is above the sequence's stored batch end must make the sequence checker raise that
 * batch end. Per-portal seed data must also resolve: exactly one PAM configuration for the
 * remember-me module, and approval configuration rows that all carry the default help desk id.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.test.TestRows;

class DatabaseChecksTest
{
	@Test
	void theStartReportsAnAlteredTableSequencesAreRaisedAndSeedValuesResolvePerPortal() throws Exception
	{
		// The first run settles the schema and the diff output, so the second run's diff reflects
		// only the added column.
		new ServiceDeskStartupListener().contextInitialized(null);
		SDQueryExecutor.execUpdate("ALTER TABLE DomainInfo ADD COLUMN IF NOT EXISTS TEST_NOTE VARCHAR(10)");
		// The column is dropped in finally, so it is removed even if the second start-up throws
		// and does not carry into later tests.
		try
		{
			new ServiceDeskStartupListener().contextInitialized(null);
		}
		finally
		{
			SDQueryExecutor.execUpdate("ALTER TABLE DomainInfo DROP COLUMN TEST_NOTE");
		}
		String diff = Files.readString(Path.of(SDDataManager.getInstance().getLogDir(), "DBAnalyzerDiff.txt"));
		// The whole line must match exactly, including the lower-cased table and column names, the
		// tab separators and the database type, so any change to the diff's layout fails here.
		assertTrue(diff.contains("domaininfo\t\tCOLUMN_EXTRA\t\ttest_note\t\t-\t\tcharacter varying(10)"), diff);

		TestRows.put("DomainInfo", "DOMAINID", 987654L, "DOMAINNAME", "SEQTEST");
		TestRows.put("SeqGenState", "SEQNAME", "domaininfo.DOMAINID", "SEQID", 987654L, "CURRENTBATCHEND", 5L);
		// SeqGenState says the batch ends at 5 while DOMAINID 987654 already exists, so the
		// checker must move CURRENTBATCHEND to at least 987654.
		IncorrectUVHValuesChecker.incorrectSeqValuesChanger(false);
		Row sequence = ResourcesUtil.getInstance().get("SeqGenState", new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), "domaininfo.DOMAINID", QueryConstants.EQUAL)).getRow("SeqGenState");
		assertTrue(sequence.getLong("CURRENTBATCHEND") >= 987654L);

		Long rememberMe = (Long) ResourcesUtil.getInstance().get("AaaPamModule", new Criteria(Column.getColumn("AaaPamModule", "NAME"), "RememberMeLoginModule", QueryConstants.EQUAL)).getRow("AaaPamModule").get("PAMMODULE_ID");
		assertEquals(1L, ResourcesUtil.getInstance().get("SDPamConf", new Criteria(Column.getColumn("SDPamConf", "PAMMODULE_ID"), rememberMe, QueryConstants.EQUAL)).size("SDPamConf"));
		Iterator<Row> approvalConfig = ResourcesUtil.getInstance().get("ApprovalConfig", null).getRows("ApprovalConfig");
		assertTrue(approvalConfig.hasNext());
		while (approvalConfig.hasNext())
		{
			// Every ApprovalConfig row is checked, not only the first; the assertTrue above fails
			// the test if the table is empty.
			assertEquals(MDHSettings.getInstance().getDefaultHelpdeskId(), approvalConfig.next().getLong("HELPDESKID"));
		}
	}
}
