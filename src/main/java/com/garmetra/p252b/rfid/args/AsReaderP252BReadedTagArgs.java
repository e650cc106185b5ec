/*
 * Carries one tag-read report as an immutable value: the action state, the tag string, and RSSI,
 * phase, frequency and humiture readings, all fixed at construction and returned unchanged by the
 * getters.
 */
package com.garmetra.p252b.rfid.args;

import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;

public class AsReaderP252BReadedTagArgs {
    private final AsReaderP252BActionState action;
    private final String tag;
    private final float rssi;
    private final float phase;
    private final float frequency;
    /**
     * Stored as given, with no range or unit check.
     */
    private final float humiture;

    public AsReaderP252BReadedTagArgs(AsReaderP252BActionState action, String tag, float rssi, float phase, float frequency, float humiture) {
        this.action = action;
        this.tag = tag;
        this.rssi = rssi;
        this.phase = phase;
        this.frequency = frequency;
        this.humiture = humiture;
    }

    public AsReaderP252BActionState getAction() {
        return action;
    }

    public String getTag() {
        return tag;
    }

    public float getRssi() {
        return rssi;
    }

    public float getPhase() {
        return phase;
    }

    public float getFrequency() {
        return frequency;
    }

    public float getHumiture() {
        return humiture;
    }
}
