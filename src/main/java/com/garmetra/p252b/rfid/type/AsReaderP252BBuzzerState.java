/*
 * Maps the reader's buzzer codes, 0 off and 1 on, to constants with display names.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BBuzzerState {

    Off         (0, "Off"),
    On          (1, "On");

    private final int mCode;
    private final String mName;

    private AsReaderP252BBuzzerState(int code, String name) {
        this.mCode = code;
        this.mName = name;
    }

    /**
     * @return the code the reader uses for this state
     */
    public int getCode() { return this.mCode; }

    /**
     * The display name, here the same text as the constant's name.
     */
    public String toString() { return this.mName; }

    /**
     * An unknown code falls back to Off, never null.
     *
     * @param code the reader's code
     * @return the buzzer state
     */
    public static AsReaderP252BBuzzerState valueOf(int code) {
        // Overloads the generated valueOf(String); e.g. code 2 matches nothing and returns Off.
        for (AsReaderP252BBuzzerState item : AsReaderP252BBuzzerState.values()) {
            if (item.getCode() == code) return item;
        }
        return Off;
    }
}
