/*
 * Checks reader settings over a USB link against the mock reader mStandIn. Most settings are set,
 * then read back through the SDK. Some are checked in the reader's own stored value (getSetting),
 * which shows what went over the wire. Other tests cover the command slot's rules: raw commands
 * that time out, a failed write, restored defaults, and which event listener receives events.
 */
package com.garmetra.p252b;

import static com.garmetra.p252b.AsReaderP252BManagerTest.assertThrows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmetra.p252b.rfid.exception.AsReaderP252BException;
import com.garmetra.p252b.rfid.params.AsReaderP252BSelectMaskEpcParam;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BBuzzerState;
import com.garmetra.p252b.rfid.type.AsReaderP252BLbtItem;
import com.garmetra.p252b.rfid.type.AsReaderP252BQuerySession;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.rfid.type.AsReaderP252BSessionFlag;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AsReaderP252BSettingsTest extends AsReaderP252BTestSupport {

    @Test
    public void settingsSetThenReadBack() throws Exception {
        connectUsb();
        mReader.setBuzzer(AsReaderP252BBuzzerState.Off);
        assertEquals(AsReaderP252BBuzzerState.Off, mReader.getBuzzer());
        mReader.setContinuousMode(true);
        assertTrue(mReader.getContinuousMode());
        mReader.setPowerGain(250);
        assertEquals(250, mReader.getPowerGain());
        mReader.setOperationTime(500);
        assertEquals(500, mReader.getOperationTime());
        mReader.setIdleTime(20);
        assertEquals(20, mReader.getIdleTime());
        mReader.setAutoOffTime(300);
        assertEquals(300, mReader.getAutoOffTime());
        mReader.setSleepTime(60);
        assertEquals(60, mReader.getSleepTime());
        mReader.setBarcodeTimeOut(100);
        assertEquals(100, mReader.getBarcodeTimeOut());
        mReader.setBaudRate(230400);
        assertEquals(230400, mReader.getBaudRate());
        mReader.setAccessPassword("12345678");
        assertEquals("12345678", mReader.getAccessPassword());
        mReader.setQuerySession(AsReaderP252BQuerySession.S2);
        assertEquals(AsReaderP252BQuerySession.S2, mReader.getQuerySession());
        mReader.setSessionFlag(AsReaderP252BSessionFlag.B);
        assertEquals(AsReaderP252BSessionFlag.B, mReader.getSessionFlag());
        mReader.setLinkProfile(3);
        assertEquals(3, mReader.getLinkProfile());
        mReader.setQValue(6);
        assertEquals(6, mReader.getQValue());
        // The Q range is read without being set, so 0 and 15 must be the reader's fixed bounds.
        assertEquals(0, mReader.getMinQ());
        assertEquals(15, mReader.getMaxQ());
        mReader.setReportRSSI(true);
        assertTrue(mReader.getReportRSSI());
        assertEquals("North America", mReader.getRegion());
        assertEquals("SN20260001", mReader.getSerialNumber());
        assertEquals(87, mReader.getBatteryStatus());
        assertEquals(10, mReader.getPowerGainRange().getMin());
        assertEquals(300, mReader.getPowerGainRange().getMax());
        // the list comes as a count digit and 3-byte rates
        assertEquals(Arrays.asList("9600 bps", "19200 bps", "38400 bps", "57600 bps", "115200 bps",
                "230400 bps", "460800 bps", "921600 bps"), mReader.getBaudRateList());

        // Both calls report success as a result code instead of throwing.
        assertEquals(AsReaderP252BResultCode.NoError, mReader.saveParameter());
        assertEquals(AsReaderP252BResultCode.NoError, mReader.defaultParameter());
        // the reader's unasked default ACK frees the command slot; then the defaults read back
        waitFor(() -> {
            try {
                return mReader.getPowerGain() == 300;
            } catch (AsReaderP252BException e) {
                return false;
            }
        });
        // Continuous mode, set to true above, is off again after the defaults.
        assertFalse(mReader.getContinuousMode());
    }

    @Test
    public void barcodeTimeoutIsClampedTo4To300() throws Exception {
        connectUsb();
        // The stored value is read from the reader itself, bypassing the getter: 2 is raised to 4
        // and 500 is lowered to 300 before sending.
        mReader.setBarcodeTimeOut(2);
        assertEquals("4", mStandIn.getSetting('@'));
        mReader.setBarcodeTimeOut(500);
        assertEquals("300", mStandIn.getSetting('@'));
    }

    @Test
    public void epcMasksClearAddCountGet() throws Exception {
        connectUsb();
        // The list is cleared first, so the count starts at 0 whatever masks the reader held
        // before.
        mReader.clearEpcMask();
        assertEquals(0, mReader.getEpcMaskCount());
        // The two overloads create the same kind of entry, so both count toward the 2 below.
        mReader.addEpcMask(32, 16, "E280");
        mReader.addEpcMask(new AsReaderP252BSelectMaskEpcParam(48, 8, "11"));
        assertEquals(2, mReader.getEpcMaskCount());

        // offsets go to the reader counted from bit 16 and come back as given
        AsReaderP252BSelectMaskEpcParam first = mReader.getEpcMask(0);
        assertEquals(32, first.getOffset());
        assertEquals(16, first.getLength());
        assertEquals("E280", first.getMask());
        assertEquals(48, mReader.getEpcMask(1).getOffset());
        assertEquals("11", mReader.getEpcMask(1).getMask());

        mReader.clearEpcMask();
        assertEquals(0, mReader.getEpcMaskCount());
    }

    @Test
    public void frequencyListAndAutomaticHopping() throws Exception {
        connectUsb();
        AsReaderP252BLbtItem[] list = mReader.getFrequencyList();
        assertEquals(6, list.length);
        assertEquals("916.800Mhz", list[0].getFrequency());
        assertEquals(6, mReader.getDefaultLbtMask().length);
        // getLbt must return the same six items, compared element by element.
        assertArrayEquals(list, mReader.getLbt());

        // Items 0, 2 and 5 are marked used, which gives "136" on the reader.
        list[0].setUsed(true);
        list[2].setUsed(true);
        list[5].setUsed(true);
        mReader.setFrequencyList(list);
        // the used slots go out 1-based
        assertEquals("136", mStandIn.getSetting('L'));
        // Sending an explicit list leaves automatic hopping off until it is turned on again.
        assertFalse(mReader.getFrequencyAutomatic());

        mReader.setFrequencyAutomatic(true);
        assertTrue(mReader.getFrequencyAutomatic());
    }

    @Test
    public void rawCommandReturnsTheReply() throws Exception {
        connectUsb();
        // a frame the reader does not answer times out; the next one gets its own reply
        assertThrows(AsReaderP252BResultCode.Timeout, () -> mReader.sendData("~Zz\r\n".getBytes(StandardCharsets.US_ASCII)));
        byte[] reply = mReader.sendData("~rS\r\n".getBytes(StandardCharsets.US_ASCII));
        // The raw reply keeps the four characters before the serial number; getSerialNumber
        // reports the number without them.
        assertEquals("0000SN20260001", new String(reply, StandardCharsets.US_ASCII));
    }

    @Test
    public void aFailedWriteLeavesTheLinkAndTheCommandSlotFree() throws Exception {
        connectUsb();
        mReader.setScanMode(null);
        // Only the next write fails, so getPowerGain throws NonSpecificError and the link stays
        // up.
        mUsbPlug.failWrites(1);
        assertThrows(AsReaderP252BResultCode.NonSpecificError, () -> mReader.getPowerGain());
        // the reader's events are still read
        mStandIn.pressKey(0, true);
        waitFor(() -> mListener.mKeys.size() == 1);

        mUsbPlug.failWrites(1);
        // defaultParameter reports the failed write as a code instead of throwing; the successful
        // read that follows shows the command slot was released.
        assertEquals(AsReaderP252BResultCode.NonSpecificError, mReader.defaultParameter());
        assertEquals(300, mReader.getPowerGain());
    }

    @Test
    public void onlyTheLastListenerHearsEvents() throws Exception {
        connectUsb();
        AsReaderP252BRecordingListener second = new AsReaderP252BRecordingListener();
        // setEventListener replaces mListener; mActions is cleared after the swap, so events from
        // before the swap don't count.
        mReader.setEventListener(second);
        mListener.mActions.clear();

        assertEquals(AsReaderP252BResultCode.NoError, mReader.inventory());
        waitFor(() -> second.mActions.contains(AsReaderP252BActionState.Stop));
        assertTrue(mListener.mActions.isEmpty());

        // Once the second listener is removed, events go to mListener again.
        mReader.removeEventListener(second);
        second.mActions.clear();
        mReader.inventory();
        waitFor(() -> mListener.mActions.contains(AsReaderP252BActionState.Stop));
        assertTrue(second.mActions.isEmpty());
    }
}
