/*
 * Maps the four tag memory banks to their numeric values 0 to 3, and toString returns a display
 * name.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BMemoryBank {

    Reserved            (0, "Reserved"),
    EPC                 (1, "EPC"),
    TID                 (2, "TID"),
    User                (3, "User");

    private final int value;
    private final String name;

    private AsReaderP252BMemoryBank(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() { return value; }
    public String toString() { return name; }

    /**
     * Any value outside 0 to 3 maps to EPC, not Reserved, so a bad value is read as bank 1.
     */
    public static AsReaderP252BMemoryBank valueOf(int value) {
        for (AsReaderP252BMemoryBank item : AsReaderP252BMemoryBank.values()) {
            if (item.getValue() == value) return item;
        }
        return EPC;
    }
}
