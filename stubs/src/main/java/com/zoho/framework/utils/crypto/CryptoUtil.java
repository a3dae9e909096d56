// Stand-in for the outside crypto library: AES-GCM with the key in server/conf/crypto.properties;
// the text is Base64 of the 12-byte IV followed by the cipher text.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
	private static SecretKeySpec key() throws Exception
	{
		Properties props = new Properties();
		String home = System.getProperty("server.home", System.getProperty("user.dir"));
		try (FileReader reader = new FileReader(new File(home, "conf/crypto.properties"), StandardCharsets.UTF_8))
		{
			props.load(reader);
		}
		return new SecretKeySpec(Base64.getDecoder().decode(props.getProperty("key")), "AES");
	}

	public static String encrypt(String plainText) throws Exception
	{
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public static String decrypt(String cipherText) throws Exception
	{
		byte[] data = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}
