// Stand-in for the outside persistence framework's query constants: comparator and join codes,
// numbered as the program's callers pass them as literals.
package com.adventnet.ds.query;

public interface QueryConstants
{
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int NOT_LIKE = 3;
	int GREATER_EQUAL = 4;
	int GREATER_THAN = 5;
	int LESS_EQUAL = 6;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
}
