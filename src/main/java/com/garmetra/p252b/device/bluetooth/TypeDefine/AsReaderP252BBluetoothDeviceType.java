/*
 * Which Bluetooth transport carries a link: spp, ble or unkonw.
 */
package com.garmetra.p252b.device.bluetooth.TypeDefine;

/**
 * Bluetooth link kind; unkonw while no link is up.
 */
public enum AsReaderP252BBluetoothDeviceType {
    unkonw,
    spp,
    ble
}
