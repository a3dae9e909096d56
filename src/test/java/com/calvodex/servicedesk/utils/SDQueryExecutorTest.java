/*
 * Runs SDQueryExecutor against the live database on GlobalConfig rows of category ExecutorTest,
 * which @BeforeAll resets to the single row First=one. The tests cover a raw query with a lambda
 * transformer, an update with a time limit, read-only and default connections refusing an INSERT,
 * and the cached DataObject path. Only the caching test adds a row (Second). The others filter on
 * PARAMETER = 'First' or read the first row sorted by parameter, so their assertions hold in any
 * run order.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.reports.utils.QueryAPITransformer;

class SDQueryExecutorTest
{
	@BeforeAll
	static void start() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		// Deleting the category first clears rows left by an earlier run, including Second, so the
		// caching test starts from one row.
		GlobalConfigUtil.getInstance().deleteGlobalconfigRow(null, "ExecutorTest");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("First", "ExecutorTest", "one");
	}

	@Test
	void queryWithTransformerAndTimedUpdate() throws Exception
	{
		// The lambda reads column 1 of the first row, or gives null when there is none; COUNT(*)
		// always returns exactly one row.
		String count = SDQueryExecutor.execQuery("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = 'ExecutorTest' AND PARAMETER = 'First'", ds -> ds.next() ? ds.getAsString(1) : null);
		assertEquals("1", count);
		// The second argument is the time limit, and the call returns the number of rows changed,
		// 1 here.
		assertEquals(1, SDQueryExecutor.execUpdate("UPDATE GlobalConfig SET PARAMVALUE = 'two' WHERE CATEGORY = 'ExecutorTest' AND PARAMETER = 'First'", 5));
		// pg_sleep(3) sleeps three seconds against a limit of 1, so the executor is expected to
		// cut it off with an SQLException; pg_sleep is a PostgreSQL function.
		assertThrows(SQLException.class, () -> SDQueryExecutor.execUpdate("SELECT pg_sleep(3)", 1));
	}

	@Test
	void readOnlyConnectionsRefuseWrites() throws Exception
	{
		// RETURNING 1 makes the INSERT yield a result set, so it can go through the query methods;
		// both calls are expected to refuse it before any row is stored.
		String insert = "INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER) VALUES (1, 'ExecutorTest', 'x') RETURNING 1";
		assertThrows(SQLException.class, () -> SDQueryExecutor.execReadOnlyQuery(insert, ds -> ds.next()));
		// The default query path is expected to run without insert rights: the database's
		// "permission denied" text comes back inside a RuntimeException.
		RuntimeException refused = assertThrows(RuntimeException.class, () -> SDQueryExecutor.execQuery(insert, QueryAPITransformer.getTransformer()));
		assertTrue(refused.getMessage().contains("permission denied"), refused.getMessage());
		JSONObject report = SDQueryExecutor.execQuery("SELECT PARAMETER FROM GlobalConfig WHERE CATEGORY = 'ExecutorTest' ORDER BY PARAMETER", QueryAPITransformer.getTransformer());
		assertEquals("First", report.getJSONArray("rows").getJSONArray(0).getString(0));
	}

	@Test
	void cachedResultIsClonedAndDroppedOnWrite() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ExecutorTest", QueryConstants.EQUAL));
		// With the third argument true, two identical calls still return distinct DataObjects, so
		// a caller can change one without changing what the cache holds.
		DataObject first = (DataObject) SDQueryExecutor.execQuery(query, SDQueryExecutor.SDDataObjectTransformer.getInstance(), true);
		DataObject second = (DataObject) SDQueryExecutor.execQuery(query, SDQueryExecutor.SDDataObjectTransformer.getInstance(), true);
		assertNotSame(first, second);
		assertEquals(1, second.size("GlobalConfig"));
		// Writing through GlobalConfigUtil is expected to drop the cached result, so the next
		// identical query sees both rows.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Second", "ExecutorTest", "two");
		DataObject third = (DataObject) SDQueryExecutor.execQuery(query, SDQueryExecutor.SDDataObjectTransformer.getInstance(), true);
		assertEquals(2, third.size("GlobalConfig"));
	}
}
