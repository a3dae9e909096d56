/*
 * Keeps the user's own ordering of report folders and of the reports inside them on the report
 * home page. The ordering is stored as a personalization string under
 * "report-reorder"/"reorderJSON". applyReorder takes a map from folder name to a Vector of
 * ReportHomeView and rearranges it to match the stored order. It then rebuilds the stored order
 * through updateJSON and addReorderPersonalization when needed. getManageFolderJSON reads the same
 * stored order to list folders with counts, and the remaining methods set up the main page and
 * list report modules.
 */
package com.calvodex.servicedesk.reports.home;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportHome {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ReportHome reportHome;

    private ReportHome() {

    }

    public static ReportHome getInstance() {
        if (reportHome == null) {
            reportHome = new ReportHome();
        }
        return reportHome;
    }

    /**
     * These public static fields are not final, and they serve as the JSON keys that are both
     * written and read. Changing one changes the stored format for both sides.
     */
    public static String report_Reorder = "report-reorder";
    public static String reorderJSON = "reorderJSON";
    public static String reportJSON = "reportJSON";

    public static String folderID = "folderId";
    public static String folderName = "folderName";
    public static String count = "count";
    public static String owner = "owner";

    private final Logger logger = Logger.getLogger(ReportHome.class.getName());

    /**
     * Saves the given string through the personalization add API under the "report-reorder" key.
     * Any status code other than 2000, and any exception, is only logged, so a failed save never
     * reaches the caller.
     */
    void addReorderPersonalization(String value) {
        try {

            JSONObject personalization = new JSONObject();
            personalization.put("key", report_Reorder);
            personalization.put("data", value);

            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("personalization",
                    null, personalization, null, true, false,
                    false, false, null, false, false
            );

            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);

            if (responseObj.getJSONObject("response_status").getInt("status_code") != 2000) {
                logger.log(Level.SEVERE, "Report :: API Error in addReorderPersonalization");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Report :: Error in addReorderPersonalization", ex);
        }
    }

    /**
     * Lists folders in the user's stored order as objects holding folderName, folderId, owner and
     * count. It returns an empty array when nothing is stored. The count is the number of report
     * ids in the stored order, not the folder's current report total.
     */
    public JSONArray getManageFolderJSON(Long userId) throws Exception {

        String reorderJsonStr = PersonalizationUtil.getInstance().getUserPersonalization(report_Reorder, reorderJSON);
        LinkedHashMap<Long, RowMap<String, Object>> reportFolders = ReportDataUtil.getInstance().getReportFolders();
        JSONArray folderArray = new JSONArray();

        if (reorderJsonStr != null) {

            JSONObject reorderJsonObj = new JSONObject(reorderJsonStr);
            int jsonObjectLength = reorderJsonObj.length();

            for (int jsonIterator = 0; jsonIterator < jsonObjectLength; jsonIterator++) {
                // The stored object is read as keys "0", "1", … in turn, matching the layout that
                // updateJSON writes under reorderJSON.
                JSONObject folder = reorderJsonObj.getJSONObject(Integer.toString(jsonIterator));
                Long folderId = folder.getLong(folderID);
                long count = folder.getJSONObject(reportJSON).length();

                HashMap<String, Object> folderMap = reportFolders.get(folderId);

                // Stored folders that getReportFolders no longer returns are skipped.
                if (folderMap != null) {
                    String folderName = (String) folderMap.get("FOLDER_NAME");
                    String owner = ServiceDeskUtil.getInstance().getUserName((Long) folderMap.get("OWNERID"));

                    JSONObject folderJSON = new JSONObject();
                    // The class name is needed here because local variables shadow the static key
                    // fields.
                    folderJSON.put(ReportHome.folderName, folderName);
                    folderJSON.put(folderID, folderId);
                    folderJSON.put(ReportHome.owner, owner);
                    folderJSON.put(ReportHome.count, count);

                    folderArray.put(folderJSON);
                }
            }
        }

        return folderArray;
    }

    /**
     * Rebuilds the stored order from the map's iteration order and saves it. For example,
     * {"General": [view 11, view 12]} with General's id 5 becomes
     * {"reorderJSON":{"0":{"reportJSON":{"0":11,"1":12},"folderId":5}}}.
     */
    private void updateJSON(HashMap hash) throws Exception {

        LinkedHashMap<Long, RowMap<String, Object>> foldersMap = ReportDataUtil.getInstance().getReportFolders();
        JSONObject json = new JSONObject();

        Iterator iterator = hash.keySet().iterator();
        JSONObject reports = new JSONObject();
        int index = 0;

        while (iterator.hasNext()) {
            JSONObject folders = new JSONObject();

            String folderName = (String) iterator.next();
            // A null folder name is skipped without using an index number, so the "0", "1", … keys
            // stay contiguous.
            if (folderName == null) {
                continue;
            }

            Vector reportsVector = (Vector) hash.get(folderName);
            Long folderId = null;

            // Finds the folder id by name. If several folders share the name, the last one wins.
            // If none matches, folderId stays null, and org.json leaves the key out.
            for (Map.Entry<Long, RowMap<String, Object>> entry : foldersMap.entrySet()) {
                if (folderName.equals(entry.getValue().get("FOLDER_NAME"))) {
                    folderId = entry.getKey();
                }
            }

            JSONObject reportJSON = new JSONObject();
            int reportsVectorSize = reportsVector.size();

            for (int i = 0; i < reportsVectorSize; i++) {
                ReportHomeView view = (ReportHomeView) reportsVector.get(i);
                reportJSON.put(Integer.toString(i), view.report_id);
            }

            folders.put(ReportHome.reportJSON, reportJSON);
            folders.put(folderID, folderId);
            reports.put(Integer.toString(index), folders);
            index++;
        }

        json.put(reorderJSON, reports);
        logger.log(Level.FINE, "Report :: The new Report Reorder JSON is {0}", json);
        addReorderPersonalization(json.toString());
    }

    /**
     * Reorders the given map in place and returns it, or a map built from it, with empty folders
     * removed. Reports not found in the stored order go ahead of the ordered ones. For example,
     * stored [11,12] with current [12,13,11] gives [13,11,12]. Folders missing from the stored
     * order come ahead of the ordered folders, provided the map keeps insertion order.
     */
    public HashMap applyReorder(HashMap<String, Vector> hash, boolean isHomePage, boolean needUpdate) throws Exception {

        ReportDataUtil reportDataUtil = ReportDataUtil.getInstance();
        LinkedHashMap<Long, RowMap<String, Object>> folders = reportDataUtil.getReportFolders();
        LinkedHashMap<Long, RowMap<String, Object>> emptyFolders = reportDataUtil.getEmptyReportFolders();

        // Empty folders are added with empty Vectors so they take part in the stored order. They
        // are removed again just before returning.
        for (Object key : emptyFolders.keySet()) {
            HashMap<String, Object> emptyFolder = emptyFolders.get(key);
            String emptyFolderTitle = (String) emptyFolder.get("FOLDER_NAME");
            if (!hash.containsKey(emptyFolderTitle)) {
                hash.put(emptyFolderTitle, new Vector(0));
            }
        }

        boolean isChanged = false;
        ServiceDeskUtil.getInstance().getUserId();
        LinkedHashMap<String, Vector> newHash = null;
        String jsonStr = PersonalizationUtil.getInstance().getUserPersonalization(report_Reorder, reorderJSON);

        if (jsonStr != null) {
            JSONObject json = new JSONObject(jsonStr);
            // Holds the folders that appear in the stored order, in that order.
            newHash = new LinkedHashMap<>(hash.size());
            int jsonLength = json.length();
            for (int jsonIterator = 0; jsonIterator < jsonLength; jsonIterator++) {

                JSONObject jsonObject = json.getJSONObject(Integer.toString(jsonIterator));

                Long reportFolderId = jsonObject.getLong(folderID);
                JSONObject reportJSON = jsonObject.getJSONObject(ReportHome.reportJSON);

                RowMap<String, Object> folderMap = folders.get(reportFolderId);

                if (folderMap != null) {

                    String folderName = folderMap.getString("FOLDER_NAME");
                    Vector<ReportHomeView> value = (Vector) hash.get(folderName);

                    // A stored folder with no entry in the map counts as a change, so the stored
                    // order can be rewritten without it.
                    if (value != null) {
                        Vector<ReportHomeView> newVector = new Vector(value.size());

                        // Fewer current reports than stored ids means some reports were deleted,
                        // which also counts as a change.
                        if (value.size() < reportJSON.length()) {
                            isChanged = true;
                        }
                        int reportJSONLength = reportJSON.length();
                        for (int reportJSONIterator = 0; reportJSONIterator < reportJSONLength; reportJSONIterator++) {

                            long reportId = reportJSON.getLong(Integer.toString(reportJSONIterator));

                            // Moves only the first report whose id matches. Any other report with
                            // the same id stays in value and is treated as new.
                            value.stream().filter(
                                    e -> (e.report_id.equals(reportId))
                            ).reduce((a, b) -> a).ifPresent(e -> {
                                newVector.add(e);
                                value.remove(e);
                            });
                        }

                        // Leftover reports were not in the stored order. They stay at the front,
                        // and the ordered ones are appended after them.
                        if (value.size() != 0) {
                            value.addAll(newVector);
                            isChanged = true;
                            logger.log(Level.FINE, "Report :: Added Reports count: {0}", value.size());
                            newHash.put(folderName, value);
                        } else {
                            newHash.put(folderName, newVector);
                        }
                        // After this loop, hash holds only folders that have no stored order.
                        hash.remove(folderName);
                    } else {
                        isChanged = true;
                        logger.log(Level.FINE, "Report :: Some folders are deleted");
                    }
                }
            }
            if (hash.size() != 0) {

                // Appends the ordered folders after the remaining ones and reuses hash as the
                // result. The cast requires the caller to pass a LinkedHashMap.
                hash.putAll(newHash);
                newHash = (LinkedHashMap<String, Vector>) hash;
                isChanged = true;
                logger.log(Level.FINE, "Report :: Some folders are added. Added Folder's count: {0}", hash.size());
            }
        }

        hash = newHash == null ? hash : newHash;
        // Saves when nothing was stored yet. A changed order is saved only when both isHomePage
        // and needUpdate are true.
        if (
                jsonStr == null ||
                (isChanged && isHomePage && needUpdate)
        ) {
            updateJSON(hash);
        }

        // Runs after saving, so empty folders stay in the stored order but are not returned.
        hash.entrySet().removeIf(entry -> entry.getValue().size() == 0);
        return hash;
    }

    public void showReportMainPage(HttpServletRequest req, CustomReportHandlerForm crf, Long userId) throws Exception {
        ReportUtil reportUtil = ReportUtil.getInstance();
        DataObject moduleNames = reportUtil.getModuleNames();
        // Without a module on the form, the first Report_Modules row is used. Otherwise the form's
        // value is passed through, even if it is null.
        if (crf.getModuleID() == null && moduleNames.size("Report_Modules") > 0) {
            Row row = (Row) moduleNames.getFirstRow("Report_Modules");
            req.setAttribute("moduleID", row.get("MODULE_ID"));
        } else {
            req.setAttribute("moduleID", crf.getModuleID());
        }
        req.setAttribute("folder_names", ReportDataUtil.getInstance().getFolderNames(userId, true));

        // Runs after the page attributes are set.
        reportUtil.clearUserProperties(userId);
    }

    public void setAvailableReportModules(HttpServletResponse res, HttpServletRequest req) throws Exception {
        PrintWriter pout = res.getWriter();
        pout.print(ReportUtil.getInstance().getAvailableModules(req.getParameter("report_type")));
        pout.close();
    }

    /**
     * Returns MODULE_ID values as strings in row order. A null type id returns every mapping row,
     * and no matches returns an empty Vector.
     */
    public Vector<String> getAvailableModules(String reportTypeId) throws Exception {
        Vector<String> modules = new Vector<>();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportModuleMapping"));
        sql.addSelectColumn(Column.getColumn("ReportModuleMapping", "*"));

        Column typeColumn = Column.getColumn("ReportModuleMapping", "TYPE_ID");
        Criteria cri;

        if (reportTypeId != null) {
            cri = new Criteria(typeColumn, reportTypeId, 0);
            sql.setCriteria(cri);
        }

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportModuleMapping")) {
            Iterator it = dObject.getRows("ReportModuleMapping");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                modules.add(userRow.get("MODULE_ID").toString());
            }
        }

        return modules;
    }
}
