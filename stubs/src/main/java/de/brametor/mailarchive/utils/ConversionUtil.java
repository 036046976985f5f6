/*
 * Replaces the archive core's conversions: bytes as upper-case hex.
 */
package de.brametor.mailarchive.utils;

public class ConversionUtil {

	public static String fromBytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
