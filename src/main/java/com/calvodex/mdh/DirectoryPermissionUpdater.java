package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;

/**
 * Standalone tool: starts the database outside the server and sets the SECURITY flag
 * IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED in GlobalConfig to TRUE.
 */
public class DirectoryPermissionUpdater {

	/**
	 * The main class that is used to initialize the DB and set the DB flags that is marked by the product
	 */
	public static void main(String[] args) {
		int exitStatus = 0;
		try {
			SDDataManager.setStandAlone(true);
			// Set before the database is initialized on the following lines.
			System.setProperty("server.home", SDDataManager.getInstance().getRootDir());// No Internationalization
			String confDir = System.getProperty("server.dir") + File.separator + "conf";// No Internationalization
			PersistenceInitializer.initializeDB(confDir);
			PersistenceInitializer.initializeMickey(false, false);

			UpdateQuery updateQueryObj = new UpdateQueryImpl("GlobalConfig");
			updateQueryObj.setUpdateColumn("PARAMVALUE", "TRUE");// // No+Internationalization
			Criteria criteriaObj = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED", 0);
			criteriaObj = criteriaObj.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SECURITY", 0));
			updateQueryObj.setCriteria(criteriaObj);
			// Only an existing flag row is changed. If none exists, nothing is inserted.
			DataAccess.update(updateQueryObj);

		} catch (Exception e) {
			e.printStackTrace();
			exitStatus = 1;
		} finally {
			try {
				PersistenceInitializer.stopDB();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Exits with a non-zero status when the update failed.
			System.exit(exitStatus);
		}
	}
}
