/*
 * Extends the base command parameter with a memory bank, a start offset and a length for a tag
 * memory read. The values are stored exactly as given, with no range checks, and the shown code
 * never changes them after construction.
 */
package com.garmetra.p252b.rfid.params.command;

import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BSubCommandType;

import java.util.Locale;

public class AsReaderP252BReadMemoryCommandParam extends AsReaderP252BCommandParam
{
	private AsReaderP252BMemoryBank mBank;
	private int mOffset;
	private int mLength;

	/**
	 * Without a password argument the base class stores an empty string, which toString then
	 * leaves out.
	 */
	public AsReaderP252BReadMemoryCommandParam(AsReaderP252BSubCommandType subCmd, AsReaderP252BMemoryBank bank, int offset, int length)
	{
		super(subCmd);
		mBank	= bank;
		mOffset	= offset;
		mLength	= length;
	}

	public AsReaderP252BReadMemoryCommandParam(AsReaderP252BSubCommandType subCmd, AsReaderP252BMemoryBank bank, int offset, int length, String password)
	{
		super(subCmd, password);
		mBank	= bank;
		mOffset	= offset;
		mLength	= length;
	}

	public AsReaderP252BMemoryBank getBank()
	{
		return mBank;
	}

	public int getOffset()
	{
		return mOffset;
	}

	public int getLength()
	{
		return mLength;
	}

	public String toString()
	{
		// Output is the sub-command, bank, offset and length, for example "CMD, BANK, 2, 6", with
		// the quoted password added only when it is not empty.
		if (mPassword.equals(""))	return String.format(Locale.US, "%s, %s, %d, %d", mSubCmd, mBank, mOffset, mLength);

		return String.format(Locale.US, "%s, %s, %d, %d, '%s'", mSubCmd, mBank, mOffset, mLength, mPassword);
	}
}
