package com.garmetra.p252b.stub;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * STAND-IN part: Robolectric's UsbDeviceConnection writes every bulk transfer, whatever the
 * endpoint; this shadow reads or writes by the endpoint's direction through the USB plug.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class AsReaderP252BShadowUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        AsReaderP252BUsbPlug plug = AsReaderP252BUsbPlug.plugged();
        return plug == null ? -1 : plug.transfer(endpoint, buffer, offset, length, timeout);
    }
}
