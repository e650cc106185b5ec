package com.garmetra.p252b.device.bluetooth.EventListener;

import android.bluetooth.BluetoothDevice;

import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothConnectStatus;

/**
 * Events of the Bluetooth layer: link status, received data and discovery.
 */
public interface AsReaderP252BBluetoothEventListener {
    /**
     * @param status the new link status
     * @param device the remote device
     */
    void onStatesChanged(AsReaderP252BBluetoothConnectStatus status, BluetoothDevice device);

    /**
     * @param data bytes received
     * @param size number of valid bytes in data
     */
    void onReceiveData(byte[] data, int size);

    /**
     * @param device a device found by discovery
     */
    void onFoundDevice(BluetoothDevice device);

    /**
     * Discovery has finished.
     */
    void onFoundDeviceFinished();
}
