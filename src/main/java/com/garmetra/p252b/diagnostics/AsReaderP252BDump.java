/*
 * Turns byte arrays and object arrays into one-line text for log messages, and never throws on
 * null input.
 */
package com.garmetra.p252b.diagnostics;

import java.util.Locale;

/**
 * Text forms of buffers and tables for the log. Null gives an empty string.
 */
public class AsReaderP252BDump {

	/**
	 * @param data bytes, or null
	 * @return the bytes as space separated hex, e.g. "7E 72 76"
	 */
	public static String dump(byte[] data) {
		return (data == null) ? "" : dump(data, 0, data.length);
	}

	/**
	 * @param data   bytes, or null
	 * @param length number of bytes from the start
	 * @return the first length bytes as hex
	 */
	public static String dump(byte[] data, int length) {
		return dump(data, 0, length);
	}

	/**
	 * @param data   bytes, or null
	 * @param offset first byte
	 * @param length number of bytes; cut to what data holds
	 * @return the bytes as hex
	 */
	public static String dump(byte[] data, int offset, int length) {
		if (data == null) return "";
		StringBuilder builder = new StringBuilder();
		// Example: for the three bytes 7E 72 76, offset 1 and length 5 give end min(3, 6) = 3, so
		// "72 76"; a negative offset starts at 0 and a length of 0 or less gives "".
		int end = Math.min(data.length, offset + length);
		for (int i = Math.max(offset, 0); i < end; i++) {
			if (builder.length() > 0) builder.append(' ');
			// A negative byte prints as its unsigned value, so (byte) 0xFF gives "FF".
			builder.append(String.format(Locale.US, "%02X", data[i]));
		}
		return builder.toString();
	}

	/**
	 * @param items objects, or null
	 * @return their text forms, comma separated
	 */
	public static String dump(Object[] items) {
		if (items == null) return "";
		StringBuilder builder = new StringBuilder();
		for (Object item : items) {
			if (builder.length() > 0) builder.append(", ");
			// A null element prints as "null".
			builder.append(item);
		}
		return builder.toString();
	}
}
