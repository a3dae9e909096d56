/*
 * Reads report data for the report home and the API framework: cached whole tables, folder names,
 * the reports a user may see grouped by folder, criteria ids, column links and global report
 * settings. getReportViews does the main work. It narrows the user's scoping criteria, loads
 * folders and reports, sorts the reports by id and turns each one into a ReportHomeView grouped by
 * folder name, which ReportHome.applyReorder then orders. Every method queries DBUtilities on each
 * call except getHashFromCache, which keeps its result in CacheUtil under the table name.
 */
package com.calvodex.servicedesk.reports.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.calvodex.servicedesk.reports.utils.ReportAPIUtil;
import com.calvodex.servicedesk.utils.RowMap;

/** Report data read from the database: cached tables, folders, criteria ids and report settings. */
public class ReportDataUtil
{
	/**
	 * Shared stateless instance returned by getInstance.
	 */
	private static final ReportDataUtil REPORT_DATA_UTIL = new ReportDataUtil();

	public static ReportDataUtil getInstance()
	{
		return REPORT_DATA_UTIL;
	}

	/** The rows of the table by the value of its first column (e.g. ReportWidget: widget id to its report), cached until the table changes. */
	public HashMap getHashFromCache(String tableName) throws Exception
	{
		// The cache entry is keyed by the table name. On a miss the whole table is read and
		// cached.
		HashMap<Long, RowMap> rows = (HashMap<Long, RowMap>) CacheUtil.getFromCache(tableName);
		if (rows == null)
		{
			rows = new HashMap<>();
			for (Iterator<Row> it = DBUtilities.getInstance().getRows(tableName, null).getRows(tableName); it.hasNext();)
			{
				Row row = it.next();
				RowMap rowMap = new RowMap();
				rowMap.putAll(row.getValues());
				// row.getLong(1) reads the first column, so rows that share a first-column value
				// overwrite each other.
				rows.put(row.getLong(1), rowMap);
			}
			// The table name is also registered as the entry's dependency list.
			CacheUtil.addToCache(tableName, rows, Collections.singletonList(tableName));
		}
		return rows;
	}

