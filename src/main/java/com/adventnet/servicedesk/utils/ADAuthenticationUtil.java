/*
 * Switches which login module the server uses by adding and removing SDPamConf rows that point at
 * AaaPamModule entries, and reads or stores Active Directory domain settings. A single instance is
 * built when the class loads, but getInstance hands it out only when os.name contains "Windows".
 * Each mode change first checks the current state with the is...Enabled queries. It then removes
 * the old module's SDPamConf rows through deleteAuthModule before insertAuthModule adds the new
 * one; both find the module's PAMMODULE_ID by name through getLoginModuleData.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADAuthenticationUtil 
{
	private static Logger logger = Logger.getLogger(ADAuthenticationUtil.class.getName());
	private static boolean isWindows = false;
	private static ADAuthenticationUtil util = null; 
	static{
		if (System.getProperty("os.name").indexOf("Windows") != -1){
			isWindows = true;
		}
		util = new ADAuthenticationUtil();
	}	
	
	/**
	 * The instance already exists from the static block, so the only work here is the platform
	 * check: on other systems the caller gets a ServiceDeskException whose error code is looked up
	 * for ER_UNSUPPORTED_OPERATION.
	 */
	public static ADAuthenticationUtil getInstance() throws Exception
	{
		if(!isWindows)
		{
			ServiceDeskException se =  new ServiceDeskException("DomainAction can be performed only when server is running in Windows OS.");
			se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_UNSUPPORTED_OPERATION"));
			throw se;
		}
		
		return util;
	}
	/**
	 * Returns the AaaPamModule row whose NAME matches loginModule, along with any SDPamConf row
	 * joined on PAMMODULE_ID; callers read the id from AaaPamModule and treat an SDPamConf row as
	 * meaning the module is active.
	 */
	private DataObject getLoginModuleData(String loginModule) throws Exception{
		String tableName="AaaPamModule";
		String tableName1="SDPamConf";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
		sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
		sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));
		String[] baseColumns={"PAMMODULE_ID"};
		String[] referenceColumns={"PAMMODULE_ID"};
		Join j1=new Join(tableName,tableName1, baseColumns, referenceColumns,
				1);
		sq.addJoin(j1);
		Criteria c=new Criteria(Column.getColumn("AaaPamModule", "NAME"),loginModule,0);
		sq.setCriteria(c);
		return DataAccessUtil.getInstance().get(sq);
	}
	public boolean isADAuthenticationEnabled() throws Exception {
		boolean result=false;
		try {
			DataObject dObject=ServiceDeskUtil.getInstance().getLoginModuleDO("AD_LOGIN_MODULE_DO", "SDRelationalLoginModule");
			// A non-empty result is not enough on its own; the module must also have an SDPamConf
			// row.
			if(!dObject.isEmpty() && dObject.containsTable("SDPamConf")){
				result=true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting isADAuthentication", e);
			throw e;
		}
		return result;
	}
	public void enableADAuthentication() throws Exception{
		String pamModuletoDelete="RememberMeLoginModule";
		// Nothing changes when AD login is already active; otherwise RememberMeLoginModule, and
		// LDAPLoginModule when it is active, are removed from SDPamConf before
		// SDRelationalLoginModule is inserted.
		if(!isADAuthenticationEnabled()){
			deleteAuthModule(pamModuletoDelete);
			if(isLDAPAuthenticationEnabled()){
				deleteAuthModule("LDAPLoginModule");
			}	
			insertAuthModule("SDRelationalLoginModule");
		}
	}
	public void enableDefaultAuthentication() throws Exception{
		// AD mode is undone here directly; LDAP mode is undone through disableLDAPAuthentication,
		// which checks the LDAP state again and writes a system log entry. With neither mode
		// active, nothing changes.
		if(isADAuthenticationEnabled()){
			deleteAuthModule("SDRelationalLoginModule");
			insertAuthModule("RememberMeLoginModule");
		}
		else{
			if(isLDAPAuthenticationEnabled()){
				disableLDAPAuthentication();
			}
		}
	}
	public Properties getADInfo() throws Exception{
		Properties adInfo=new Properties();
		String tableName3="ADAuthenticationInfo";
		String tableName1="DomainInfo";
		String tableName2="SDActiveDirectoryInfo";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName1));
		sq.addSelectColumn(Column.getColumn(tableName1, "DOMAINID"));
		sq.addSelectColumn(Column.getColumn(tableName1, "DOMAINNAME"));
		sq.addSelectColumn(Column.getColumn(tableName2, "AD_ID"));
		sq.addSelectColumn(Column.getColumn(tableName2, "DOMAIN_ID"));
		sq.addSelectColumn(Column.getColumn(tableName2, "SERVER_NAME"));
		sq.addSelectColumn(Column.getColumn(tableName3, "DOMAIN_ID"));
		String[] baseColumns={"DOMAINID"};
		String[] referenceColumns={"DOMAIN_ID"};
		Join j1=new Join(tableName1,tableName2, baseColumns, referenceColumns,
				2);
		sq.addJoin(j1);
		referenceColumns=new String[]{"DOMAIN_ID"};
		Join j2=new Join(tableName1,tableName3, baseColumns, referenceColumns,
				2);
		sq.addJoin(j2);
		DataObject dObject=DataAccessUtil.getInstance().get(sq);
		// Only the first row of each table is read, so with several domains the values come from
		// whichever rows the query returns first. A table absent from the result leaves its keys
		// unset, and an empty result returns empty Properties.
		if(!dObject.isEmpty()){
			if(dObject.containsTable("DomainInfo")){
				Row row=dObject.getFirstRow("DomainInfo");
				Long domainID=(Long)row.get("DOMAINID");
				String domainName=(String)row.get("DOMAINNAME");
				adInfo.setProperty("DomainID", domainID.toString());
				adInfo.setProperty("Domain", domainName);
			}
			if(dObject.containsTable("SDActiveDirectoryInfo")){
				Row row=dObject.getFirstRow("SDActiveDirectoryInfo");
				String serverName=(String)row.get("SERVER_NAME");
				adInfo.setProperty("Server", serverName);
			}
		}
		return adInfo;
	}
	public String getDomainController(String domainName) throws Exception {
		String serverName="";
		// A null domainName skips the query and returns the empty string, which is also the result
		// when the named domain has no joined SDActiveDirectoryInfo row.
		if(domainName!=null){
			String tableName1="DomainInfo";
			String tableName2="SDActiveDirectoryInfo";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName1));
			sq.addSelectColumn(Column.getColumn(tableName1, "DOMAINID"));
			sq.addSelectColumn(Column.getColumn(tableName1, "DOMAINNAME"));
			sq.addSelectColumn(Column.getColumn(tableName2, "AD_ID"));
			sq.addSelectColumn(Column.getColumn(tableName2, "DOMAIN_ID"));
			sq.addSelectColumn(Column.getColumn(tableName2, "SERVER_NAME"));
			String[] baseColumns={"DOMAINID"};
			String[] referenceColumns={"DOMAIN_ID"};
			Join j1=new Join(tableName1,tableName2, baseColumns, referenceColumns,
					1);
			sq.addJoin(j1);
			Criteria c=new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"),domainName,0,false);
			sq.setCriteria(c);
			DataObject dObject=DataAccessUtil.getInstance().get(sq);
			if(!dObject.isEmpty() && dObject.containsTable("SDActiveDirectoryInfo")){
				Row row=dObject.getFirstRow("SDActiveDirectoryInfo");
				// SERVER_NAME is returned as stored, so a null column value comes back as null
				// rather than as the empty string.
				serverName=(String)row.get("SERVER_NAME");
			}
		}
		return serverName;
	}
	public void saveDomainForADAuthentication(Long domainID) throws Exception{
		try {
			Hashtable hTable=new Hashtable();
		    // Hashtable rejects null values, so a null domainID throws here before any
		    // ADAuthenticationInfo row is deleted.
		    hTable.put("DOMAIN_ID",domainID);
			Criteria ct=new Criteria(Column.getColumn("ADAuthenticationInfo", "DOMAIN_ID"),0,4);
			// The rows matched by this criteria are deleted before the new DOMAIN_ID row is
			// written; a failure in either step is logged and rethrown.
			DBUtilities.getInstance().deleteRecord(ct);
			DBUtilities.getInstance().insertRecord("ADAuthenticationInfo", hTable);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while saving Domain for AD Authentication", e);
			throw e;
		}
	}
	
	private void insertAuthModule(String moduleName) throws Exception{
		String tableName="AaaPamModule";
		DataObject loginModule=getLoginModuleData(moduleName);
		Row row=loginModule.getFirstRow(tableName);
		Long moduleID=(Long)row.get("PAMMODULE_ID");
		DataObject dobj=ResourcesUtil.getInstance().constructDataObject();
		Row confRow=new Row("SDPamConf");
		confRow.set("PAMMODULE_ID",moduleID);
		// Every module added through this method gets EXECORDER 1.
		confRow.set("EXECORDER",1);
		dobj.addRow(confRow);
		dobj = ResourcesUtil.getInstance().add(dobj);
	}
	private void deleteAuthModule(String moduleName) throws Exception{
		String tableName="AaaPamModule";
		DataObject loginModule=getLoginModuleData(moduleName);
		Row row=loginModule.getFirstRow(tableName);
		Long moduleID=(Long)row.get("PAMMODULE_ID");
		// Deletes every SDPamConf row for this module's id; the AaaPamModule row stays, so the
		// same name can be looked up and inserted again later.
		Criteria ct1=new Criteria(Column.getColumn("SDPamConf", "PAMMODULE_ID"),moduleID,0);
		DBUtilities.getInstance().deleteRecord(ct1);
	}
	/**
	 * Returns the NAME of the first AaaPamModule row joined to SDPamConf, with no filter on module
	 * name, so it reports whichever configured module the query yields first.
	 */
	public String getRequiredPamModuleName(){
    	String pamModuleName = "";
    	Table tableName = new Table("AaaPamModule");
    	SelectQuery sqImpl = new SelectQueryImpl(tableName);
    	String[] baseTableColumns1 = { "PAMMODULE_ID" };
    	String[] referencedTableColumns1 = { "PAMMODULE_ID" };
    	Join join = new Join("AaaPamModule", "SDPamConf",
    			baseTableColumns1, referencedTableColumns1,
    			2);
    	sqImpl.addJoin(join);
    	sqImpl.addSelectColumn(Column.getColumn("AaaPamModule","PAMMODULE_ID"));
    	sqImpl.addSelectColumn(Column.getColumn("AaaPamModule","NAME"));
    	sqImpl.addSelectColumn(Column.getColumn("SDPamConf","PAMMODULE_ID"));
    	try{
    		DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
    		if(!dObject.isEmpty()){
    			Row modulenamerow = dObject.getFirstRow("AaaPamModule");
    			pamModuleName = (String)modulenamerow.get("NAME");
    		}
    	}
    	catch(Exception ex){
    		logger.log(Level.SEVERE, "Exception while getting required PamModuleName", ex);    		
    	}
		return pamModuleName;
    }
	public void disableLDAPAuthentication() throws Exception{
		// Acts only when LDAP login is active: RememberMeLoginModule takes its place in SDPamConf
		// and a system log entry records the change.
		if(isLDAPAuthenticationEnabled()) {
			deleteAuthModule("LDAPLoginModule");		
			insertAuthModule("RememberMeLoginModule");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "LDAP", "LDAP Authentication disabled", "", 2, 2);
		}
	}
	/**
	 * Runs the same lookup as getLoginModuleData for LDAPLoginModule inline and returns true only
	 * when that module has an SDPamConf row; failures are logged and rethrown.
	 */
	public boolean isLDAPAuthenticationEnabled()	throws Exception {
		boolean result=false;
		String tableName="AaaPamModule";
		String tableName1="SDPamConf";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
		sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
		sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));
		String[] baseColumns={"PAMMODULE_ID"};
		String[] referenceColumns={"PAMMODULE_ID"};
		Join j1=new Join(tableName,tableName1, baseColumns, referenceColumns,
				1);
		sq.addJoin(j1);
		Criteria c=new Criteria(Column.getColumn("AaaPamModule", "NAME"),"LDAPLoginModule",0);
		sq.setCriteria(c);
		try {
			DataObject dObject=DataAccessUtil.getInstance().get(sq);
			if(!dObject.isEmpty() && dObject.containsTable("SDPamConf")){
				result=true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting isLDAPAuthentication", e);
			throw e;
		}
		return result;
	}
}
