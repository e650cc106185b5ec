package com.garmetra.p252b.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmetra.p252b.AsReaderP252BTestSupport;
import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.AsReaderP252BDeviceUsbCdc;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.rfid.protocol.event.AsReaderP252BProtocolRfidEventListener;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.stub.AsReaderP252BSimulatedReader.Tag;
import com.garmetra.p252b.stub.AsReaderP252BUsbPlug;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Module-level commands that the reader does not wrap, on a module built as the reader builds it. */
public class AsReaderP252BModuleTest extends AsReaderP252BTestSupport {

    private final List<String> mAccess = new CopyOnWriteArrayList<>();
    private final List<AsReaderP252BActionState> mActions = new CopyOnWriteArrayList<>();

    private final AsReaderP252BProtocolRfidEventListener mEvents = new AsReaderP252BProtocolRfidEventListener() {
        public void onActionChanged(AsReaderP252BActionState state) { mActions.add(state); }
        public void onReadTag(AsReaderP252BActionState s, String epc, double rssi, double phase, double freq) { }
        public void onAccessResult(AsReaderP252BResultCode code, AsReaderP252BActionState s, String epc, String data, double rssi, double phase, double freq) {
            mAccess.add(code + " " + data);
        }
        public void onReadTemperatureTag(AsReaderP252BActionState s, String epc, double rssi, double phase, double freq, double value) { }
        public void onReadHumidityTag(AsReaderP252BActionState s, String epc, double rssi, double phase, double freq, double value) { }
        public void onReadBarcode(AsReaderP252BBarcodeType type, String code) { }
        public void onReadBarcode(AsReaderP252BBarcodeType type, byte[] code) { }
        public boolean onTriggerKeyChanged(AsReaderP252BKeyState state) { return true; }
        public boolean onModeKeyChanged(AsReaderP252BKeyState state) { return true; }
    };

    @Test
    public void moduleCommandsOnAConnectedUsbDevice() throws Exception {
        mStandIn.addTag(new Tag(EPC1));
        mUsbPlug = new AsReaderP252BUsbPlug(mStandIn);
        mUsbPlug.plugIn();
        AsReaderP252BDeviceUsbCdc device = new AsReaderP252BDeviceUsbCdc(context());
        List<AsReaderP252BConnectionState> states = new CopyOnWriteArrayList<>();
        device.setStateChangedListener((state, d) -> states.add(state));
        device.connect(null);
        waitFor(() -> states.contains(AsReaderP252BConnectionState.Connected));

        AsReaderP252BModule module = new AsReaderP252BModule(device, mEvents);
        module.startModule();
        try {
            assertEquals("1.2.3", module.getFirmwareVersion());
            module.setInitComplete();

            module.setInventoryTime(150);
            assertEquals(150, module.getInventoryTime());
            module.setMinQ(2);
            assertEquals(2, module.getMinQ());
            module.setMaxQ(12);
            assertEquals(12, module.getMaxQ());
            module.setMask(0, "3000", 0);
            module.setSelectLBTMask(25);
            assertEquals("25", module.getSelectLBTMask());
            assertArrayEquals(new String[] { "916.8MHz", "918.0MHz", "919.2MHz", "920.4MHz", "920.6MHz", "920.8MHz" },
                    module.getLBTMask());
            assertEquals(0x1A, module.getRfidModuleType());
            assertEquals(1, module.getBarcodeState());
            assertTrue(module.setBarcodeParam(new byte[] { 0x0D, 0x0A, 0x33 }));
            assertEquals(0x2B, module.getBarcode2DModuleType());
            assertEquals(AsReaderP252BResultCode.NoError, module.startBuzzerWithBuzzerTime(100));

            assertEquals(AsReaderP252BResultCode.NoError, module.blockWrite(AsReaderP252BMemoryBank.User, 0, "12345"));
            waitFor(() -> mAccess.size() == 1 && mActions.contains(AsReaderP252BActionState.Stop));
            assertEquals(AsReaderP252BResultCode.NoError, module.readMemory(AsReaderP252BMemoryBank.User, 0, 2));
            waitFor(() -> mAccess.size() == 2);
            assertEquals("No Error 12345000", mAccess.get(1));
            assertEquals(AsReaderP252BResultCode.NoError, module.blockErase(AsReaderP252BMemoryBank.User, 0, 1));
            waitFor(() -> mAccess.size() == 3);
            assertEquals(AsReaderP252BResultCode.NoError, module.readMemory(AsReaderP252BMemoryBank.User, 0, 2));
            waitFor(() -> mAccess.size() == 4);
            assertEquals("No Error 00005000", mAccess.get(3));

            mActions.clear();
            assertEquals(AsReaderP252BResultCode.NoError, module.inventory());
            assertEquals(AsReaderP252BResultCode.NoError, module.stopOperation());
            waitFor(() -> mActions.contains(AsReaderP252BActionState.Stop));
        } finally {
            module.stopModule();
            device.disconnect();
            device.destroy();
        }
    }
}
