/*
 * Wraps one AsReaderP252BProtocol, built in the constructor from a device and an event listener,
 * and turns each reader setting and tag action into a protocol exchange. Settings go out through
 * getParameter or setParameter. Byte payloads are converted by AsReaderP252BBitConvert into
 * integers, strings, booleans or enum lookups, and back. Any non-NoError code from the device
 * becomes an AsReaderP252BException carrying that code. A reply that arrives but cannot be parsed
 * becomes InvalidResponse, and an argument that cannot be encoded becomes InvalidParameter. Tag
 * actions build comma-separated text payloads and send them with command or commandAsync. A caller
 * runs startModule first, then setInitComplete once initialization is done, and stopModule at the
 * end.
 */
package com.garmetra.p252b.rfid;

import com.garmetra.p252b.device.AsReaderP252BDevice;
import com.garmetra.p252b.diagnostics.AsReaderP252BDump;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;
import com.garmetra.p252b.rfid.exception.AsReaderP252BException;
import com.garmetra.p252b.rfid.params.AsReaderP252BPowerRange;
import com.garmetra.p252b.rfid.params.AsReaderP252BResultDataValue;
import com.garmetra.p252b.rfid.params.AsReaderP252BSelectMaskEpcParam;
import com.garmetra.p252b.rfid.protocol.AsReaderP252BProtocol;
import com.garmetra.p252b.rfid.protocol.event.AsReaderP252BProtocolRfidEventListener;
import com.garmetra.p252b.rfid.type.AsReaderP252BBuzzerState;
import com.garmetra.p252b.rfid.type.AsReaderP252BGlobalBandType;
import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BQuerySession;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.rfid.type.AsReaderP252BSessionFlag;
import com.garmetra.p252b.rfid.type.AsReaderP252BTemperatureTagType;
import com.garmetra.p252b.util.AsReaderP252BBitConvert;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class turns reader settings and tag actions into protocol calls. Each getter and setter
 * uses a fixed parameter code of AsReaderP252BProtocol, and the same code is used for reading and
 * writing a setting. Getters and setters throw AsReaderP252BException, while actions return
 * AsReaderP252BResultCode.
 */
public class AsReaderP252BModule {
    /**
     * Log tag passed to every AsReaderP252BLog call in this class, so all messages from the module
     * share the simple class name.
     */
    private final static String TAG = AsReaderP252BModule.class.getSimpleName();
    /**
     * Bit offset that separates caller offsets from device offsets for EPC masks. addEpcMask
     * subtracts it and getEpcMask adds it back, so a mask added with offset 32 reads back as 32
     * while the device stores 16.
     */
    private final static int MIN_OFFSET = 16;
    private final static int BARCODE_REVISION_LENGTH = 25;
    /**
     * Number of characters in each comma-separated group that writeMemory and blockWrite build
     * from the value. The field is static and not final, so changing it changes the padding and
     * chunking of every write payload.
     */
    private static int NIBBLE_UNIT = 4;

    /**
     * The only link to the device: every parameter read or write, command, debug call and charset
     * access goes through this object, which is created once in the constructor and never
     * replaced.
     */
    private final AsReaderP252BProtocol mProtocol;

    /**
     * Final and set to true, so isDoActionSync always returns true and every action that checks it
     * goes through mProtocol.command rather than commandAsync.
     */
    private final boolean mIsDoActionSync = true;

    /**
     * Read by each action method (buzzer, inventory, memory, lock, kill, decode) to choose between
     * command and commandAsync.
     */
    public boolean isDoActionSync() {
        return mIsDoActionSync;
    }

    /**
     * Only builds the protocol object from the device and listener; nothing is sent until
     * startModule is called.
     */
    public AsReaderP252BModule(AsReaderP252BDevice asReaderP252BDeviceInterface, AsReaderP252BProtocolRfidEventListener listener)
    {
        this.mProtocol = new AsReaderP252BProtocol(asReaderP252BDeviceInterface, listener);
    }

    /**
     * Must run before any getter, setter or action, because it starts the protocol that all of
     * them use.
     */
    public void startModule() {
        // Clearing the init flag before start makes the protocol begin in the not-initialized
        // state, even if setInitComplete was called during an earlier start.
        mProtocol.setInitCompleted(false);
        mProtocol.setUseControl(true);
        mProtocol.start();
        AsReaderP252BLog.i(TAG, 4, "INFO. startModule()");
    }

    /**
     * Clearing the init flag before stopping means a later startModule begins from the same state
     * as the first one.
     */
    public void stopModule() {
        mProtocol.setInitCompleted(false);
        mProtocol.stop();
        AsReaderP252BLog.i(TAG, 4, "INFO. stopModule()");
    }

    /**
     * Marks the protocol as initialized; this is the counterpart to the false set in startModule
     * and stopModule.
     */
    public void setInitComplete() {
        mProtocol.setInitCompleted(true);
    }

    /**
     * Sends caller-built bytes as they are and returns the reply payload from the result. Any code
     * other than NoError is logged and rethrown with that code, so a null return can come only
     * from the result's own data.
     */
    public byte[] sendData(byte[] data) throws AsReaderP252BException {
        AsReaderP252BResultDataValue res = mProtocol.sendData(data);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. sendData() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        return res.getData();
    }

    /**
     * Reads the buzzer parameter, converts the reply to an integer and maps it to a buzzer state
     * with valueOf.
     */
    public AsReaderP252BBuzzerState getBuzzer() throws AsReaderP252BException {
        AsReaderP252BBuzzerState value;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_BUZZER);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getBuzzer() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        // The conversion and the enum lookup share one try block, so unreadable bytes and an
        // unknown code both end as InvalidResponse, with the raw reply dumped to the log.
        try {
            final int code = AsReaderP252BBitConvert.getInteger(res.getData());
            value = AsReaderP252BBuzzerState.valueOf(code);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getBuzzer() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getBuzzer() - [%s]", value);
        return value;
    }

