// Stand-in for the maker's PasswordEncryptUtils (com.lunaimaging.insight.core.utils), written from its callers:
// password-based encryption with the JDK's PBEWithMD5AndDES, as Base64 text.
package com.lunaimaging.insight.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordEncryptUtils {

	private static final String ALGORITHM = "PBEWithMD5AndDES";
	private static final int ITERATIONS = 1000;
	private static final byte[] SALT = "uplSalt!".getBytes(StandardCharsets.US_ASCII);

	public static String encrypt(String clearText, String key, String salt) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key, salt).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	/** Answers the clear text, or throws IllegalStateException when the text was not encrypted with this key. */
	public static String decrypt(String encryptedText, String key, String salt) {
		try {
			byte[] out = cipher(Cipher.DECRYPT_MODE, key, salt).doFinal(Base64.getDecoder().decode(encryptedText));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to decrypt", e);
		}
	}

	private static Cipher cipher(int mode, String key, String salt) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, factory.generateSecret(new PBEKeySpec(key.toCharArray())),
				new PBEParameterSpec(SALT, ITERATIONS));
		return cipher;
	}
}
