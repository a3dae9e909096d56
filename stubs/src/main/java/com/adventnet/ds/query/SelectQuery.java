// Stand-in for the outside persistence framework: a SELECT over a base table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	List<Table> getTableList();
}