    /**
     * Encodes the state's code as bytes. A null state makes getCode throw inside the try block, so
     * it ends as InvalidParameter before anything is sent.
     */
    public void setBuzzer(AsReaderP252BBuzzerState state) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(state.getCode());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setBuzzer(%s) - Invalid parameter", state);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        // The device's own result code is what gets thrown, so callers can tell a device refusal
        // apart from the InvalidParameter raised during encoding above.
        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_BUZZER, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setBuzzer(%s) - Failed to response [%s]", state, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setBuzzer(%s)", state);
    }

    /**
     * Starts the buzzer for the given time and returns the device result code instead of throwing.
     * OperationFailed is only the starting value; one of the two branches below always replaces
     * it.
     */
    public AsReaderP252BResultCode startBuzzerWithBuzzerTime(int buzzerTime) {
        AsReaderP252BResultCode res = AsReaderP252BResultCode.OperationFailed;

        byte[] data = null;
        try {
            // The time is encoded as an integer payload with no range check here, so the device
            // decides whether the value is acceptable.
            data = AsReaderP252BBitConvert.getBytes(buzzerTime);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. startBuzzerWithBuzzerTime([%d]) - Invalid parameter", buzzerTime);
            return AsReaderP252BResultCode.InvalidParameter;
        }

        // With the flag fixed to true, this always takes the command path; the result code comes
        // from that call.
        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_BUZZER_START, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_BUZZER_START, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. startBuzzerWithBuzzerTime([%d])", buzzerTime);
        return res;
    }

    /**
     * Reads the region parameter and maps its integer code to a band type. Unparsable data or an
     * unknown code becomes InvalidResponse.
     */
    public AsReaderP252BGlobalBandType getGlobalBand() throws AsReaderP252BException {
        AsReaderP252BGlobalBandType value;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_REGION);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getGlobalBand() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            final int code = AsReaderP252BBitConvert.getInteger(res.getData());
            value = AsReaderP252BGlobalBandType.valueOf(code);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getGlobalBand() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getGlobalBand() - [%s]", value);
        return value;
    }

    /**
     * Reads the continuous-mode parameter as a boolean. The false starting value is never
     * returned, because every failure throws.
     */
    public boolean getContinuousMode() throws AsReaderP252BException {
        boolean value = false;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_CONTINUOUS_MODE);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getContinuousMode() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getBoolean(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getContinuousMode() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getContinuousMode() - [%s]", value);
        return value;
    }

    /**
     * Encodes the flag with the boolean overload of getBytes and writes it under the same
     * parameter code that getContinuousMode reads.
     */
    public void setContinuousMode(boolean enabled) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(enabled);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setContinuousMode(%s) - Invalid parameter", enabled);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_CONTINUOUS_MODE, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setContinuousMode(%s) - Failed to response [%s]", enabled, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setContinuousMode(%s)", enabled);
    }

    /**
     * Returns the reply decoded as text by getString. The empty starting string is never returned,
     * because a failed request or conversion throws first.
     */
    public String getFirmwareVersion() throws AsReaderP252BException {
        String version = "";

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_FIRMWARE_VERSION);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getFirmwareVersion() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            version = AsReaderP252BBitConvert.getString(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getFirmwareVersion() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getFirmwareVersion() - [%s]", version);
        return version;
    }

    /**
     * Same flow as getFirmwareVersion, but reads the hardware version parameter code.
     */
    public String getHardwareVersion() throws AsReaderP252BException {
        String version = "";

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_HARDWARE_VERSION);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getHardwareVersion() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            version = AsReaderP252BBitConvert.getString(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getHardwareVersion() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getHardwareVersion() - [%s]", version);
        return version;
    }

    /**
     * Same flow as getFirmwareVersion, but reads the RFID module version parameter code.
     */
    public String getRfModuleVersion() throws AsReaderP252BException {
        String version = "";

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_RFID_VERSION);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getRfModuleVersion() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            version = AsReaderP252BBitConvert.getString(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getRfModuleVersion() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getRfModuleVersion() - [%s]", version);
        return version;
    }

    /**
     * Reads the power gain as an integer and logs it in decimal.
     */
    public int getPowerGain() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_POWER_GAIN);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getPowerGain() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getPowerGain() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getPowerGain() - [%d]", value);
        return value;
    }

    /**
     * No range check is done here. The integer is encoded and sent, and the device's result code
     * decides whether it is accepted; the limits it reports come from getPowerGainRange.
     */
    public void setPowerGain(int power) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(power);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setPowerGain(%d) - Invalid parameter", power);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_POWER_GAIN, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setPowerGain(%d) - Failed to response [%s]", power, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setPowerGain(%d)", power);
    }

    /**
     * Parses a text reply of the form "min,max" into an AsReaderP252BPowerRange.
     */
    public AsReaderP252BPowerRange getPowerGainRange() throws AsReaderP252BException {
        AsReaderP252BPowerRange value;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_POWER_GAIN_RANGE);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getPowerGainRange() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            // A reply "10, 30" splits into "10" and " 30", and trim gives min 10 and max 30. A
            // reply with no comma fails at values[1], and non-numeric text fails in parseInt; both
            // end as InvalidResponse. Fields after the second are ignored.
            String[] values = AsReaderP252BBitConvert.getString(res.getData()).split(",");
            int min = Integer.parseInt(values[0].trim());
            int max = Integer.parseInt(values[1].trim());
            value = new AsReaderP252BPowerRange(min, max);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getPowerGainRange() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getPowerGainRange() - [%s]", value.toString());
        return value;
    }

    /**
     * Reads the operation time parameter as an integer.
     */
    public int getOperationTime() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_OPERATION_TIME);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getOperationTime() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getOperationTime() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getOperationTime() - [%d]", value);
        return value;
    }

    /**
     * Writes the operation time as an encoded integer under the same code that getOperationTime
     * reads.
     */
    public void setOperationTime(int time) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(time);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setOperationTime(%d) - Invalid parameter", time);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_OPERATION_TIME, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setOperationTime(%d) - Failed to response [%s]", time, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setOperationTime(%d)", time);
    }

    /**
     * Reads the inventory time parameter as an integer.
     */
    public int getInventoryTime() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_INVENTORY_TIME);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getInventoryTime() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getInventoryTime() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getInventoryTime() - [%d]", value);
        return value;
    }

    /**
     * Writes the inventory time under the same parameter code that getInventoryTime reads.
     */
    public void setInventoryTime(int time) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(time);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setInventoryTime(%d) - Invalid parameter", time);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_INVENTORY_TIME, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setInventoryTime(%d) - Failed to response [%s]", time, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setInventoryTime(%d)", time);
    }

    /**
     * Reads the idle time parameter as an integer.
     */
    public int getIdleTime() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_IDLE_TIME);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getIdleTime() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getIdleTime() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getIdleTime() - [%d]", value);
        return value;
    }

    /**
     * Writes the idle time under the same parameter code that getIdleTime reads.
     */
    public void setIdleTime(int time) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(time);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setIdleTime(%d) - Invalid parameter", time);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_IDLE_TIME, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setIdleTime(%d) - Failed to response [%s]", time, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setIdleTime(%d)", time);
    }

    /**
     * Reads the auto-off time parameter as an integer.
     */
    public int getAutoOffTime() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_AUTO_OFF_TIME);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getAutoOffTime() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getAutoOffTime() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getAutoOffTime() - [%d]", value);
        return value;
    }

    /**
     * Writes the auto-off time under the same parameter code that getAutoOffTime reads.
     */
    public void setAutoOffTime(int time) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(time);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setAutoOffTime(%d) - Invalid parameter", time);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_AUTO_OFF_TIME, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setAutoOffTime(%d) - Failed to response [%s]", time, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setAutoOffTime(%d)", time);
    }

    /**
     * The sleep time is stored under the display-off-time parameter code, so this getter and
     * setSleepTime both use PARAM_DISPLAY_OFF_TIME.
     */
    public int getSleepTime() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_DISPLAY_OFF_TIME);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getSleepTime() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getSleepTime() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getSleepTime() - [%d]", value);
        return value;
    }

    /**
     * Writes through PARAM_DISPLAY_OFF_TIME, the same code that getSleepTime reads.
     */
    public void setSleepTime(int time) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(time);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setSleepTime(%d) - Invalid parameter", time);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_DISPLAY_OFF_TIME, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setSleepTime(%d) - Failed to response [%s]", time, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setSleepTime(%d)", time);
    }

    /**
     * Reads the barcode timeout as an integer. The starting value of 4 is always either replaced
     * by the parsed reply or bypassed by a throw.
     */
    public int getBarcodeTimeOut() throws AsReaderP252BException {
        int value = 4;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_BARCODE_TIMEOUT);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getBarcodeTimeOut() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getBarcodeTimeOut() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getBarcodeTimeOut() - [%d]", value);
        return value;
    }

    /**
     * Writes the barcode timeout under the same parameter code that getBarcodeTimeOut reads.
     */
    public void setBarcodeTimeOut(int time) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(time);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setBarcodeTimeOut(%d) - Invalid parameter", time);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_BARCODE_TIMEOUT, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setBarcodeTimeOut(%d) - Failed to response [%s]", time, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setBarcodeTimeOut(%d)", time);
    }

    /**
     * Builds a list such as "9600 bps" from a binary reply. The reply holds a leading count byte,
     * then entries separated by 0x2C bytes, and each entry is read as a big-endian number.
     */
    public ArrayList<String> getBaudRateList() throws AsReaderP252BException {
        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_BAUD_RATE_LIST);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getBaudRateList() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        ArrayList<String> mList = new ArrayList<>();
        try {
            byte[] data = res.getData();
            StringBuilder builder = new StringBuilder();
            // Each byte becomes two uppercase hex digits, so the whole reply can be split as text.
            // For bytes 32 2C 25 80 2C 4B 00 the string is "322C25802C4B00".
            for (int i = 0; i < data.length; i++) {
                builder.append(String.format(Locale.US, "%02X", data[i]));
            }

            // Entries are separated by ',' (0x2C); the first byte is the entry count as an ASCII digit
            String totalString = builder.toString();
            // Splitting the example on "2C" gives "32", "2580" and "4B00". The first piece is the
            // count byte, and the rest are the entries.
            String[] strList = totalString.split("2C");

            // The first byte is an ASCII digit, so subtracting 0x30 gives the count: 0x32 becomes
            // 2. An empty reply fails here with an index error, which the catch turns into
            // InvalidResponse.
            int firstIndex = data[0] - 0x30;

            // The pieces must be the count plus one. In the example, 3 equals 2 + 1. A mismatch
            // throws here, and the catch below logs it and rethrows it as InvalidResponse.
            if (strList.length != firstIndex + 1) {
                throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
            }

            // Each entry is parsed as hex, so "2580" gives 9600 and "4B00" gives 19200. The list
            // becomes "9600 bps" and "19200 bps".
            for (int i = 1; i < strList.length; i++) {
                int j = Integer.parseInt(strList[i], 16);
                mList.add(String.format("%d bps", j));
            }
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getBaudRateList() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getBaudRateList() - [%s]", mList);
        return mList;
    }

    /**
     * Reads the current baud rate parameter as a plain integer, unlike the formatted strings
     * returned by getBaudRateList.
     */
    public int getBaudRate() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_BAUD_RATE);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getBaudRate() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getBaudRate() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getBaudRate() - [%d]", value);
        return value;
    }

    /**
     * Encodes the rate as an integer and writes it under the same code that getBaudRate reads.
     */
    public void setBaudRate(int rate) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(rate);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setBaudRate(%d) - Invalid parameter", rate);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_BAUD_RATE, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setBaudRate(%d) - Failed to response [%s]", rate, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setBaudRate(%d)", rate);
    }

    /**
     * Decodes the password as text. Neither the success log nor the error log includes the value
     * or the raw reply bytes.
     */
    public String getAccessPassword() throws AsReaderP252BException {
        String password = "";

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_ACCESS_PASSWORD);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getAccessPassword() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            password = AsReaderP252BBitConvert.getString(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getAccessPassword() - Invalid response");
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getAccessPassword()");
        return password;
    }

    /**
     * Encodes the password string as the payload. The logs leave the password out, even when
     * encoding fails.
     */
    public void setAccessPassword(String password) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(password);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setAccessPassword() - Invalid parameter");
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_ACCESS_PASSWORD, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setAccessPassword() - Failed to response [%s]", res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setAccessPassword()");
    }

    /**
     * Reads the inventory session parameter and maps its integer code to a query session with
     * valueOf. An unknown code becomes InvalidResponse.
     */
    public AsReaderP252BQuerySession getQuerySession() throws AsReaderP252BException {
        AsReaderP252BQuerySession value;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_INVENTORY_SESSION);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getQuerySession() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            final int code = AsReaderP252BBitConvert.getInteger(res.getData());
            value = AsReaderP252BQuerySession.valueOf(code);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getQuerySession() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getQuerySession() - [%s]", value);
        return value;
    }

    /**
     * Sends the session's getValue as an integer under PARAM_INVENTORY_SESSION. A null session
     * fails inside the try block and becomes InvalidParameter.
     */
    public void setQuerySession(AsReaderP252BQuerySession session) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(session.getValue());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setQuerySession(%s) - Invalid parameter", session);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_INVENTORY_SESSION, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setQuerySession(%s) - Failed to response [%s]", session, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setQuerySession(%s)", session);
    }

    /**
     * Reads the session flag parameter and maps its integer code to a session flag. An unknown
     * code becomes InvalidResponse.
     */
    public AsReaderP252BSessionFlag getSessionFlag() throws AsReaderP252BException {
        AsReaderP252BSessionFlag target;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_SESSION_FLAG);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getSessionFlag() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            final int code = AsReaderP252BBitConvert.getInteger(res.getData());
            target = AsReaderP252BSessionFlag.valueOf(code);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getSessionFlag() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getSessionFlag() - [%s]", target);
        return target;
    }

    /**
     * Sends the flag's getValue under PARAM_SESSION_FLAG. A null flag fails inside the try block
     * and becomes InvalidParameter.
     */
    public void setSessionFlag(AsReaderP252BSessionFlag target) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(target.getValue());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setSessionFlag(%s) - Invalid parameter", target);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_SESSION_FLAG, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setSessionFlag(%s) - Failed to response [%s]", target, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setSessionFlag(%s)", target);
    }

    /**
     * Sends "index,mask,bitLength" as text. A length of 0 means the whole mask, taken as four bits
     * per character: index 1 with mask "3000" and length 0 sends "1,3000,16". A null mask with
     * length 0 fails in mask.length() and becomes InvalidParameter.
     */
    public void setMask(int index, String mask, int length) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(String.format(Locale.US, "%d,%s,%d",
                    index, mask, length == 0 ? mask.length() * 4 : length));
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setMask(%d, [%s], %d) - Invalid parameter", index, mask, length);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_MASK, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setMask(%d, [%s], %d) - Failed to response [%s]", index, mask, length, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setMask(%d, [%s], %d)", index, mask, length);
    }

    /**
     * Reads the battery status parameter as an integer and returns it as the device reports it,
     * with no scaling.
     */
    public int getBatteryStatus() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_BATTERY_STATUS);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getBatteryStatus() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getBatteryStatus() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getBatteryStatus() - [%d]", value);
        return value;
    }

    /**
     * Decodes the serial number reply as text.
     */
    public String getSerialNumber() throws AsReaderP252BException {
        String value = "";

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_SERIAL_NUMBER);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getSerialNumber() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getString(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getSerialNumber() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getSerialNumber() - [%s]", value);
        return value;
    }

    /**
     * Reads the minimum Q parameter as an integer.
     */
    public int getMinQ() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_MIN_Q);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getMinQ() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getMinQ() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getMinQ() - [%d]", value);
        return value;
    }

    /**
     * Writes the minimum Q with no check against getMaxQ or getQValue; the device's result code
     * decides whether the value is accepted.
     */
    public void setMinQ(int value) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(value);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setMinQ(%d) - Invalid parameter", value);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_MIN_Q, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setMinQ(%d) - Failed to response [%s]", value, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setMinQ(%d)", value);
    }

    /**
     * Reads the maximum Q parameter as an integer.
     */
    public int getMaxQ() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_MAX_Q);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getMaxQ() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getMaxQ() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getMaxQ() - [%d]", value);
        return value;
    }

    /**
     * Writes the maximum Q with no check against the other Q values here.
     */
    public void setMaxQ(int value) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(value);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setMaxQ(%d) - Invalid parameter", value);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_MAX_Q, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setMaxQ(%d) - Failed to response [%s]", value, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setMaxQ(%d)", value);
    }

    /**
     * Reads the current Q parameter as an integer.
     */
    public int getQValue() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_Q_VALUE);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getQValue() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getQValue() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getQValue() - [%d]", value);
        return value;
    }

    /**
     * Writes the Q value as an encoded integer; range checking is left to the device.
     */
    public void setQValue(int value) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(value);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setQValue(%d) - Invalid parameter", value);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_Q_VALUE, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setQValue(%d) - Failed to response [%s]", value, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setQValue(%d)", value);
    }

    /**
     * Reads the link profile parameter as an integer.
     */
    public int getLinkProfile() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_LINK_PROFILE);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getLinkProfile() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getLinkProfile() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getLinkProfile() - [%d]", value);
        return value;
    }

    /**
     * Writes the link profile number under the same code that getLinkProfile reads.
     */
    public void setLinkProfile(int value) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(value);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setLinkProfile(%d) - Invalid parameter", value);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_LINK_PROFILE, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setLinkProfile(%d) - Failed to response [%s]", value, res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. setLinkProfile(%d)", value);
    }

    /**
     * Writes boolean false under PARAM_EPC_MASK. The per-entry mask data that addEpcMask writes
     * goes under the separate PARAM_EPC_MASK_DATA code.
     */
    public void clearEpcMask() throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(false);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. clearEpcMask() - Invalid parameter", e);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_EPC_MASK, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. clearEpcMask() - Failed to response [%s]", res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. clearEpcMask()");
    }

    /**
     * Asking for PARAM_EPC_MASK_DATA with no payload returns the number of stored masks.
     * getEpcMask asks for the same code with an index to fetch one entry.
     */
    public int getEpcMaskCount() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_EPC_MASK_DATA);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getEpcMaskCount() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getEpcMaskCount() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getEpcMaskCount() - [%d]", value);
        return value;
    }

    /**
     * Sends "offset,length,mask" under PARAM_EPC_MASK_DATA, with the offset made relative by
     * MIN_OFFSET. Offset 32, length 8 and mask "AB" send "16,8,AB". Any offset of 16 or less sends
     * 0, so offsets below 16 cannot be rebuilt by getEpcMask.
     */
    public void addEpcMask(AsReaderP252BSelectMaskEpcParam param) throws AsReaderP252BException {
        byte[] data = null;
        try {
            // The device expects the offset relative to the start of the EPC (bit 16)
            data = AsReaderP252BBitConvert.getBytes(String.format(Locale.US, "%d,%d,%s",
                    param.getOffset() > MIN_OFFSET ? param.getOffset() - MIN_OFFSET : 0,
                    param.getLength(),
                    param.getMask()));
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. addEpcMask(%s) - Invalid parameter", param.toString());
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_EPC_MASK_DATA, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. addEpcMask(%s) - Failed to response [%s]", param.toString(), res);
            throw new AsReaderP252BException(res);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. addEpcMask(%s)", param.toString());
    }

    /**
     * Fetches one stored mask by index and rebuilds the caller-side offset by adding MIN_OFFSET.
     */
    public AsReaderP252BSelectMaskEpcParam getEpcMask(int index) throws AsReaderP252BException {
        AsReaderP252BResultDataValue res = null;
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(index);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getEpcMask(%d) - Invalid parameter", index);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        // The encoded index goes along with the parameter request, which selects the entry instead
        // of returning the count.
        res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_EPC_MASK_DATA, data);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getEpcMask(%d) - Failed to response [%s]", index, res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        String[] values = null;
        AsReaderP252BSelectMaskEpcParam value = null;
        try {
            String str = AsReaderP252BBitConvert.getString(res.getData());

            // A leading comma is dropped so the split yields exactly three fields. An empty reply
            // throws at charAt and ends as InvalidResponse.
            if (str.charAt(0) == ',')
                str = str.substring(1);

            values = str.split(",");

            // Anything other than three fields is rejected. The exception thrown here is caught by
            // the catch below, so it is logged twice and rethrown as InvalidResponse.
            if (values.length != 3) {
                AsReaderP252BLog.e(TAG, "ERROR. getEpcMask(%d) - Invalid response count [%s]", index, AsReaderP252BDump.dump(res.getData()));
                throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
            }

            // A reply "16,8,AB" gives offset 32, length 8 and mask "AB", which matches what
            // addEpcMask was given for an offset above 16.
            int offset = Integer.parseInt(values[0]) + MIN_OFFSET;
            int length = Integer.parseInt(values[1]);
            String mask = values[2];
            value = new AsReaderP252BSelectMaskEpcParam(offset, length, mask);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getEpcMask(%d) - Invalid response [%s]", index, AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getEpcMask(%d) - [%s]", index, value.toString());
        return value;
    }

    /**
     * Returns the protocol's RSSI mode flag instead of reading a device parameter through
     * getParameter.
     */
    public boolean getReportRSSI() throws AsReaderP252BException {
        return mProtocol.getRssiMode();
    }

    /**
     * Sets the protocol's RSSI mode flag; this method itself makes no getParameter or setParameter
     * call.
     */
    public void setReportRSSI(boolean enabled) throws AsReaderP252BException {
        AsReaderP252BLog.i(TAG, 4, "INFO. setReportRSSI(%s)", enabled);
        mProtocol.setRssiMode(enabled);
    }

    /**
     * Decodes the LBT parameter as text. A reply with null data returns the empty string instead
     * of failing.
     */
    public String getLBT() throws AsReaderP252BException {
        String table = "";

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_LBT);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getLBT() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            if (res.getData() != null)
                table = AsReaderP252BBitConvert.getString(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getLBT() - Invalid response [%s]",AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        return table;
    }

    /**
     * Encodes the table string and writes it under PARAM_LBT. Only failures are logged.
     */
    public void setLBT(String table) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(table);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setLBT([%s]) - Invalid parameter", table);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_LBT, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setLBT([%s]) - Failed to response [%s]", table, res);
            throw new AsReaderP252BException(res);
        }
    }

    /**
     * Reads the same PARAM_LBT code as getLBT and decodes it as text, but does not have getLBT's
     * null-data branch.
     */
    public String getSelectLBTMask() throws AsReaderP252BException {
        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_LBT);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getSelectLBTMask() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        String mask;
        try {
            mask = AsReaderP252BBitConvert.getString(res.getData());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getSelectLBTMask() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        return mask;
    }

    /**
     * Writes an integer index under PARAM_LBT, the code that setLBT writes a string to. The error
     * logs show the index as hex with at least four digits.
     */
    public void setSelectLBTMask(int index) throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(index);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setLBT(0x%04X) - Invalid parameter", index);
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_LBT, data);
        if (res != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. setLBT(0x%04X) - Failed to response [%s]", index, res);
            throw new AsReaderP252BException(res);
        }
    }

    /**
     * Turns a reply such as "2,920,921" into "920MHz" and "921MHz", where the first field is the
     * expected number of entries.
     */
    public String[] getLBTMask() throws AsReaderP252BException {
        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_LBT_MASK);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getLBTMask() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            String mask = AsReaderP252BBitConvert.getString(res.getData());
            // A reply shorter than two characters returns null instead of throwing, so callers
            // must handle a null array.
            if (mask.length() < 2)
                return null;

            String[] array = mask.split(",");
            List<String> list = new ArrayList<String>();

            for (int i=1 ; i<array.length ; i++) {
                list.add(String.format("%sMHz", array[i]));
            }

            // A count that does not match the entries read also returns null. A non-numeric first
            // field throws NumberFormatException, which ends as InvalidResponse.
            int frequencyCount = Integer.parseInt(array[0]);
            if (frequencyCount != list.size())
                return null;

            return list.toArray(new String[list.size()]);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getLBTMask() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }
    }

    /**
     * Sends the inventory subcommand with no payload and returns its result code; tag results
     * arrive through the listener passed to the constructor.
     */
    public AsReaderP252BResultCode inventory() {
        AsReaderP252BResultCode res = AsReaderP252BResultCode.OperationFailed;
        if (isDoActionSync()) {
           res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_INVENTORY);
        }
        else {
          res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_INVENTORY);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. inventory()");
        return res;
    }

    /**
     * Uses the same inventory subcommand as inventory, with the text payload "0" to select
     * humidity-tag inventory.
     */
    public AsReaderP252BResultCode inventoryHumidityTag() {
        AsReaderP252BResultCode res = AsReaderP252BResultCode.OperationFailed;

        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes("0");
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. inventoryHumidityTag() - Invalid parameter");
            return AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_INVENTORY, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_INVENTORY, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. inventory()");
        return res;
    }

    /**
     * Uses the inventory subcommand with the text payload "1," followed by the tag type's value,
     * which selects temperature-tag inventory for that type.
     */
    public AsReaderP252BResultCode inventoryTemperatureTagWithType(AsReaderP252BTemperatureTagType type) {
        AsReaderP252BResultCode res = AsReaderP252BResultCode.OperationFailed;

        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes("1," + type.getValue());
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. inventoryTemperatureTagWithType([%s]) - Invalid parameter", type.getValue());
            return AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_INVENTORY, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_INVENTORY, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. inventory()");
        return res;
    }

    /**
     * The payload is the bank value in decimal, then offset and length in lowercase hex. Bank 1,
     * offset 2 and length 16 send "1,2,10".
     */
    public AsReaderP252BResultCode readMemory(AsReaderP252BMemoryBank bank, int offset, int length) {
        AsReaderP252BResultCode res;

        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, length));
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. readMemory(%s, %d, %d) - Invalid parameter", bank, offset, length);
            return AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_READ_MEMORY, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_READ_MEMORY, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. readMemory(%s, %d, %d)", bank, offset, length);
        return res;
    }

    /**
     * A null or empty value is rejected with InvalidParameter before any payload is built.
     */
    public AsReaderP252BResultCode writeMemory(AsReaderP252BMemoryBank bank, int offset, String value) {
        AsReaderP252BResultCode res;

        if (value == null || value.equals(""))
        {
            AsReaderP252BLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Invalid parameter", bank, offset, value);
            return AsReaderP252BResultCode.InvalidParameter;
        }

        // Pad the value with '0' to whole words and send it as comma-separated words
        int count = (int)Math.ceil((double)value.length() / NIBBLE_UNIT);
        // The header gives the bank in decimal, then offset and group count in hex. Value "ABCDE"
        // gives count ceil(5/4) = 2, so bank 1 at offset 2 starts as "1,2,2".
        String param = String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, count);
        // Builds a left-justified pattern whose width is the padded length. For count 2 it is
        // "%-8s".
        String format = String.format(Locale.US, "%%-%ds", count * NIBBLE_UNIT);
        byte[] data = null;

        // Right-pads the value with spaces and turns every space into '0', so "ABCDE" becomes
        // "ABCDE000". Spaces inside the given value are turned into '0' as well.
        value = String.format(Locale.US, format, value).replace(" ", "0");
        // Appends each four-character group, giving "1,2,2,ABCD,E000" for the example.
        for (int i = 0; i < count; i++)
            param += "," + value.substring(i * NIBBLE_UNIT, (i + 1) * NIBBLE_UNIT);

        try {
            data = AsReaderP252BBitConvert.getBytes(param);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. writeMemory(%s, %d, [%s]) - Invalid parameter", bank, offset, value);
            return AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_WRITE_MEMORY, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_WRITE_MEMORY, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. writeMemory(%s, %d, [%s])", bank, offset, value);
        return res;
    }

    /**
     * Formats action and mask as uppercase hex with at least two digits. Action 3 and mask 0x1F
     * send "03,1F", and values above 0xFF produce more digits.
     */
    public AsReaderP252BResultCode lock(int action, int mask) {
        AsReaderP252BResultCode res;

        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(String.format(Locale.US, "%02X,%02X", action, mask));
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. lock(0x%04X, 0x%04X) - Invalid parameter", action, mask);
            return  AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_LOCK, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_LOCK, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. lock(%02X, %02X), action(%d), mask(%d)", action, mask, action, mask);
        return res;
    }

    /**
     * Uses the same "action,mask" hex text as lock, but sends the perma-lock subcommand.
     */
    public AsReaderP252BResultCode permaLock(int action, int mask) {
        AsReaderP252BResultCode res;

        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(String.format(Locale.US, "%02X,%02X", action, mask));
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. permaLock(0x%04X, 0x%04X) - Invalid parameter", action, mask);
            return  AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_PERMA_LOCK, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_PERMA_LOCK, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. permaLock(%02X, %02X)", action, mask);
        return res;
    }

    /**
     * Builds the header and four-character groups in the same way as writeMemory, but has no null
     * or empty check, and sends the block-write subcommand.
     */
    public AsReaderP252BResultCode blockWrite(AsReaderP252BMemoryBank bank, int offset, String value) {
        AsReaderP252BResultCode res;

        int count = (int)Math.ceil((double)value.length() / NIBBLE_UNIT);
        String param = String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, count);
        String format = String.format(Locale.US, "%%-%ds", count * NIBBLE_UNIT);
        byte[] data = null;

        value = String.format(Locale.US, format, value).replace(" ", "0");
        for (int i = 0; i < count; i++)
            param += "," + value.substring(i * NIBBLE_UNIT, (i + 1) * NIBBLE_UNIT);

        try {
            data = AsReaderP252BBitConvert.getBytes(param);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. blockWrite(%s, %d, [%s]) - Invalid parameter", bank, offset, value);
            return AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_BLOCK_WRITE, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_BLOCK_WRITE, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. blockWrite(%s, %d, [%s])", bank, offset, value);
        return res;
    }

    /**
     * Uses the same "bank,offsetHex,lengthHex" payload as readMemory, and sends the block-erase
     * subcommand.
     */
    public AsReaderP252BResultCode blockErase(AsReaderP252BMemoryBank bank, int offset, int length) {
        AsReaderP252BResultCode res;

        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(String.format(Locale.US, "%d,%x,%x", bank.getValue(), offset, length));
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. blockErase(%s) - Invalid parameter", bank, offset, length);
            return AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_BLOCK_ERASE, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_BLOCK_ERASE, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. blockErase(%s, %d, %d)", bank, offset, length);
        return res;
    }

    /**
     * Sends the kill password string as the payload. The password does not appear in either log
     * line.
     */
    public AsReaderP252BResultCode kill(String killPassword) {
        AsReaderP252BResultCode res;

        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes(killPassword);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. kill() - Invalid parameter");
            return AsReaderP252BResultCode.InvalidParameter;
        }

        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_KILL, data);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_KILL, data);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. kill()");
        return res;
    }

    /**
     * Always goes through commandAsync, whatever isDoActionSync returns.
     */
    public AsReaderP252BResultCode stopOperation() {
        AsReaderP252BResultCode res;
        res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_STOP_OPERATION);
        AsReaderP252BLog.e(TAG, "INFO. !!!!!!!!!!!!!!!!!!!!!!!! stopOperation()");
        return res;
    }

    /**
     * Sends the same stop subcommand as stopOperation, but through commandSync, and passes back
     * only the result code. Both paths return that code; they differ only in what they log.
     */
    public AsReaderP252BResultCode stopSync() {
        AsReaderP252BResultDataValue res;
        res = mProtocol.commandSync(AsReaderP252BProtocol.SUBCMD_STOP_OPERATION);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. stopSync() Failed to stop sync operation - [%s]", res);
            return res.getResultCode();
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. stopSync()");
        return res.getResultCode();
    }

    /**
     * Sends the default-parameter subcommand through commandAsync, whatever isDoActionSync
     * returns.
     */
    public AsReaderP252BResultCode defaultParameter() {
        AsReaderP252BResultCode res;
        res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_DEFAULT_PARAMETER);
        AsReaderP252BLog.i(TAG, 4, "INFO. defaultParameter()");
        return res;
    }

    /**
     * Sends the save-parameter subcommand through command, whatever isDoActionSync returns.
     */
    public AsReaderP252BResultCode saveParameter() {
        AsReaderP252BResultCode res;
        res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_SAVE_PARAMETER);
        AsReaderP252BLog.i(TAG, 4, "INFO. saveParameter()");
        return res;
    }

    /**
     * Sends the decode-start subcommand with no payload and returns its result code.
     */
    public AsReaderP252BResultCode startDecode() {
        AsReaderP252BResultCode res;
        if (isDoActionSync()) {
            res = mProtocol.command(AsReaderP252BProtocol.SUBCMD_DECODE_START);
        }
        else {
            res = mProtocol.commandAsync(AsReaderP252BProtocol.SUBCMD_DECODE_START);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. startDecode()");
        return res;
    }

    /**
     * Returns the protocol's charset, or null when there is no protocol object.
     */
    public Charset getCharset() {
        if (mProtocol == null)
            return null;

        return mProtocol.getCharset();
    }

    /**
     * Passes the charset to the protocol, and does nothing when there is no protocol object.
     */
    public void setCharset(Charset charset) {
        if (mProtocol == null)
            return;

        mProtocol.setCharset(charset);
    }

    /**
     * Returns 0 when the module type cannot be read, because getModuleType catches every failure
     * instead of throwing.
     */
    public int getRfidModuleType() throws AsReaderP252BException {
        return getModuleType("uhfrfid");
    }
    /**
     * Queries one module's config value over the debug channel. Every failure returns 0, so
     * callers cannot tell a failed query from a real 0.
     */
    private int getModuleType(String module) {
        int value = 0;

        // For "uhfrfid" the command text is "config uhfrfid=?".
        String cmd = String.format(Locale.US, "config %s=?", module);

        // The factory CRC debug call must succeed first. If it fails, 0 is returned and the config
        // query is never sent.
        try {
            getFactoryCrc();
        } catch (AsReaderP252BException e) {
            return value;
        }

        byte[] data;
        try {
            data = AsReaderP252BBitConvert.getBytes(cmd);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getModuleType - BitConvert.getBytes failed [%s]", cmd);
            return value;
        }

        // Sends the config query synchronously through debugSync and waits for the result.
        AsReaderP252BResultDataValue res = mProtocol.debugSync(AsReaderP252BProtocol.SUBDEBUG_CONFIG, data);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getModuleType() - Failed to response [%s]", res.getResultCode());
            return value;
        }

        try {
            // The reply is converted by getInteger with 16 as its second argument, the same call
            // that getBarcodeState uses.
            value = AsReaderP252BBitConvert.getInteger(res.getData(), 16);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getModuleType() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            return value;
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getModuleType() - [%s, %d]", module, value);
        return value;
    }

    /**
     * Sends a fixed text payload through debugSync under SUBDEBUG_FACTORY_GET_CRC. Only the result
     * code is checked, and any data in the reply is ignored.
     */
    private void getFactoryCrc() throws AsReaderP252BException {
        byte[] data = null;
        try {
            data = AsReaderP252BBitConvert.getBytes("actoryGetCrc");
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getFactoryCrc - BitConvert.getBytes failed");
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidParameter);
        }

        AsReaderP252BResultDataValue res = mProtocol.debugSync(AsReaderP252BProtocol.SUBDEBUG_FACTORY_GET_CRC, data);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getFactoryCrc() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }
    }

    /**
     * Same query as getRfidModuleType for the "br2d" module, so the command text is "config
     * br2d=?"; failures return 0.
     */
    public int getBarcode2DModuleType() throws AsReaderP252BException {
        return getModuleType("br2d");
    }

    /**
     * Reads the barcode status parameter and converts it with getInteger using 16 as the second
     * argument, unlike the single-argument conversions in the other integer getters.
     */
    public int getBarcodeState() throws AsReaderP252BException {
        int value = 0;

        AsReaderP252BResultDataValue res = mProtocol.getParameter(AsReaderP252BProtocol.PARAM_BARCODE_STATUS);
        if (res.getResultCode() != AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.e(TAG, "ERROR. getBarcodeState() - Failed to response [%s]", res.getResultCode());
            throw new AsReaderP252BException(res.getResultCode());
        }

        try {
            value = AsReaderP252BBitConvert.getInteger(res.getData(), 16);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. getBarcodeState() - Invalid response [%s]", AsReaderP252BDump.dump(res.getData()));
            throw new AsReaderP252BException(AsReaderP252BResultCode.InvalidResponse);
        }

        AsReaderP252BLog.i(TAG, 4, "INFO. getBarcodeState() - [%d]", value);
        return value;
    }

    /**
     * Reports success as a boolean instead of throwing, and retries the write when the device
     * returns a non-NoError code.
     */
    public boolean setBarcodeParam(byte[] data) {
        byte[] value = null;
        try {
            // getAddDataLength produces the bytes that are actually written. A conversion failure
            // returns false without contacting the device.
            value = AsReaderP252BBitConvert.getAddDataLength(data);
        } catch (Exception e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. setBarcodeParam([%s]) - Failed to invalid parameter", AsReaderP252BDump.dump(data));
            return false;
        }

        AsReaderP252BResultCode res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_BARCODE_PARAM, value);
        if (res == AsReaderP252BResultCode.NoError) {
            AsReaderP252BLog.i(TAG, 4, "INFO. setBarcodeParam([%s]) - [%s]", AsReaderP252BDump.dump(data), res.toString());
            return true;
        }

        // Retry up to three more times
        for (int i = 0; i < 3; i++) {
            // Together with the first try this makes at most four attempts with the same bytes.
            // The first NoError returns true at once.
            res = mProtocol.setParameter(AsReaderP252BProtocol.PARAM_BARCODE_PARAM, value);
            if (res == AsReaderP252BResultCode.NoError) {
                AsReaderP252BLog.i(TAG, 4, "INFO. setBarcodeParam([%s]) - [%s]", AsReaderP252BDump.dump(data), res.toString());
                return true;
            }
        }

        // Reached only after all four attempts fail. The last result code is logged at info level
        // and false is returned.
        AsReaderP252BLog.i(TAG, 4, "INFO. setBarcodeParam([%s]) - [%s]", AsReaderP252BDump.dump(data), res.toString());
        return false;
    }
}
