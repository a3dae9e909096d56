// Stand-in for the outside persistence framework: a DataObject that can be filled from a query result.
package com.adventnet.persistence;

import java.sql.SQLException;

import com.adventnet.ds.query.DataSet;

public class WritableDataObject extends DataObject
{
	public WritableDataObject()
	{
	}

	public WritableDataObject(DataSet dataSet) throws DataAccessException
	{
		try
		{
			readRows(dataSet.getResultSet(), null);
		}
		catch (SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}
}
