// Stand-in for the outside framework's logging set-up of a command-line tool: the log goes to
// <server home>/logs/<prefix><n>.txt, files of at most the given size.
package com.adventnet.mfw.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil
{
	public static void initLog(String prefix, long maxSize, boolean append) throws Exception
	{
		File logs = new File(System.getProperty("server.home", System.getProperty("user.dir")), "logs");
		logs.mkdirs();
		FileHandler handler = new FileHandler(logs.getPath() + File.separator + prefix + "%g.txt", (int) Math.min(maxSize, Integer.MAX_VALUE), 5, append);
		handler.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(handler);
	}
}
