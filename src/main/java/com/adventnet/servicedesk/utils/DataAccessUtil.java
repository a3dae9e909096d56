/*
 * A shared, stateless singleton whose methods pass straight through to the static DataAccess
 * methods, so that callers in the document work with one instance rather than with DataAccess
 * itself.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

/**
 * The program's one door to the persistence framework for reads and writes of DataObjects.
 */
public class DataAccessUtil
{
	private static final DataAccessUtil DATA_ACCESS_UTIL = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return DATA_ACCESS_UTIL;
	}

	public DataObject constructDataObject()
	{
		// A writable DataObject, so that callers can add rows to it before passing it to add.
		return new WritableDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return DataAccess.get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		// Returns the DataObject from DataAccess.add, not the one passed in.
		return DataAccess.add(dataObject);
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		return DataAccess.update(query);
	}

	public int delete(Criteria criteria) throws DataAccessException
	{
		return DataAccess.delete(criteria);
	}
}
