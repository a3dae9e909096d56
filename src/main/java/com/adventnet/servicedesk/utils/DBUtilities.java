/*
 * A shared singleton with short helpers over DataAccessUtil: reading rows or a single column value
 * that matches a criteria, deleting by criteria, and inserting one row built from a map of column
 * names to values.
 */
package com.adventnet.servicedesk.utils;

import java.util.Hashtable;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Single-value database reads, and writes of single rows.
 */
public class DBUtilities
{
	private static final DBUtilities DB_UTILITIES = new DBUtilities();

	public static DBUtilities getInstance()
	{
		return DB_UTILITIES;
	}

	public DataObject getRows(String tableName, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	/** The column's value in the first row of the table that meets the criteria, or null where none does. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get(tableName, criteria).getRow(tableName);
		// With several matching rows, the value comes from the one getRow returns.
		return row == null ? null : row.get(columnName);
	}

	public int deleteRecord(Criteria criteria) throws Exception
	{
		// Returns the number of rows deleted.
		return DataAccessUtil.getInstance().delete(criteria);
	}

	/** Adds a row of the table with the values by column name. */
	public DataObject insertRecord(String tableName, Hashtable<?, ?> values) throws Exception
	{
		Row row = new Row(tableName);
		// Keys must be column-name Strings; any other key type throws ClassCastException. A
		// Hashtable holds no null keys or values, so a column cannot be set to null this way.
		values.forEach((column, value) -> row.set((String) column, value));
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		// The row is added on its own in a new DataObject, and the DataObject that add returns is
		// handed back to the caller.
		return DataAccessUtil.getInstance().add(dataObject);
	}
}
