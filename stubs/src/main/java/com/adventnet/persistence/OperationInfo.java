// Stand-in for the outside persistence framework: what one committed write did, published on the
// topic "PersistenceTopic"; also one pending row operation of a DataObject.
package com.adventnet.persistence;

import java.util.List;

public class OperationInfo
{
	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;

	private final int operation;
	private final List<String> tableNames;
	private final DataObject dataObject;

	public OperationInfo(int operation, List<String> tableNames, DataObject dataObject)
	{
		this.operation = operation;
		this.tableNames = tableNames;
		this.dataObject = dataObject;
	}

	public int getOperation()
	{
		return operation;
	}

	public List<String> getTableNames()
	{
		return tableNames;
	}

	public DataObject getDataObject()
	{
		return dataObject;
	}
}
