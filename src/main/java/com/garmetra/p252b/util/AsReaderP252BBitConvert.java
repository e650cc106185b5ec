/*
 * Converts between reader byte fields and Java values. Hex helpers read and build length-prefixed
 * binary fields, and the string, number and boolean helpers treat bytes as ASCII text. Each text
 * converter logs the offending bytes and then rethrows, so callers still see the original
 * exception.
 */
package com.garmetra.p252b.util;

import com.garmetra.p252b.diagnostics.AsReaderP252BDump;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class AsReaderP252BBitConvert {

    private static final String TAG = AsReaderP252BBitConvert.class.getSimpleName();

    /**
     * The byte at offset is a length prefix whose low 7 bits give the byte count, and the
     * following bytes come out as uppercase hex pairs. With {0x82, 0x1A, 0xFF}, offset 0 and
     * length 3, the count is 2 and the result is "1AFF".
     */
    public static String getHexString(byte [] data, int offset, int length) {
        StringBuilder dataBuilder =  new StringBuilder();

        int len = data[offset] & 0x7F;
        // A prefix above length - 1 is cut down to length - 1, the bytes the region holds after it.
        // With length 4, a prefix of 6 reads 3 bytes.
        if (len > (length - 1)) len = length - 1;

        for (int index = 0; index < len; index ++) {
            dataBuilder.append(String.format(Locale.US, "%02X", data[offset + index + 1]));
        }
        return dataBuilder.toString();
    }

    /**
     * The reverse of getHexString: "1AFF" becomes {0x82, 0x1A, 0xFF}, with bit 7 set in the prefix
     * byte. Integer division drops a trailing odd character, so "ABC" encodes only 0xAB, and a
     * non-hex pair throws NumberFormatException.
     */
    public static byte [] getHexBytes(String data) {
        if (data == null) return null;

        int length = data.length() / 2;
        // The data bytes start at index 1, after the prefix.
        int index = 1;
        byte [] result = new byte[length + index];
        result[0] = (byte) ((0x80 | length) & 0xFF);

        for (int counter = 0; counter < length; counter++) {
            result[index + counter] = (byte) Integer.parseInt(data.substring(counter * 2, counter * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Decodes the whole array as ASCII text; a failure is logged with a dump of the bytes and then
     * rethrown.
     */
    public static String getString(byte [] data) throws Exception {
        String value = null;

        try {
            value = new String(data, "ASCII");
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getString([%s]) - Failed to get string", AsReaderP252BDump.dump(data));
            throw e;
        }
        return value;
    }

    /**
     * Decodes only length bytes starting at offset; a range outside the array throws and is
     * logged.
     */
    public static String getString(byte [] data, int offset, int length) throws Exception {
        String value = null;

        try {
            value = new String(data, offset, length, "ASCII");
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getString([%s], %d, %d) - Failed to get string", AsReaderP252BDump.dump(data), offset, length);
            throw e;
        }
        return value;
    }

    /**
     * Reads decimal ASCII digits: the bytes of "123" give 123. Text that is not a number, for
     * example one with spaces, throws NumberFormatException after logging.
     */
    public static int getInteger(byte [] data) throws Exception {
        int value = 0;
        String text = null;

        try {
            text = getString(data);
            value = Integer.parseInt(text);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getInteger([%s]) - Failed to get integer", AsReaderP252BDump.dump(data));
            throw e;
        }
        return value;
    }

    public static int getInteger(byte [] data, int offset, int length) throws Exception {
        int value = 0;
        String text = null;

        try {
            text = getString(data, offset, length);
            value = Integer.parseInt(text);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getInteger([%s], %d, %d) - Failed to get integer", AsReaderP252BDump.dump(data), offset, length);
            throw e;
        }
        return value;
    }

    /**
     * The radix variants parse the same text in another base: "1F" with radix 16 gives 31.
     */
    public static int getInteger(byte [] data, int radix) throws Exception {
        int value = 0;
        String text = null;

        try {
            text = getString(data);
            value = Integer.parseInt(text, radix);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getInteger([%s], %d) - Failed to get integer", AsReaderP252BDump.dump(data), radix);
            throw e;
        }
        return value;
    }

    public static int getInteger(byte [] data, int offset, int length, int radix) throws Exception {
        int value = 0;
        String text = null;

        try {
            text = getString(data, offset, length);
            value = Integer.parseInt(text, radix);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getInteger([%s], %d, %d, %d) - Failed to get integer", AsReaderP252BDump.dump(data), offset, length, radix);
            throw e;
        }
        return value;
    }

    /**
     * Same as getInteger but parses a long, for values beyond the int range.
     */
    public static long getLong(byte [] data) throws Exception {
        long value = 0;
        String text = null;

        try {
            text = getString(data);
            value = Long.parseLong(text);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getLong([%s]) - Failed to get long", AsReaderP252BDump.dump(data));
            throw e;
        }
        return value;
    }

    public static long getLong(byte [] data, int radix) throws Exception {
        long value = 0;
        String text = null;

        try {
            text = getString(data);
            value = Long.parseLong(text, radix);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getLong([%s], %d) - Failed to get long", AsReaderP252BDump.dump(data), radix);
            throw e;
        }
        return value;
    }

    /**
     * Any positive decimal gives true, and "0" or a negative number gives false. Non-numeric text
     * throws instead of returning false.
     */
    public static boolean getBoolean(byte [] data) throws Exception { return (getInteger(data) > 0); }

    /**
     * Encodes a string as ASCII bytes, the counterpart of getString.
     */
    public static byte [] getBytes(String value) throws Exception {
        try {
            return value.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getBytes([%s]) - Failed to convert from string", value);
            throw e;
        }
    }

    /**
     * Writes the number as decimal ASCII text, so -5 becomes the bytes of "-5", which getInteger
     * can read back.
     */
    public static byte [] getBytes(int value) throws Exception {
        return getBytes(String.format(Locale.US, "%d", value));
    }

    /**
     * Writes "1" or "0", which getBoolean reads back as true or false.
     */
    public static byte [] getBytes(boolean value) throws Exception {
        return getBytes(((value == true) ? "1" : "0"));
    }

    /**
     * Prepends a plain one-byte length with no 0x80 flag: {0x41, 0x42} becomes {0x02, 0x41, 0x42}.
     * The length is cut to its low 8 bits, so a 300-byte array gets the prefix 44.
     */
    public static byte [] getAddDataLength(byte [] data) throws Exception {
        byte [] newData = null;

        try {
            newData = new byte[data.length + 1];
            newData[0] = (byte) (data.length & 0xFF);
            System.arraycopy(data, 0, newData, 1, data.length);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getAddDataLength([%s]) - Failed to add binary length", AsReaderP252BDump.dump(data));
            throw e;
        }
        return newData;
    }
}
