/*
 * Reads and writes the analytics integration's settings in GlobalConfig under the single category
 * AnalyticsIntegration, and writes the proxy properties file of the upload tool. One shared
 * instance serves the instance methods, while reads and writes go through static methods.
 * isProxyEnable and isZROP both read settings as text and accept "true" in any case.
 */
package com.calvodex.zrmeinteg.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;

import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

/**
 * Settings of the analytics integration (GlobalConfig, category AnalyticsIntegration, keys as in ZRMEHandlerConstant) and of its
 * data upload tool.
 */
public class ConfigurationInterface
{
	private static final ConfigurationInterface CONFIGURATION_INTERFACE = new ConfigurationInterface();
	private static final String CATEGORY = "AnalyticsIntegration";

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
		// The file sits in the server's conf folder and is rewritten in full on every call.
		File file = new File(SDDataManager.getInstance().getConfDir(), "uploadtool-proxy.properties");
		if (proxyDetails == null || proxyDetails.isEmpty())
		{
			// No proxy removes the file, so no earlier proxy is left behind.
			file.delete();
			return;
		}
		Properties proxy = new Properties();
		for (Map.Entry<String, String> entry : proxyDetails.entrySet())
		{
			// Entries with null values are left out, because Properties refuses null; a proxy
			// without USERNAME gives a file without that key.
			if (entry.getValue() != null)
			{
				// Only the PASSWORD entry is encoded; the other values are written as given.
				proxy.setProperty(entry.getKey(), "PASSWORD".equals(entry.getKey()) ? Encoder.convertToNewBase(entry.getValue()) : entry.getValue());
			}
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			proxy.store(out, "Proxy of the upload tool");
		}
	}

	/** The setting's value, null where unset. */
	public static String getConfigDetails(String key) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, CATEGORY);
	}

	public static void setConfigDetails(String key, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(key, CATEGORY, value);
	}

	/** Whether the calls to the server go through the network proxy: USEPROXY is set, and the server is not on this machine. */
	public boolean isProxyEnable(String serverURL) throws Exception
	{
		String host = URI.create(serverURL).getHost();
		return "true".equalsIgnoreCase(getConfigDetails(ZRMEHandlerConstant.USEPROXY)) && !"localhost".equalsIgnoreCase(host) && !host.startsWith("127.");
	}

	/** Whether the server is the on-premises analytics server (ZROP). */
	public boolean isZROP() throws Exception
	{
		return "true".equalsIgnoreCase(getConfigDetails(ZRMEHandlerConstant.ZROP));
	}
}
