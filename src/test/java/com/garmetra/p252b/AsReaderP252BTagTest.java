/*
 * Covers tag operations against the mock reader mStandIn over USB: inventory with RSSI, phase and
 * frequency, sensor inventories, memory read and write, lock, permalock and kill, and the busy
 * command slot. Tags are placed in the reader's field before connecting. Each started operation is
 * waited on through mListener: first for its reported results, then for the Stop action through
 * waitForStop. Only then does the next operation start, so each one finds the reader idle.
 */
package com.garmetra.p252b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garmetra.p252b.AsReaderP252BRecordingListener.Access;
import com.garmetra.p252b.AsReaderP252BRecordingListener.TagRead;
import com.garmetra.p252b.rfid.exception.AsReaderP252BException;
import com.garmetra.p252b.rfid.params.AsReaderP252BLockParam;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.rfid.type.AsReaderP252BTemperatureTagType;
import com.garmetra.p252b.stub.AsReaderP252BSimulatedReader.Tag;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AsReaderP252BTagTest extends AsReaderP252BTestSupport {

    /**
     * Every reported EPC starts with this PC word, so expected values are PC plus the EPC that was
     * added.
     */
    private static final String PC = "3000";

    @Test
    public void inventoryReportsTagsWithSignalThenStops() {
        // signal takes the RSSI byte and the phase count for the tag.
        mStandIn.addTag(new Tag(EPC1).signal(0x50, 64));
        mStandIn.addTag(new Tag(EPC2).signal(0x4B, 32));
        mStandIn.setSetting('L', "14");     // channels 1 and 4: 916.8 and 920.4 MHz
        connectUsb();
        mStandIn.setSetting('c', "1");

        assertEquals(AsReaderP252BResultCode.NoError, mReader.inventory());
        // At least four reads, more than one per tag, before stopping; the frequency check below
        // needs both channels among them.
        waitFor(() -> mListener.mTags.size() >= 4);
        assertEquals(AsReaderP252BResultCode.NoError, mReader.stop());
        waitForStop();

        Set<String> epcs = new HashSet<>();
        Set<Float> frequencies = new HashSet<>();
        for (TagRead tag : mListener.mTags) {
            epcs.add(tag.mEpc);
            frequencies.add(tag.mFreq);
            assertEquals(AsReaderP252BActionState.Inventory, tag.mState);
            if (tag.mEpc.equals(PC + EPC1)) {
                // RSSI byte 0x50: 2^10 * 1.0 -> 20 log10(1024) - 110; phase 64 of 128 -> 180 degrees
                assertEquals(-49.79f, tag.mRssi, 0.01f);
                // 20·log10(1024) = 60.21, and minus 110 gives −49.79. Phase steps are 360/128 =
                // 2.8125 degrees, so 64 gives 180.
                assertEquals(180f, tag.mPhase, 0.001f);
            } else {
                // 0x4B: 2^9 * (1 + 3/8) = 704
                assertEquals(-53.05f, tag.mRssi, 0.01f);
                // 20·log10(704) = 56.95, and minus 110 gives −53.05; 32 × 2.8125 = 90 degrees.
                assertEquals(90f, tag.mPhase, 0.001f);
            }
        }
        // Repeat reads collapse in the set, so exactly two distinct EPCs were reported.
        assertEquals(2, epcs.size());
        assertTrue(epcs.contains(PC + EPC2));
        assertEquals(Set.of(916.8f, 920.4f), frequencies);
        assertEquals(AsReaderP252BActionState.Stop, mReader.getAction());
    }

    @Test
    public void tagsQueuedWhenStopIsCalledNeverReachTheListener() throws Exception {
        mStandIn.addTag(new Tag(EPC1));
        mStandIn.addTag(new Tag(EPC2));
        connectUsb();
        mStandIn.setSetting('c', "1");

        assertEquals(AsReaderP252BResultCode.NoError, mReader.inventory());
        // A real sleep rather than idleFor: the main Looper is not run, so tag events stay queued,
        // and stop must discard them.
        Thread.sleep(300);          // tags arrive and wait in the main Looper's queue
        assertEquals(AsReaderP252BResultCode.NoError, mReader.stop());
        waitForStop();
        // Running the Looper after the stop gives queued events their chance; the list staying
        // empty shows they were dropped and not just delayed.
        idleFor(100);
        assertTrue(mListener.mTags.isEmpty());
    }

    @Test
    public void sensorTagsReportTemperatureAndHumidity() throws Exception {
        // Three tags are placed: one temperature tag, one humidity tag and one plain tag. Each
        // sensor inventory must report only its own kind.
        mStandIn.addTag(new Tag(EPC1).temperature(-12.5));
        mStandIn.addTag(new Tag(EPC2).humidity(4321));
        mStandIn.addTag(new Tag("111122223333444455556666"));
        connectUsb();

        assertEquals(AsReaderP252BResultCode.NoError, mReader.inventoryTemperatureTagWithType(AsReaderP252BTemperatureTagType.Type_1));
        waitForStop();
        assertEquals(1, mListener.mTemperatures.size());
        assertEquals(PC + EPC1, mListener.mTemperatures.get(0).mEpc);
        assertEquals(-12.5f, mListener.mTemperatures.get(0).mValue, 0.001f);
        assertEquals(0f, mListener.mTemperatures.get(0).mRssi, 0f);   // RSSI reporting is off

        mListener.mActions.clear();
        // With RSSI reporting on, the humidity read carries the same −49.79 worked out in the
        // inventory test.
        mReader.setReportRSSI(true);
        assertEquals(AsReaderP252BResultCode.NoError, mReader.inventoryHumidityTag());
        waitForStop();
        assertEquals(1, mListener.mHumidities.size());
        assertEquals(PC + EPC2, mListener.mHumidities.get(0).mEpc);
        assertEquals(4321f, mListener.mHumidities.get(0).mValue, 0f);
        assertEquals(-49.79f, mListener.mHumidities.get(0).mRssi, 0.01f);
        // Sensor inventories report nothing through onReadTag.
        assertTrue(mListener.mTags.isEmpty());
    }

    @Test
    public void writeThenReadTagMemory() {
        mStandIn.addTag(new Tag(EPC1));
        connectUsb();

        // A 7-digit hex value is written starting at word 2 of the user bank.
        assertEquals(AsReaderP252BResultCode.NoError, mReader.writeMemory(AsReaderP252BMemoryBank.User, 2, "BEEFCAF"));
        waitFor(() -> mListener.mAccess.size() == 1);
        waitForStop();
        Access write = mListener.mAccess.get(0);
        assertEquals(AsReaderP252BResultCode.NoError, write.mCode);
        assertEquals(AsReaderP252BActionState.WriteMemory, write.mState);
        assertEquals(PC + EPC1, write.mEpc);

        mListener.mActions.clear();
        assertEquals(AsReaderP252BResultCode.NoError, mReader.readMemory(AsReaderP252BMemoryBank.User, 1, 4));
        waitFor(() -> mListener.mAccess.size() == 2);
        waitForStop();
        Access read = mListener.mAccess.get(1);
        assertEquals(AsReaderP252BActionState.ReadMemory, read.mState);
        // Reading 4 words from word 1 gives 16 hex digits: word 1 is 0000, words 2 and 3 are BEEF
        // and CAF0, and word 4 is 0000. The 7-digit write therefore ends in a zero nibble.
        assertEquals("0000BEEFCAF00000", read.mData);
    }

    @Test
    public void memoryParameterChecks() {
        mStandIn.addTag(new Tag(EPC1));
        connectUsb();
        // Rejected calls return InvalidParameter straight away, raise no access event, and leave
        // getResultCode at the last such code. A 3-digit write value is refused even though the
        // 7-digit one above was accepted.
        assertEquals(AsReaderP252BResultCode.InvalidParameter, mReader.readMemory(AsReaderP252BMemoryBank.User, 0, 0));
        assertEquals(AsReaderP252BResultCode.InvalidParameter, mReader.readMemory(AsReaderP252BMemoryBank.User, 0, 65));
        assertEquals(AsReaderP252BResultCode.InvalidParameter, mReader.readMemory(AsReaderP252BMemoryBank.User, -1, 2));
        assertEquals(AsReaderP252BResultCode.InvalidParameter, mReader.writeMemory(AsReaderP252BMemoryBank.User, 0, "123"));
        assertEquals(AsReaderP252BResultCode.InvalidParameter, mReader.getResultCode());
        assertTrue(mListener.mAccess.isEmpty());

        // 64 words is the most a read may ask for: it goes to the tag, whose user bank is shorter
        assertEquals(AsReaderP252BResultCode.NoError, mReader.readMemory(AsReaderP252BMemoryBank.User, 0, 64));
        // 64 words passes the parameter check, so the failure comes back from the tag as an access
        // result.
        waitFor(() -> mListener.mAccess.size() == 1);
        assertNotEquals(AsReaderP252BResultCode.NoError, mListener.mAccess.get(0).mCode);
    }

    @Test
    public void lockUnlockPermaLockAndKill() {
        // Only EPC1 carries passwords; setting 'w' gives the reader the matching access password
        // for the lock calls.
        mStandIn.addTag(new Tag(EPC1).accessPassword(0x11112222L).killPassword(0xCAFEF00DL));
        mStandIn.addTag(new Tag(EPC2));
        connectUsb();
        mStandIn.setSetting('w', "11112222");
        // Only the fifth flag is set, and the same parameter object is used for both lock and
        // unlock.
        AsReaderP252BLockParam user = new AsReaderP252BLockParam(false, false, false, false, true);

        assertEquals(AsReaderP252BResultCode.NoError, mReader.lock(user));
        waitFor(() -> mListener.mAccess.size() == 1);
        waitForStop();
        assertEquals(AsReaderP252BActionState.Lock, mListener.mAccess.get(0).mState);
        assertEquals(AsReaderP252BResultCode.NoError, mListener.mAccess.get(0).mCode);

        assertEquals(AsReaderP252BResultCode.NoError, mReader.unlock(user));
        waitFor(() -> mListener.mAccess.size() == 2);
        // sent as a lock command, reported as Unlock
        assertEquals(AsReaderP252BActionState.Unlock, mListener.mAccess.get(1).mState);
        waitForStop();

        assertEquals(AsReaderP252BResultCode.NoError, mReader.permaLock(new AsReaderP252BLockParam(false, false, false, true, false)));
        waitFor(() -> mListener.mAccess.size() == 3);
        assertEquals(AsReaderP252BActionState.PermaLock, mListener.mAccess.get(2).mState);
        assertEquals(AsReaderP252BResultCode.NoError, mListener.mAccess.get(2).mCode);
        waitForStop();

        // A kill password that doesn't match gives a failing access result, and the tag stays in
        // the field.
        assertEquals(AsReaderP252BResultCode.NoError, mReader.kill("00000001"));
        waitFor(() -> mListener.mAccess.size() == 4);
        assertEquals(AsReaderP252BActionState.Kill, mListener.mAccess.get(3).mState);
        assertNotEquals(AsReaderP252BResultCode.NoError, mListener.mAccess.get(3).mCode);
        waitForStop();

        // The matching kill password removes EPC1, so the field drops to the single EPC2 tag.
        assertEquals(AsReaderP252BResultCode.NoError, mReader.kill("CAFEF00D"));
        waitFor(() -> mListener.mAccess.size() == 5);
        assertEquals(AsReaderP252BResultCode.NoError, mListener.mAccess.get(4).mCode);
        assertEquals(PC + EPC1, mListener.mAccess.get(4).mEpc);
        waitFor(() -> mStandIn.getField().size() == 1);
    }

    @Test
    public void aCommandWhileAnotherWaitsIsInOperation() throws Exception {
        connectUsb();
        mStandIn.detach();          // the reader stops answering
        AtomicReference<AsReaderP252BResultCode> waited = new AtomicReference<>();
        Thread caller = new Thread(() -> {
            try {
                // This call blocks until the reader answers or the wait times out.
                mReader.getPowerGain();
            } catch (AsReaderP252BException e) {
                waited.set(e.getResultCode());
            }
        });
        caller.start();
        // The test waits for WaitForResponse, so the two calls below meet an occupied command
        // slot.
        waitFor(() -> mReader.getAction() == AsReaderP252BActionState.WaitForResponse);
        assertEquals(AsReaderP252BResultCode.InOperation, mReader.inventory());
        // On an idle reader a length of 0 gives InvalidParameter, but here it gives InOperation,
        // so the busy check runs before the parameter check.
        assertEquals(AsReaderP252BResultCode.InOperation, mReader.readMemory(AsReaderP252BMemoryBank.EPC, 0, 0));
        // The 10 s join leaves room beyond the 3 s request wait.
        caller.join(10000);
        // unanswered, the request comes back after its 3 s wait as a timeout
        assertEquals(AsReaderP252BResultCode.Timeout, waited.get());
        assertEquals(AsReaderP252BActionState.Stop, mReader.getAction());
    }
}
