package com.garmetra.p252b.stub;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * STAND-IN part: Robolectric's UsbDeviceConnection writes every bulk transfer, whatever the
 * endpoint; this shadow reads or writes by the endpoint's direction through the USB plug.
 * Control requests take the reader a few milliseconds, as on a real line. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class AsReaderP252BShadowUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        AsReaderP252BUsbPlug plug = AsReaderP252BUsbPlug.plugged();
        return plug == null ? -1 : plug.transfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }
}
