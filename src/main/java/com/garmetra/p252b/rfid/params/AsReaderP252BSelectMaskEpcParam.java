/*
 * Carries an EPC select mask setting made of an offset, a length and a mask string. The
 * no-argument constructor applies the defaults, and the setters store any value without checking
 * it.
 */
package com.garmetra.p252b.rfid.params;

import java.util.Locale;

public class AsReaderP252BSelectMaskEpcParam
{
	/**
	 * Default values: offset 16, length 0 and an empty mask.
	 */
	private static final int DEFAULT_OFFSET	= 16;
	private static final int DEFAULT_LENGTH	= 0;
	private static final String DEFAULT_MASK	= "";

	private int    mOffset;
	private int    mLength;
	private String mMask;

	public AsReaderP252BSelectMaskEpcParam()
	{
		mOffset	= DEFAULT_OFFSET;
		mLength	= DEFAULT_LENGTH;
		mMask	= DEFAULT_MASK;
	}

	public AsReaderP252BSelectMaskEpcParam(int offset, int length, String mask)
	{
		mOffset	= offset;
		mLength	= length;
		mMask	= mask;
	}

	public int getOffset()
	{
		return mOffset;
	}

	public void setOffset(int offset)
	{
		mOffset = offset;
	}

	public int getLength()
	{
		return mLength;
	}

	public void setLength(int length)
	{
		mLength = length;
	}

	public String getMask()
	{
		return mMask;
	}

	public void setMask(String mask)
	{
		mMask = mask;
	}

	public String toString()
	{
		return String.format(Locale.US, "{%d, %d, [%s]}", mOffset, mLength, mMask);
	}
}
