/*
 * Command-line database maintenance, meant to run only while the application server is stopped.
 * main() learns the active database type and stores it in the shared static dbserver, which
 * ReindexDatabase and the final shutdown read. It then exits unless both the handshake check and
 * the ServerStatus row show the server as down, initializes persistence, and reindexes. On
 * postgres it follows with a VACUUM, whose outcome is written to the GlobalConfig IS_DB_CORRUPTED
 * flag; on mssql it follows with sp_updatestats. checkServerStatus stores the status it reads in
 * serverstatus, so main can explain a refusal.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBMaintenance {

	private static Logger logger = Logger.getLogger(DBMaintenance.class.getName());
	/**
	 * Set only in main; it must be "postgres" or "mssql" for ReindexDatabase to do any work.
	 */
	private static String dbserver= null;
	/**
	 * Resolved at class load; main retries in standalone mode if this yields null.
	 */
	private static String serverPath = SDDataManager.getInstance().getRootDir();
	
	/**
	 * Defaults to 3, the value treated as "down"; each successful checkServerStatus read
	 * overwrites it.
	 */
	private int serverstatus = 3;

	/**
	 * 
	 * @param status true|false
	 */
	public void setCorruptionstatus(boolean status) {
		// Writes the flag to PARAMVALUE of the GlobalConfig row with CATEGORY BACKUPSCHEDULE and
		// PARAMETER IS_DB_CORRUPTED. Errors are only logged, so the caller's vacuum result is
		// unaffected.
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig"); //No I18N
			
			Criteria globalConfigCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL, false);
			// Both conditions must match; if no such row exists, the update changes nothing.
			globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DB_CORRUPTED", QueryConstants.EQUAL, false));
			
			updateQuery.setUpdateColumn("PARAMVALUE", status);
			updateQuery.setCriteria(globalConfigCrit);
			ResourcesUtil.getInstance().update(updateQuery);
			logger.log(Level.INFO," Corruption status has been updatesd as {0}",new Object[]{status});
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while updating the corruption status");
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
	}

	/**
	 * "VA" runs VACUUM ANALYZE and "VF" runs VACUUM FULL, matched case-insensitively. Any other
	 * value runs nothing and returns false, and a null type throws NullPointerException from
	 * equalsIgnoreCase.
	 */
	public boolean VacuumDatabase(String type) {
		String query="VACUUM ANALYZE";
		boolean isVaccumCompleted = false;
		if(type.equalsIgnoreCase("VA")){
		logger.log(Level.INFO,"INFO: Going to Perform VACUUM ANALYZE");
		ConsoleOut.println(
				"*****************************************************************************************"); //No I18N
		ConsoleOut.println("INFO: Going to Perform VACUUM ANALYZE"); //No I18N
		ConsoleOut.println(
				"*****************************************************************************************"); //No I18N
		try{
			SDQueryExecutor.execUpdate(query);
			logger.log(Level.INFO,"VACUUM ANALYZE Completed");
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
			ConsoleOut.println("INFO: VACUUM ANALYZE Completed"); //No I18N
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
			isVaccumCompleted = true;
			// Success clears the corruption flag, and an SQLException sets it, so the flag follows
			// the latest vacuum.
			setCorruptionstatus(false);
		}
		catch(SQLException e) {
			logger.log(Level.SEVERE,"Exception while performing VACUUM ANALYZE , DB may be corrupted");
			logger.log(Level.SEVERE,e.getMessage(),e);
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
			ConsoleOut.println("SEVERE: Problem occurred while performing VACUUM ANALYZE, DB may be corrupted please contact support team. "); //No I18N
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N

			setCorruptionstatus(true);
		}
		}

		else if(type.equalsIgnoreCase("VF")) {
			query="VACUUM FULL";
			logger.log(Level.INFO,"INFO: Going to Perform VACUUM FULL");
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
			ConsoleOut.println("INFO: Going to Perform VACUUM FULL"); //No I18N
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
			try{
				SDQueryExecutor.execUpdate(query);
				logger.log(Level.INFO,"VACUUM FULL Completed");
				ConsoleOut.println(
						"*****************************************************************************************"); //No I18N
				ConsoleOut.println("INFO: VACUUM FULL Completed"); //No I18N
				ConsoleOut.println(
						"*****************************************************************************************"); //No I18N
				isVaccumCompleted = true;
				setCorruptionstatus(false);
			}
			catch(SQLException e) {
				logger.log(Level.SEVERE,"Exception while performing vacuum full");
				logger.log(Level.SEVERE,e.getMessage(),e);
				ConsoleOut.println(
						"*****************************************************************************************"); //No I18N
				ConsoleOut.println("SEVERE: Problem occurred while performing VACUUM FULL, DB may be corrupted please contact support team. "); //No I18N
				ConsoleOut.println(
						"*****************************************************************************************"); //No I18N
				setCorruptionstatus(true);
			}
		}

		return isVaccumCompleted;
	}

	/**
	 * Returns true only when every reindex statement succeeded. On postgres, "FULLDB" reindexes
	 * the whole database and any other non-null type reindexes table by table. On mssql, each
	 * index is rebuilt or reorganized by its fragmentation. Any other dbserver value prints the
	 * banner and returns false.
	 */
	public boolean ReindexDatabase(String type) {
		boolean isCompleted = false;
		logger.log(Level.INFO,"INFO: Going to Reindex on Database");
		ConsoleOut.println(
				"*****************************************************************************************"); //No I18N
		ConsoleOut.println("INFO: Going to Perform Reindex on Database"); //No I18N
		ConsoleOut.println(
				"*****************************************************************************************"); //No I18N
		// Depends on main having set dbserver first.
		if(dbserver.equals("postgres")){
			if(type.equals("FULLDB"))
			{
				// The database name comes from the DBName property of the active DB adapter.
				String query = "REINDEX DATABASE "+ RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("DBName");
				try{
					SDQueryExecutor.execUpdate(query);
					logger.log(Level.INFO,"Reindexing completed");
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
					ConsoleOut.println("INFO: Reindexing completed"); //No I18N
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
					isCompleted = true;
				}
				catch(SQLException e) {
					logger.log(Level.SEVERE,"Exception while reindexing the db");
					logger.log(Level.SEVERE,e.getMessage(),e);
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
					ConsoleOut.println("SEVERE: Problem occurred while Reindexing the database, DB may be corrupted please contact support team. "); //No I18N
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
				}

			}
			else
			{
				List tables=null;
				try{
					// Lists the tables flagged CREATETABLE, in TABLE_ORDER; only the table_name
					// column is read.
					String query = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=true order by TABLE_ORDER"; //No I18N
					tables = (List) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<List>() {

						@Override
						public List transform(DataSet ds) throws SQLException {
							List<String> list = new ArrayList<>();
							String tableName=null;
							while (ds.next()) {
								tableName = (String) ds.getValue("table_name");
								list.add(tableName);
							}
							return list;
						}

					});
				}catch(Exception e){
					logger.log(Level.SEVERE,"SEVERE :Problem wile getting tables from DB");
					// If the table list cannot be read, nothing is reindexed and the result is
					// false.
					return isCompleted;
				}


				List<String> failedTableList = new ArrayList<>();
				// Each table is reindexed separately, and a failure is recorded without stopping
				// the loop. For example, with 3 tables where 1 fails, the other 2 are still
				// reindexed, the failed name is printed, and the method returns false.
				for(int i=0;i<tables.size();i++){

					String tableName = (String)tables.get(i);

					String query = "REINDEX TABLE "+ tableName;

					ConsoleOut.println("INFO: Reindexing Table "+tableName); //No I18N

					try {
						SDQueryExecutor.execUpdate(query);
					} catch (SQLException e) {
						logger.log(Level.SEVERE,e.getMessage(),e);
						failedTableList.add(tableName);
					}
				}
				if(!failedTableList.isEmpty()){
					logger.log(Level.SEVERE,"Reindex failed for following index");

					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
					ConsoleOut.println("INFO: Reindex failed for following index"); //No I18N
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N

					for(int i=0;i<failedTableList.size();i++){
						ConsoleOut.println(failedTableList.get(i));
						logger.log(Level.INFO,failedTableList.get(i));
					}

					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
					ConsoleOut.println("SEVERE: Problem occurred while Reindexing the database, DB may be corrupted please contact support team. "); //No I18N
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N

				}
				else{
					isCompleted = true;
					logger.log(Level.INFO,"Reindexing completed");
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
					ConsoleOut.println("INFO: Reindexing completed"); //No I18N
					ConsoleOut.println(
							"*****************************************************************************************"); //No I18N
				}
			}
		}//sql server
		else if(dbserver.equals("mssql")){//Fragmentation information for the data and indexes of the table or view
			List<String> tables = new ArrayList<>();
			// Lists every index in the current database with its fragmentation percentage, highest
			// first; the LIKE '%%' filter admits every table name.
			String query= "SELECT dbtables.[name] as 'Table', "+"dbindexes.[name] as 'Index', "+"indexstats.avg_fragmentation_in_percent as 'Fragmentation Ratio' "+"FROM sys.dm_db_index_physical_stats ("+"DB_ID(), NULL, NULL, NULL, NULL) AS indexstats "+"INNER JOIN sys.tables dbtables on dbtables.[object_id] = indexstats.[object_id] "+"INNER JOIN sys.schemas dbschemas on dbtables.[schema_id] = dbschemas.[schema_id] "+"INNER JOIN sys.indexes AS dbindexes ON dbindexes.[object_id] = indexstats.[object_id] "+"AND indexstats.index_id = dbindexes.index_id "+"WHERE indexstats.database_id = DB_ID() "+"AND dbtables.[name] like '%%' "+"ORDER BY indexstats.avg_fragmentation_in_percent desc";


			try {
				tables = (List) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<List>() {

					@Override
					public List transform(DataSet ds) throws SQLException {
						List<String> list = new ArrayList<>();

						double fragRatio = 0;
						String tableName = "";
						String indexName= "";
						
						while (ds.next()) {
							fragRatio = (double) ds.getValue("Fragmentation Ratio"); 
							tableName = (String) ds.getValue("Table");
							indexName= (String) ds.getValue("Index");
							ConsoleOut.println("INFO: Reindexing Table " + tableName);
							
							// Above 30 percent the index is rebuilt, otherwise it is reorganized.
							// For example, 45.2 leads to REBUILD, while exactly 30.0 leads to
							// REORGANIZE. These statements run inside the transformer while the
							// result set is still being read.
							if (fragRatio > 30) {
								try
								{
								 SDQueryExecutor.execUpdate("ALTER INDEX " + indexName + " ON " + tableName + " REBUILD");
								}catch(Exception e1){
									// The returned list holds the names of indexes whose statement
									// failed, not table names.
									list.add(indexName);
								}
								
							} else {
								try
								{
								  SDQueryExecutor.execUpdate("ALTER INDEX " + indexName + " ON " + tableName + " REORGANIZE");
								}catch(Exception e1){
									list.add(indexName);
								}
							}
							
						}
						return list;
						}

					});

			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while executing the  reindex query",e);
				// If the fragmentation query itself fails, the method returns false without
				// printing a failure list.
				return isCompleted;
			}
			if(!tables.isEmpty()){
				logger.log(Level.SEVERE,"Reindex failed for following index");
				ConsoleOut.println(
						"*****************************************************************************************"); //No I18N
				ConsoleOut.println("INFO: Reindex failed for following index"); //No I18N
				ConsoleOut.println(
						"*****************************************************************************************"); //No I18N

				for(int i=0;i<tables.size();i++){
					ConsoleOut.println(tables.get(i));
					logger.log(Level.INFO,tables.get(i));
				}

			}
			else{
				// Success requires an empty failure list; the "completed" banner below prints in
				// both cases.
				isCompleted = true;
			}
			logger.log(Level.INFO,"Reindexing completed");
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
			ConsoleOut.println("INFO: Reindexing completed"); //No I18N
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
		}
		return isCompleted;
	}

	/**
	 * Returns true when ServerStatus has no rows or its first row's STATUS is 3. Any other status,
	 * or any exception, returns false.
	 */
	public boolean checkServerStatus(){
		try{
			SelectQuery sql = new SelectQueryImpl(new Table("ServerStatus"));
			sql.addSelectColumn(Column.getColumn("ServerStatus","*"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// An empty ServerStatus table is taken to mean the server is down.
			if(!dob.containsTable("ServerStatus"))
				return true;
			Row row = dob.getFirstRow("ServerStatus");
			int status = (int) row.get("STATUS");
			// Stored before the comparison so that main can pick its refusal message from it.
			serverstatus = status;
			if(status == 3){
				return true;
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exceptions is getting while fetching ServerStatus table {0}",e);
			return false;
		}
		logger.log(Level.INFO,"ServerStatus shows server is not down, Make sure its down then try again.");
		return false;
	}

	public static void main(String args[])
	{
		DBMaintenance dbMaintenance= new DBMaintenance();

		Starter.loadSystemProperties();
		String confFileDir = null;
		try
		{
			// If logging cannot start, the tool exits with 1 before touching the database.
			LoggerUtil.initLog("Reindex_", 10000000L, true);
		}
		catch(Exception e ){
			logger.log(Level.SEVERE,"Logger not initialized");
			logger.log(Level.SEVERE,e.getMessage(),e);
			System.exit(1);
		}

		try{
			// The database type must be known before any of the postgres or mssql branches below.
			dbserver = ConnectionUtil.getActiveDBServer();
		}catch(Exception e){
			logger.log(Level.SEVERE,"Unable to fetch dbserver.",e);
			System.exit(1);
		}

		// A server still answering the handshake stops the tool with exit code 1 before
		// persistence is initialized.
		if(HandShakeUtil.isServerListening()){
			logger.log(Level.SEVERE,"Server seems to be running. Please shutdown server and try invoking the script.");
			ConsoleOut.println("Server seems to be running. Please shutdown server and try invoking the script.");
			System.exit(1);
		}
		if(serverPath == null){  
			SDDataManager.setStandAlone(true);
			// Standalone mode lets the root directory resolve when the class-load attempt returned
			// null.
			serverPath = SDDataManager.getInstance().getRootDir();  
		}
		
		confFileDir = serverPath + File.separator + "conf"; //No I18N
		 
		
		try{
			// The database and persistence layer are initialized from the conf directory; the
			// ServerStatus query below needs them.
			PersistenceInitializer.initializeDB(confFileDir);
			PersistenceInitializer.initializeMickey(true);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Cannot initialize DB.",e);
			ConsoleOut.println("SEVERE : Cannot initialize DB");
			System.exit(1);
		}


		int exitCode = 0;
		try {

			// Status 6 prints the migration-failed message, 7 or 2 prints the start-and-stop-once
			// message, and any other value prints the server-running message; every path exits
			// with 1. If checkServerStatus failed with an exception, serverstatus keeps its
			// default of 3, so the server-running message is shown.
			if(!dbMaintenance.checkServerStatus()){
				int serverstatus = dbMaintenance.getServerStatus();
				if(serverstatus == 6){
					logger.log(Level.SEVERE,"SEVERE : ServerStatus indicates server is migration failed setup...please contact support.");
					ConsoleOut.println("*****************************************************************************************"); //No I18N
					ConsoleOut.println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support");
					ConsoleOut.println("*****************************************************************************************"); //No I18N
				}else if((serverstatus == 7) || (serverstatus == 2)){
					logger.log(Level.SEVERE,"SEVERE : Please start and stop the application service once before proceeding Reindex.");
					ConsoleOut.println("*************************************************************************************"); //No I18N
					ConsoleOut.println("SEVERE : Please start and stop the application service once before proceeding Reindex.");
					ConsoleOut.println("*************************************************************************************"); //No I18N
				}
				else{
					logger.log(Level.SEVERE,"SEVERE : ServerStatus indicates server is not down...please stop the server.");
					ConsoleOut.println("***************************************************************************"); //No I18N
					ConsoleOut.println("SEVERE : ServerStatus indicates server is running....please stop the server");
					ConsoleOut.println("***************************************************************************"); //No I18N
				}
				System.exit(1);
			}
			// Both types come from system properties; the vacuum type is used only on postgres.
			String reindexType = System.getProperty("sdp.reindexdb.type"); //No I18N
			String vacuumType = System.getProperty("sdp.vacuumdb.type"); //No I18N
			// A failed reindex exits with 1 before any vacuum or statistics step.
			boolean isReindexCompleted = dbMaintenance.ReindexDatabase(reindexType);
			if(!isReindexCompleted){
				System.exit(1);
			}
			if(dbserver.equals("postgres")){
			boolean isVacuumCompleted = dbMaintenance.VacuumDatabase(vacuumType);
			if(!isVacuumCompleted){
				System.exit(1);
			}
			}
			if(dbserver.equals("mssql"))
			{
				// updateStatistics only logs its own failures, so the exit code stays 0 on mssql
				// even when sp_updatestats fails.
				dbMaintenance.updateStatistics();
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"SEVERE : Exception while performance maintenance activity: {0}",e);
			exitCode = 1;
		}
		finally{
			// System.exit(1) inside the try halts the JVM without reaching this block. Normal
			// completion ends here with exit code 0, an exception caught above with exit code 1.
			if(dbserver.equals("postgres")){
				try {				
					// Shutdown errors are only logged and do not change exitCode.
					ConnectionUtil.getDBAdapter(dbserver);				
					ConnectionUtil.stopDBServer = true;				
					ConnectionUtil.shutDownDB();			
				} catch (Exception e) {				
					logger.log(Level.SEVERE,e.getMessage(),e);			
				}
			}
			System.exit(exitCode);
		}
	}

	/**
	 * Returns the status from the last successful checkServerStatus read, or 3 if none succeeded.
	 */
	private int getServerStatus(){
		return this.serverstatus;
	}

	public void updateStatistics()
	{
		// sp_updatestats is an SQL Server procedure; main calls this only when dbserver is
		// "mssql".
		String query = "sp_updatestats"; //No I18N
		logger.log(Level.INFO,"INFO: Going to Update Statistics");
		ConsoleOut.println(
				"*****************************************************************************************"); //No I18N
		ConsoleOut.println("INFO: Going to Perform Update Statistic"); //No I18N
		ConsoleOut.println(
				"*****************************************************************************************"); //No I18N
		try{
			SDQueryExecutor.execUpdate(query);
			logger.log(Level.INFO,"Update Statistic Completed");
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
			ConsoleOut.println("INFO: Update Statistic Completed"); //No I18N
			ConsoleOut.println(
					"*****************************************************************************************"); //No I18N
		}
		catch(SQLException e) {
			// The failure is logged but not reported, because the method returns nothing.
			logger.log(Level.SEVERE,"Exception while performing Update Statistic",e);
		}
	}


}
