// Stand-in for the outside crypto library's AES helper: here the same AES-GCM as CryptoUtil, with the key in
// server/conf/crypto.properties.
package com.zoho.framework.utils.crypto;

public class EnDecryptAES256Impl
{
	public String encrypt(String plainText) throws Exception
	{
		return CryptoUtil.encrypt(plainText);
	}

	public String decrypt(String cipherText) throws Exception
	{
		return CryptoUtil.decrypt(cipherText);
	}
}
