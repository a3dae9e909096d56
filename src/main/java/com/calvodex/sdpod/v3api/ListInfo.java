/*
 * Wraps the list_info JSON and clamps its paging values when they are read; setRowCount writes
 * straight into the wrapped object without clamping.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The list_info of a list call: row_count (default 10, at most 100), start_index (from 1),
 * sort_field, sort_order (asc or desc), search_fields {field: text}, fields_required [field], and
 * after the call has_more_rows and row_count of the page.
 */
public class ListInfo
{
	private final JSONObject listInfo;

	public ListInfo()
	{
		this(new JSONObject());
	}

	public ListInfo(JSONObject listInfo)
	{
		this.listInfo = listInfo;
	}

	public JSONObject getListInfo()
	{
		return listInfo;
	}

	public int getRowCount()
	{
		// Clamped to 1..100; for example, 0 gives 1 and 500 gives 100.
		return Math.min(Math.max(listInfo.optInt("row_count", 10), 1), 100);
	}

	public void setRowCount(int rowCount)
	{
		listInfo.put("row_count", rowCount);
	}

	public int getStartIndex()
	{
		// Any value below 1, such as 0 or -5, becomes 1.
		return Math.max(listInfo.optInt("start_index", 1), 1);
	}
}
