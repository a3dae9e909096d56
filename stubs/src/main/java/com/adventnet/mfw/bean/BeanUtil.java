// Stand-in for the outside framework's bean registry: the services by name ("Persistence").
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

import javax.naming.NameNotFoundException;

public class BeanUtil
{
	private static final Persistence PERSISTENCE = new Persistence();

	public static Object lookup(String beanName) throws Exception
	{
		if ("Persistence".equals(beanName))
		{
			return PERSISTENCE;
		}
		throw new NameNotFoundException(beanName);
	}
}
