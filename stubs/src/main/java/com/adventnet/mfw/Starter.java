// Stand-in for the outside framework's launcher: before a tool starts, the settings of
// <server home>/conf/system_properties.conf, where that file exists, become system properties,
// except those given on the command line.
package com.adventnet.mfw;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class Starter
{
	public static void loadSystemProperties()
	{
		File file = new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf" + File.separator + "system_properties.conf");
		if (!file.exists())
		{
			return;
		}
		Properties props = new Properties();
		try (Reader reader = new FileReader(file))
		{
			props.load(reader);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		props.forEach((key, value) -> System.getProperties().putIfAbsent(key, value));
	}
}
