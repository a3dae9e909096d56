/*
 * Maintains a Microsoft SQL Server database when the "MSSQL" UpdateDBStatistics setting is "on";
 * other servers only log completion. If REINDEX is enabled, it first lists every index by
 * fragmentation. Indexes above 30 percent are rebuilt, the rest are reorganized, and failures are
 * summed up in one system-log entry. It then runs sp_updatestats. Any statement that times out is
 * rerun with -1 as the timeout, and the measured duration plus a margin is saved as the new
 * configured timeout.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpdateDBStatisticsTask implements Task {

	/**
	 * Holds whichever timeout was read last; the anonymous transformer reads it for every ALTER
	 * INDEX.
	 */
	private int queryTimeOut;
	private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());

	@Override
	public void executeTask(TaskContext taskcontext) {
		logger.log(Level.INFO, "Update DBStatistics Task ---> executeTask() called ... ");
		String query = null;
		String params = null;
		String reindex = null;
		try {
			String dbName = ConnectionUtil.getActiveDBServer();
			reindex = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "REINDEX");
			// Only SQL Server is handled; for any other server the task just reaches the
			// completion log.
			if (("mssql").equalsIgnoreCase(dbName)) {
				params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL",
						"UpdateDBStatistics");

				// A missing setting makes this call throw, and the outer catch logs it.
				if (params.equalsIgnoreCase("on")) {
					// Reindexing is optional, but sp_updatestats below runs whenever the setting
					// is "on".
					if (reindex.equalsIgnoreCase("true")) {
						queryTimeOut = Integer.parseInt(StabilityGlobalConfigUtil.getInstance()
								.getStabilityConfigValue("MSSQL_ReIndex", "queryTimeOut"));
						// Collects the names of indexes whose ALTER INDEX failed, for the summary
						// entry.
						final List<String> list = new ArrayList<String>();
						// Returns every index of every table in the current database, most
						// fragmented first.
						query = "SELECT dbtables.[name] as 'Table', dbindexes.[name] as 'Index', indexstats.avg_fragmentation_in_percent as 'Fragmentation Ratio'"
								+ " FROM sys.dm_db_index_physical_stats (DB_ID(), NULL, NULL, NULL, NULL) AS indexstats"
								+ " INNER JOIN sys.tables dbtables on dbtables.[object_id] = indexstats.[object_id]"
								+ " INNER JOIN sys.schemas dbschemas on dbtables.[schema_id] = dbschemas.[schema_id]"
								+ " INNER JOIN sys.indexes AS dbindexes ON dbindexes.[object_id] = indexstats.[object_id]"
								+ " AND indexstats.index_id = dbindexes.index_id"
								+ " WHERE indexstats.database_id = DB_ID() AND dbtables.[name] like '%%'"
								+ " ORDER BY indexstats.avg_fragmentation_in_percent desc";

						SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<String>() {
							public String transform(DataSet ds) throws java.sql.SQLException {
								JSONObject result = new JSONObject();
								while (ds.next()) {

									Double fragRatio = (Double) ds.getValue("Fragmentation Ratio");
									String tableName = (String) ds.getValue("Table");
									String indexName = (String) ds.getValue("Index");
									// Above 30 means rebuild, anything else means reorganize; e.g.
									// 45.2 is rebuilt and 30.0 is reorganized.
									if (fragRatio > 30) {
										try {
											SDQueryExecutor.execUpdate(
													"ALTER INDEX " + indexName + " ON " + tableName + " REBUILD",
													queryTimeOut);
										} catch (java.sql.SQLTimeoutException ste) {
											// Rerun after a timeout and save the elapsed seconds
											// plus 10; e.g. 45,300 ms stores 55. The field is not
											// changed, so the remaining indexes in this run keep
											// the old timeout.
											try {
												long startTime = System.currentTimeMillis();
												SDQueryExecutor.execUpdate(
														"ALTER INDEX " + indexName + " ON " + tableName + " REBUILD",
														-1);
												long endTime = System.currentTimeMillis();
												StabilityGlobalConfigUtil.getInstance()
														.updateStabilityGlobalConfigValue("MSSQL_ReIndex", "queryTimeOut",
																Long.toString((endTime - startTime) / 1000 + 10));
											} catch (Exception e) {
												logger.log(Level.WARNING,
														"Could not update Timeout. Index Rebuild failed for Index: {0} Table: {1}",
														new Object[] { indexName, tableName });
												logger.log(Level.SEVERE, e.getMessage(), e);
												// A failed rerun or a failed config update counts
												// the index as failed.
												list.add(indexName);
											}
										} catch (Exception e) {
											// Errors other than a timeout are logged and the index
											// recorded; the loop goes on to the next index.
											logger.log(Level.SEVERE, e.getMessage(), e);
											list.add(indexName);
										}
									} else {
										try {
											SDQueryExecutor.execUpdate(
													"ALTER INDEX " + indexName + " ON " + tableName + " REORGANIZE",
													queryTimeOut);
										} catch (java.sql.SQLTimeoutException ste) {
											// Same recovery as the rebuild path: the elapsed
											// seconds plus 10 become the new timeout.
											try {
												long startTime = System.currentTimeMillis();
												SDQueryExecutor.execUpdate(
														"ALTER INDEX " + indexName + " ON " + tableName + " REORGANIZE",
														-1);
												long endTime = System.currentTimeMillis();
												StabilityGlobalConfigUtil.getInstance()
														.updateStabilityGlobalConfigValue("MSSQL_ReIndex", "queryTimeOut",
																Long.toString((endTime - startTime) / 1000 + 10));
											} catch (Exception e) {
												logger.log(Level.WARNING,
														"Could not update timeout. Index Reorganize failed for Index:{0} Table: {1}",
														new Object[] { indexName, tableName });
												logger.log(Level.SEVERE, e.getMessage(), e);
												list.add(indexName);
											}
										} catch (Exception e) {
											// A non-timeout reorganize failure is only recorded in
											// the list, without being logged.
											list.add(indexName);
										}
									}
								}
								return "";
							}
						});

						// One summary entry is written per run, listing every failed index name,
						// or reporting success.
						if (!list.isEmpty()) {
							populateSystemLog("Performance", "REINDEX", "ALTER INDEX failed for{" + list.toString() + "}", null, 1, 4);
						} else {
							populateSystemLog("Performance", "REINDEX", "ALTER INDEX completed successfully", null, 2,4);
						}
					}
					// Runs after reindexing even when some indexes failed, with its own timeout
					// setting.
					query = "sp_updatestats";
					queryTimeOut = Integer.parseInt(StabilityGlobalConfigUtil.getInstance()
							.getStabilityConfigValue("MSSQL", "queryTimeOut"));
					try {
						execQuery("Performance", "UpdateDBStatistics", query, queryTimeOut, true);
					} catch (java.sql.SQLTimeoutException ste) {
						// After a timeout, the rerun's seconds plus 300 become the new timeout;
						// e.g. 1,200,000 ms stores 1500.
						try {
							long startTime = System.currentTimeMillis();
							execQuery("Performance", "UpdateDBStatistics", query, -1, true);
							long endTime = System.currentTimeMillis();
							StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("MSSQL",
									"queryTimeOut", Long.toString((endTime - startTime) / 1000 + 300));
						} catch (Exception e) {
							logger.log(Level.WARNING, "Could not update Timeout. sp_updatestats failed.", ste);
						}
					}
				}
			}
                    // Reached for every server type unless an exception escapes above.
                    logger.log(Level.INFO, "UpdateDBStatistics Task completed successfully");
                } catch (Exception e) {
                    logger.log(Level.INFO, "Update DBStatistics Task Failed due to exception ", e);
                }
            }

	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO, "Update DBStatistics Task ---> stopTask() called ... ");
	}

	/**
	 * A query timeout is rethrown to the caller. Any other exception from execUpdate is caught here
	 * and written to the system log as a failure. It is not rethrown to the caller.
	 */
	public void execQuery(String module, String submodule, String query, int queryTimeOut, boolean printErrorlog) throws SQLTimeoutException {
		try {
			SDQueryExecutor.execUpdate(query, queryTimeOut);
			// The flag only controls the logger lines; a system-log entry is written either way.
			if (printErrorlog) {
				logger.log(Level.INFO, "UpdateDBStatistics Task :: {0} executed successfully", query);
			}
			populateSystemLog(module, submodule, "'" + query + "' executed successfully", null, 2, 4);
		} catch (SQLTimeoutException ste) {
			throw ste;
		} catch (Exception e) {
			if (printErrorlog) {
				logger.log(Level.INFO, "UpdateDBStatistics Task :: Error occurred when executing {0} ", query);
			}
			populateSystemLog(module, submodule, "Error occurred when executing '" + query + "'", e.getMessage(), 1,
					4);
		}
	}

	/**
	 * A failure to write the system log is only logged, so it never aborts the task.
	 */
	public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action) {
		try {
			ServiceDeskUtil.getInstance().populateSystemLog(module, submodule, message, cause, type, action);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error occurred when populating System Log.", ex);
		}
	}
}
