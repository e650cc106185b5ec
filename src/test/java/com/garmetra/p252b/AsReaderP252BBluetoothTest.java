/*
 * Drives the Bluetooth side of the SDK against a plugged-in mock reader (mBtPlug) and Robolectric
 * shadows. The classic-link tests go through AsReaderP252BDeviceBluetoothCdc and the shared
 * mReader, and check state changes through mListener. The BLE test instead talks straight to the
 * AsReaderP252BDeviceBluetooth singleton and its own listener. It builds the GATT service by hand
 * and then feeds the connection, write and notification callbacks itself. Every step that depends
 * on a callback waits on a condition before asserting, because callbacks can arrive on the main
 * Looper or on other threads.
 */
package com.garmetra.p252b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.garmetra.p252b.device.AsReaderP252BDeviceBluetoothCdc;
import com.garmetra.p252b.device.bluetooth.AsReaderP252BDeviceBluetooth;
import com.garmetra.p252b.device.bluetooth.DeviceMode.BLE.AsReaderP252BBluetoothBLE;
import com.garmetra.p252b.device.bluetooth.EventListener.AsReaderP252BBluetoothEventListener;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothConnectStatus;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothDeviceType;
import com.garmetra.p252b.device.bluetoothEvent.AsReaderP252BBluetoothDiscoveryEventListener;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class AsReaderP252BBluetoothTest extends AsReaderP252BTestSupport {

    @Test
    public void sppConnectInitDisconnect() throws Exception {
        // The asserted versions, name, address and battery level of 87 must match what the
        // connected reader reports, so each of these queries has made a full round trip over the
        // Bluetooth link.
        AsReaderP252BDeviceBluetoothCdc device = connectBluetooth();
        assertEquals(AsReaderP252BConnectionState.Connected, mReader.getState());
        assertEquals("1.2.3", mReader.getFirmwareVersion());
        assertEquals("RF-2.0.1", mReader.getRFModuleVersion());
        assertEquals("Reader", device.getName());
        assertEquals(BT_ADDRESS, device.getAddress());
        assertEquals(87, mReader.getBatteryStatus());

        mReader.disconnectDevice();
        // The test waits first for the reader state and then for the singleton's connected device,
        // so the stray byte below is only sent once neither of them still holds the link.
        waitFor(() -> mReader.getState() == AsReaderP252BConnectionState.Disconnected);
        waitFor(() -> AsReaderP252BDeviceBluetooth.getInstance().connectedDevice() == null);
        // bytes that come in once the pipe is gone are dropped
        AsReaderP252BDeviceBluetooth.getInstance().receiveData(new byte[] { 0x7E }, 1);
    }

    @Test
    public void discoveryAndAutoReconnect() throws Exception {
        bluetoothPlug();
        AsReaderP252BDeviceBluetoothCdc device = new AsReaderP252BDeviceBluetoothCdc(context());
        // Copy-on-write lists let the discovery callbacks add entries while the waitFor condition
        // reads the same lists from the test thread.
        List<BluetoothDevice> found = new CopyOnWriteArrayList<>();
        List<Boolean> finished = new CopyOnWriteArrayList<>();
        device.setBluetoothDiscoveryEventListener(new AsReaderP252BBluetoothDiscoveryEventListener() {
            public void onReceivedDevice(BluetoothDevice d) { found.add(d); }
            public void onFoundDeviceFinished() { finished.add(true); }
        });
        device.startDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        mBtPlug.announce();
        mBtPlug.finishDiscovery();
        // Both lists are checked in a single wait, so the address assertion only runs after the
        // finish callback has fired as well.
        waitFor(() -> !found.isEmpty() && !finished.isEmpty());
        assertEquals(BT_ADDRESS, found.get(0).getAddress());
        device.stopDiscovery();

        // connected, the adapter goes off and on: the Bluetooth layer links the reader again
        connectBluetooth();
        mBtPlug.setAdapterOn(false);
        idleFor(100);
        mBtPlug.setAdapterOn(true);
        // The count reaches 2 from the first connectBluetooth plus the relink after the adapter
        // cycle; the power gain read after it shows that commands flow again over the new link.
        waitFor(() -> mListener.count(AsReaderP252BConnectionState.Connected) == 2);
        assertEquals(300, mReader.getPowerGain());

        // the reader goes out of range: the app hears the link drop, and the layer scans for it
        int dropped = mListener.count(AsReaderP252BConnectionState.Disconnected);
        // The Disconnected count is taken before the unplug, so the wait only passes on a new drop
        // and not on one left over from the adapter cycle.
        mBtPlug.unplug();
        waitFor(() -> mListener.count(AsReaderP252BConnectionState.Disconnected) > dropped
                && AsReaderP252BDeviceBluetooth.getInstance().connectedDevice() == null);
        // seen once more, but the layer's attempt fails: it scans on and finds the reader when it is back
        mBtPlug.announce();
        // The pause lets the layer act on the announcement while the reader is still unplugged, so
        // the later connect has to come from the scan that follows.
        idleFor(300);
        mBtPlug.plugIn();
        mBtPlug.announce();
        // Three Connected events: the first connect, the relink after the adapter cycle, and this
        // return into range; the firmware read shows that initialisation ran again.
        waitFor(() -> mListener.count(AsReaderP252BConnectionState.Connected) == 3);
        assertEquals("1.2.3", mReader.getFirmwareVersion());
    }

    @Test
    public void bleConnectWriteAndReceive() throws Exception {
        bluetoothPlug();
        List<AsReaderP252BBluetoothConnectStatus> states = new CopyOnWriteArrayList<>();
        List<byte[]> received = new CopyOnWriteArrayList<>();
        AsReaderP252BDeviceBluetooth bluetooth = AsReaderP252BDeviceBluetooth.getInstance();
        // Auto connect is off here, and the test drives the link by hand through connect and
        // disconnect.
        bluetooth.setAutoConnect(false);
        bluetooth.setContext(context());
        bluetooth.setBluetoothEventListener(new AsReaderP252BBluetoothEventListener() {
            public void onStatesChanged(AsReaderP252BBluetoothConnectStatus status, BluetoothDevice device) { states.add(status); }
            // Only size bytes are copied, so the recorded array has exactly the frame's length.
            public void onReceiveData(byte[] data, int size) { received.add(java.util.Arrays.copyOf(data, size)); }
            public void onFoundDevice(BluetoothDevice device) { }
            public void onFoundDeviceFinished() { }
        });

        BluetoothDevice device = mBtPlug.getDevice();
        bluetooth.connect(device, AsReaderP252BBluetoothDeviceType.ble);
        // connect does not hand back the GATT object, so the test takes the first one the shadow
        // recorded for the device.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

        // services found on a binder thread, without the SDK's service: the app is told, nothing fails
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // An exception thrown on another thread would not fail the test by itself, so it is caught
        // into failure and checked after join.
        Thread binder = new Thread(() -> {
            try {
                shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        binder.start();
        binder.join();
        assertNull(failure.get());
        // The toast appears only once the main Looper runs, so the Looper is idled briefly before
        // the text is read.
        idleFor(10);
        assertEquals("No services have been found", ShadowToast.getTextOfLatestToast());
        // No connect status reaches the listener, because the expected service was missing.
        assertTrue(states.isEmpty());

        // the peripheral: the SDK's service with its write and notify characteristics
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(AsReaderP252BBluetoothBLE.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The service, characteristics and descriptor use the SDK's own UUID constants, so the
        // lookup after discovery finds them.
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(AsReaderP252BBluetoothBLE.WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(AsReaderP252BBluetoothBLE.READ_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(AsReaderP252BBluetoothBLE.NOTIFY_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);

        // The simulated connection change starts discovery of the service added above; only then
        // does the listener hear connected.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> states.contains(AsReaderP252BBluetoothConnectStatus.connected));
        assertEquals(AsReaderP252BBluetoothDeviceType.ble, bluetooth.deviceType());
        assertEquals(BT_ADDRESS, bluetooth.getAddress());

        // a part of a larger buffer goes out alone
        byte[] command = "~rv\r\n".getBytes();
        // With offset 2 and length 5 (command.length), the leading "xx" and trailing "yy" are
        // skipped, so the latest written bytes equal the 5-byte command alone.
        bluetooth.write("xx~rv\r\nyy".getBytes(), 2, command.length);
        assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());

        byte[] answer = "~Rv00001.2.3\r\n".getBytes();
        // The value has to be set before the callback, because the callback hands over the
        // characteristic and not the bytes.
        notify.setValue(answer);
        // the GATT shadow has no notification call: the peripheral's notification reaches the callback
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        waitFor(() -> !received.isEmpty());
        assertArrayEquals(answer, received.get(0));

        bluetooth.disconnect();
        // disconnect alone is not enough for the test: the shadow must also report the link down
        // before the disconnected status reaches the listener.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        waitFor(() -> states.contains(AsReaderP252BBluetoothConnectStatus.disconnected));
    }
}
