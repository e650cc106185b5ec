/*
 * Extends the base command parameter with a memory bank, a start offset and the data to write as a
 * string. The values are stored exactly as given, and the shown code never checks the data text or
 * its size.
 */
package com.garmetra.p252b.rfid.params.command;

import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BSubCommandType;

import java.util.Locale;

public class AsReaderP252BWriteMemoryCommandParam extends AsReaderP252BCommandParam
{
	private AsReaderP252BMemoryBank mBank;
	private int mOffset;
	private String mData;

	/**
	 * Without a password argument the base class stores an empty string, which toString then
	 * leaves out.
	 */
	public AsReaderP252BWriteMemoryCommandParam(AsReaderP252BSubCommandType subCmd, AsReaderP252BMemoryBank bank, int offset, String data)
	{
		super(subCmd);
		mBank	= bank;
		mOffset	= offset;
		mData	= data;
	}

	public AsReaderP252BWriteMemoryCommandParam(AsReaderP252BSubCommandType subCmd, AsReaderP252BMemoryBank bank, int offset, String data, String password)
	{
		super(subCmd, password);
		mBank	= bank;
		mOffset	= offset;
		mData	= data;
	}

	public AsReaderP252BMemoryBank getBank()
	{
		return mBank;
	}

	public int getOffset()
	{
		return mOffset;
	}

	public String getData()
	{
		return mData;
	}

	public String toString()
	{
		// Quotes the data in single quotes, so an empty data string shows as '' in the log text;
		// the password is added as a second quoted field when it is not empty.
		if (mPassword.equals(""))	return String.format(Locale.US, "%s, %s, %d, '%s'", mSubCmd, mBank, mOffset, mData);

		return String.format(Locale.US, "%s, %s, %d, '%s', '%s'", mSubCmd, mBank, mOffset, mData, mPassword);
	}
}
