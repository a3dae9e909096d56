// Stand-in for the outside persistence framework's data loader: adds the rows of a data file, an
// element a row (tag the table, attributes the columns), in one transaction, into the tables that
// hold no rows yet. A
// <dynamic-value-handler table= column= class= .../> element names the handler class of a
// column's values; its other attributes are the handler's properties.
package com.adventnet.persistence.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class XmlDataPopulator
{
	public static void populate(File dataFile) throws Exception
	{
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement().getChildNodes();
		Map<String, SQLDynamicValueHandler> handlers = new HashMap<>();
		Map<String, Properties> handlerProps = new HashMap<>();
		Map<String, Boolean> emptyTables = new HashMap<>();
		DataObject rows = new WritableDataObject();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			Element element = (Element) nodes.item(i);
			NamedNodeMap attributes = element.getAttributes();
			if ("dynamic-value-handler".equals(element.getTagName()))
			{
				String key = element.getAttribute("table") + "." + element.getAttribute("column");
				SQLDynamicValueHandler handler = (SQLDynamicValueHandler) Class.forName(element.getAttribute("class")).getConstructor().newInstance();
				handler.setLoadedRows(rows);
				handlers.put(key, handler);
				Properties props = new Properties();
				for (int a = 0; a < attributes.getLength(); a++)
				{
					props.setProperty(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
				}
				handlerProps.put(key, props);
				continue;
			}
			String table = element.getTagName();
			if (!emptyTables.computeIfAbsent(table, XmlDataPopulator::isEmpty))
			{
				continue;
			}
			Row row = new Row(table);
			for (int a = 0; a < attributes.getLength(); a++)
			{
				String column = attributes.item(a).getNodeName();
				SQLDynamicValueHandler handler = handlers.get(table + "." + column);
				Object value = handler == null ? attributes.item(a).getNodeValue() : handler.getColumnValue(table, column, handlerProps.get(table + "." + column), attributes.item(a).getNodeValue());
				row.set(column, value);
			}
			rows.addRow(row);
		}
		DataAccess.add(rows);
	}

	private static boolean isEmpty(String table)
	{
		try
		{
			return !DataAccess.get(table, null).containsTable(table);
		}
		catch (DataAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
