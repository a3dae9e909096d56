/*
 * Gathers the reports module's helpers in one singleton: database and cache lookups, access checks
 * that return an error forward or null, small text and format converters, and chart-type tests
 * over a fixed id table. Its one piece of mutable state is a synchronized map of per-user report
 * values. Keys must start with "<userId>_" or "WIDGET_<userId>_", because getProperties and
 * clearUserProperties find a user's entries only by those prefixes.
 */
package com.adventnet.servicedesk.reports.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.home.ReportHome;

/**
 * Helpers of the reports module.
 */
public class ReportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
	private static final ReportUtil REPORT_UTIL = new ReportUtil();
	/** Chart ids (CustomReport_Details CHART_ID) and their type names. */
	private static final Map<Long, String> CHART_TYPES = new LinkedHashMap<>();
	/**
	 * Filled once when the class loads; LinkedHashMap keeps the ids in the order 1 to 5 for anyone
	 * listing getChartTypes(null).
	 */
	static
	{
		CHART_TYPES.put(1L, "pie");
		CHART_TYPES.put(2L, "bar");
		CHART_TYPES.put(3L, "line");
		CHART_TYPES.put(4L, "time");
		CHART_TYPES.put(5L, "area");
	}
	/** Report values kept per user between requests (e.g. "5_reportId", "WIDGET_5_SITEID"). */
	private final Map<String, Object> userReportProperties = Collections.synchronizedMap(new HashMap<>());

	/** The personalization key of each user's order of report folders and reports. */
	public static final String report_Reorder = ReportHome.report_Reorder;

	public static ReportUtil getInstance()
	{
		return REPORT_UTIL;
	}

	/**
	 * A connection of the read-only database user (readonly.username and readonly.password of
	 * database_params.conf; schema.sql grants it SELECT only), for queries that users write themselves.
	 */
	public Connection getReadOnlyUserConnection() throws Exception
	{
		Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
		// Each call opens a new connection through DriverManager, which the caller must close; a
		// db.url system property, when set, takes precedence over the file's url.
		return DriverManager.getConnection(System.getProperty("db.url", dbProps.getProperty("url")), dbProps.getProperty("readonly.username"), dbProps.getProperty("readonly.password", ""));
	}

	/** The content type of a report exported as pdf, xls, csv or html. */
	public String getAttachmentType(String format)
	{
		// String.valueOf turns a null format into "null", which falls to the default; lower-casing
		// lets "PDF" match "pdf".
		switch (String.valueOf(format).toLowerCase())
		{
			case "pdf": return "application/pdf";
			case "xls": return "application/vnd.ms-excel";
			case "csv": return "text/csv";
			case "html": return "text/html";
			default: return "application/octet-stream";
		}
	}

	/**
	 * Null where the user may see the report (a public one, or the user's own) and the module (one
	 * of Report_Modules); else the answer of throwReportException.
	 */
	public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception
	{
		// A null report id skips the report check; with both ids null, the method returns null,
		// meaning access is allowed.
		if (reportId != null)
		{
			HashMap<String, Object> report = APIReportData.getInstance().getReportInformation(reportId);
			// An unknown report is refused. A known one passes if IS_PUBLIC is exactly
			// Boolean.TRUE or OWNERID equals the current user's id, so a private report owned by
			// another user is refused.
			if (report == null || !Boolean.TRUE.equals(report.get("IS_PUBLIC")) && !ServiceDeskUtil.getInstance().getUserId().equals(report.get("OWNERID")))
			{
				return throwReportException(map, module);
			}
		}
		// The module must be a row of the cached Report_Modules data; a module id not found there
		// is refused like a hidden report.
		if (moduleId != null && getModuleNames().getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL)) == null)
		{
			return throwReportException(map, module);
		}
		return null;
	}

	/** The authorisation error page, for a report page the user may not open. */
	public ActionForward throwReportException(ActionMapping map, String module)
	{
		// The refusal is logged at INFO with the module name only, and the page comes from the
		// mapping's AuthError forward.
		LOGGER.log(Level.INFO, "Report :: access to {0} refused", module);
		return map.findForward("AuthError");
	}

	/** The class that util-classes.properties names for REPORT_REQUEST_HANDLER, or "NA" for the default handler. */
	public String getRequestHandlerClass() throws Exception
	{
		Object handler = ServiceDeskUtil.getUtilClassInstance("REPORT_REQUEST_HANDLER", null);
		// Only the configured object's class name is kept; "NA" marks that none is configured.
		return handler == null ? "NA" : handler.getClass().getName();
	}

	/** The report modules (Report_Modules), cached until the table changes. */
	public DataObject getModuleNames() throws Exception
	{
		// Read-through cache: on a miss, the rows are loaded and stored under REPORT_MODULES, with
		// Report_Modules named as the table the entry depends on.
		DataObject modules = (DataObject) CacheUtil.getFromCache("REPORT_MODULES");
		if (modules == null)
		{
			modules = DBUtilities.getInstance().getRows("Report_Modules", null);
			CacheUtil.addToCache("REPORT_MODULES", modules, Collections.singletonList("Report_Modules"));
		}
		return modules;
	}

	/** The ids of the modules that reports of the type can be made on (ReportModuleMapping), as text. */
	public Vector<String> getAvailableModules(String reportTypeId) throws Exception
	{
		return ReportHome.getInstance().getAvailableModules(reportTypeId);
	}

	/** The module's columns (ReportColumnDetails) that reports can show. */
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception
	{
		return DBUtilities.getInstance().getRows("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
	}

	/** The module's columns for a use of them ("group"): the same columns, which the caller filters by data type. */
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String usage) throws Exception
	{
		return getAvailableModuleDisplayColumns(moduleId, locale);
	}

	/** The sub-modules of the module's additional fields of the type (e.g. "multiselect"): none, as no such fields are reported here. */
	public ArrayList getRequestUDFFieldsSubModuleIDs(String fieldType, Long moduleId)
	{
		// A new list on each call, so a caller adding to it changes nothing shared.
		return new ArrayList();
	}

	/** The report designer of the user. */
	public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest request)
	{
		return DesignerObject.getDesignerObject(userId);
	}

	public void setUserReportProperties(String key, Object value)
	{
		userReportProperties.put(key, value);
	}

	public Object getUserReportProperties(String key)
	{
		return userReportProperties.get(key);
	}

	public void removeUserProperty(String key)
	{
		userReportProperties.remove(key);
	}

	/** Drops the user's report values (keys that begin with "<userId>_" or "WIDGET_<userId>_"). */
	public void clearUserProperties(long userId)
	{
		// The trailing underscore keeps users apart: for user 5 this drops "5_reportId" and
		// "WIDGET_5_SITEID" but keeps "15_reportId" and "50_x". removeIf on the synchronized map's
		// key set runs under the map's lock.
		userReportProperties.keySet().removeIf(key -> key.startsWith(userId + "_") || key.startsWith("WIDGET_" + userId + "_"));
	}

	/** The report values of the request's user, as text. */
	public Properties getProperties(HttpServletRequest request)
	{
		// The user is the current one from ServiceDeskUtil, matched by the same prefixes that
		// clearUserProperties uses.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Properties properties = new Properties();
		// The lock is held for the whole walk, so no put or remove from another thread interleaves
		// with the copy.
		synchronized (userReportProperties)
		{
			userReportProperties.forEach((key, value) -> {
				// Null values are skipped because Properties rejects null; every other value is
				// stored as its toString text.
				if (value != null && (key.startsWith(userId + "_") || key.startsWith("WIDGET_" + userId + "_")))
				{
					properties.setProperty(key, value.toString());
				}
			});
		}
		return properties;
	}

	public void showUserReportProperties()
	{
		// Logs the entire map, with every user's values, at FINE only.
		LOGGER.log(Level.FINE, "Report :: user report properties {0}", userReportProperties);
	}

	/** 1 tabular, 3 simple matrix, 4 advanced matrix. */
	public long getReportTypeId(String reportType, String matrixReportType)
	{
		// Exact, case-sensitive match: ("Matrix Reports", "advanced") gives 4, ("Matrix Reports",
		// null) gives 3, and ("Tabular Reports", "advanced") gives 1.
		if (!"Matrix Reports".equals(reportType))
		{
			return 1;
		}
		return "advanced".equals(matrixReportType) ? 4 : 3;
	}

	/** The folder of the report, as text; null for no report or one without a folder. */
	public String getFolderID(String reportId) throws Exception
	{
		// A null id gives null without a query; a non-numeric id makes Long.valueOf throw
		// NumberFormatException.
		Object folderId = reportId == null ? null : DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), Long.valueOf(reportId), QueryConstants.EQUAL), "FOLDER_ID");
		return folderId == null ? null : folderId.toString();
	}

	/** An additional field's display name as reports show it: without the separators the field editor adds. */
	public String modifyAdditionalField(String displayName)
	{
		// Each CR, LF or tab becomes one space before the ends are trimmed, so a, CR, LF, b gives
		// "a  b" with two spaces; a null name throws.
		return displayName.replaceAll("[\\r\\n\\t]", " ").trim();
	}

	/** Text as stored (with HTML entities) back to its characters. */
	public String revertSpecialCharacters(String text)
	{
		// &amp; is replaced last, so the text is decoded one level only: "&amp;lt;" becomes
		// "&lt;", not "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/** Bytes as megabytes, e.g. 1572864 gives "1.5 MB". */
	public static String convert(long bytes)
	{
		// Divides by 1048576 and rounds to one decimal; Locale.ROOT keeps a dot as the separator,
		// e.g. 1000000 gives "1.0 MB".
		return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/**
	 * Each chart test looks the id up in CHART_TYPES and compares one name, so a null or unknown
	 * id gives false instead of throwing.
	 */
	public boolean isSingleSeriesChart(Long chartId)
	{
		return "pie".equals(CHART_TYPES.get(chartId));
	}

	public boolean isBarChartFamily(Long chartId)
	{
		return "bar".equals(CHART_TYPES.get(chartId));
	}

	public boolean isMultiSeriesChart(Long chartId)
	{
		return "line".equals(CHART_TYPES.get(chartId));
	}

	public boolean isTimeSeriesChart(Long chartId)
	{
		return "time".equals(CHART_TYPES.get(chartId));
	}

	public boolean isAreaChart(Long chartId)
	{
		return "area".equals(CHART_TYPES.get(chartId));
	}

	/** The chart types by id: all of them, or the one of the chart id given. */
	public Map<Long, String> getChartTypes(Long chartId)
	{
		// A null id returns the static table itself; an id not in the table gives a one-entry map
		// whose value is null.
		return chartId == null ? CHART_TYPES : Collections.singletonMap(chartId, CHART_TYPES.get(chartId));
	}
}
