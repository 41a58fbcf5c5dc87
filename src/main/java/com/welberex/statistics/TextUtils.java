/*
 * Hashes text with MD5 and formats the digest as hex, taking the bytes from a fixed UTF-8 encoding
 * so results do not vary by device.
 */
package com.welberex.statistics;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TextUtils {

	/**
	 * The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
			// Signum 1 reads the hash as a non-negative number, and %032x pads with leading zeros,
			// so a digest starting with byte 0x0a still yields 32 digits.
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
