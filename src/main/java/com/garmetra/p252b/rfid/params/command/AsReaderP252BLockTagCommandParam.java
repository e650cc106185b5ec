/*
 * Extends the base command parameter with the set of lock flags to apply to a tag. The flags come
 * from an AsReaderP252BLockParam whose reference is kept.
 */
package com.garmetra.p252b.rfid.params.command;

import com.garmetra.p252b.rfid.params.AsReaderP252BLockParam;
import com.garmetra.p252b.rfid.type.AsReaderP252BSubCommandType;

import java.util.Locale;

public class AsReaderP252BLockTagCommandParam extends AsReaderP252BCommandParam
{
	private AsReaderP252BLockParam mParam;

	public AsReaderP252BLockTagCommandParam(AsReaderP252BSubCommandType subCmd, AsReaderP252BLockParam param)
	{
		super(subCmd);
		// Stores the same lock object the caller passed, so setter calls made on it later also
		// change what this command carries.
		mParam = param;
	}

	public AsReaderP252BLockTagCommandParam(AsReaderP252BSubCommandType subCmd, AsReaderP252BLockParam param, String password)
	{
		super(subCmd, password);
		mParam = param;
	}

	public AsReaderP252BLockParam getParam()
	{
		return mParam;
	}

	public String toString()
	{
		// Prints the lock flags in braces using their own toString; the password is appended only
		// when it is not empty.
		if (mPassword.equals(""))	return String.format(Locale.US, "%s, {%s}", mSubCmd, mParam);

		return String.format(Locale.US, "%s, {%s}, '%s'", mSubCmd, mParam, mPassword);
	}
}
