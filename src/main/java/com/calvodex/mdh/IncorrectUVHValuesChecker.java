package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/* Description of the class :
 * 1) This class will check for incorrect values present in the SeqGenState/SDSeqGenState with respect to the MultiPortal Sus.
 * 2) Also it will resolve the incorrect sequence values accordingly on the fly.
 */

public class IncorrectUVHValuesChecker {
    /**
     * For each helpdesk, checks that sequence CURRENTBATCHEND values and table max primary keys
     * lie in the allowed portal range. Raises CURRENTBATCHEND, or adds a missing sequence row,
     * where a table's keys are ahead.
     */
    private static final Logger OUT = Logger.getLogger(IncorrectUVHValuesChecker.class.getName());
    private static final String HELPDESKID = "HELPDESKID";
    private static final String SDSEQGENSTATE = "SDSeqGenState";
    /**
     * Read once at class load. The default helpdesk uses SeqGenState; all other helpdesks use
     * SDSeqGenState filtered by HELPDESKID.
     */
    private static final Long DEFAULTHELPDESKID = MDHSettings.getInstance().getDefaultHelpdeskId();
    private static final String TABLEMAXPK_NOT_IN_PROPERRANGE = "TABLEMAXPK_NOT_IN_PROPERRANGE";
    public static final String SEQID = "SeqID";
    /**
     * Assigned at the start of each incorrectSeqValuesChanger run. isInAllowedPortalRange unboxes
     * it, so that method must only run after the assignment.
     */
    private static Boolean isAssetBuild = null;

    /**
     * @param key -> key of the map(Basically - Error Message).
     * @param data -> contents of the SeqGenState table(In Raw Form) and relevant HelpdeskID.
     * @param incorrectSequenceRecordsMap -> The Map of the Records that has values which does not satisfy our condition validations.
     */
    private static void addToIncorrectSeqRecord(String key, String data, HashMap<String, ArrayList<String>> incorrectSequenceRecordsMap) {
        // Groups messages by key: the first message creates the list and later ones append to it.
        ArrayList<String> errorMessage = incorrectSequenceRecordsMap.get(key);
        if (errorMessage == null || errorMessage.size() == 0) {// Checking If there's already any entry present in that map.
            incorrectSequenceRecordsMap.put(key, new ArrayList<String>(Arrays.asList(data)));
            return;
        }
        errorMessage.add(data);
    }

    // This method will resolve the incorrect sequence value , when it is lesser than the max PK value in its respective table values.
    // Update the incorrect sequence of that Table in the SeqGenState with the maximum PK values present in that table.
    private static void resolveIncorrectSeqValues(String seqName, Long tablemaxValue) throws Exception {
        // A helpdesk must be bound to the thread, since equals is called on it.
        Long helpdeskid = MDHThreadLocal.getHelpdesk();
        String seqTableName = (helpdeskid.equals(DEFAULTHELPDESKID)) ? "SeqGenState" : SDSEQGENSTATE;
        UpdateQuery updateQuery = new UpdateQueryImpl(seqTableName);
        // Moves the batch end up to the table's max key. For example, max PK 1050 with batch end
        // 1000 becomes 1050.
        updateQuery.setUpdateColumn("CURRENTBATCHEND", tablemaxValue);
        Criteria cri = new Criteria(Column.getColumn(seqTableName, "SEQNAME"), seqName, 0);
        // SeqGenState rows carry no helpdesk, so only other helpdesks add the HELPDESKID
        // condition.
        if(!helpdeskid.equals(DEFAULTHELPDESKID)) {
            cri = cri.and(new Criteria(Column.getColumn(seqTableName, HELPDESKID), helpdeskid, 0));
        }
        updateQuery.setCriteria(cri);
        DataAccess.update(updateQuery);
    }

