/*
 * Parses server XML settings files with the parser that SecurityUtil provides, walks a
 * '>'-separated path of element names down from the root, and turns the node it finds into a
 * one-entry JSON object. It also deletes files. convertXmlNodeToJsonObject treats the null that
 * findElement returns for no match as no node and gives an empty object.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading the XML settings files of the server.
 */
public class CommonUtil
{
	private static final CommonUtil COMMON_UTIL = new CommonUtil();

	public static CommonUtil getInstance()
	{
		return COMMON_UTIL;
	}

	/** Deletes the file; whether it is gone. */
	public boolean deleteFile(String fileName)
	{
		return new File(fileName).delete();
	}

	public Document getXmlDocument(String fileName) throws Exception
	{
		return SecurityUtil.getDocumentBuilder().parse(new File(fileName));
	}

	/** The first element of the path of element names (a&gt;b&gt;c, from the root), or null. */
	public Node findElement(Document document, String query)
	{
		String[] names = query.split(">");
		Element element = document.getDocumentElement();
		// The first name must match the root itself: for "config>mail>port" the root must be
		// config.
		if (!element.getTagName().equals(names[0].trim()))
		{
			return null;
		}
		for (int i = 1; i < names.length && element != null; i++)
		{
			Element child = null;
			NodeList children = element.getChildNodes();
			// Only the first child with the name is followed, so a second <port> child is never
			// reached; the loop stops once a match is found.
			for (int j = 0; j < children.getLength() && child == null; j++)
			{
				if (children.item(j) instanceof Element && ((Element) children.item(j)).getTagName().equals(names[i].trim()))
				{
					child = (Element) children.item(j);
				}
			}
			// A missing child makes element null, which ends the outer loop and is what the method
			// returns.
			element = child;
		}
		return element;
	}

	/** {name: text} of the node, the text as a number where it is one; empty for no node. */
	public JSONObject convertXmlNodeToJsonObject(Node node)
	{
		JSONObject json = new JSONObject();
		if (node != null)
		{
			// stringToValue gives "25" as the number 25, "true" as a boolean and any other text as
			// a string.
			json.put(node.getNodeName(), JSONObject.stringToValue(node.getTextContent().trim()));
		}
		return json;
	}
}
