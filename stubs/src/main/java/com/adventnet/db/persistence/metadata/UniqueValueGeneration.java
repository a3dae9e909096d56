// Stand-in for the outside persistence framework: the generator of a key column's values, named
// "<table, as the catalog names it>.<COLUMN>" (the name of its row in SeqGenState).
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration
{
	private final String generatorName;

	UniqueValueGeneration(String generatorName)
	{
		this.generatorName = generatorName;
	}

	public String getGeneratorName()
	{
		return generatorName;
	}
}
