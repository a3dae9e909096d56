/*
 * Serves the report API by dispatching on the request's convenience operation name. It either runs
 * a saved report, runs a caller-supplied query, or lists the user's reports grouped by folder.
 * Both run paths turn their input into SQL through CoreReportDesigner and execute it with
 * SDQueryExecutor and QueryAPITransformer. Any failure is recorded as a message on the returned
 * response instead of being thrown. A single shared instance is obtained through getInstance,
 * which may return a subclass registered under "REPORT_API_UTIL".
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAPIUtil {

    /**
     * Lazily created shared instance; it stays null until the first getInstance call.
     */
    private static ReportAPIUtil util;

    protected static final String EXECUTE = "execute";
    protected static final String EXECUTE_QUERY = "execute_query";
    private static final String QUERY_REPORT = "query_reports";
    private static final String QUERY = "query";

    
    private static final Logger LOGGER = Logger.getLogger(ReportAPIUtil.class.getName());
    
    protected ReportAPIUtil() {
    }

    /**
     * A subclass from the registered util class is preferred; if loading it throws or yields null,
     * a plain ReportAPIUtil is used, so callers never receive null.
     */
    public static ReportAPIUtil getInstance() {
        if (util == null) {
            try {
                util = (ReportAPIUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_API_UTIL", null);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "API Report :: Exception while instantiating ReportAPIUtil : ", ex);
            }
            if (util == null) {
                util = new ReportAPIUtil();
            }
        }
        return util;
    }


    /**
     * An unrecognised operation name matches no case and returns a response with no data and no
     * failures. A null name makes the switch throw NullPointerException, which is caught below and
     * reported as a failure.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String convenienceName = apiRequest.convenienceOperationName;

        EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse(convenienceName);
        EntityMessages messages=new EntityMessages();
        try {
            switch (convenienceName) {


                case EXECUTE:
                    entityResponse.setData(getReportJSON(getQuery(apiRequest.userId, apiRequest.entityId)));
                    break;

                case EXECUTE_QUERY:
                    // getString throws when the input JSON has no "query" key, and that is
                    // reported as a failure like any other exception.
                    String query = apiRequest.inputData.getInputJSON().getString(QUERY);
                    entityResponse.setData(getReportJSON(alterQuery(apiRequest.userId, query)));
                    break;

                case QUERY_REPORT:
                    entityResponse.setData(getReports(apiRequest.userId));
                    break;
            }
        }catch(Exception e){
            LOGGER.log(Level.INFO, "API Report :: Exception while executing report API: {0} \n {1}", new Object[]{e.getMessage(), e});
            messages.addFailure(e);
        }catch (TokenMgrError lexicalErr){
            // the supplied query could not be tokenized
            SDPAPIException sdpapiException = new SDPAPIException(4001);
            messages.addFailure(sdpapiException);
        }
        entityResponse.addMessages(messages);
        return new APIResult(entityResponse);
    }

    /**
     * Builds {"reports":[{"name","id","reports_list":[{"id","name"}]}]} with ids as strings. Any
     * exception, including a malformed personalization JSON, leaves the object without a "reports"
     * key.
     */
    private JSONObject getReports(Long userId) {
        JSONObject query_reports = new JSONObject();
        try {
            Locale ut_locale = ResourcesUtil.getInstance().getLocale(userId);
            SDResourceBundle bnd = new SDResourceBundle(ut_locale);
            Long DEFAULT_REPORT = 2L;


            ReportDataUtil.getInstance().getReportFolderDetails(null,null, userId);
            JSONObject reorderJSON = new JSONObject(PersonalizationUtil.getInstance().getUserPersonalization(ReportUtil.report_Reorder,ReportHome.reorderJSON));

            // One query loads every report of type DEFAULT_REPORT together with its folder, so the
            // loops below look rows up in memory instead of querying per folder.
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
            selectQuery.addSelectColumn(new Column("CustomReport_Details", "REPORTID"));
            selectQuery.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME"));
            selectQuery.addSelectColumn(new Column("CustomReport_Details", "FOLDER_ID"));
            selectQuery.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID"));

            selectQuery.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_NAME"));
            selectQuery.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_ID"));


            Criteria reportTypeCriteria = new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), DEFAULT_REPORT, QueryConstants.EQUAL);
            selectQuery.setCriteria(reportTypeCriteria);

            String foldId = "FOLDER_ID";
            String[] folderIDs = {foldId};
            // left join
            Join joinFolder = new Join("CustomReport_Details", "CustomReport_Folder", folderIDs, folderIDs, 1);
            selectQuery.addJoin(joinFolder);

            DataObject reportDO = ResourcesUtil.getInstance().get(selectQuery);


            // walk folders and their reports in the user's personalized order
            JSONArray folderArray = new JSONArray();
            // The personalization JSON is keyed by consecutive index strings "0", "1", and so on,
            // both for folders and for the reports inside each folder. A missing index makes
            // getJSONObject or getLong throw, which ends the whole listing.
            for (int i = 0; i < reorderJSON.length(); i++) {
                JSONObject folders = reorderJSON.getJSONObject(Integer.toString(i));
                JSONObject reportReorder = folders.getJSONObject(ReportHome.reportJSON);
                Long folder_id = folders.getLong(ReportHome.folderID);
                Criteria folder1Crit = new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_ID"), folder_id, QueryConstants.EQUAL);
                Row retrieveFolder = reportDO.getRow("CustomReport_Folder", folder1Crit);
                // The query starts from CustomReport_Details, so a folder is found here only if a
                // selected report joins to it; folders without such reports are left out.
                if (retrieveFolder != null) {
                    String folder_name = (String) retrieveFolder.get("FOLDER_NAME");
                    JSONObject fol = new JSONObject();
                    try {
                        // Folder and report names are treated as resource keys; if the lookup
                        // throws, the stored name is kept unchanged.
                        folder_name = bnd.getString(folder_name);
                    } catch (Exception e) {
                    }
                    JSONArray reportarray = new JSONArray();
                    for (int j = 0; j < reportReorder.length(); j++) {
                        Long reportId = reportReorder.getLong(Integer.toString(j));
                        Criteria reportCriteria = new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL);
                        Row reps = reportDO.getRow("CustomReport_Details", reportCriteria);
                        // Report ids in the ordering that are not in the result set, for example
                        // reports of another type, are skipped.
                        if (reps != null) {
                            JSONObject report = new JSONObject();
                            report.put("id",String.valueOf(reportId));
                            String report_name = (String) reps.get("REPORT_NAME");
                            try {
                                report_name = bnd.getString(report_name);
                            } catch (Exception e) {
                            }
                            report.put("name",report_name);
                            reportarray.put(report);
                        }
                    }
                    fol.put("name", folder_name);
                    fol.put("id",String.valueOf(folder_id));
                    fol.put("reports_list", reportarray);
                    folderArray.put(fol);
                }
            }
            query_reports.put("reports", folderArray);

        }catch(Exception e){
            e.printStackTrace();
        }

        return query_reports;
    }

    private JSONObject getReportJSON(String query) throws Exception {
        return SDQueryExecutor.execQuery(query, QueryAPITransformer.getTransformer());
    }

    /**
     * Private reports can only be run by their owner. For example, a report with IS_PUBLIC "false"
     * and OWNERID 7, requested by user 9, throws error 4002. The check is skipped when either id
     * is null.
     */
    private String getQuery(Long userId, Long reportID) throws Exception {

        HashMap reportInfo = APIReportData.getInstance().getReportInformation(reportID);
        // private reports may only be run by their owner
        if("false".equals(reportInfo.get("IS_PUBLIC").toString())){
            Object reportOwnerID = reportInfo.get("OWNERID");
            if(reportOwnerID!=null && userId!=null && !userId.toString().equals(reportOwnerID.toString())){
                throw new SDPAPIException(4002);
            }
        }

        CoreReportDesigner designer = new CoreReportDesigner(userId);
        Properties reportProps = new Properties();
        // The report id is passed as the last argument and the query argument is null; alterQuery
        // makes the same call the other way round.
        return designer.generateSQLReport(null, null, false, reportProps, null, false, true, null, reportID).toString();
    }

    /**
     * Generates SQL from a caller-supplied query instead of a stored report, so no ownership check
     * is applied on this path.
     */
    private String alterQuery(Long userId, String query) throws Exception {
        CoreReportDesigner designer = new CoreReportDesigner(userId);
        Properties reportProps = new Properties();
        return designer.generateSQLReport(null, null, false, reportProps, null, false, true, query, null).toString();
    }

    /**
     * Matches public reports, or private reports owned by userID. For example, user 5 gets every
     * row with IS_PUBLIC true plus the rows with IS_PUBLIC false and OWNERID 5.
     */
    public Criteria getReportScopingCriteria(Long userID) throws Exception {
        Criteria publicReportCriteria = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), true, QueryConstants.EQUAL);
        Criteria ownerCriteria = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), false, QueryConstants.EQUAL);
        ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("CustomReport_Details", "OWNERID"), userID, QueryConstants.EQUAL));
        publicReportCriteria = publicReportCriteria.or(ownerCriteria);
        return publicReportCriteria;
    }
}
