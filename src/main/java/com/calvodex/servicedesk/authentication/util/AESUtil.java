/*
 * Encrypts and decrypts strings with AES in CBC mode using PKCS5 padding, and generates random
 * secrets to use as keys. The secret string does double duty: its bytes are the key, and its first
 * 16 characters are the IV. Both cipher methods therefore need the same secret, and that secret
 * must be at least 16 characters long.
 */
package com.calvodex.servicedesk.authentication.util;

import com.adventnet.persistence.PersistenceUtil;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

  private static final Logger LOGGER = Logger.getLogger(AESUtil.class.getName());

  /**
   * The default length of 32 characters gives a 32-byte AES key when every character encodes to
   * one byte.
   */
  public static String generateSecret() {
    return generateSecret(32);
  }
  
  public static String generateSecret(int length) {
    return PersistenceUtil.generateRandomValue(length);
  }

  /**
   * Returns the Base64 form of the ciphertext. If anything fails, including a secret shorter than
   * 16 characters or one whose byte length is not a valid AES key size, the failure is logged and
   * the input comes back unchanged.
   */
  public static String encrypt(String data, String secret) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes(), "AES");
      IvParameterSpec ivParameterSpec = new IvParameterSpec(secret.substring(0, 16).getBytes());
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
      byte[] encryptedData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
      data = Base64.getEncoder().encodeToString(encryptedData);
    } catch (Exception ex) {
        LOGGER.severe("encryption failed with Message:"+ex.getMessage());
    }
    return data;
  }

  /**
   * Cipher lookup and the IV substring run outside the try block, so their exceptions reach the
   * caller. Failures in init, doFinal or Base64 decoding are only logged, and the input is
   * returned as it was.
   */
  public static String decrypt(String data, String secret) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes(), "AES");
    IvParameterSpec ivParameterSpec = new IvParameterSpec(secret.substring(0, 16).getBytes());
    try{
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] decryptedData = cipher.doFinal(Base64.getDecoder().decode(data));
        data = new String(decryptedData);
    }catch(Exception e){
    	LOGGER.severe("decryption failed with Message:"+e.getMessage());
    }
	return data;
 }
}