	/** The names of the folders (CustomReport_Folder) by id, in the order of the ids given. */
	public HashMap<Long, String> getFolderNames(String[] folderIds) throws Exception
	{
		HashMap<Long, String> names = new HashMap<>();
		// Null entries in the array are skipped. A non-numeric id throws NumberFormatException,
		// and a repeated id is queried again but keeps a single entry.
		for (String folderId : folderIds)
		{
			if (folderId != null)
			{
				Long id = Long.valueOf(folderId);
				names.put(id, (String) DBUtilities.getInstance().getResultObject("CustomReport_Folder", new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_ID"), id, QueryConstants.EQUAL), "FOLDER_NAME"));
			}
		}
		return names;
	}

	/** The name of the folder by its id as text (CustomReport_Folder). */
	public HashMap<String, String> getFolderNames(Long folderId) throws Exception
	{
		HashMap<String, String> names = new HashMap<>();
		// A null folderId becomes the text "null", which the array form cannot parse as a number,
		// so it throws.
		getFolderNames(new String[] {String.valueOf(folderId)}).forEach((id, name) -> names.put(id.toString(), name));
		return names;
	}

	/**
	 * The reports the user may see (public ones and the user's own), as views by folder name, in
	 * the user's order; on the home page a changed order is kept.
	 */
	public HashMap getFolderNames(Long userId, boolean isHomePage) throws Exception
	{
		return ReportHome.getInstance().applyReorder(getReportViews(null, null, userId), isHomePage, true);
	}

	/** As getFolderNames, of the folder and report type where given, without keeping a changed order. */
	public HashMap getReportFolderDetails(Long folderId, Long reportTypeId, Long userId) throws Exception
	{
		return ReportHome.getInstance().applyReorder(getReportViews(folderId, reportTypeId, userId), false, false);
	}

	private LinkedHashMap<String, Vector> getReportViews(Long folderId, Long reportTypeId, Long userId) throws Exception
	{
		// The query starts from the user's scoping criteria and is narrowed by folder and report
		// type only where they are given.
		Criteria criteria = ReportAPIUtil.getInstance().getReportScopingCriteria(userId);
		if (folderId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "FOLDER_ID"), folderId, QueryConstants.EQUAL));
		}
		if (reportTypeId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), reportTypeId, QueryConstants.EQUAL));
		}
		LinkedHashMap<Long, RowMap<String, Object>> folders = getReportFolders();
		List<Row> reports = new ArrayList<>();
		DBUtilities.getInstance().getRows("CustomReport_Details", criteria).getRows("CustomReport_Details").forEachRemaining(reports::add);
		// Sorting by REPORTID gives each folder's views in id order before applyReorder runs.
		reports.sort(Comparator.comparing(row -> row.getLong("REPORTID")));
		LinkedHashMap<String, Vector> views = new LinkedHashMap<>();
		for (Row report : reports)
		{
			ReportHomeView view = new ReportHomeView();
			// Reports with no folder, or whose folder id is not in CustomReport_Folder, are
			// grouped under a null folder name.
			RowMap<String, Object> folder = report.get("FOLDER_ID") == null ? null : folders.get(report.getLong("FOLDER_ID"));
			view.report_folder = folder == null ? null : folder.getString("FOLDER_NAME");
			view.report_id = report.getLong("REPORTID");
			view.report_type_id = report.getLong("REPORTTYPE_ID").intValue();
			view.report_name = report.getString("REPORT_NAME");
			view.report_desc = report.getString("REPORT_DESC");
			view.report_priviledge = report.getBoolean("IS_PUBLIC");
			view.owner = report.get("OWNERID") == null ? null : ServiceDeskUtil.getInstance().getUserName(report.getLong("OWNERID"));
			// Every report listed has already passed the scoping criteria, so it can be viewed.
			// Only its owner may delete it, and userId must not be null for that check.
			view.canView = true;
			view.candelete = userId.equals(report.getLong("OWNERID"));
			view.isAPISupported = APIReportUtil.getInstance().isAPISupported(report.getLong("MODULE_ID"));
			// Each folder name gets one Vector, filled in report id order.
			views.computeIfAbsent(view.report_folder, name -> new Vector<>()).add(view);
		}
		return views;
	}

	/** The report folders (CustomReport_Folder: FOLDER_NAME, OWNERID) by id, in the order of their ids. */
	public LinkedHashMap<Long, RowMap<String, Object>> getReportFolders() throws Exception
	{
		List<Row> rows = new ArrayList<>();
		DBUtilities.getInstance().getRows("CustomReport_Folder", null).getRows("CustomReport_Folder").forEachRemaining(rows::add);
		// The rows are sorted by FOLDER_ID so the LinkedHashMap iterates in id order.
		rows.sort(Comparator.comparing(row -> row.getLong("FOLDER_ID")));
		LinkedHashMap<Long, RowMap<String, Object>> folders = new LinkedHashMap<>();
		for (Row row : rows)
		{
			RowMap<String, Object> folder = new RowMap<>();
			folder.putAll(row.getValues());
			folders.put(row.getLong("FOLDER_ID"), folder);
		}
		return folders;
	}

	/** The report folders that hold no report. */
	public LinkedHashMap<Long, RowMap<String, Object>> getEmptyReportFolders() throws Exception
	{
		LinkedHashMap<Long, RowMap<String, Object>> folders = getReportFolders();
		// Each report removes its folder's id from the map, so only the folders no report points
		// to remain. A report without a folder removes the null key, which changes nothing.
		DBUtilities.getInstance().getRows("CustomReport_Details", null).getRows("CustomReport_Details").forEachRemaining(report -> folders.remove(report.getLong("FOLDER_ID")));
		return folders;
	}

	/** The id (ReportCriteria) of the condition for columns of the data type, e.g. "is" of java.lang.String. */
	public int getCriteriaId(String dataType, String criteriaName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_NAME"), criteriaName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ReportCriteria", "DATA_TYPE"), dataType, QueryConstants.EQUAL));
		Object id = DBUtilities.getInstance().getResultObject("ReportCriteria", criteria, "CRITERIA_ID");
		// A missing row is reported as an exception instead of a zero id.
		if (id == null)
		{
			throw new Exception("No criteria " + criteriaName + " for " + dataType);
		}
		return ((Number) id).intValue();
	}

	/** The links of the module's columns (ReportColumnLinks: column id to a URL with a {column} placeholder). */
	public HashMap<String, String> getAPIHyperLinkConfiguration(Long moduleId) throws Exception
	{
		HashMap<String, String> links = new HashMap<>();
		Criteria criteria = new Criteria(Column.getColumn("ReportColumnLinks", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
		for (Iterator<Row> it = DBUtilities.getInstance().getRows("ReportColumnLinks", criteria).getRows("ReportColumnLinks"); it.hasNext();)
		{
			Row row = it.next();
			// If a field name repeats, the last URL read wins.
			links.put(row.getString("FIELD_NAME"), row.getString("URL"));
		}
		return links;
	}

	/** A report setting (GlobalConfig, e.g. Advanced_Matrix_Date_Filter/Maximum_Allowed_Days); null where unset. */
	public String getReportConfigParamValue(String category, String parameter) throws Exception
	{
		// GlobalConfigUtil takes the parameter first and the category second, the reverse of this
		// method's order.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}
}
