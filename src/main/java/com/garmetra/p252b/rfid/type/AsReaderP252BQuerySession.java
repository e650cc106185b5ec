/*
 * Maps the four query sessions to values 0 to 3, and each name is the same as its constant.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BQuerySession {

    S0          (0x00, "S0"),
    S1          (0x01, "S1"),
    S2          (0x02, "S2"),
    S3          (0x03, "S3");

    private final int mValue;
    private final String mName;

    private AsReaderP252BQuerySession(int value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    public int getValue() { return this.mValue; }

    public String toString() { return this.mName; }

    /**
     * Values outside 0 to 3 fall back to S0, the first session.
     */
    public static AsReaderP252BQuerySession valueOf(int value) {
        for (AsReaderP252BQuerySession item : AsReaderP252BQuerySession.values()) {
            if (item.getValue() == value) return item;
        }
        return S0;
    }
}
