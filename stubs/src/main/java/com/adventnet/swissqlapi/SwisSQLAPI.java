// Stand-in for the outside SQL parse-tree library: parsing is handed on to JSqlParser.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;

public class SwisSQLAPI
{
	private final String sql;

	public SwisSQLAPI(String sql)
	{
		this.sql = sql;
	}

	public Object parse() throws ParseException, ConvertException
	{
		Statement statement;
		try
		{
			statement = CCJSqlParserUtil.parse(sql);
		}
		catch (JSQLParserException e)
		{
			throw new ParseException(e.getMessage(), e);
		}
		if (!(statement instanceof PlainSelect))
		{
			throw new ConvertException("Not a plain SELECT: " + sql);
		}
		return new SelectQueryStatement((PlainSelect) statement);
	}
}
