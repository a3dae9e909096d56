// Stand-in for the outside framework's persistence access of its services: the persistence
// service that reads straight from the database.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Persistence;

public class PersistenceUtil
{
	private static final Persistence PERSISTENCE = new Persistence();

	public static Persistence getPurePersistenceLite()
	{
		return PERSISTENCE;
	}
}
