/*
 * Reads and writes GlobalConfig values, each identified by a category and a parameter name. Reads
 * use a copy of the whole table held in CacheUtil under GLOBALCONFIG, loaded on first use or
 * whenever the cached copy is empty, while inserts, updates and deletes go to the data store
 * through ResourcesUtil. A fixed table of upper bounds, filled when the singleton is built, caps
 * selected integer settings returned by getGlobalConfigValueAsInt.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalConfigUtil {

    private static Logger logger = Logger.getLogger(GlobalConfigUtil.class.getName());
    private static GlobalConfigUtil globalConfigUtil = null;
    /**
     * Upper bounds keyed as category.parameter, filled once in the private constructor.
     */
    private HashMap<String,Integer> maxValuesMap;
    public static synchronized GlobalConfigUtil getInstance() {
        if (globalConfigUtil == null) {
            globalConfigUtil = new GlobalConfigUtil();
        }
        return globalConfigUtil;
    }

    private GlobalConfigUtil() {
        maxValuesMap = new HashMap<>();
        initGlobalConfigDefaultMaxValues();
    }

    /**
     * Note the argument order: this method takes parameter first, while getGlobalConfigRow takes
     * category first. Returns null when no cached row matches.
     */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        String returnValue = null;
        Row globalConfigRow = getGlobalConfigRow(category,parameter);
        if (globalConfigRow != null) {
            returnValue = (String) globalConfigRow.get("PARAMVALUE");
        }
        return returnValue;
    }
    
    public Row getGlobalConfigRow(String category,String parameter) throws Exception{
    	DataObject globalConfigDO = getGlobalConfigCache();
        return globalConfigDO.getRow("GlobalConfig", getGlobalConfigCriteria(parameter, category));
    }
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        String returnValue = getGlobalConfigValue(parameter, category);
        if (returnValue == null) {
            return defaultValue;
        }
        return returnValue;
    }

    public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
	updateGlobalConfigValue(parameter, category, value, null);
    }

    /**
     * Updates every GlobalConfig row that matches category and parameter, limited to HELPDESKID
     * when one is given; if no row matches, nothing is inserted.
     */
    public void updateGlobalConfigValue(String parameter, String category, String value, Long helpdeskID) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
        Criteria globalConfigCrit = getGlobalConfigCriteria(parameter, category);

        updateQuery.setUpdateColumn("PARAMVALUE", value);
	if(helpdeskID != null){
	globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskID, 0));
	}
        updateQuery.setCriteria(globalConfigCrit);
        ResourcesUtil.getInstance().update(updateQuery);
        logger.log(Level.FINE, "Updated for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter, category, value});
    }

    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
	addOrUpdateGlobalConfig(parameter, category, value, null, null);
    }
    public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description) throws Exception {
	addOrUpdateGlobalConfig(parameter, category, value, description, null);
    }
    /**
     * Inserts a row when the cached table has none for this category and parameter. Otherwise it
     * updates only when the stored value differs ignoring case, so changing TRUE to true writes
     * nothing.
     */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description, Long helpdeskID) throws Exception {
        DataObject dataObject = getGlobalConfigCache();
        // The lookup ignores helpdeskID; it applies only to the insert or the update.
        Row requiredRow = dataObject.getRow("GlobalConfig", getGlobalConfigCriteria(parameter, category));
        if (requiredRow == null) {
            DataObject globalDO = DataAccessUtil.getInstance().constructDataObject();
            Row globalRow = new Row("GlobalConfig");
            globalRow.set("CATEGORY", category);
            globalRow.set("PARAMETER", parameter);
            globalRow.set("PARAMVALUE", value);
            if (description != null) {
                globalRow.set("DESCRIPTION", description);
            }
	    if(helpdeskID != null){
	    globalRow.set("HELPDESKID", helpdeskID);
	    }
            globalDO.addRow(globalRow);
            ResourcesUtil.getInstance().add(globalDO);
            logger.log(Level.FINE, "Added for Parameter:{0} and Category: {1} with value {2}", new Object[]{parameter, category, value});
        } else {
            String rowValue = (String) requiredRow.get("PARAMVALUE");
            if (!(rowValue.equalsIgnoreCase(value))) {
		if(helpdeskID != null){
                updateGlobalConfigValue(parameter, category, value,helpdeskID);
		}else {
		    updateGlobalConfigValue(parameter, category, value);
		}
            }
        }
    }

    /**
     * Double-checked load: the cache is read again inside the lock so that only one of several
     * threads finding it missing queries the table. An empty table counts as missing, so it is
     * queried again on every call until it has rows.
     */
    public DataObject getGlobalConfigCache() throws Exception {
        DataObject globalConfigDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
        if (globalConfigDO == null || globalConfigDO.isEmpty()) {
            synchronized (this) {
                globalConfigDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
                if (globalConfigDO == null || globalConfigDO.isEmpty()) {
                    globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
		    ArrayList cacheTableNames = new ArrayList(1);
		    cacheTableNames.add("GlobalConfig");
                    CacheUtil.addToCache("GLOBALCONFIG", globalConfigDO,cacheTableNames);
                }
            }
        }
        return globalConfigDO;
    }

    /**
     * A null category or parameter is left out of the filter; when both are null the method
     * returns null.
     */
    public Criteria getGlobalConfigCriteria(String parameter, String category) throws Exception {
        Criteria returnCriteria = null;
        if (category != null) {
            returnCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0, false);
        }
        if (parameter != null) {
            if (returnCriteria != null) {
                returnCriteria = returnCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0, false));
            } else {
                returnCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0, false);
            }
        }
        return returnCriteria;
    }
    
    /**
     * Failures are logged, not thrown; a null argument drops that column from the match, as in
     * getGlobalConfigCriteria.
     */
    public void deleteGlobalconfigRow(String parameter, String category){
    	try{
    		ResourcesUtil.getInstance().delete(getGlobalConfigCriteria(parameter, category));
    	}catch(Exception ex){
    	   logger.log(Level.SEVERE,"Exception is geting while deleting a GlobalConfig table row {0}",ex);	
    	}
    }
    /**
     * Parses the stored value and caps it at the bound for category.parameter when one exists:
     * ApprovalRestriction with MaxAllowedApprovals stored as 150 returns 100. A missing or
     * non-numeric value makes Integer.parseInt throw NumberFormatException, and no lower bound
     * applies.
     */
    public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception{
    	  Integer maxValue = maxValuesMap.get(category+"."+parameter);
    	  int configuredValue = Integer.parseInt(getGlobalConfigValue(parameter, category));
    	  if (maxValue != null && configuredValue > maxValue){
    		  configuredValue = maxValue;
    	  }
    	  return configuredValue;
    }
    
    private void initGlobalConfigDefaultMaxValues() {
        maxValuesMap.put("ApprovalRestriction.MaxAllowedApprovalLevels", 10);
        maxValuesMap.put("ApprovalRestriction.MaxAllowedApprovals", 100);
    }

}
