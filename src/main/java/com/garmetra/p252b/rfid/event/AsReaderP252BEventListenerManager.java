/*
 * Routes reader events to a single listener, the one added most recently: each dispatching raise
 * method looks up the last index from the base class, fetches that entry and calls the matching
 * callback, so earlier listeners receive nothing until newer ones are removed. All raise methods
 * are synchronized on the manager, the same lock the base class uses for adding and removing, so
 * the target cannot change mid-dispatch, while a slow callback holds up registration and every
 * other raise. Callback exceptions are caught and logged instead of reaching the caller.
 */
package com.garmetra.p252b.rfid.event;

import com.garmetra.p252b.AsReaderP252B;
import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;
import com.garmetra.p252b.event.AsReaderP252BEventListenerT;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

public class AsReaderP252BEventListenerManager extends AsReaderP252BEventListenerT<AsReaderP252BEventListener> {

    /**
     * Log tag shared by every error report below.
     */
    private static final String TAG = AsReaderP252BEventListenerManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    public AsReaderP252BEventListenerManager() {

    }

    public synchronized void raiseStateChanged(AsReaderP252B reader, AsReaderP252BConnectionState newState) {
        // With listeners A then B added, size is 2, this gives 1 and only B is called; after
        // removeLastEventListener, A becomes the target again.
        int idx = getLastIndex();
        // An empty list yields -1, so the event is dropped without a log entry.
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            // A null last entry also drops the event; the lookup never falls back to an earlier
            // listener.
            if (l != null) {
                try {
                    l.onStateChanged(reader, newState);
                } catch (Exception e) {
                    // The exception is logged with the new state and swallowed, so the code
                    // raising the event keeps running.
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise state changed(%s)", newState);
                }
            }
        }

    }

    /**
     * Same single-target pattern as raiseStateChanged, carrying the new action state.
     */
    public synchronized void raiseActionChanged(AsReaderP252B reader, AsReaderP252BActionState newActionState) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    l.onActionChanged(reader, newActionState);
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise action changed(%s)", newActionState);
                }
            }
        }

    }

    /**
     * Forwards a plain tag read with its RSSI, phase and frequency unchanged; failures are logged
     * with RSSI and phase to two decimals.
     */
    public synchronized void raiseReadedTag(AsReaderP252B reader, AsReaderP252BActionState actionState, String hexEpcId, float rssi, float phase, float freq) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    l.onReadTag(reader, actionState, hexEpcId, rssi, phase, freq);
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise readed tag(%s, [%s], %.2f, %.2f)", actionState, hexEpcId, rssi, phase);
                }
            }
        }

    }

    /**
     * Temperature variant; the extra reading goes to onReadTemperatureTag and into the failure log
     * alongside all other values.
     */
    public synchronized void raiseReadedTemperatureTag(AsReaderP252B reader, AsReaderP252BActionState actionState, String hexEpcId, float rssi, float phase, float freq, float temperature) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    l.onReadTemperatureTag(reader, actionState, hexEpcId, rssi, phase, freq, temperature);
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise readed temperature tag(%s, [%s], %.2f, %.2f, %.2f, %.2f)", actionState, hexEpcId, rssi, phase, freq, temperature);
                }
            }
        }
    }

    /**
     * Humidity counterpart of the method above, dispatching to onReadHumidityTag.
     */
    public synchronized void raiseReadedHumidityTag(AsReaderP252B reader, AsReaderP252BActionState actionState, String hexEpcId, float rssi, float phase, float freq, float humidity) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    l.onReadHumidityTag(reader, actionState, hexEpcId, rssi, phase, freq, humidity);
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise readed humidity tag(%s, [%s], %.2f, %.2f, %.2f, %.2f)", actionState, hexEpcId, rssi, phase, freq, humidity);
                }
            }
        }
    }

    /**
     * Passes the access outcome through unchanged, result code first; a throwing listener is
     * logged with code, state, EPC and data.
     */
    public synchronized void raiseAccessResult(AsReaderP252B reader, AsReaderP252BResultCode code, AsReaderP252BActionState state, String hexEpcId, String hexData, float rssi, float phase, float freq) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    l.onAccessResult(reader, code, state, hexEpcId, hexData, rssi, phase, freq);
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise access result(%s, %s, [%s], [%s], %.2f, %.2f)", code, state, hexEpcId, hexData, rssi, phase);
                }
            }
        }

    }

    public synchronized void raiseDebugMessage(AsReaderP252B reader, String msg) {
        int idx = getLastIndex();
    }

    /**
     * Delivers raw barcode bytes to the byte[] overload of onReadBarcode; raiseReadBarcode below
     * targets the String overload.
     */
    public synchronized void raiseReadBarcodeData(AsReaderP252B reader, AsReaderP252BBarcodeType type, byte[] barcodeData) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    l.onReadBarcode(reader, type, barcodeData);
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise detact barcode(%s, [%s])", type, barcodeData);
                }
            }
        }

    }

    /**
     * String form of the barcode dispatch; the type is passed along untouched.
     */
    public synchronized void raiseReadBarcode(AsReaderP252B reader, AsReaderP252BBarcodeType type, String barcode) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    l.onReadBarcode(reader, type, barcode);
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise detact barcode(%s, [%s])", type, barcode);
                }
            }
        }
    }

    /**
     * Returns whether the newest listener consumed the key; no listener, a null last entry or a
     * thrown exception each give false.
     */
    public synchronized boolean raiseKeyEvent(AsReaderP252B reader, AsReaderP252BKeyState state) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    boolean handled = l.onKeyEvent(reader, state);
                    return handled;
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise Key Event(%s, %s)", state);
                    // Reporting unhandled makes a failing listener count as not having taken the
                    // key.
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Same contract as raiseKeyEvent, but asks onModeKeyEvent about the mode key.
     */
    public synchronized boolean raiseModeKeyEvent(AsReaderP252B reader, AsReaderP252BKeyState state) {
        int idx = getLastIndex();
        if (idx >= 0) {
            AsReaderP252BEventListener l = mListeners.get(idx);
            if (l != null) {
                try {
                    boolean handled = l.onModeKeyEvent(reader, state);
                    return handled;
                } catch (Exception e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. Failed to raise Mode Key Event(%s, %s)", state);
                    return false;
                }
            }
        }
        // Reached with an empty list or a null last entry.
        return false;
    }
}
