/*
 * Converts a DataSet into {"columns": [...], "rows": [[...], ...]}, reading the column metadata
 * once and then every row. A single shared instance holds no state, so it serves every query.
 */
package com.calvodex.servicedesk.reports.utils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.DataSet;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * Turns the result of a report query into JSON: the column names, and each row as an array of
 * values in that order. SDQueryExecutor runs queries with this transformer on the read-only connection.
 */
public class QueryAPITransformer implements SDQueryExecutor.SDDataSetTransformer<JSONObject>
{
	private static final QueryAPITransformer TRANSFORMER = new QueryAPITransformer();

	public static QueryAPITransformer getTransformer()
	{
		return TRANSFORMER;
	}

	@Override
	public JSONObject transform(DataSet dataSet) throws SQLException
	{
		ResultSetMetaData metaData = dataSet.getResultSet().getMetaData();
		JSONArray columns = new JSONArray();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			// Labels rather than names are used, so SQL aliases become the JSON headings. JDBC
			// column indexes start at 1.
			columns.put(metaData.getColumnLabel(i));
		}
		JSONArray rows = new JSONArray();
		while (dataSet.next())
		{
			JSONArray row = new JSONArray();
			for (int i = 1; i <= metaData.getColumnCount(); i++)
			{
				Object value = dataSet.getValue(i);
				// A SQL NULL is stored as JSONObject.NULL, so each row keeps one entry per column
				// and the value serializes as JSON null.
				row.put(value == null ? JSONObject.NULL : value);
			}
			rows.put(row);
		}
		return new JSONObject().put("columns", columns).put("rows", rows);
	}
}
