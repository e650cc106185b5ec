package com.garmetra.p252b.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garmetra.p252b.AsReaderP252B;
import com.garmetra.p252b.AsReaderP252BManager;
import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.AsReaderP252BDeviceUsbCdc;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.rfid.event.AsReaderP252BEventListener;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.stub.AsReaderP252BSimulatedReader;
import com.garmetra.p252b.stub.AsReaderP252BUsbPlug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, end to end against the reader stand-in plugged in over USB.
 * Run it with: mvn -B -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    private volatile AsReaderP252BConnectionState mState;
    private volatile AsReaderP252BActionState mAction;
    private volatile String mAccessData;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AsReaderP252B reader = AsReaderP252BManager.getInstance();
        reader.setEventListener(new AsReaderP252BEventListener() {
            public void onStateChanged(AsReaderP252B r, AsReaderP252BConnectionState state) {
                System.out.println("state: " + state);
                mState = state;
            }
            public void onActionChanged(AsReaderP252B r, AsReaderP252BActionState state) {
                System.out.println("action: " + state);
                mAction = state;
            }
            public void onReadTag(AsReaderP252B r, AsReaderP252BActionState state, String epc, float rssi, float phase, float freq) {
                System.out.printf("tag: %s  rssi %.1f dBm  phase %.1f  %.1f MHz%n", epc, rssi, phase, freq);
            }
            public void onAccessResult(AsReaderP252B r, AsReaderP252BResultCode code, AsReaderP252BActionState state, String epc, String data, float rssi, float phase, float freq) {
                System.out.println("access: " + state + " " + code + " tag " + epc + " data " + data);
                mAccessData = data;
            }
            public void onReadTemperatureTag(AsReaderP252B r, AsReaderP252BActionState s, String epc, float rssi, float phase, float freq, float t) { }
            public void onReadHumidityTag(AsReaderP252B r, AsReaderP252BActionState s, String epc, float rssi, float phase, float freq, float h) { }
            public void onReadBarcode(AsReaderP252B r, AsReaderP252BBarcodeType type, String barcode) { }
            public void onReadBarcode(AsReaderP252B r, AsReaderP252BBarcodeType type, byte[] barcode) { }
            public boolean onKeyEvent(AsReaderP252B r, AsReaderP252BKeyState state) { return true; }
            public boolean onModeKeyEvent(AsReaderP252B r, AsReaderP252BKeyState state) { return true; }
            public void onReceivedData(byte[] data) { }
        });

        AsReaderP252BSimulatedReader standIn = new AsReaderP252BSimulatedReader();
        standIn.addTag(new AsReaderP252BSimulatedReader.Tag("E28011700000020A1B2C3D4E").signal(0x50, 0x40));
        standIn.addTag(new AsReaderP252BSimulatedReader.Tag("300833B2DDD9014000000001").signal(0x48, 0x20));
        AsReaderP252BUsbPlug plug = new AsReaderP252BUsbPlug(standIn);
        plug.plugIn();
        try {
            reader.connectDevice(new AsReaderP252BDeviceUsbCdc(context));
            waitUntil(() -> mState == AsReaderP252BConnectionState.Connected);
            System.out.println("firmware: " + reader.getFirmwareVersion());
            System.out.println("hardware: " + reader.getHardwareVersion());
            System.out.println("RF module: " + reader.getRFModuleVersion());
            System.out.println("region: " + reader.getRegion());
            System.out.println("power range: " + reader.getPowerGainRange());

            reader.setContinuousMode(true);
            System.out.println("inventory: " + reader.inventory());
            idleFor(1000);
            System.out.println("stop: " + reader.stop());
            idleFor(100);

            System.out.println("read EPC bank: " + reader.readMemory(AsReaderP252BMemoryBank.EPC, 0, 8));
            waitUntil(() -> mAccessData != null && mAction == AsReaderP252BActionState.Stop);

            reader.disconnectDevice();
            waitUntil(() -> mState == AsReaderP252BConnectionState.Disconnected);
        } finally {
            AsReaderP252BManager.onDestroy();
            plug.unplug();
        }
    }

    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(5);
        }
    }
}
