// Stand-in for the outside persistence framework: a query could not be built or run.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception
{
	public QueryConstructionException(String message)
	{
		super(message);
	}

	public QueryConstructionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
