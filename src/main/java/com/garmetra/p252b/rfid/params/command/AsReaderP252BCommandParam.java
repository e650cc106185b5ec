/*
 * Base parameter for a reader command, holding its sub-command type and a password that is the
 * empty string when none is given. Subclasses read both fields directly to build their own
 * toString.
 */
package com.garmetra.p252b.rfid.params.command;

import com.garmetra.p252b.rfid.type.AsReaderP252BSubCommandType;

import java.util.Locale;

public class AsReaderP252BCommandParam
{
	protected AsReaderP252BSubCommandType	mSubCmd;
	protected String						mPassword;

	public AsReaderP252BCommandParam(AsReaderP252BSubCommandType subCmd)
	{
		mSubCmd		= subCmd;
		mPassword	= "";
	}

	public AsReaderP252BCommandParam(AsReaderP252BSubCommandType subCmd, String password)
	{
		mSubCmd		= subCmd;
		// The password must not be null, because each toString calls equals on it.
		mPassword	= password;
	}

	public AsReaderP252BSubCommandType getCommand()
	{
		return mSubCmd;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public String toString()
	{
		// An empty password is left out of the text, so a command without one prints as its
		// sub-command alone.
		if (mPassword.equals(""))	return mSubCmd.toString();

		return String.format(Locale.US, "%s, '%s'", mSubCmd.toString(), mPassword);
	}
}
