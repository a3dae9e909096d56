// Stand-in for the outside persistence framework's cache: the one repository of the server.
package com.adventnet.persistence.cache;

public class CacheManager
{
	private static final CacheRepository REPOSITORY = new CacheRepository();

	public static CacheRepository getCacheRepository()
	{
		return REPOSITORY;
	}
}
