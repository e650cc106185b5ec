/*
 * Wires a simulated reader to Robolectric's USB stack: plugIn builds the CDC device, opens one
 * byte channel per direction and publishes itself through the static plugged() so transfer can be
 * reached, while unplug clears that and removes the device. transfer needs plugIn first, since
 * both channels stay null until then. Each failed OUT write lowers the failWrites count by one and
 * returns -1, and an IN read that yields nothing also returns -1.
 */
package com.garmetra.p252b.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/**
 * STAND-IN part: plugs the reader stand-in in over USB. It puts a CDC device (a control and a
 * data interface with bulk IN and OUT endpoints) into Robolectric's UsbManager with permission,
 * sends the attach broadcast, and carries bulk transfers (see
 * AsReaderP252BShadowUsbDeviceConnection) to and from the stand-in.
 */
public class AsReaderP252BUsbPlug {

    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private static volatile AsReaderP252BUsbPlug sPlugged;

    private final AsReaderP252BSimulatedReader mReader;
    private AsReaderP252BByteChannel mToReader;
    private AsReaderP252BByteChannel mToHost;
    private UsbDevice mDevice;
    private volatile int mWritesToFail;

    public AsReaderP252BUsbPlug(AsReaderP252BSimulatedReader reader) {
        mReader = reader;
    }

    static AsReaderP252BUsbPlug plugged() {
        return sPlugged;
    }

    /** Attaches the device; the attach broadcast reaches receivers when the main Looper idles. */
    public UsbDevice plugIn() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint notify = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16);
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] { notify });
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] { control, data });
        mDevice = new UsbDevice.Builder(DEVICE_NAME, 0x1FC9, 0x0083, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Stand-in", "Reader stand-in", "1.0", new UsbConfiguration[] { configuration }, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());

        mToReader = new AsReaderP252BByteChannel();
        mToHost = new AsReaderP252BByteChannel();
        mReader.attach(mToReader.inputStream(), mToHost.outputStream());
        sPlugged = this;
        shadowOf(usbManager()).addOrUpdateUsbDevice(mDevice, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return mDevice;
    }

    /** Detaches the device; the detach broadcast reaches receivers when the main Looper idles. */
    public void unplug() {
        if (mDevice == null) return;
        sPlugged = null;
        mReader.detach();
        shadowOf(usbManager()).removeUsbDevice(mDevice);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mDevice = null;
    }

    /** The line fails the next count writes, as a real line may; reads go on. */
    public void failWrites(int count) {
        mWritesToFail = count;
    }

    /** A bulk transfer: OUT goes to the stand-in, IN waits up to timeout for what it sent. */
    int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (mWritesToFail > 0) {
                mWritesToFail--;
                return -1;
            }
            mToReader.write(buffer, offset, length);
            return length;
        }
        int n = mToHost.read(buffer, offset, length, timeout);
        return n > 0 ? n : -1;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, mDevice));
    }
}
