/*
 * Decrypts a Base64 string with a cipher whose transformation and key algorithm come from
 * StringTable lookups. The caller's key is forced to 16 characters, and the key and IV strings
 * become bytes through ISO-8859-1. Any failure yields null.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.strings.StringTable;

public class AesCrypto {
	
	/**
	 * Resolved once when the class loads, then passed to Cipher.getInstance on every decrypt call.
	 */
	private static String transformation = StringTable.lookup(-9789355309402L);
	
	private static int blockSize = 16;	
	
	public static String decrypt(String key, String iv, String encrypted) {
		
		
		try {
			
			// Pad or truncate the key to exactly the block size
			if (key.length() < blockSize) {
				// A 10-character key gets 6 appends of the looked-up padding string; a
				// 20-character key is cut to its first 16.
				int numPad = blockSize - key.length();
				for (int i = 0; i < numPad; i++) {
					key += StringTable.lookup(-9763585505626L);
				}
			} else if (key.length() > blockSize) {
				key = key.substring(0, blockSize);
			}
			
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.ISO_8859_1));

			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), StringTable.lookup(-9772175440218L));

			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

			// The Base64 text is decoded before decryption; malformed input, a wrong key or bad
			// padding all end in the catch and return null.
			byte[] bytes = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

			// Plain bytes become text with the platform default charset.
			return new String(bytes);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	
}
