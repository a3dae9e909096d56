// Stand-in for the outside persistence framework: the persistence service that BeanUtil gives by
// name; its callers here hand it on, or read through it as through DataAccess.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

public class Persistence
{
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria);
	}
}
