/*
 * Turns Base64 notification content back into bytes through one stateless static call.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.Base64;

/**
 * Base64 for notification content; line breaks and spaces in the text are ignored.
 */
public class Base64Coder
{
	public static byte[] decode(String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}
}
