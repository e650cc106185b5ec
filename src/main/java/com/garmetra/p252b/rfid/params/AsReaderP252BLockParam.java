/*
 * Holds five independent lock flags for a tag (kill password, access password, EPC, TID, user) in
 * a fixed-size boolean array and packs them into one integer bit mask through getValue. Each
 * public getter and setter goes through getLock/setLock with a fixed index constant, so the array
 * slot order and the bit order in getValue must stay in step.
 */
package com.garmetra.p252b.rfid.params;

public class AsReaderP252BLockParam
{
	/**
	 * Slot indices into mLocks; MAX_LOCK is the array length, so a new flag needs a new index
	 * below it and MAX_LOCK raised by one.
	 */
	private static final int KILL_PASSWORD	= 0;
	private static final int ACCESS_PASSWORD= 1;
	private static final int EPC			= 2;
	private static final int TID			= 3;
	private static final int USER			= 4;
	private static final int MAX_LOCK		= 5;

	private boolean[] mLocks;

	public AsReaderP252BLockParam()
	{
		// All five flags start cleared, so getValue on a default instance returns 0.
		mLocks = new boolean[] { false, false, false, false, false };
	}

	public AsReaderP252BLockParam(boolean killPassword, boolean accessPassword, boolean epc, boolean tid, boolean user)
	{
		mLocks = new boolean[MAX_LOCK];
		mLocks[KILL_PASSWORD]	= killPassword;
		mLocks[ACCESS_PASSWORD]	= accessPassword;
		mLocks[EPC]				= epc;
		mLocks[TID]				= tid;
		mLocks[USER]			= user;
	}

	private boolean getLock(int index)
	{
		return mLocks[index];
	}

	private void setLock(int index, boolean on)
	{
		mLocks[index] = on;
	}

	public boolean getKillPassword()
	{
		return getLock(KILL_PASSWORD);
	}

	public void setKillPassword(boolean on)
	{
		setLock(KILL_PASSWORD, on);
	}

	public boolean getAccessPassword()
	{
		return getLock(ACCESS_PASSWORD);
	}

	public void setAccessPassword(boolean on)
	{
		setLock(ACCESS_PASSWORD, on);
	}

	public boolean getEPC()
	{
		return getLock(EPC);
	}

	public void setEPC(boolean on)
	{
		setLock(EPC, on);
	}

	public boolean getTID()
	{
		return getLock(TID);
	}

	public void setTID(boolean on)
	{
		setLock(TID, on);
	}


	public boolean getUser()
	{
		return getLock(USER);
	}



	public void setUser(boolean on)
	{
		setLock(USER, on);
	}

	/**
	 * Adds one bit per set flag, from kill password at 0x10 down to user at 0x01; for example kill
	 * and EPC set gives 0x10 + 0x04 = 0x14 (20), and all five set gives 0x1F (31).
	 */
	public int getValue()
	{
		final int value = (mLocks[KILL_PASSWORD] ? 0x10 : 0) +
						  (mLocks[ACCESS_PASSWORD] ? 0x08 : 0) +
						  (mLocks[EPC] ? 0x04 : 0) +
						  (mLocks[TID] ? 0x02 : 0) +
						  (mLocks[USER] ? 0x01 : 0);
		return value;
	}

	/**
	 * Lists the flags in slot order (kill, access, EPC, TID, user), matching the high-to-low bit
	 * order of getValue.
	 */
	public String toString()
	{
		return "" +
				mLocks[KILL_PASSWORD] + ", " + mLocks[ACCESS_PASSWORD] + ", " + mLocks[EPC] + ", " + mLocks[TID] + ", " + mLocks[USER];
	}
}
