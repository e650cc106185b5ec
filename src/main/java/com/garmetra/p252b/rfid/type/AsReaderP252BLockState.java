/*
 * Encodes tag lock requests as a two-bit action and a two-bit mask. Bit 1 of each stands for lock
 * and bit 0 for perma-lock, and the four getters split those bits out.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BLockState {

    NoChange            (0x00, 0x00, "No Change"),
    Unlock              (0x00, 0x02, "Unlock"),
    Lock                (0x02, 0x02, "Lock"),
    PermaLock           (0x01, 0x01, "Perma Lock");

    private final int action;
    private final int mask;
    private final String name;

    private AsReaderP252BLockState(int action, int mask, String name) {
        this.action = action;
        this.mask = mask;
        this.name = name;
    }

    public int getAction() { return action; }

    public int getMask() { return mask; }

    /**
     * Unlock (action 0, mask 2) gives getActionLock 0 and getMaskLock 1, while PermaLock (action
     * 1, mask 1) gives getActionPermaLock 1 and getMaskPermaLock 1.
     */
    public int getActionLock() { return (action >> 1) & 0x01; }

    public int getMaskLock() { return (mask >> 1) & 0x01; }

    public int getActionPermaLock() { return action & 0x01; }

    public int getMaskPermaLock() { return mask & 0x01; }

    public String toString() { return name; }

    /**
     * Matches on action alone. NoChange and Unlock both have action 0, so valueOf(0) returns
     * NoChange, the first one declared, and unknown actions also give NoChange.
     */
    public static AsReaderP252BLockState valueOf(int action) {
        for (AsReaderP252BLockState item : AsReaderP252BLockState.values()) {
            if (item.getAction() == action) return item;
        }
        return NoChange;
    }
}
