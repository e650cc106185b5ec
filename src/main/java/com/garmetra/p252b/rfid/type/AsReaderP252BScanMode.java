/*
 * Switches between RFID scanning (0) and barcode scanning (1), and toString returns a label.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BScanMode {

    RFIDScanMode        (0, "RFID_Mode"),
    BarcodeScanMode     (1, "Barcode_Mode");

    private final int mValue;
    private final String mName;

    private AsReaderP252BScanMode(int value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    public int getValue() { return this.mValue; }

    public String toString() { return this.mName; }

    /**
     * Any value other than 1 resolves to RFIDScanMode.
     */
    public static AsReaderP252BScanMode valueOf(int value) {
        for (AsReaderP252BScanMode item : AsReaderP252BScanMode.values()) {
            if (item.getValue() == value) return item;
        }
        return RFIDScanMode;
    }
}
