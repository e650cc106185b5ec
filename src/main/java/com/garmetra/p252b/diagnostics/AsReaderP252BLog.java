/*
 * Wraps android.util.Log so each call takes a String.format pattern with its arguments, formats
 * them with the US locale and never fails while logging. i and d first compare their level with
 * LOG_LEVEL; both e forms always log, one adding the cause's stack trace.
 */
package com.garmetra.p252b.diagnostics;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The SDK's log, on android.util.Log. Info and debug lines carry a level and are dropped above
 * LOG_LEVEL; errors are always logged.
 */
public class AsReaderP252BLog {

	/**
	 * Info and debug lines with a level above this are dropped.
	 */
	private static final int LOG_LEVEL = 3;

	/**
	 * Logs an info line.
	 *
	 * @param tag    log tag
	 * @param level  verbosity of the line; dropped above LOG_LEVEL
	 * @param format String.format pattern
	 * @param args   its arguments
	 */
	public static void i(String tag, int level, String format, Object... args) {
		// Example: with LOG_LEVEL 3, level 3 is logged and level 4 dropped.
		if (level > LOG_LEVEL) return;
		Log.i(tag, format(format, args));
	}

	/**
	 * Logs a debug line.
	 *
	 * @param tag    log tag
	 * @param level  verbosity of the line; dropped above LOG_LEVEL
	 * @param format String.format pattern
	 * @param args   its arguments
	 */
	public static void d(String tag, int level, String format, Object... args) {
		if (level > LOG_LEVEL) return;
		Log.d(tag, format(format, args));
	}

	/**
	 * Logs an error line.
	 *
	 * @param tag    log tag
	 * @param format String.format pattern
	 * @param args   its arguments
	 */
	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	/**
	 * Logs an error line with its cause.
	 *
	 * @param tag    log tag
	 * @param e      the cause
	 * @param format String.format pattern
	 * @param args   its arguments
	 */
	public static void e(String tag, Throwable e, String format, Object... args) {
		Log.e(tag, format(format, args), e);
	}

	/**
	 * Arguments that do not fit the pattern leave the pattern as it stands, so logging never
	 * throws.
	 */
	private static String format(String format, Object... args) {
		// With no arguments the pattern is returned unformatted, so a literal % in such a message
		// prints as written.
		if (args == null || args.length == 0) return format;
		try {
			// Locale.US keeps digits and separators the same on every device.
			return String.format(Locale.US, format, args);
		} catch (IllegalFormatException e) {
			// Example: "write(%d)" given a String throws IllegalFormatConversionException, a
			// subclass caught here, so the raw pattern is logged.
			return format;
		}
	}
}
