/*
 * Numbers five temperature tag types 0 to 4, and each name is the same as its constant.
 */
package com.garmetra.p252b.rfid.type;

public enum AsReaderP252BTemperatureTagType {

    Type_0      (0, "Type_0"),
    Type_1      (1, "Type_1"),
    Type_2      (2, "Type_2"),
    Type_3      (3, "Type_3"),
    Type_4      (4, "Type_4");

    private int value;
    private String name;

    private AsReaderP252BTemperatureTagType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() { return this.value; }
    public String toString() { return this.name; }

    /**
     * Values outside 0 to 4 resolve to Type_0.
     */
    public static AsReaderP252BTemperatureTagType valueOf(int value) {
        for (AsReaderP252BTemperatureTagType item : AsReaderP252BTemperatureTagType.values()) {
            if (item.getValue() == value) return item;
        }
        return Type_0;
    }
}
