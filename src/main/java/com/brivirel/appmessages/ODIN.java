/*
 * Hashes the UTF-8 bytes of the text with SHA-1 and writes each of the 20 digest bytes as two
 * lowercase hex digits, giving a 40-character string.
 */
package com.brivirel.appmessages;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Open device identifier: the lowercase hex SHA-1 of the given text.
 */
final class ODIN {
	static String getODIN1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a byte as unsigned, so -1 gives ff and 10 gives 0a.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1 and UTF-8, so these unchecked rethrows are
			// not expected to run; a null text instead throws NullPointerException at getBytes.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
