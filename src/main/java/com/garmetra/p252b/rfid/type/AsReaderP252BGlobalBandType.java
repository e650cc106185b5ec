/*
 * Lists the regional frequency bands, each with a numeric code and a display name that toString
 * returns. Codes 0 through 0x1A identify real bands, and -1 marks Unknown. valueOf(int) looks a
 * code up in a cached copy of the constants and answers Unknown when nothing matches, so callers
 * get a usable value for any integer.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BGlobalBandType {

    /**
     * Unknown carries code -1, outside the 0 to 0x1A range of the real bands, so it cannot collide
     * with one of them.
     */
    Unknown             (-1, "Unknown"),
    Korea               (0, "Korea"),
    Europe              (1, "Europe"),
    NorthAmerica        (2, "North America"),
    China               (3, "China"),
    Taiwan              (4, "Taiwan"),
    Brazil              (5, "Brazil"),
    Malaysia            (6, "Malaysia"),
    Hongkong            (7, "Hongkong"),
    Japan1W             (8, "Japan (1W)"),
    Japan250mW          (9, "Japan (250mW)"),
    India               (0x0A, "India"),
    Indonesia           (0x0B, "Indonesia"),
    Japan125mW          (0x0C, "Japan (125mW)"),
    Israel              (0x0D, "Israel"),
    Australia           (0x0E, "Australia"),
    Newzealand          (0x0F, "Newzealand"),
    Philippines         (0x10, "Philippines"),
    Singapore           (0x11, "Singapore"),
    Thailand            (0x12, "Thailand"),
    Uruguay             (0x13, "Uruguay"),
    Vietnam             (0x14, "Vietnam"),
    SouthAfrica         (0x15, "South Africa"),
    Morocco             (0x16, "Morocco"),
    Europe_B1           (0x17, "Europe B1"),
    Europe_B2           (0x18, "Europe B2"),
    Europe_B3           (0x19, "Europe B3"),
    Peru                (0x1A, "Peru");


    private final int mCode;
    private final String mName;

    private AsReaderP252BGlobalBandType(int code, String name) {
        this.mCode = code;
        this.mName = name;
    }

    public int getCode() { return this.mCode; }

    public String toString() { return this.mName; }

    /**
     * values() builds a new array on every call, so the array is cached once and each lookup
     * avoids that copy.
     */
    private static final AsReaderP252BGlobalBandType [] mItems = AsReaderP252BGlobalBandType.values();
    /**
     * Linear scan: valueOf(0x0E) returns Australia, and valueOf(0x1B) or valueOf(-5) returns
     * Unknown.
     */
    public static AsReaderP252BGlobalBandType valueOf(int code) {
        for (AsReaderP252BGlobalBandType item : mItems) {
            if (item.getCode() == code) return item;
        }
        return Unknown;
    }
}
