/*
 * Immutable pair of minimum and maximum power gain; nothing checks that min is at most max.
 */
package com.garmetra.p252b.rfid.params;

import java.util.Locale;

/**
 * Power gain range of the reader, as minimum and maximum.
 */
public class AsReaderP252BPowerRange {

    private final int mMin;
    private final int mMax;

    /**
     * @param min minimum power gain
     * @param max maximum power gain
     */
    public AsReaderP252BPowerRange(int min, int max) {
        mMin = min;
        mMax = max;
    }

    /**
     * @return the minimum power gain
     */
    public int getMin() {
        return mMin;
    }

    /**
     * @return the maximum power gain
     */
    public int getMax() {
        return mMax;
    }

    @Override
    public String toString() {
        // Example: min 5 and max 30 print as "{5, 30}".
        return String.format(Locale.US, "{%d, %d}", mMin, mMax);
    }
}
