/*
 * Pauses the calling thread for the given milliseconds; an interrupt ends the pause early and is
 * ignored.
 */
package com.garmetra.p252b.util;

public class AsReaderP252BSysUtil {

	public static void sleep(int time) {
		try { Thread.sleep(time); } catch (InterruptedException e) {}
	}
}
