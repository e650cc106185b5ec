/*
 * Holds one listen-before-talk channel slot: its index, whether it is in use and a frequency
 * string. Only the in-use flag can change after construction.
 */
package com.garmetra.p252b.rfid.type;

import java.util.Locale;

public class AsReaderP252BLbtItem {

    private int mSlot;
    private boolean mIsUsed;
    private String frequency;

    /**
     * Default item: slot -1, not used, and an empty frequency.
     */
    public AsReaderP252BLbtItem() {
        mSlot = -1;
        mIsUsed = false;
        frequency = "";
    }

    public AsReaderP252BLbtItem(int slot, boolean isUsed, String frequency) {
        mSlot = slot;
        mIsUsed = isUsed;
        this.frequency = frequency;
    }

    public int getSlot() { return mSlot; }

    public boolean isUsed() { return mIsUsed; }
    public void setUsed(boolean on) { mIsUsed = on; }

    public String getFrequency() { return frequency; }

    /**
     * Formats as "{slot, used}", for example "{3, true}"; the frequency string is left out.
     */
    public String toString() {
        return String.format(Locale.US, "{%d, %s}", mSlot, mIsUsed);
    }
}
