/*
 * Maps the reader's session flag values 0, 1 and 2 to A, B and AB, with display names.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BSessionFlag {

    A           (0x00, "A"),
    B           (0x01, "B"),
    AB          (0x02, "AB");

    private final int mValue;
    private final String mName;

    private AsReaderP252BSessionFlag(int value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    /**
     * @return the value the reader uses for this flag
     */
    public int getValue() { return this.mValue; }

    /**
     * Gives the display name, here the same text as the constant's name.
     */
    public String toString() { return this.mName; }

    /**
     * An unknown value falls back to AB, never null.
     *
     * @param value the reader's value
     * @return the session flag
     */
    public static AsReaderP252BSessionFlag valueOf(int value) {
        for (AsReaderP252BSessionFlag item : AsReaderP252BSessionFlag.values()) {
            if (item.getValue() == value) return item;
        }
        // Example: value 3 matches no constant and returns AB, so an unknown value never reads as
        // A or B.
        return AB;
    }
}
