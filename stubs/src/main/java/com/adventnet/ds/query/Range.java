// Stand-in for the outside persistence framework: the rows of a SELECT to return, from a 1-based start index.
package com.adventnet.ds.query;

public class Range
{
	final int startIndex;
	final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects)
	{
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}
}
