package com.garmetra.p252b.rfid.protocol.event;

import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

/**
 * Callbacks for reader events: action state changes, tag reads, access results, sensor tag reads,
 * barcode reads and key changes. onAccessResult carries the result code along with the same state,
 * EPC and sensor values as onReadTag, plus the access data text. onReadBarcode has two overloads,
 * one with the code as a string and one with raw bytes. The key callbacks return whether the event
 * was consumed.
 */
public interface AsReaderP252BProtocolRfidEventListener
{
    /**
     * rfid read state change event
     *
     * @param state action type
     */
    void onActionChanged(final AsReaderP252BActionState state);

    /**
     * rfid tag read event
     *
     * @param state action type
     * @param epc tag EPC
     * @param battery battery
     * @param temper temperature
     * @param humidity humidity
     */
    void onReadTag(final AsReaderP252BActionState state, final String epc, final double battery, final double temper, final double humidity);

    /**
     * rfid tag access result event
     *
     * @param result result code
     */
    void onAccessResult(final AsReaderP252BResultCode result, final AsReaderP252BActionState state, final String epc, final String data, final double battery, final double temper, final double humidity);

    /**
     * rfid tag temperature read event
     *
     * @param state action type
     * @param epc tag EPC
     * @param battery battery
     * @param temper temperature
     * @param humidity humidity
     * @param value additional value
     */
    void onReadTemperatureTag(final AsReaderP252BActionState state, final String epc, final double battery, final double temper, final double humidity, final double value);

    /**
     * rfid tag humidity read event
     *
     * @param state action type
     * @param epc tag EPC
     * @param battery battery
     * @param temper temperature
     * @param humidity humidity
     * @param value additional value
     */
    void onReadHumidityTag(final AsReaderP252BActionState state, final String epc, final double battery, final double temper, final double humidity, final double value);

    /**
     * barcode read event
     *
     * @param codeType code type id (AsReaderP252BBarcodeType)
     * @param code bar code data string
     */
    void onReadBarcode(final AsReaderP252BBarcodeType codeType, final String code);

    /**
     * barcode read event
     *
     * @param codeType code type id (AsReaderP252BBarcodeType)
     * @param code bar code data bytes
     */
    void onReadBarcode(final AsReaderP252BBarcodeType codeType, final byte[] code);

    /**
     * trigger key state change event
     *
     * @param keyState key state
     * @return whether the event is consumed
     */
    boolean onTriggerKeyChanged(final AsReaderP252BKeyState keyState);

    /**
     * mode key state change event
     *
     * @param keyState key state
     * @return whether the event is consumed
     */
    boolean onModeKeyChanged(final AsReaderP252BKeyState keyState);
}
