/*
 * Records every callback of AsReaderP252BEventListener into its own list, so a test can wait on a
 * list's size or contents and then inspect what arrived. Plain, temperature and humidity tag reads
 * share the TagRead shape and go to separate lists. Key callbacks answer with mHandleKeys, which
 * lets a test choose whether keys count as handled.
 */
package com.garmetra.p252b;

import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.rfid.event.AsReaderP252BEventListener;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: an app's listener that keeps everything it hears.
 */
public class AsReaderP252BRecordingListener implements AsReaderP252BEventListener {

    /** What a tag event carried: epc, rssi, phase, frequency and the sensor value. */
    public static class TagRead {
        /**
         * The same record serves plain tag reads, which store 0 in mValue, and sensor reads, which
         * store the temperature or humidity there.
         */
        public final AsReaderP252BActionState mState;
        public final String mEpc;
        public final float mRssi, mPhase, mFreq, mValue;

        TagRead(AsReaderP252BActionState state, String epc, float rssi, float phase, float freq, float value) {
            mState = state; mEpc = epc; mRssi = rssi; mPhase = phase; mFreq = freq; mValue = value;
        }
    }

    /** What an access result carried. */
    public static class Access {
        /**
         * Access results keep only code, state, EPC and data; their RSSI, phase and frequency are
         * dropped.
         */
        public final AsReaderP252BResultCode mCode;
        public final AsReaderP252BActionState mState;
        public final String mEpc, mData;

        Access(AsReaderP252BResultCode code, AsReaderP252BActionState state, String epc, String data) {
            mCode = code; mState = state; mEpc = epc; mData = data;
        }
    }

    /**
     * Copy-on-write lists let callbacks on the main Looper or other threads add entries while the
     * test thread iterates them in its wait conditions.
     */
    public final List<AsReaderP252BConnectionState> mStates = new CopyOnWriteArrayList<>();
    public final List<AsReaderP252BActionState> mActions = new CopyOnWriteArrayList<>();
    public final List<TagRead> mTags = new CopyOnWriteArrayList<>();
    public final List<TagRead> mTemperatures = new CopyOnWriteArrayList<>();
    public final List<TagRead> mHumidities = new CopyOnWriteArrayList<>();
    public final List<Access> mAccess = new CopyOnWriteArrayList<>();
    public final List<String> mBarcodes = new CopyOnWriteArrayList<>();
    public final List<AsReaderP252BBarcodeType> mBarcodeTypes = new CopyOnWriteArrayList<>();
    public final List<byte[]> mBarcodeData = new CopyOnWriteArrayList<>();
    public final List<AsReaderP252BKeyState> mKeys = new CopyOnWriteArrayList<>();
    public final List<AsReaderP252BKeyState> mModeKeys = new CopyOnWriteArrayList<>();
    /** What the key callbacks answer. */
    public volatile boolean mHandleKeys = true;

    /**
     * Scans the whole history, so the result counts every occurrence so far; for example,
     * Connected, Disconnected, Connected gives 2 for Connected.
     */
    public int count(AsReaderP252BConnectionState state) {
        int n = 0;
        for (AsReaderP252BConnectionState s : mStates) if (s == state) n++;
        return n;
    }

    public void onStateChanged(AsReaderP252B reader, AsReaderP252BConnectionState state) { mStates.add(state); }

    public void onActionChanged(AsReaderP252B reader, AsReaderP252BActionState state) { mActions.add(state); }

    public void onReadTag(AsReaderP252B reader, AsReaderP252BActionState state, String epc, float rssi, float phase, float freq) {
        mTags.add(new TagRead(state, epc, rssi, phase, freq, 0));
    }

    public void onAccessResult(AsReaderP252B reader, AsReaderP252BResultCode code, AsReaderP252BActionState state, String epc, String data, float rssi, float phase, float freq) {
        mAccess.add(new Access(code, state, epc, data));
    }

    public void onReadTemperatureTag(AsReaderP252B reader, AsReaderP252BActionState state, String epc, float rssi, float phase, float freq, float temperature) {
        mTemperatures.add(new TagRead(state, epc, rssi, phase, freq, temperature));
    }

    public void onReadHumidityTag(AsReaderP252B reader, AsReaderP252BActionState state, String epc, float rssi, float phase, float freq, float humidity) {
        mHumidities.add(new TagRead(state, epc, rssi, phase, freq, humidity));
    }

    /**
     * Type and text go into two lists in the same order, so index i in mBarcodeTypes belongs to
     * index i in mBarcodes.
     */
    public void onReadBarcode(AsReaderP252B reader, AsReaderP252BBarcodeType type, String barcode) {
        mBarcodeTypes.add(type);
        mBarcodes.add(barcode);
    }

    /**
     * The byte-array overload records only the data and not the barcode type.
     */
    public void onReadBarcode(AsReaderP252B reader, AsReaderP252BBarcodeType type, byte[] data) { mBarcodeData.add(data); }

    /**
     * Returns the current mHandleKeys; because that field is volatile, a value the test sets on
     * its own thread is seen here.
     */
    public boolean onKeyEvent(AsReaderP252B reader, AsReaderP252BKeyState state) {
        mKeys.add(state);
        return mHandleKeys;
    }

    public boolean onModeKeyEvent(AsReaderP252B reader, AsReaderP252BKeyState state) {
        mModeKeys.add(state);
        return mHandleKeys;
    }

    /**
     * Raw data is not recorded, so no test can assert on it through this listener.
     */
    public void onReceivedData(byte[] data) { }
}
