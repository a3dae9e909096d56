/*
 * Replaces the six characters & < > " ' / with HTML character references and leaves every other
 * character as it is.
 */
package com.calvodex.servicedesk.security;

/**
 * Encodes text for safe output into HTML.
 */
public class XSSEncoder
{
	private static final XSSEncoder XSS_ENCODER = new XSSEncoder();

	public static XSSEncoder getInstance()
	{
		return XSS_ENCODER;
	}

	public String encodeHTML(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder encoded = new StringBuilder(text.length());
		// Each character is handled once, so text that is already encoded is encoded again: "&lt;"
		// becomes "&amp;lt;".
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': encoded.append("&amp;"); break;
				case '<': encoded.append("&lt;"); break;
				case '>': encoded.append("&gt;"); break;
				case '"': encoded.append("&quot;"); break;
				case '\'': encoded.append("&#x27;"); break;
				case '/': encoded.append("&#x2F;"); break;
				default: encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
