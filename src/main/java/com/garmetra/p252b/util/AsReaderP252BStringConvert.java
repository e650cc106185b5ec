/*
 * Turns text into a single byte holding the low 8 bits of the parsed number.
 */
package com.garmetra.p252b.util;

public class AsReaderP252BStringConvert {

	/**
	 * Parses text as a number in the given radix and returns its low byte, so "FF" gives -1.
	 * Text that is not a number throws NumberFormatException.
	 */
	public static byte getByte(String value, int radix) {
		// Example: "1FF" in radix 16 is 511, masked to 255, cast to -1.
		return (byte) (Integer.parseInt(value, radix) & 0xFF);
	}
}
