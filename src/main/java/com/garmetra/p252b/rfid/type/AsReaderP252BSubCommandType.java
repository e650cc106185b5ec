/*
 * Ties each reader sub-command to a single ASCII character and a display name. valueOf(char) maps
 * a received character back to its command and falls back to None.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BSubCommandType {

    /**
     * None uses the space character, so a space or any unlisted character resolves to None.
     */
    None                    (' ', "None"),
    Inventory               ('f', "Inventory"),
    ReadMemory              ('r', "Read Memory"),
    WriteMemory             ('w', "Write Memory"),
    LockTag                 ('l', "Lock"),
    PermaLockTag            ('p', "Perma Lock"),
    Kill                    ('k', "Kill"),
    Stop                    ('s', "Stop"),
    DefaultParameter        ('a', "Default Parameter"),
    SaveParameter           ('S', "Save Parameter");

    private char mSubCmd;
    private String mName;

    private AsReaderP252BSubCommandType(char subCmd, String name) {
        this.mSubCmd = subCmd;
        this.mName = name;
    }

    public char getCommand() { return this.mSubCmd; }

    public String toString() { return mName; }

    /**
     * The comparison is case-sensitive: 's' gives Stop but 'S' gives SaveParameter.
     */
    public static AsReaderP252BSubCommandType valueOf(char cmd) {
        for (AsReaderP252BSubCommandType item : AsReaderP252BSubCommandType.values()) {
            if (item.getCommand() == cmd) return item;
        }
        return None;
    }
}
