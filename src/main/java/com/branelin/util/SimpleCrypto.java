package com.branelin.util;

/**
 * The byte cipher of the .sht books: each byte is mixed with the key's character at its file
 * offset and with the offset itself, so decrypt undoes encrypt at the same offset.
 */
public class SimpleCrypto {

	public static byte encrypt(String key, int value, int pos) {
		return (byte) (value ^ key.charAt(pos % key.length()) ^ pos);
	}

	public static byte decrypt(String key, byte value, int pos) {
		return encrypt(key, value, pos);
	}
}
