// Stand-in for the outside persistence framework's record streams: runs a select query and hands
// its result rows on as Records, all in one batch.
package com.zoho.mickey.ds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

public class Records
{
	private final SelectQuery query;

	private Records(SelectQuery query)
	{
		this.query = query;
	}

	public static Records query(SelectQuery query)
	{
		return new Records(query);
	}

	public Records type(Record.Type type)
	{
		return this;
	}

	public void forAll(Consumer<List<Record>> consumer) throws Exception
	{
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(params);
		List<Record> records = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.size(); i++)
			{
				ps.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					List<Object> values = new ArrayList<>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					{
						values.add(rs.getObject(i));
					}
					records.add(new Record(values));
				}
			}
		}
		consumer.accept(records);
	}
}
