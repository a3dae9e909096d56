/*
 * A singleton with one method: it runs a select query on a connection of its own and reads a
 * single number from the first row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;

/**
 * Queries of the v3 framework that read values rather than records.
 */
public class DButilities
{
	private static final DButilities D_BUTILITIES = new DButilities();

	public static DButilities getInstance()
	{
		return D_BUTILITIES;
	}

	/** The number in the column (1 = the first) of the first result row of the count query; 0 where there is none. */
	public Long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception
	{
		// try-with-resources closes the data set and then the connection, even when the read
		// fails.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, conn))
		{
			// The value is read as a Number and widened to long; a query that returns no rows
			// gives 0.
			return dataSet.next() ? ((Number) dataSet.getValue(columnIndex)).longValue() : 0L;
		}
	}
}
