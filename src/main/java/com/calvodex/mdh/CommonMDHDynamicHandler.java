/*
 * Resolves dynamic column values for XML-driven data loading by looking up a value in a referred
 * master table, matched on a configured criteria column and comparator. getColumnValue takes one
 * of three paths: a cached HelpDeskDetails lookup for "IT Helpdesk", a helpdesk-scoped lookup in
 * MDH tables during helpdesk creation or migration, or the parent handler. getDVHCriteria and
 * getIntValueForComparator build the match criteria from the handler properties. getColumnValue
 * may change the helpdesk id in MDHThreadLocal and always restores it before returning.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.Properties;

public class CommonMDHDynamicHandler extends SQLDynamicValueHandler {
    /**
     * Static, so each constructor call overwrites it from MDHSettings for every instance.
     */
    private static boolean isMigrationOperation = false;

    public CommonMDHDynamicHandler() {
        super();
        isMigrationOperation = MDHSettings.getInstance().isMigrationOperationInvoked();
    }

    @Override
    public Object getColumnValue(final String tableName, final String columnName, final Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException {
        // Saved before a default may be set below, so the finally block can restore the caller's
        // value, null included.
        final Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            if (configuredDHVP == null) {// No I18N
                return null;
            }
            // During migration on an MDH setup, a thread with no helpdesk gets the default one, so
            // the lookups and the suffix below have an id to use.
            if (isMigrationOperation && MDHSettings.getInstance().isMDHSetup() && currentHelpdeskID == null) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            String masterTableName = configuredDHVP.getProperty("referred-table");// No I18N
            // Fast path, outside migration only: a NAME lookup of "IT Helpdesk" in HelpDeskDetails
            // is served from the settings cache, and a cache miss falls through to the checks
            // below.
            if ("HelpDeskDetails".equalsIgnoreCase(masterTableName) && "NAME".equalsIgnoreCase(configuredDHVP.getProperty("criteria-column")) && "IT Helpdesk".equalsIgnoreCase(xmlAttribute) && !isMigrationOperation) {// No I18N
                String masterColumnName = configuredDHVP.getProperty("referred-column"); // No I18N
                Criteria cri = getDVHCriteria(tableName, columnName, configuredDHVP, xmlAttribute);
                Object result = null;
                DataObject dObj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
                if (dObj != null && dObj.containsTable("HelpDeskDetails")) {//No I18N
                    result = dObj.getValue(masterTableName, masterColumnName, cri);
                    if (result != null) {
                        return result;
                    }
                }
            }
            // While a helpdesk is being created or a migration runs, lookups into MDH tables skip
            // the parent handler and read the cache first, then the database.
            if ((MDHSettings.getInstance().isHelpDeskCreationInProcess() || isMigrationOperation) && MDHSettings.getInstance().isMDHTable(masterTableName)) {//No I18N
                // For these two columns the matched value carries a helpdesk id suffix. For
                // example, "Requests" with helpdesk 4 becomes "Requests_4". Migration uses the
                // thread's id, otherwise the new helpdesk's id is used.
                if ("EntityCategoryConfig".equals(tableName) && ("CURRENT_TABLE".equals(columnName) || "CURRENT_MULTISELECT_TABLE".equals(columnName))) {//No I18N
                    if (isMigrationOperation) {
                        xmlAttribute += "_" + MDHThreadLocal.getHelpdesk();//No I18N
                    }
                    else {
                        xmlAttribute += "_" + MDHSettings.getInstance().getNewHelpDeskId();//No I18N
                    }
                }
                String masterColumnName = configuredDHVP.getProperty("referred-column"); // No I18N
                Criteria cri = getDVHCriteria(tableName, columnName, configuredDHVP, xmlAttribute);
                Object result = null;
                DataObject dObj = get();// cache
                if (dObj != null) {
                    result = dObj.getValue(masterTableName, masterColumnName, cri);
                    if (result != null) {
                        return result;
                    }
                }
                // On a cache miss, the master table is queried and the referred column of the
                // first matching row is taken as a Long. With no match, the result stays null.
                dObj = PersistenceUtil.getPurePersistenceLite().get(masterTableName, cri);
                if (dObj.containsTable(masterTableName)) {
                    result = (Long) dObj.getFirstRow(masterTableName).get(masterColumnName);
                }
                return result;
            }
            return super.getColumnValue(tableName, columnName, configuredDHVP, xmlAttribute);
        }
        catch (Exception e) {
            // Every failure, including the missing-comparator exception from getDVHCriteria,
            // prints its stack trace and is rethrown as one generic DynamicValueHandlingException.
            e.printStackTrace();
            throw new DynamicValueHandlingException("Error occured while Loading the patterns");
        }
        finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);// Restore the helpdesk id that may have been changed above
        }
    }

    /**
     * Matches the referred table's criteria column against xmlAttribute. A null comparator
     * property throws instead.
     */
    private Criteria getDVHCriteria(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException {
        String masterTableName = configuredDHVP.getProperty("referred-table");// No I18N
        String comparator = configuredDHVP.getProperty("criteria-comparator");// No I18N
        if (comparator != "" && comparator != null) {// No I18N
            String criteriaColumn = configuredDHVP.getProperty("criteria-column");// No I18N
            int int_comapator = getIntValueForComparator(comparator);
            Criteria cri = new Criteria(Column.getColumn(masterTableName, criteriaColumn), xmlAttribute, int_comapator, false);
            return cri;
        }
        else {
            throw new DynamicValueHandlingException("Comparator not configured, unable to generate Dynamic values for " + columnName + " in table " + tableName);
        }
    }

    /**
     * Maps a comparator name in any letter case to its integer code, from EQUAL 0 up to NOT_IN 9;
     * for example, "like" gives 2.
     */
    private int getIntValueForComparator(final String comparator) {
        String comparatorLocal = comparator;
        comparatorLocal = comparatorLocal.toUpperCase();
        if (comparatorLocal.equals("EQUAL")) {// No I18N
            return 0;
        }
        else if (comparatorLocal.equals("NOT_EQUAL")) {// No I18N
            return 1;
        }
        else if (comparatorLocal.equals("LIKE")) {// No I18N
            return 2;
        }
        else if (comparatorLocal.equals("NOT_LIKE")) {// No I18N
            return 3;
        }
        else if (comparatorLocal.equals("GREATER_EQUAL")) {// No I18N
            return 4;
        }
        else if (comparatorLocal.equals("GREATER_THAN")) {// No I18N
            return 5;
        }
        else if (comparatorLocal.equals("LESS_EQUAL")) {// No I18N
            return 6;
        }
        else if (comparatorLocal.equals("LESS_THAN")) {// No I18N
            return 7;
        }
        else if (comparatorLocal.equals("IN")) {// No I18N
            return 8;
        }
        else if (comparatorLocal.equals("NOT_IN")) {// No I18N
            return 9;
        }
        // Unrecognised names fall back to 0, the same code as EQUAL.
        return 0;
    }
}
