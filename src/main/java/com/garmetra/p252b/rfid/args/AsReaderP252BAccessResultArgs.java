/*
 * Holds the outcome of one tag access: the result code, the action state at that moment, the tag's
 * EPC and data strings, and RSSI, phase and frequency readings.
 */
package com.garmetra.p252b.rfid.args;

import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

public class AsReaderP252BAccessResultArgs {
    private AsReaderP252BResultCode code;
    private AsReaderP252BActionState action;
    /**
     * Both strings are stored exactly as passed, null included; no format or length is checked
     * here.
     */
    private String epc, data;
    /**
     * The three readings are final, and the private fields above are set only by the constructor.
     */
    private final float rssi;
    private final float phase;
    private final float frequency;

    public AsReaderP252BAccessResultArgs(AsReaderP252BResultCode code, AsReaderP252BActionState action, String epc, String data, float rssi, float phase, float frequency) {
        this.code = code;
        this.action = action;
        this.epc = epc;
        this.data = data;

        this.rssi = rssi;
        this.phase = phase;
        this.frequency = frequency;
    }

    public AsReaderP252BResultCode getCode() {
        return code;
    }

    public AsReaderP252BActionState getAction() { return action; }

    public String getEpc() {
        return epc;
    }

    public String getData() {
        return data;
    }

    public float getRssi() {
        return rssi;
    }

    public float getPhase() {
        return phase;
    }

    public float getFrequency() { return frequency; }
}
