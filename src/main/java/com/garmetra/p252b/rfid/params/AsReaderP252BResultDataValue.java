/*
 * Pairs a result code with an optional raw byte payload. getBinary reads that payload as a
 * length-prefixed block, and toString prints the code with a dump of the raw bytes.
 */
package com.garmetra.p252b.rfid.params;

import com.garmetra.p252b.diagnostics.AsReaderP252BDump;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

import java.util.Locale;

public class AsReaderP252BResultDataValue
{
	private final String TAG = AsReaderP252BResultDataValue.class.getSimpleName();

	private final AsReaderP252BResultCode	mResult;
	private final byte[]					mData;

	public AsReaderP252BResultDataValue(AsReaderP252BResultCode result)
	{
		mResult		= result;
		// No payload here, so getData returns null and getBinary logs an error and returns null.
		mData		= null;
	}

	public AsReaderP252BResultDataValue(AsReaderP252BResultCode result, byte[] data)
	{
		mResult		= result;
		// Keeps the caller's array itself, so later changes the caller makes to it show through
		// getData and getBinary.
		mData		= data;
	}

	public AsReaderP252BResultDataValue(AsReaderP252BResultCode result, byte[] data, int offset, int length)
	{
		mResult		= result;
		// Copies length bytes starting at offset; System.arraycopy throws
		// IndexOutOfBoundsException if that range runs past the end of data.
		mData		= new byte[length];
		System.arraycopy(data, offset, mData, 0, length);
	}

	public AsReaderP252BResultCode getResultCode()
	{
		return mResult;
	}

	public byte[] getData()
	{
		return mData;
	}

	public byte[] getBinary()
	{
		if (mData == null)
		{
			AsReaderP252BLog.e(TAG, "ERROR. getBinary() - Failed to invalid data");
			return null;
		}
		if (mData.length < 1)
		{
			AsReaderP252BLog.e(TAG, "ERROR. getBinary() - Failed to invalid minimum data");
			return null;
		}

		// first byte is the unsigned length of the payload that follows
		final int len = mData[0] & 0xff;
		// The array needs the length byte plus len payload bytes; for example {0x03, a, b, c, d}
		// passes and yields {a, b, c}, with the extra byte ignored. A length byte of 0 yields an
		// empty array.
		if (mData.length < len+1)
		{
			AsReaderP252BLog.e(TAG, "ERROR. getBinary() - Failed to invalid data length");
			return null;
		}

		final byte[] data = new byte[len];
		System.arraycopy(mData, 1, data, 0, len);
		return data;
	}

	public String toString()
	{
		return String.format(Locale.US, "{%s, [%s]}", mResult, AsReaderP252BDump.dump(mData));
	}
}
