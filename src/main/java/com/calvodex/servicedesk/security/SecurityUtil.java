/*
 * Gathers three separate services behind one shared instance. It strips separators from
 * user-supplied path parts, decrypts RSA-encrypted values with a key kept in the conf directory,
 * and logs machine commands. The key is read or made on the first decryption and then kept in the
 * instance.
 */
package com.calvodex.servicedesk.security;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Checks on values from users that the program puts into file paths, the server's RSA key pair
 * for secrets that pages send encrypted, and the log of commands run on the machine.
 */
public class SecurityUtil
{
	private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
	private static final SecurityUtil SECURITY_UTIL = new SecurityUtil();
	/**
	 * Null until the first decryption, and set only inside the synchronized getRSAPrivateKey, so
	 * the key file is read once per instance.
	 */
	private PrivateKey rsaPrivateKey;

	public static SecurityUtil getInstance()
	{
		return SECURITY_UTIL;
	}

	/** The value without path separators and "..", so that it names no other directory; null stays null. */
	public String removeDirectoryTraversalChars(String value)
	{
		// Separators are removed first, then "..", each in one left-to-right pass: "a/../b"
		// becomes "a..b" and then "ab".
		return value == null ? null : value.replaceAll("[/\\\\]", "").replace("..", "");
	}

	/**
	 * The text of a value encrypted with the server's RSA public key (RSA/ECB/PKCS1Padding,
	 * Base64); an empty or missing value stays as it is.
	 */
	public String decryptDataWithRSA(String encrypted) throws Exception
	{
		if (encrypted == null || encrypted.isEmpty())
		{
			return encrypted;
		}
		// A Cipher holds state, so each call gets its own.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, getRSAPrivateKey());
		// Malformed Base64 throws IllegalArgumentException; the decrypted bytes are read as UTF-8.
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	/**
	 * The private key of <conf>/rsa_private.key (PKCS#8, Base64). On first use the pair is made,
	 * the public key (X.509, Base64) going to rsa_public.key for the pages that encrypt.
	 */
	private synchronized PrivateKey getRSAPrivateKey() throws Exception
	{
		if (rsaPrivateKey == null)
		{
			File privateFile = new File(SDDataManager.getInstance().getConfDir(), "rsa_private.key");
			if (!privateFile.isFile())
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair pair = generator.generateKeyPair();
				// The public file is written before the private one, and the private file's
				// existence is the only check. If the process stops between the two writes, there
				// is no private file and the next call makes a fresh pair.
				Files.write(new File(privateFile.getParentFile(), "rsa_public.key").toPath(), Base64.getEncoder().encode(pair.getPublic().getEncoded()));
				Files.write(privateFile.toPath(), Base64.getEncoder().encode(pair.getPrivate().getEncoded()));
			}
			// Trimmed so that a trailing newline in the file does not break Base64 decoding.
			byte[] encoded = Base64.getDecoder().decode(new String(Files.readAllBytes(privateFile.toPath()), StandardCharsets.US_ASCII).trim());
			rsaPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
		}
		return rsaPrivateKey;
	}

	/** Puts a command that the server runs on the machine in the log. */
	public static void logRemoteCommand(String description, String command)
	{
		// The two values are joined with nothing between them, so the description has to end with
		// its own separator.
		LOGGER.log(Level.INFO, "{0}{1}", new Object[] {description, command});
	}
}
