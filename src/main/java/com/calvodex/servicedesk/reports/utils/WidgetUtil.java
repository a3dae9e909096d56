/*
 * Answers dashboard-widget questions from one shared instance. The widget configuration comes from
 * a cache, filled from the table on a miss. The add and edit checks read the report's details and
 * compare its OWNERID with the current user; the edit check also admits the SDAdmin role.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.Collections;
import java.util.HashMap;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;

/** Dashboard widgets: their configuration (Widgets) and who may add or change a report's widget. */
public class WidgetUtil
{
	private static final WidgetUtil WIDGET_UTIL = new WidgetUtil();

	public static WidgetUtil getInstance()
	{
		return WIDGET_UTIL;
	}

	/** The Widgets rows, cached until the table changes. */
	public DataObject getWidgetConfigurationFromCache() throws Exception
	{
		DataObject widgets = (DataObject) CacheUtil.getFromCache("WIDGET_CONFIGURATION");
		if (widgets == null)
		{
			// On a miss, the whole table is read (null criteria) and cached with Widgets as the
			// table it depends on.
			widgets = DBUtilities.getInstance().getRows("Widgets", null);
			CacheUtil.addToCache("WIDGET_CONFIGURATION", widgets, Collections.singletonList("Widgets"));
		}
		return widgets;
	}

	/** A widget may be made of a report the user sees: a public one or the user's own. */
	public boolean canShowAddButton(Long reportId) throws Exception
	{
		HashMap<String, Object> report = APIReportData.getInstance().getReportInformation(reportId);
		// A report the data layer does not return gives false. IS_PUBLIC must be Boolean TRUE, so
		// a missing or non-Boolean value counts as private.
		return report != null && (Boolean.TRUE.equals(report.get("IS_PUBLIC")) || isOwner(report));
	}

	/** A report's widget may be changed by the report's owner and by SDAdmin. */
	public boolean canShowEditButton(Long reportId) throws Exception
	{
		HashMap<String, Object> report = APIReportData.getInstance().getReportInformation(reportId);
		return report != null && (isOwner(report) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
	}

	private boolean isOwner(HashMap<String, Object> report)
	{
		// A report without OWNERID is owned by no one. equals also needs OWNERID to be of the same
		// type as the user id.
		return ServiceDeskUtil.getInstance().getUserId().equals(report.get("OWNERID"));
	}
}
