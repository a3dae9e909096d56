/*
 * Converts text to and from standard Base64 over UTF-8 bytes, so
 * convertFromBase(convertToNewBase(s)) gives back s. Unlike the MIME decoder, this decoder rejects
 * line breaks with IllegalArgumentException.
 */
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The Base64 form in which settings such as the proxy password are stored.
 */
public class Encoder
{
	public static String convertFromBase(String encoded)
	{
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}

	public static String convertToNewBase(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
