/*
 * Lists the callbacks a reader client implements to hear about connection and action changes, tag
 * reads with optional temperature or humidity, access results, barcodes, key presses and raw data.
 */
package com.garmetra.p252b.rfid.event;

import com.garmetra.p252b.AsReaderP252B;
import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

public interface AsReaderP252BEventListener {
    void onStateChanged(AsReaderP252B reader, AsReaderP252BConnectionState state);

    void onActionChanged(AsReaderP252B reader, AsReaderP252BActionState state);

    void onReadTag(AsReaderP252B reader, AsReaderP252BActionState state, String hexEpcId, float rssi, float phase, float freq);

    void onAccessResult(AsReaderP252B reader, AsReaderP252BResultCode code, AsReaderP252BActionState state, String hexEpcId, String hexData, float rssi, float phase, float freq);

    void onReadTemperatureTag(AsReaderP252B reader, AsReaderP252BActionState state, String hexEpcId, float rssi, float phase, float freq, float temperature);

    void onReadHumidityTag(AsReaderP252B reader, AsReaderP252BActionState state, String hexEpcId, float rssi, float phase, float freq, float humidity);

    void onReadBarcode(AsReaderP252B reader, AsReaderP252BBarcodeType barcodeType, String barcode);

    /**
     * Return true when the press is consumed; raiseKeyEvent hands this value back, and it returns
     * false itself when no listener exists or this call throws.
     */
    boolean onKeyEvent(AsReaderP252B reader, AsReaderP252BKeyState state);

    boolean onModeKeyEvent(AsReaderP252B reader, AsReaderP252BKeyState state);

    /**
     * Raw-bytes overload of onReadBarcode, reached through raiseReadBarcodeData.
     */
    void onReadBarcode(AsReaderP252B reader, AsReaderP252BBarcodeType type, byte[] barcodeData);

    /**
     * Takes no reader argument, and no raise method of the manager calls it.
     */
    void onReceivedData(byte[] data);
}
