// Stand-in for the outside database analyzer: one difference between the schema the program
// defines (source) and the database (destination).
package com.zoho.dbanalyzer.model.diff;

public class SchemaDiff
{
	private final String module;
	private final String table;
	private final String diffType;
	private final String name;
	private final String source;
	private final String destination;

	public SchemaDiff(String module, String table, String diffType, String name, String source, String destination)
	{
		this.module = module;
		this.table = table;
		this.diffType = diffType;
		this.name = name;
		this.source = source;
		this.destination = destination;
	}

	public String getModule()
	{
		return module;
	}

	public String getTable()
	{
		return table;
	}

	public String getDiffType()
	{
		return diffType;
	}

	public String getName()
	{
		return name;
	}

	public String getSource()
	{
		return source;
	}

	public String getDestination()
	{
		return destination;
	}
}
