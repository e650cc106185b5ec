/*
 * Checks the manager singleton and how commands behave without a reader. Commands that return a
 * result code report NotConnected; getters and setters report their failure by throwing
 * AsReaderP252BException, and assertThrows checks the code it carries.
 */
package com.garmetra.p252b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.garmetra.p252b.rfid.exception.AsReaderP252BException;
import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

import org.junit.Test;

public class AsReaderP252BManagerTest extends AsReaderP252BTestSupport {

    @Test
    public void sharedReaderVersionAndTeardown() {
        assertSame(mReader, AsReaderP252BManager.getInstance());
        assertEquals("1.0.0", AsReaderP252BManager.getVersion());

        connectUsb();
        // Torn down after a live USB connection, the reader answers NotConnected both as the
        // call's result and through getResultCode.
        AsReaderP252BManager.onDestroy();
        // torn down: the module is gone and the listeners are removed
        assertEquals(AsReaderP252BResultCode.NotConnected, mReader.inventory());
        assertEquals(AsReaderP252BResultCode.NotConnected, mReader.getResultCode());
    }

    @Test
    public void commandsBeforeAConnection() {
        assertEquals(AsReaderP252BResultCode.NotConnected, mReader.inventory());
        assertEquals(AsReaderP252BResultCode.NotConnected, mReader.readMemory(AsReaderP252BMemoryBank.EPC, 0, 2));
        assertEquals(AsReaderP252BResultCode.NotConnected, mReader.startDecode());
        assertEquals(AsReaderP252BResultCode.NotConnected, mReader.stop());

        // These calls report failure by throwing rather than by returning a code.
        assertThrows(AsReaderP252BResultCode.NotConnected, () -> mReader.getBuzzer());
        assertThrows(AsReaderP252BResultCode.NotConnected, () -> mReader.setFrequencyAutomatic(true));
        assertThrows(AsReaderP252BResultCode.NotConnected, () -> mReader.getEpcMask(0));
        assertThrows(AsReaderP252BResultCode.NotConnected, () -> mReader.setReportRSSI(true));
        assertThrows(AsReaderP252BResultCode.NotConnected, () -> mReader.getReportRSSI());
        // these say OperationFailed where the code says so
        assertThrows(AsReaderP252BResultCode.OperationFailed, () -> mReader.getRegion());
        assertThrows(AsReaderP252BResultCode.OperationFailed, () -> mReader.getCharset());
        assertThrows(AsReaderP252BResultCode.OperationFailed, () -> mReader.getFrequencyAutomatic());
    }

    /**
     * The SDK calls throw a checked exception, which Runnable cannot declare, so a lambda used
     * here needs this interface.
     */
    interface Call {
        void run() throws AsReaderP252BException;
    }

    /**
     * If the call returns normally, fail raises an AssertionError; that error is not an
     * AsReaderP252BException, so it escapes the catch and fails the test. A thrown exception that
     * carries another code fails at assertEquals.
     */
    static void assertThrows(AsReaderP252BResultCode code, Call call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (AsReaderP252BException e) {
            assertEquals(code, e.getResultCode());
        }
    }
}
