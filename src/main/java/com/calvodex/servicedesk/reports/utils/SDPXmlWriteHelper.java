/*
 * Writes every element without a namespace: the override drops whatever namespace the exporter
 * asks for and starts the element under its bare name.
 */
package com.calvodex.servicedesk.reports.utils;

import java.io.Writer;

import net.sf.jasperreports.engine.util.JRXmlWriteHelper;
import net.sf.jasperreports.engine.util.XmlNamespace;

/**
 * The XML writer of XMLExporter: plain data XML, whose elements carry no JasperPrint namespace.
 */
public class SDPXmlWriteHelper extends JRXmlWriteHelper
{
	public SDPXmlWriteHelper(Writer writer)
	{
		super(writer);
	}

	@Override
	public void startElement(String name, XmlNamespace namespace)
	{
		super.startElement(name, null);
	}
}
