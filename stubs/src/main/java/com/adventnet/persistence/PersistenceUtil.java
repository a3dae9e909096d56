// Stand-in for the outside persistence framework's utilities: random values for secrets.
package com.adventnet.persistence;

import java.security.SecureRandom;

public class PersistenceUtil
{
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random string of letters and digits of the length. */
	public static String generateRandomValue(int length)
	{
		StringBuilder value = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			value.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return value.toString();
	}
}
