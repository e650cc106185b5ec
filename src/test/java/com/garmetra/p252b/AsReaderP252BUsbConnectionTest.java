package com.garmetra.p252b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garmetra.p252b.device.AsReaderP252BDeviceBluetoothCdc;
import com.garmetra.p252b.device.AsReaderP252BDeviceUsbCdc;
import com.garmetra.p252b.device.bluetooth.AsReaderP252BDeviceBluetooth;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.rfid.params.AsReaderP252BPowerRange;
import com.garmetra.p252b.stub.AsReaderP252BUsbPlug;

import org.junit.Test;

public class AsReaderP252BUsbConnectionTest extends AsReaderP252BTestSupport {

    @Test
    public void connectInitDisconnectAndReattach() throws Exception {
        mStandIn.setSetting('V', "RF-9.9");
        AsReaderP252BDeviceUsbCdc device = connectUsb();
        assertEquals(AsReaderP252BConnectionState.Connected, mReader.getState());
        assertEquals("1.2.3", mReader.getFirmwareVersion());
        assertEquals("RF-9.9", mReader.getRFModuleVersion());
        assertEquals("HW-1.0", mReader.getHardwareVersion());
        assertEquals("North America", mReader.getRegion());
        assertEquals(AsReaderP252BUsbPlug.DEVICE_NAME, device.getName());

        // detach drops the link; attaching again brings it back
        mUsbPlug.unplug();
        waitFor(() -> mReader.getState() == AsReaderP252BConnectionState.Disconnected);
        mUsbPlug.plugIn();
        waitFor(() -> mListener.count(AsReaderP252BConnectionState.Connected) == 2);
        assertEquals("1.2.3", mReader.getFirmwareVersion());
        assertEquals(300, mReader.getPowerGain());

        mReader.disconnectDevice();
        waitFor(() -> mListener.mStates.get(mListener.mStates.size() - 1) == AsReaderP252BConnectionState.Disconnected);
        assertNull(mReader.getCurrentDevice());
    }

    @Test
    public void powerRangeIsClampedAtInit() {
        mStandIn.setSetting('a', "5,330");
        connectUsb();
        AsReaderP252BPowerRange range = mReader.getPowerGainRange();
        assertEquals(10, range.getMin());
        assertEquals(300, range.getMax());
    }

    @Test
    public void emptyFirmwareVersionDropsTheLink() {
        mStandIn.setSetting('v', "");
        mUsbPlug = new AsReaderP252BUsbPlug(mStandIn);
        mUsbPlug.plugIn();
        mReader.connectDevice(new AsReaderP252BDeviceUsbCdc(context()));
        waitFor(() -> mListener.mStates.contains(AsReaderP252BConnectionState.Disconnected));
        idleFor(200);
        assertFalse(mListener.mStates.contains(AsReaderP252BConnectionState.Connected));
        assertEquals(AsReaderP252BConnectionState.Disconnected, mReader.getState());
    }

    @Test
    public void usbLinkTakesOverFromBluetooth() throws Exception {
        // the app offered USB first (nothing attached), then connected over Bluetooth
        AsReaderP252BDeviceUsbCdc usb = new AsReaderP252BDeviceUsbCdc(context());
        mReader.connectDevice(usb);
        AsReaderP252BDeviceBluetoothCdc bluetooth = connectBluetooth();
        assertSame(bluetooth, mReader.getCurrentDevice());

        mUsbPlug = new AsReaderP252BUsbPlug(mStandIn);
        mUsbPlug.plugIn();
        waitFor(() -> mListener.count(AsReaderP252BConnectionState.Connected) == 2);
        assertSame(usb, mReader.getCurrentDevice());
        assertNull(AsReaderP252BDeviceBluetooth.getInstance().connectedDevice());
        assertEquals("1.2.3", mReader.getFirmwareVersion());
        assertEquals(300, mReader.getPowerGain());
    }
}
