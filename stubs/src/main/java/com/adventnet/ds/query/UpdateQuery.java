// Stand-in for the outside persistence framework: an UPDATE of one table.
package com.adventnet.ds.query;

public interface UpdateQuery extends Query
{
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	String getTableName();
}
