/*
 * Pairs each reader action with a one-byte code and a display name; toString gives the name, not
 * the constant. valueOf(int) scans the constants in declaration order and returns Stop for any
 * code it does not know, so it never returns null.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BActionState {

    Stop                (0x73, "Stop Operation"),
    Inventory           (0x66, "Inventory"),
    ReadMemory          (0x72, "Read Memory"),
    WriteMemory         (0x77, "Write Memory"),
    Lock                (0x6C, "Lock Tag"),
    Unlock              (0x6D, "Unlock Tag"),
    PermaLock           (0x70, "PermaLock TAg"),
    Kill                (0x6B, "Kill Tag"),
    StartDecode         (0x64, "Start Decode"),
    WaitForResponse     (0xF0, "Wait for response");

	private final int code;
	private final String name;

	private AsReaderP252BActionState(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String toString() {
		return name;
	}

	/**
	 * Only exact code matches count: valueOf(0x66) gives Inventory, while valueOf(0x00) falls
	 * through to Stop.
	 */
	public static AsReaderP252BActionState valueOf(int code) {
		for (AsReaderP252BActionState item : AsReaderP252BActionState.values()) {
			if (item.getCode() == code) return item;
		}
		return Stop;
	}
}
