// Stand-in for the outside SQL parse-tree library: the statement holds text that is no SQL token.
package com.adventnet.swissqlapi.sql.parser;

public class TokenMgrError extends Error
{
	public TokenMgrError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
