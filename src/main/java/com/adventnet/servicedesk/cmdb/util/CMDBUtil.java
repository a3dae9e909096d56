/*
 * Adds, deletes and renames rows of the ListViewColumns table through the ResourcesUtil singleton,
 * one row for each pair of view and column. Delete and rename share columnCriteria, so both reach
 * only rows where VIEWNAME and COLUMNNAME both match. The add writes a new row without looking for
 * an existing one.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The columns of the client's list views (ListViewColumns): a view's column, its heading, and
 * whether it is shown, holds a date and time, and is fixed in the view.
 */
public class CMDBUtil
{
	private static final CMDBUtil CMDB_UTIL = new CMDBUtil();

	public static CMDBUtil getInstance()
	{
		return CMDB_UTIL;
	}

	/**
	 * Builds the row inside a fresh DataObject and adds it in one call, storing the three flags as
	 * given.
	 */
	public void addColumnToViewConfig(String viewName, String columnName, String displayName, boolean visible, boolean isDateTime, boolean fixed) throws Exception
	{
		Row row = new Row("ListViewColumns");
		row.set("VIEWNAME", viewName);
		row.set("COLUMNNAME", columnName);
		row.set("DISPLAYNAME", displayName);
		row.set("VISIBLE", visible);
		row.set("ISDATETIME", isDateTime);
		row.set("ISFIXED", fixed);
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		ResourcesUtil.getInstance().add(dataObject);
	}

	public void deleteColumnInMCView(String viewName, String columnName) throws Exception
	{
		ResourcesUtil.getInstance().delete(columnCriteria(viewName, columnName));
	}

	public void updateMickeyColumnName(String viewName, String columnName, String displayName) throws Exception
	{
		// Changes only DISPLAYNAME on the matching rows; the view and column names stay as they
		// are.
		UpdateQuery query = new UpdateQueryImpl("ListViewColumns");
		query.setUpdateColumn("DISPLAYNAME", displayName);
		query.setCriteria(columnCriteria(viewName, columnName));
		ResourcesUtil.getInstance().update(query);
	}

	/**
	 * VIEWNAME equals viewName AND COLUMNNAME equals columnName, so for example view "v1" with
	 * column "c2" matches only that pair and no other column of v1.
	 */
	private static Criteria columnCriteria(String viewName, String columnName)
	{
		return new Criteria(Column.getColumn("ListViewColumns", "VIEWNAME"), viewName, QueryConstants.EQUAL).and(Column.getColumn("ListViewColumns", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
	}
}
