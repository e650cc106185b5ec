package com.garmetra.p252b.device.bluetoothEvent;

import android.bluetooth.BluetoothDevice;

/**
 * Told of the devices a Bluetooth discovery finds.
 */
public interface AsReaderP252BBluetoothDiscoveryEventListener {
    /**
     * @param device a device found by discovery
     */
    void onReceivedDevice(BluetoothDevice device);

    /**
     * Discovery has finished.
     */
    void onFoundDeviceFinished();
}
