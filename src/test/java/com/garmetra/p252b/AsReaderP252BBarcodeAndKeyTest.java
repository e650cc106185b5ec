/*
 * Checks that barcodes arrive whole as both text and bytes, and that trigger and mode keys start
 * the right action for the scan mode. Each test queues tags or barcodes on mStandIn, connects with
 * connectUsb, drives the reader or presses keys, then waits on the lists mListener records before
 * asserting.
 */
package com.garmetra.p252b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.rfid.type.AsReaderP252BScanMode;
import com.garmetra.p252b.stub.AsReaderP252BSimulatedReader.Tag;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class AsReaderP252BBarcodeAndKeyTest extends AsReaderP252BTestSupport {

    @Test
    public void decodeReportsTextAndBytesEvenWithCrLfInside() throws Exception {
        // CR and LF inside the data must stay in the text, so the reader must not cut a barcode at
        // a line end.
        byte[] code = "AB\r\nCD-123".getBytes(StandardCharsets.US_ASCII);
        // Type code 0x03 is expected back as BarcodeTypeCode128.
        mStandIn.addBarcode(0x03, code);
        connectUsb();

        assertEquals(AsReaderP252BResultCode.NoError, mReader.startDecode());
        waitFor(() -> mListener.mBarcodeData.size() == 1);
        assertEquals(AsReaderP252BBarcodeType.BarcodeTypeCode128, mListener.mBarcodeTypes.get(0));
        assertEquals("AB\r\nCD-123", mListener.mBarcodes.get(0));
        // The raw bytes reach the listener unchanged beside the decoded text.
        assertArrayEquals(code, mListener.mBarcodeData.get(0));
        // The decode has to end before stopDecode, which then still returns NoError.
        waitForStop();
        assertEquals(AsReaderP252BResultCode.NoError, mReader.stopDecode());

        // a charset set on the reader decodes later barcodes
        mReader.setCharset(StandardCharsets.UTF_8);
        assertEquals(StandardCharsets.UTF_8, mReader.getCharset());
        // "ß" and "€" take several bytes in UTF-8, so the text only matches if the new charset is
        // used; type 0x1C is expected back as BarcodeTypeQR.
        mStandIn.addBarcode(0x1C, "Maß 5€".getBytes(StandardCharsets.UTF_8));
        mReader.startDecode();
        waitFor(() -> mListener.mBarcodes.size() == 2);
        assertEquals(AsReaderP252BBarcodeType.BarcodeTypeQR, mListener.mBarcodeTypes.get(1));
        assertEquals("Maß 5€", mListener.mBarcodes.get(1));
    }

    @Test
    public void triggerRunsInventoryInRfidMode() throws Exception {
        mStandIn.addTag(new Tag(EPC1));
        connectUsb();
        mStandIn.setSetting('c', "1");
        mReader.setScanMode(AsReaderP252BScanMode.RFIDScanMode);

        // Key 0 acts as the trigger: in RFID mode pressing it reports KeyDown and starts an
        // inventory that finds EPC1.
        mStandIn.pressKey(0, true);
        waitFor(() -> !mListener.mTags.isEmpty());
        assertEquals(AsReaderP252BKeyState.KeyDown, mListener.mKeys.get(0));
        assertEquals(AsReaderP252BActionState.Inventory, mReader.getAction());

        // Releasing the trigger reports KeyUp and the inventory stops.
        mStandIn.pressKey(0, false);
        waitForStop();
        assertEquals(AsReaderP252BKeyState.KeyUp, mListener.mKeys.get(1));
    }

    @Test
    public void triggerRulesPerScanMode() throws Exception {
        mStandIn.addTag(new Tag(EPC1));
        mStandIn.addBarcode(0x0B, "4006381333931".getBytes(StandardCharsets.US_ASCII));
        connectUsb();

        // no scan mode yet: the key reaches the listener and nothing starts
        mReader.setScanMode(null);
        mStandIn.pressKey(0, true);
        waitFor(() -> mListener.mKeys.size() == 1);
        // The pause gives a wrongly started action time to show up before mActions is checked
        // empty.
        idleFor(100);
        assertTrue(mListener.mActions.isEmpty());

        // the listener declines the key: nothing starts either
        mReader.setScanMode(AsReaderP252BScanMode.RFIDScanMode);
        // With mHandleKeys false the listener declines the key, so even RFID mode starts nothing.
        mListener.mHandleKeys = false;
        mStandIn.pressKey(0, true);
        waitFor(() -> mListener.mKeys.size() == 2);
        idleFor(100);
        assertTrue(mListener.mActions.isEmpty());

        // the mode key turns RFID mode into barcode mode: the trigger now decodes
        mListener.mHandleKeys = true;
        // Key 1 is the mode key; its report in mModeKeys shows the switch to barcode mode.
        mStandIn.pressKey(1, true);
        waitFor(() -> mListener.mModeKeys.size() == 1);
        mStandIn.pressKey(0, true);
        waitFor(() -> mListener.mBarcodes.size() == 1);
        assertEquals("4006381333931", mListener.mBarcodes.get(0));
        // A tag and a barcode are both queued, so only no Inventory action and an empty tag list
        // show the trigger decoded instead.
        assertFalse(mListener.mActions.contains(AsReaderP252BActionState.Inventory));
        assertTrue(mListener.mTags.isEmpty());
    }
}
