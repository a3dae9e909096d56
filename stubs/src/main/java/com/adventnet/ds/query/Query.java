// Stand-in for the outside persistence framework: a query that renders as SQL.
package com.adventnet.ds.query;

import java.util.List;

public interface Query
{
	/** The SQL; with params, values become placeholders added to params, else escaped literals. */
	String toSQL(List<Object> params);
}
