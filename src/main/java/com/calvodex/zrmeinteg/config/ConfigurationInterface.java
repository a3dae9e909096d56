package com.calvodex.zrmeinteg.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Settings of the analytics integration and of its data upload tool.
 */
public class ConfigurationInterface
{
	private static final ConfigurationInterface CONFIGURATION_INTERFACE = new ConfigurationInterface();

	public static ConfigurationInterface getInstance()
	{
		return CONFIGURATION_INTERFACE;
	}

	/**
	 * Writes the proxy (HOST, PORT, USERNAME, PASSWORD, the password Base64-encoded) to the upload
	 * tool's settings, <conf>/uploadtool-proxy.properties; null or empty removes it.
	 */
	public void updateProxyInUploadTool(Map<String, String> proxyDetails) throws Exception
	{
		File file = new File(SDDataManager.getInstance().getConfDir(), "uploadtool-proxy.properties");
		if (proxyDetails == null || proxyDetails.isEmpty())
		{
			file.delete();
			return;
		}
		Properties proxy = new Properties();
		for (Map.Entry<String, String> entry : proxyDetails.entrySet())
		{
			if (entry.getValue() != null)
			{
				proxy.setProperty(entry.getKey(), "PASSWORD".equals(entry.getKey()) ? Encoder.convertToNewBase(entry.getValue()) : entry.getValue());
			}
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			proxy.store(out, "Proxy of the upload tool");
		}
	}
}
