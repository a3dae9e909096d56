package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files of the SSL and download tools.
 */
public class FileAccessAPI
{
	private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();

	public static FileAccessAPI getInstance()
	{
		return FILE_ACCESS_API;
	}

	/** A stream that writes the file anew, its folders made where missing. */
	public OutputStream writeFile(String filePath) throws IOException
	{
		File file = new File(filePath);
		if (file.getParentFile() != null)
		{
			file.getParentFile().mkdirs();
		}
		return new FileOutputStream(file);
	}
}
