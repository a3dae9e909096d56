// Stand-in for the outside persistence framework's record streams: one result row, its values in
// the order of the query's select columns.
package com.zoho.mickey.ds;

import java.util.List;

public class Record
{
	/** Where the records are held while they are handed on; this stand-in reads them all into memory. */
	public enum Type
	{
		IN_MEMORY
	}

	private final List<Object> values;

	Record(List<Object> values)
	{
		this.values = values;
	}

	public List<Object> getValues()
	{
		return values;
	}
}
