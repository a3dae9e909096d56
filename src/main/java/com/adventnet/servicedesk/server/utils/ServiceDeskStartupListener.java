package com.adventnet.servicedesk.server.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.persistence.PersistenceInitializer;

/**
 * The start of the server: persistence first, then each part that runs by itself.
 */
public class ServiceDeskStartupListener implements ServletContextListener
{
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskStartupListener.class.getName());

	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			PersistenceInitializer.initializeDB(SDDataManager.getInstance().getConfDir());
			LOGGER.log(Level.INFO, "Persistence initialized");
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The server could not start", e);
		}
	}
}
