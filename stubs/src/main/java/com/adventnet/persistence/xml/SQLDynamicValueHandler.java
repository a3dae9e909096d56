// Stand-in for the outside persistence framework's data loader: the handler of a dynamic value,
// which a data file gives as a name of a row of another table (referred-table) and which is stored
// as that row's referred-column, found by criteria-column and criteria-comparator (default EQUAL):
// first among the rows of the file loaded so far, then in the database.
package com.adventnet.persistence.xml;

import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class SQLDynamicValueHandler
{
	private DataObject loadedRows;

	public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String xmlAttribute) throws DynamicValueHandlingException
	{
		String referredTable = configuredDHVP.getProperty("referred-table");
		String referredColumn = configuredDHVP.getProperty("referred-column");
		String comparator = configuredDHVP.getProperty("criteria-comparator", "EQUAL");
		int code = java.util.List.of("EQUAL", "NOT_EQUAL", "LIKE", "NOT_LIKE").indexOf(comparator.toUpperCase());
		Criteria criteria = new Criteria(Column.getColumn(referredTable, configuredDHVP.getProperty("criteria-column")), xmlAttribute, Math.max(code, 0), false);
		try
		{
			Row row = loadedRows == null ? null : loadedRows.getRow(referredTable, criteria);
			row = row != null ? row : DataAccess.get(referredTable, criteria).getRow(referredTable);
			if (row == null)
			{
				throw new DynamicValueHandlingException("No " + referredTable + " row for " + xmlAttribute + " of " + tableName + "." + columnName);
			}
			return row.get(referredColumn);
		}
		catch (DynamicValueHandlingException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DynamicValueHandlingException(e.getMessage());
		}
	}

	/** The rows of the data file loaded so far. */
	protected DataObject get()
	{
		return loadedRows;
	}

	void setLoadedRows(DataObject loadedRows)
	{
		this.loadedRows = loadedRows;
	}
}
