/*
 * Generates a secret, checks that it has 32 characters, and encrypts and decrypts a text with it,
 * expecting the ciphertext to differ from the text and decryption to give the text back.
 */
package com.calvodex.servicedesk.authentication.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class AESUtilTest
{
	@Test
	void textEncryptedWithAGeneratedSecretDecryptsBack() throws Exception
	{
		String secret = AESUtil.generateSecret();
		assertEquals(32, secret.length());
		String encrypted = AESUtil.encrypt("Service desk text", secret);
		assertNotEquals("Service desk text", encrypted);
		assertEquals("Service desk text", AESUtil.decrypt(encrypted, secret));
	}
}
