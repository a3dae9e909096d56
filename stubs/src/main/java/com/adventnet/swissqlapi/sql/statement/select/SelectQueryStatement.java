// Stand-in for the outside SQL parse-tree library: a parsed SELECT, built from JSqlParser's tree.
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;

public class SelectQueryStatement
{
	private final FromClause fromClause = new FromClause();

	public SelectQueryStatement(PlainSelect select)
	{
		addFromItem(select.getFromItem());
		if (select.getJoins() != null)
		{
			for (Join join : select.getJoins())
			{
				addFromItem(join.getRightItem());
			}
		}
	}

	private void addFromItem(FromItem item)
	{
		if (item != null)
		{
			fromClause.getFromItemList().add(new FromTable(item instanceof Table ? ((Table) item).getFullyQualifiedName() : item));
		}
	}

	public FromClause getFromClause()
	{
		return fromClause;
	}
}