    /**
     * Returns the column max over the current helpdesk's rows, or 0 when there are no rows or the
     * query fails.
     */
    private static long getMaxValue(String tableName, String columnName, TableDefinition tableDef) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
        Long helpdeskid = MDHThreadLocal.getHelpdesk();
        // Common MDH tables, and direct MDH tables with a nullable HELPDESKID, are limited by id
        // range. Direct tables with a non-null HELPDESKID filter on that column. Other MDH tables
        // get the helpdesk criteria. Non-MDH tables are not filtered.
        if (MDHSettings.getInstance().getCommonMDHTables().contains(tableName)) {
            query.setCriteria(MDHSettings.getInstance().getRangeCriteria(tableName, columnName));
        }
        else if (MDHSettings.getInstance().isDirectMDHTable(tableName)) {
            ColumnDefinition helpdeskColumnDef = tableDef.getColumnDefinitionByName(HELPDESKID);
            if (helpdeskColumnDef.isNullable()) {
                query.setCriteria(MDHSettings.getInstance().getRangeCriteria(tableName, columnName));
            }
            else {
                query.setCriteria(new Criteria(Column.getColumn(tableName, HELPDESKID), helpdeskid, 0));
            }
        }
        else if (MDHSettings.getInstance().isMDHTable(tableName)) {
            MDHSettings.getInstance().updateHelpdeskCriteria(query);
        }
        List<Object> maxvalue = new ArrayList<Object>();
        try {
            Records.query(query).type(Record.Type.IN_MEMORY).forAll(n -> n.forEach(a -> maxvalue.add(a.getValues().get(0))));
        }
        catch(Exception e){
            OUT.log(Level.INFO, "Exception: "+e.getMessage()); //No I18N
            return 0;
        }
        // MAX over no rows yields null, which is treated as 0, meaning nothing to check.
        if (maxvalue.get(0) == null) {
            return 0;
        }
        else {
            // The column may hold Integer or Long values; both widen to long.
            return (maxvalue.get(0) instanceof Integer) ? (Integer) maxvalue.get(0) : (Long) maxvalue.get(0);
        }
    }

    // Method to return the TableDetails Table DataObject Query Result.
    private static DataObject getTableDetailsDObj() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
        query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
        query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
        return DataAccess.get(query);
    }

    // This method is to Fetch the Dataobject for the SeqGenState/SDSeqGenState table.
    private static DataObject fetchSeqGenStateDO() throws Exception {
        SelectQuery query = null;
        // The default helpdesk reads every SeqGenState row; other helpdesks read only their own
        // SDSeqGenState rows.
        if (DEFAULTHELPDESKID.equals(MDHThreadLocal.getHelpdesk())) {
            query = new SelectQueryImpl(Table.getTable("SeqGenState"));
            query.addSelectColumn(Column.getColumn("SeqGenState", "*"));
        }
        else {
            query = new SelectQueryImpl(Table.getTable(SDSEQGENSTATE));
            query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, SEQID));
            query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, "SEQNAME"));
            query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, "CURRENTBATCHEND"));
            query.setCriteria(new Criteria(Column.getColumn(SDSEQGENSTATE, HELPDESKID), MDHThreadLocal.getHelpdesk(), 0));
        }
        return DataAccess.get(query);
    }

    // Method to get the list of primarykeycolumns which has uvh on it.
    private static List<ColumnDefinition> getPKUVHCols(TableDefinition tableDef) {
        List<ColumnDefinition> uvhCols = new ArrayList<ColumnDefinition>();
        List cols = tableDef.getColumnList();
        for (Object c : cols) {
            ColumnDefinition cd = (ColumnDefinition) c;
            if ((cd.getUniqueValueGeneration() != null) && tableDef.getPrimaryKey().getColumnList().contains(cd.getColumnName())) {
                uvhCols.add(cd);
            }
        }
        return uvhCols;
    }

    // Method to Check:
    // 1) Whether the MaxPK Value of associated table is under any Common HelpdeskID MDH Table.
    // 2) Whether the MaxPK Value of associated table is allowed for Service Desk host portals.
    private static boolean isInAllowedPortalRange(String tableName, Long maxValue) throws Exception {
        // Asset builds skip all range checks.
        if (isAssetBuild)
            return true;
        // Only per-helpdesk MDH tables, not common ones, are range-restricted. Every other table
        // is always in range.
        if (MDHSettings.getInstance().isMDHTable(tableName) && !MDHSettings.getInstance().getCommonMDHTables().contains(tableName) && !MDHSettings.getInstance().isInAllowedRange(maxValue)) {
            return false;
        }
        return true;
    }

    /**
     * Creates the missing sequence row starting at the table's current max. HELPDESKID is set only
     * for non-default helpdesks.
     */
    private static void addNewSeqgenstateEntry(String seqName, long tableMaxValue) throws Exception {
        Long helpdeskid = MDHThreadLocal.getHelpdesk();
        String seqTableName = (helpdeskid.equals(DEFAULTHELPDESKID)) ? "SeqGenState" : SDSEQGENSTATE;
        WritableDataObject wrDob = new WritableDataObject();
        Row rdob = new Row(seqTableName);
        rdob.set("SEQNAME", seqName);
        rdob.set("CURRENTBATCHEND", tableMaxValue);
        if(!helpdeskid.equals(DEFAULTHELPDESKID)) {
            rdob.set(HELPDESKID, helpdeskid);
        }
        wrDob.addRow(rdob);
        DataAccess.add(wrDob);
    }

    /**
     * This is an indexing which will used to index the PrimaryKey Values and store them for future purpose directly into the DB.
     * If the tablemaxvalue > currentbatchend then the currentbatchend will be added directly with tablemaxvalue.
     * </br>This indexing will directly store the value to the DB. Don't confuse this with seegen value updation.
     * This value will change only if there's any discrepancies between tablemaxvalue and sequence value in DB.
     * @param isCalledViaServerStartup -> It will be true only on serverstart flow.
     * @return boolean -> True -> The ErroneousRecords.
     */
    public static boolean incorrectSeqValuesChanger(boolean isCalledViaServerStartup) {
        // When this property is true, the whole check is skipped and no errors are reported.
        if ("true".equals(System.getProperty("ignoreIncorrectSequenceValueChecker"))) {
            OUT.log(Level.INFO, "The IncorrectSeqValuesChecker has been skipped.");
            return false;
        }
        
        /* ignoreInvalidTableSequence naming explanation: As the name suggests, the properties configured with this property will skip the validation like IF the CURRENTBATCHEND of tables is correctly updated, validating the MaxPRimarykeyValue that can be allowed etc. */
        String invalidTableSequenceproperty = System.getProperty("ignoreInvalidTableSequence");
        
        // Comma-separated table names. Entries are not trimmed, so names must not have spaces
        // around the commas.
        String[] invalidTableSequenceSplitArray =  invalidTableSequenceproperty != null ? invalidTableSequenceproperty.split(",") : new String[]{};

        /* These are the table in which we will exclude from all validation Checks as mentioned above */
        ArrayList<String> excludeTableList = new ArrayList<String>(Arrays.asList(invalidTableSequenceSplitArray));
        // These tables are always skipped, whatever the property says.
        excludeTableList.add("SDSeqGenState");
        excludeTableList.add("SystemHotFixInfo");
        excludeTableList.add("PendingIndexRecords");
        excludeTableList.add("HelpdeskAllowedRoles");

        /* Time metadata */
        long startTime = System.currentTimeMillis();
        OUT.log(Level.INFO, "IncorrectSeqValuesChecker has begun here. The starting time is : " + startTime);// Starting Time
        // Saved so the finally block can restore it, since the loop rebinds the thread's helpdesk
        // for each portal.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        
        // The sequence values aren't correctly updated in SeqGenState or SDSeqGenState table so indexing it correctly.
        HashMap<String, ArrayList<String>> incorrectSequenceRecordsMap = new HashMap<String, ArrayList<String>>();
        try {
            MDHSettings.getInstance().loadReferredMDHTables();
            isAssetBuild = DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0)).containsTable("AaaService");
            
            // Visible to other code on this thread while the scan runs; removed in the finally
            // block.
            MDHThreadLocal.setAdditionalInfo("isSeqValuesCorrectionInProgress", true);
            Row tableDetailsRow = null;
            DataObject seqgenstateDO = null;
            Long helpdeskid = null;
            String seqGenTableName;
            // The table list is fetched once and reused for every helpdesk.
            DataObject tableDetailsDObj = getTableDetailsDObj();
            for (Object keyObj : MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
                helpdeskid = (Long) keyObj;
                MDHThreadLocal.setHelpdeskId(helpdeskid);
                seqGenTableName = (helpdeskid.equals(DEFAULTHELPDESKID)) ? "SeqGenState" : SDSEQGENSTATE;
                seqgenstateDO = fetchSeqGenStateDO();
                Iterator it = tableDetailsDObj.getRows("TableDetails");
                while (it.hasNext()) {
                    tableDetailsRow = (Row) it.next();
                    String tableName = (String) tableDetailsRow.getString("TABLE_NAME");
                    if (excludeTableList.contains(tableName)) {
                        continue;
                    }
                    // SDSeqGenState holds sequences only for MDH tables, so non-MDH tables are
                    // checked only under the default helpdesk.
                    if (!MDHSettings.getInstance().isMDHTable(tableName) && seqGenTableName.equalsIgnoreCase(SDSEQGENSTATE)) {
                        continue;
                    }
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                    String seqName = null;
                    String colName = null;
                    Row seqGenRow = null;
                    Long currentBatchEnd = null;
                    for (ColumnDefinition cd : getPKUVHCols(tableDef)) {
                        seqName = cd.getUniqueValueGeneration().getGeneratorName();
                        colName = cd.getColumnName();
                        seqGenRow = seqgenstateDO.getRow(seqGenTableName, new Criteria(Column.getColumn(seqGenTableName, "SEQNAME"), seqName, 0));
                        if (seqGenRow != null) {
                            currentBatchEnd = (Long) seqGenRow.getLong("CURRENTBATCHEND");
                            // A batch end already outside the range is only recorded, and that
                            // sequence gets no table check or update. Values of 0 or below skip
                            // this check.
                            if (currentBatchEnd > 0 && !isInAllowedPortalRange(tableName, currentBatchEnd)) { // Here comparing the sequence values present in the individual respective table's Min Max Sus with its entry in the SeqGenState/SDSeqGenState table.
                                addToIncorrectSeqRecord(seqGenTableName, " { SEQNAME : " + seqName + " , " + "CURRENTBATCHEND" + " : " + currentBatchEnd + " , " + HELPDESKID + " : " + helpdeskid + " } ", incorrectSequenceRecordsMap);// Here we are adding the Table entries to the current Map.
                                continue;
                            }
                            // At server startup only sequence values are checked. Table scans and
                            // corrections run only on other calls.
                            if (!isCalledViaServerStartup) {
                                long tableMaxValue = getMaxValue(tableName, colName, tableDef);
                                if (tableMaxValue > 0) {
                                    if (!isInAllowedPortalRange(tableName, tableMaxValue)) {
                                        // Under an SCP licence, an out-of-range max in
                                        // PortalAccounts is tolerated and not reported.
                                        if (MDHLicense.isSCPLicense() && "PortalAccounts".equalsIgnoreCase(tableName)) {
                                            continue;
                                        }
                                        addToIncorrectSeqRecord(TABLEMAXPK_NOT_IN_PROPERRANGE, " { TableName : " + tableName + " , ColumnName : " + colName + " , TableMaxPkValue : " + tableMaxValue + " , HelpdeskID : " + helpdeskid + " } ", incorrectSequenceRecordsMap);// Here we are adding the Table entries to the current Map.
                                        continue;
                                    }
                                    // The batch end is only ever raised. A table max at or below
                                    // it leaves it unchanged.
                                    if (tableMaxValue > currentBatchEnd) {
                                        // Here we are resolving the incorrect values in the parameter's Table onfly.
                                        resolveIncorrectSeqValues(seqName, tableMaxValue);
                                    }
                                }
                            }
                        }
                        else {
                            // With no sequence row, a row is created from the max for non-common
                            // tables that have data. Common tables and empty tables get no row.
                            if (!isCalledViaServerStartup && !MDHSettings.getInstance().getCommonMDHTables().contains(tableName)) {
                                long tableMaxValue = getMaxValue(tableName, colName, tableDef);
                                if (tableMaxValue > 0) {
                                    if (!isInAllowedPortalRange(tableName, tableMaxValue)) {
                                        addToIncorrectSeqRecord(TABLEMAXPK_NOT_IN_PROPERRANGE, " { TableName : " + tableName + " , ColumnName : " + colName + " , TableMaxPkValue : " + tableMaxValue + " , HelpdeskID : " + helpdeskid + " } ", incorrectSequenceRecordsMap);// Here we are adding the Table entries to the current Map.
                                        continue;
                                    }
                                    addNewSeqgenstateEntry(seqName, tableMaxValue);
                                }
                            }
                        }
                    }
                }
            }
            // false means nothing was found. true means at least one record was reported or an
            // exception occurred.
            if (incorrectSequenceRecordsMap.isEmpty()) {
                return false; // Returning that there's no error records present over here.
            }
            else {
                OUT.log(Level.INFO, "\n\n\n Here's the incorrectSequence records :  \n\n" + incorrectSequenceRecordsMap + "\n\n\n");
            }
            return true;
        }
        catch (Exception e) {
            // Any exception ends the scan and reports true. Updates already written by earlier
            // steps are not undone here.
            e.printStackTrace();
            return true;
        }
        finally {
            MDHThreadLocal.removeAdditionalInfo("isSeqValuesCorrectionInProgress");
            // Rebinds the helpdesk that was on the thread before the loop changed it.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
            OUT.log(Level.INFO, "IncorrectSeqValuesChecker has ended here , (Total time taken by IncorrectSeqValuesChecker is " + (System.currentTimeMillis() - startTime) + " milliseconds) ../");
        }
    }
}
