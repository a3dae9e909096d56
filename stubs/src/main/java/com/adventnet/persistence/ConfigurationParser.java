// Stand-in for the outside persistence framework's reader of configuration files: the
// <configuration name="..." value="..."/> entries of an XML file.
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.iam.security.SecurityUtil;

public class ConfigurationParser
{
	private final Map<String, String> values = new HashMap<>();

	public ConfigurationParser(String fileName) throws Exception
	{
		NodeList entries = SecurityUtil.getDocumentBuilder().parse(new File(fileName)).getElementsByTagName("configuration");
		for (int i = 0; i < entries.getLength(); i++)
		{
			Element entry = (Element) entries.item(i);
			values.put(entry.getAttribute("name"), entry.getAttribute("value"));
		}
	}

	/** The value of the entry of the name; null where there is none. */
	public String getConfigurationValue(String name)
	{
		return values.get(name);
	}
}
