// Stand-in for the outside persistence framework's query builder.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryConstructor
{
	/** A query of the columns of the table's rows that match the criteria. */
	public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames)
	{
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		for (String columnName : columnNames)
		{
			query.addSelectColumn(new Column(tableName, columnName));
		}
		query.setCriteria(criteria);
		return query;
	}
}
