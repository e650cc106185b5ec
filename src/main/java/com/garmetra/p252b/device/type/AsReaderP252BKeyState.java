/*
 * Maps the reader's key codes, 0 for up and 1 for down, to constants with display names.
 */
package com.garmetra.p252b.device.type;

public enum AsReaderP252BKeyState {

    KeyUp       (0, "Key Up"),
    KeyDown     (1, "Key Down");

    private final int mCode;
    private final String mName;

    private AsReaderP252BKeyState(int code, String name) {
        this.mCode = code;
        this.mName = name;
    }

    /**
     * @return the code the reader sends for this state
     */
    public int getCode() { return this.mCode; }

    /**
     * Gives the display name, e.g. "Key Down"; name() still gives "KeyDown".
     */
    public String toString() { return this.mName; }

    /**
     * An unknown code falls back to KeyUp, never null.
     *
     * @param code the reader's code
     * @return the key state
     */
    public static AsReaderP252BKeyState valueOf(int code) {
        // Overloads the generated valueOf(String); e.g. code 7 matches nothing and returns KeyUp.
        for (AsReaderP252BKeyState item : AsReaderP252BKeyState.values()) {
            if (item.getCode() == code) return item;
        }
        return KeyUp;
    }
}
