/*
 * Three Bluetooth link states, from down through connecting to up.
 */
package com.garmetra.p252b.device.bluetooth.TypeDefine;

/**
 * Bluetooth link status reported to the transport.
 */
public enum AsReaderP252BBluetoothConnectStatus {
    disconnected,
    connecting,
    connected
}
