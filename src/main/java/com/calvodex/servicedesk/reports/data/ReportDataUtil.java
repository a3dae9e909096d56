package com.calvodex.servicedesk.reports.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.RowMap;

/** Report data read from the database: cached tables, folders, criteria ids and report settings. */
public class ReportDataUtil
{
	private static final ReportDataUtil REPORT_DATA_UTIL = new ReportDataUtil();

	public static ReportDataUtil getInstance()
	{
		return REPORT_DATA_UTIL;
	}

	/** The rows of the table by the value of its first column (e.g. ReportWidget: widget id to its report), cached until the table changes. */
	public HashMap getHashFromCache(String tableName) throws Exception
	{
		HashMap<Long, RowMap> rows = (HashMap<Long, RowMap>) CacheUtil.getFromCache(tableName);
		if (rows == null)
		{
			rows = new HashMap<>();
			for (Iterator<Row> it = DBUtilities.getInstance().getRows(tableName, null).getRows(tableName); it.hasNext();)
			{
				Row row = it.next();
				RowMap rowMap = new RowMap();
				rowMap.putAll(row.getValues());
				rows.put(row.getLong(1), rowMap);
			}
			CacheUtil.addToCache(tableName, rows, Collections.singletonList(tableName));
		}
		return rows;
	}

	/** The names of the folders (CustomReport_Folder) by id, in the order of the ids given. */
	public HashMap<Long, String> getFolderNames(String[] folderIds) throws Exception
	{
		HashMap<Long, String> names = new HashMap<>();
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

	/** The id (ReportCriteria) of the condition for columns of the data type, e.g. "is" of java.lang.String. */
	public int getCriteriaId(String dataType, String criteriaName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_NAME"), criteriaName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ReportCriteria", "DATA_TYPE"), dataType, QueryConstants.EQUAL));
		Object id = DBUtilities.getInstance().getResultObject("ReportCriteria", criteria, "CRITERIA_ID");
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
			links.put(row.getString("FIELD_NAME"), row.getString("URL"));
		}
		return links;
	}

	/** A report setting (GlobalConfig, e.g. Advanced_Matrix_Date_Filter/Maximum_Allowed_Days); null where unset. */
	public String getReportConfigParamValue(String category, String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}
}
