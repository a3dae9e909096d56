/*
 * Turns a DOM document into XML text through one shared instance that holds no state.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers of the v1 API.
 */
public class SDPAPIXMLUtil
{
	private static final SDPAPIXMLUtil SDPAPI_XML_UTIL = new SDPAPIXMLUtil();

	public static SDPAPIXMLUtil getInstance()
	{
		return SDPAPI_XML_UTIL;
	}

	/** The document as XML text. */
	public String getDocumentAsString(Document document) throws Exception
	{
		StringWriter writer = new StringWriter();
		// A transformer made without a stylesheet copies the tree as it is into the writer;
		// configuration or transform failures go to the caller as exceptions.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
