/*
 * Drives saving, duplicating and reading back custom reports for one user's report-designer
 * session. The save and duplicate handlers copy request parameters into the CoreReportDesigner
 * that ReportUtil keeps for the user, save it, and answer with a plain-text
 * "status_reportId_false" string. Per-user state sits in ReportUtil properties keyed
 * "<userId>_reportId", "_folderId", "_editedReport" and "_freshReport"; a successful save stores
 * the new id under "_reportId", and later steps read it from there. getCriteriaFrom loads a saved
 * report's filters in one joined query and turns each row into a CriteriaDetails with
 * display-ready values and localized names.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportData {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static ReportData reportData = null;

    private ReportData() {
    }

    public static ReportData getInstance() {
        if (reportData == null) {
            reportData = new ReportData();
        }
        return reportData;
    }

    /**
     * Set once when the single instance is built. Other methods call ReportUtil.getInstance()
     * directly and reach the same accessor.
     */
    private final ReportUtil reportUtil = ReportUtil.getInstance();
    private final Logger logger = Logger.getLogger(ReportData.class.getName());

    public void showReportSavePage(Long userId) throws Exception {
        // Runs only when the user already has a current report, so the save page can show the
        // folder that report lives in.
        if (reportUtil.getUserReportProperties(userId + "_reportId") != null) {
            reportUtil.setUserReportProperties(userId + "_folderId", new Long(reportUtil.getFolderID(reportUtil.getUserReportProperties(userId + "_reportId").toString())));
        }
    }

    public void showDuplicateReportPage(HttpServletRequest req, Long userId) throws Exception {
        CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);

        if (ReportUtil.getInstance().getUserReportProperties(userId + "_reportId") != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_folderId", new Long(ReportUtil.getInstance().getFolderID(ReportUtil.getInstance().getUserReportProperties(userId + "_reportId").toString())));
        }

        // The suffix is Math.round(random * 100), which falls between 0 and 100 inclusive. For
        // example, name "Open Requests" with random 0.4237 gives "Copy of Open Requests_42".
        req.setAttribute("duplicateReportName", "Copy of " + crd.getReportName() + "_" + Math.round(Math.random() * 100));
    }

    /**
     * Copies the form into the designer, saves it, writes the result to the client, then records a
     * system log entry. The client gets "success_1234_false" on success. If the save throws, the
     * client gets "<exception message>_null_false" instead.
     */
    public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res) throws Exception {
        CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId, req);

        String reportName = req.getParameter("reportName");
        reportName = StringUtil.getInstance().replaceVulnarableChar(reportName);
        crd.setReportName(reportName);
        crd.setReportDesc(req.getParameter("desc"));

        // A missing or non-numeric folderId throws NumberFormatException here, before anything is
        // saved and before any response is written.
        Long folder_Id = new Long(req.getParameter("folderId"));
        crd.setFolderId(folder_Id);

        crd.setReportVisibility(req.getParameter("ispublic"));
        ReportUtil.getInstance().removeUserProperty(userId + "_editedReport");

        // If the designer has no module yet, it falls back to the first Report_Modules row. If
        // that table is empty, the module stays null.
        if (crd.getModuleID() == null) {
            DataObject moduleNames = ReportUtil.getInstance().getModuleNames();
            if (moduleNames.size("Report_Modules") > 0) {
                Row row = moduleNames.getFirstRow("Report_Modules");
                crd.setModuleID((Long) row.get("MODULE_ID"));
            }
        }

        String status = "success";
        Long reportId = null;

        // Save failures are caught so that a response is always written. The exception message
        // becomes the status text.
        try {
            DataObject dObj = crd.saveReport(req);
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }

        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        // The third field is always the literal false.
        String result = status + "_" + reportId + "_" + false;
        pout.print(result);
        // The writer is closed before the logging below, so later failures cannot change what the
        // client already received.
        pout.close();

        // Reads the id back from the user properties rather than the local variable. After a
        // failed save, this is whatever id was stored earlier, which may be null.
        Long report_Id = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
        ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
        ReportUtil.getInstance().removeUserProperty(userId + "_editedReport");

        HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(folder_Id);
        // Expects the map from getFolderNames to hold this folder, keyed by its id as a string.
        String folder_Name = hashFolderNames.get(folder_Id.toString()).toString();
        // The entry holds the report id, report name, folder id and folder name, one per line.
        ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Added" + "\n"
                + "Report ID:" + report_Id + "\n"
                + "Report Name: " + reportName + "\n"
                + "Folder ID: " + folder_Id + "\n"
                + "Folder Name: " + folder_Name, "Report Added", 2, 1);
    }

    public void createDuplicateReport(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);
        Long reportId = null;
        // Keeps the source report's id as the value to send back if the save below fails.
        if (rutil.getUserReportProperties(userId + "_reportId") != null) {
            reportId = new Long(rutil.getUserReportProperties(userId + "_reportId").toString());
        }

        // Clears the stored id and the "_freshReport" flag before saving. The stored id is set
        // again only if the save returns a CustomReport_Details row.
        rutil.removeUserProperty(userId + "_reportId");
        rutil.removeUserProperty(userId + "_freshReport");

        crd.setReportName(req.getParameter("reportName"));
        crd.setReportDesc(req.getParameter("desc"));
        crd.setFolderId(new Long(req.getParameter("folderId")));
        crd.setReportVisibility(req.getParameter("ispublic"));

        String status = "success";
        try {
            rutil.showUserReportProperties();

            DataObject dObj = crd.saveReport(req);
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                rutil.setUserReportProperties(userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }

        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        // On failure, reportId still holds the source report's id, so the response looks like
        // "<message>_<sourceId>_false".
        String result = status + "_" + reportId + "_" + false;
        pout.print(result);
        pout.close();
        rutil.showUserReportProperties();
    }

    /**
     * Returns one CriteriaDetails per filter row saved for the report, or an empty list if there
     * are none. Column and criteria names go through the locale's resource bundle, and raw names
     * are used when a lookup throws.
     */
    public ArrayList<CriteriaDetails> getCriteriaFrom(Long reportId, Locale loc)
            throws Exception {
        ArrayList<CriteriaDetails> criteriaList = new ArrayList<CriteriaDetails>();
        SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReportFilterColumns", "REPORTID");
        String[] colIdBase = {"COLUMN_ID"};
        String[] colIdRef = {"COLUMN_ID"};
        // Brings in each filter's column metadata, matched on COLUMN_ID.
        Join columnJoin = new Join("CustomReportFilterColumns", "ReportColumnDetails", colIdBase, colIdRef, 2);
        sql.addJoin(columnJoin);
        String[] criteriaBase = {"CRITERIA_ID"};
        String[] criteriaRef = {"CRITERIA_ID"};
        // Brings in each filter's criteria name, matched on CRITERIA_ID.
        Join criteriaJoin = new Join("CustomReportFilterColumns", "ReportCriteria", criteriaBase, criteriaRef, 2);
        sql.addJoin(criteriaJoin);
        Column reportIdColumn = Column.getColumn("CustomReportFilterColumns", "REPORTID");
        Criteria reportCriteria = new Criteria(reportIdColumn, reportId, 0);
        sql.setCriteria(reportCriteria);
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "MATCH_TYPE"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "CRITERIA_ID"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"));
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "DATA_TYPE"));
        sql.addSelectColumn(Column.getColumn("ReportCriteria", "CRITERIA_ID"));
        sql.addSelectColumn(Column.getColumn("ReportCriteria", "CRITERIA_NAME"));
        // This is the only database read. Every later getRows call with a Criteria filters this
        // in-memory DataObject.
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReportFilterColumns")) {
            SDResourceBundle bnd = new SDResourceBundle(loc);
            Iterator it = dObject.getRows("CustomReportFilterColumns");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                CriteriaDetails cd = new CriteriaDetails();
                Long colId = (Long) userRow.get("COLUMN_ID");
                Long criId = (Long) userRow.get("CRITERIA_ID");
                cd.matchType = userRow.get("MATCH_TYPE").toString();
                // For criteria ids 20 to 25, VALUE is read as epoch milliseconds and formatted in
                // the default time zone. For example, "86400000" becomes "1970-01-02" in UTC.
                if (criId >= 20 && criId <= 25) {
                    cd.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(userRow.get("VALUE").toString())));
                } else {
                    // Other values keep their raw text unless the column's DATA_TYPE calls for one
                    // of the conversions below.
                    cd.value = userRow.get("VALUE").toString();
                    Column col = new Column("ReportColumnDetails", "COLUMN_ID");
                    Criteria colCriteria = new Criteria(col, colId, 0);
                    Iterator detailIt = dObject.getRows("ReportColumnDetails", colCriteria);
                    if (detailIt.hasNext()) {
                        Row detailRow = (Row) detailIt.next();
                        Long dataType = (Long) detailRow.get("DATA_TYPE");
                        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
                        // 7: duration column, 9: bandwidth column
                        if (dataType.longValue() == 7L) {
                            cd.value = apiReportUtil.convertToTimeFormat(cd.value);
                        } else if (dataType.longValue() == 9L) {
                            cd.value = apiReportUtil.convertBytesToMB(cd.value);
                        }
                    }
                }
                cd.columnID = (Long) userRow.get("COLUMN_ID");
                cd.criteriaID = userRow.get("CRITERIA_ID").toString();

                Column col = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
                Criteria colCriteria = new Criteria(col, colId, 0);
                // If no ReportColumnDetails row matches the column, columnName stays at whatever
                // CriteriaDetails starts it with.
                Iterator detailIt = dObject.getRows("ReportColumnDetails", colCriteria);
                if (detailIt.hasNext()) {
                    Row detailRow = (Row) detailIt.next();
                    String columnName = detailRow.get("DISPLAY_NAME").toString();
                    try {
                        cd.columnName = bnd.getString(columnName);
                    } catch (Exception e) {
                        cd.columnName = columnName;
                    }
                }
                //Set the criteria name
                col = Column.getColumn("ReportCriteria", "CRITERIA_ID");
                Criteria criCriteria = new Criteria(col, criId, 0);
                Iterator criteriaIt = dObject.getRows("ReportCriteria", criCriteria);
                if (criteriaIt.hasNext()) {
                    Row criteriaRow = (Row) criteriaIt.next();
                    // Starts with the stored name, then replaces it with the bundle entry
                    // "sdp.criteria.<id>" when one resolves. If the lookup throws, the stored name
                    // is kept.
                    cd.criteriaName = criteriaRow.get("CRITERIA_NAME").toString();
                    try {
                        cd.criteriaName = bnd.getString("sdp.criteria." + criteriaRow.get("CRITERIA_ID"));
                    } catch (Exception e) {
                    }
                }
                criteriaList.add(cd);
            }
        }
        return criteriaList;
    }
}
