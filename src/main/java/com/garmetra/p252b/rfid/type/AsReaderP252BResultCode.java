/*
 * Nine result codes, each with a 16-bit value and a display name; valueOf maps a received value
 * back.
 */
package com.garmetra.p252b.rfid.type;

/**
 * Result of a reader command. The reader sends the code as 4 hex digits, "0000" being NoError;
 * the other codes are also used by the SDK itself.
 */
public enum AsReaderP252BResultCode {

    NoError             (0x0000, "No Error"),
    NotConnected        (0x0001, "Not Connected"),
    InOperation         (0x0002, "In Operation"),
    InvalidParameter    (0x0003, "Invalid Parameter"),
    OperationFailed     (0x0004, "Operation Failed"),
    Timeout             (0x0005, "Timeout"),
    InvalidResponse     (0x0006, "Invalid Response"),
    NonSpecificError    (0x0007, "Non Specific Error"),
    /**
     * The only code off the run 0x0000 to 0x0007, at the top 16-bit value.
     */
    OtherError          (0xFFFF, "Other Error");

    private final int mCode;
    private final String mName;

    private AsReaderP252BResultCode(int code, String name) {
        this.mCode = code;
        this.mName = name;
    }

    /**
     * @return the 16-bit code as the reader sends it
     */
    public int getCode() { return this.mCode; }

    /**
     * Gives the display name, e.g. "Non Specific Error"; name() still gives "NonSpecificError".
     */
    public String toString() { return this.mName; }

    /**
     * Maps a reader code to its constant. An unknown code maps to OtherError, never null.
     *
     * @param code 16-bit result code
     * @return the result code
     */
    public static AsReaderP252BResultCode valueOf(int code) {
        // Example: 0x0005 returns Timeout, while 0x0010 matches nothing and returns OtherError, as
        // 0xFFFF itself does.
        for (AsReaderP252BResultCode item : AsReaderP252BResultCode.values()) {
            if (item.getCode() == code) return item;
        }
        return OtherError;
    }
}
