// Stand-in for the outside persistence framework: table metadata could not be read.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception
{
	public MetaDataException(String message)
	{
		super(message);
	}
}
