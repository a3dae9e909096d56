// Stand-in for the outside SQL parse-tree library: the SELECT list.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectStatement
{
	/** DISTINCT as written, or null. */
	private final String selectQualifier;
	private final Vector<SelectColumn> selectItemList;

	public SelectStatement(String selectQualifier, Vector<SelectColumn> selectItemList)
	{
		this.selectQualifier = selectQualifier;
		this.selectItemList = selectItemList;
	}

	public Vector<SelectColumn> getSelectItemList()
	{
		return selectItemList;
	}

	@Override
	public String toString()
	{
		return "SELECT " + (selectQualifier == null ? "" : selectQualifier + " ") + SelectColumn.join(selectItemList, ", ");
	}
}
