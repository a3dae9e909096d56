// Stand-in for the outside web-security library: request helpers and a safe XML parser.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil
{
	/** The request's path within the web application, without the query string. */
	public static String getRequestPath(HttpServletRequest request)
	{
		return request.getRequestURI().substring(request.getContextPath().length());
	}

	/** An XML parser that refuses document type declarations, so no external entity is read. */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}
}
