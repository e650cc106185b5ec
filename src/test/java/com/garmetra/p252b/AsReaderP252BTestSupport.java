package com.garmetra.p252b;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garmetra.p252b.device.AsReaderP252BDeviceBluetoothCdc;
import com.garmetra.p252b.device.AsReaderP252BDeviceUsbCdc;
import com.garmetra.p252b.device.bluetooth.AsReaderP252BDeviceBluetooth;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.stub.AsReaderP252BBluetoothPlug;
import com.garmetra.p252b.stub.AsReaderP252BSimulatedReader;
import com.garmetra.p252b.stub.AsReaderP252BUsbPlug;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Test helper: the reader as an app gets it, the stand-in and its plugs, bounded waits that idle
 * the main Looper, and a teardown that leaves no reader, link or plug behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AsReaderP252BTestSupport {

    protected static final String BT_ADDRESS = "00:11:22:AA:BB:CC";
    protected static final String EPC1 = "E28011700000020A1B2C3D4E";
    protected static final String EPC2 = "300833B2DDD9014000000001";

    protected final AsReaderP252BSimulatedReader mStandIn = new AsReaderP252BSimulatedReader();
    protected final AsReaderP252BRecordingListener mListener = new AsReaderP252BRecordingListener();
    protected AsReaderP252B mReader;
    protected AsReaderP252BUsbPlug mUsbPlug;
    protected AsReaderP252BBluetoothPlug mBtPlug;

    @Before
    public void setUpReader() {
        mReader = AsReaderP252BManager.getInstance();
        mReader.setEventListener(mListener);
    }

    @After
    public void tearDownReader() throws Exception {
        AsReaderP252BManager.onDestroy();
        if (mBtPlug != null) {
            waitFor(() -> AsReaderP252BDeviceBluetooth.getInstance().connectedDevice() == null);
            mBtPlug.unplug();
        }
        if (mUsbPlug != null) mUsbPlug.unplug();
        mStandIn.detach();
        idleFor(50);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Plugs the stand-in in over USB and connects the reader through it, up to Connected. */
    protected AsReaderP252BDeviceUsbCdc connectUsb() {
        mUsbPlug = new AsReaderP252BUsbPlug(mStandIn);
        mUsbPlug.plugIn();
        AsReaderP252BDeviceUsbCdc device = new AsReaderP252BDeviceUsbCdc(context());
        mReader.connectDevice(device);
        waitFor(() -> mListener.count(AsReaderP252BConnectionState.Connected) > 0);
        return device;
    }

    /** Puts the stand-in on Bluetooth, in range. */
    protected AsReaderP252BBluetoothPlug bluetoothPlug() throws Exception {
        mBtPlug = new AsReaderP252BBluetoothPlug(mStandIn, "Reader", BT_ADDRESS);
        mBtPlug.plugIn();
        return mBtPlug;
    }

    /** Connects the reader over Bluetooth SPP, as an app does. */
    protected AsReaderP252BDeviceBluetoothCdc connectBluetooth() throws Exception {
        if (mBtPlug == null) bluetoothPlug();
        AsReaderP252BDeviceBluetoothCdc device = new AsReaderP252BDeviceBluetoothCdc(context());
        device.setAddress(BT_ADDRESS);
        int before = mListener.count(AsReaderP252BConnectionState.Connected);
        mReader.connectDevice(device);
        waitFor(() -> mListener.count(AsReaderP252BConnectionState.Connected) > before);
        return device;
    }

    protected void waitForStop() {
        waitFor(() -> mListener.mActions.contains(AsReaderP252BActionState.Stop)
                && mReader.getAction() == AsReaderP252BActionState.Stop);
    }

    /** Idles the main Looper until the condition holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            idleFor(5);
        }
    }

    /** Idles the main Looper for about ms of real time. */
    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
