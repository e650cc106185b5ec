/*
 * Drives a USB CDC serial reader through Android's UsbManager. The constructor registers for
 * attach and detach and tells the listener at once if a reader is already present. open picks the
 * device, asks for permission if needed, claims its interfaces, sets 115200 baud with 8 data bits,
 * no parity and 1 stop bit, raises DTR and RTS, and only then marks the port opened. write and
 * read move bytes over the bulk endpoints found by open, while abort and close make a read give -1
 * and destroy also drops the broadcast registration. The volatile flags are shared between the
 * synchronized open and close and the unsynchronized read and write.
 */
package com.garmetra.p252b.device.usb.cdc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.garmetra.p252b.diagnostics.AsReaderP252BLog;

/**
 * USB CDC serial driver on Android's UsbManager: finds the reader, opens its control and data
 * interfaces, sets the line coding and moves bytes over the bulk endpoints.
 */
public class AsReaderP252BUsbCdc {

	private static final String TAG = AsReaderP252BUsbCdc.class.getSimpleName();

	/**
	 * Action of the broadcast the permission PendingIntent sends once the user answers; setPackage
	 * keeps it inside this package.
	 */
	private static final String ACTION_USB_PERMISSION = "com.garmetra.p252b.USB_PERMISSION";

	private static final int BAUD_RATE = 115200;
	private static final int WRITE_TIMEOUT = 1000;

	// CDC class requests
	private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
	/**
	 * These go out with request type 0x21, a host-to-device class request addressed to an
	 * interface.
	 */
	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	/**
	 * Bit 0 asserts DTR and bit 1 asserts RTS, so 0x03 sets both.
	 */
	private static final int CONTROL_LINE_DTR_RTS = 0x03;

	/**
	 * Told when a reader is attached (1) or detached (-1).
	 */
	public interface EventListener {
		/**
		 * @param event 1 attached, -1 detached
		 */
		void onStateChanged(int event);
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final EventListener mListener;

	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mControlInterface;
	private UsbInterface mDataInterface;
	private UsbEndpoint mReadEndpoint;
	private UsbEndpoint mWriteEndpoint;
	/**
	 * Volatile because read, write and abort touch them without the lock that open and close hold.
	 */
	private volatile boolean mOpened = false;
	private volatile boolean mAborted = false;

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// Only devices with a CDC data interface are reported, so other USB devices coming
				// and going never reach the listener.
				if (isCdcDevice(device)) {
					AsReaderP252BLog.i(TAG, 3, "INFO. attached(%s)", device.getDeviceName());
					mListener.onStateChanged(1);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				if (isCdcDevice(device)) {
					AsReaderP252BLog.i(TAG, 3, "INFO. detached(%s)", device.getDeviceName());
					mListener.onStateChanged(-1);
				}
			}
		}
	};

	/**
	 * Registers for attach and detach broadcasts, and reports an attach at once when a reader is
	 * already plugged in.
	 *
	 * @param context  context to reach the USB service through
	 * @param listener told of attach and detach
	 */
	public AsReaderP252BUsbCdc(Context context, EventListener listener) {
		// The application context keeps the registration below from being tied to an activity
		// passed in.
		mContext = context.getApplicationContext();
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		mListener = listener;

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(mUsbReceiver, filter);
		}

		// Runs inside the constructor, so the listener can hear 1 before this object is handed
		// back to its creator.
		if (findDevice(null) != null) {
			mListener.onStateChanged(1);
		}
	}

	/**
	 * Opens the reader.
	 *
	 * @param address device name of the reader, or null for the first CDC device
	 * @return true once open; false when there is no such device, permission is still being asked
	 *         for, or the device cannot be opened
	 */
	public synchronized boolean open(String address) {
		// An open port returns true even when address names another device.
		if (mOpened) return true;

		UsbDevice device = findDevice(address);
		if (device == null) {
			AsReaderP252BLog.e(TAG, "ERROR. open(%s) - Failed to find device", address);
			return false;
		}

		// Without permission open asks for it and returns false, so it has to be called again once
		// the user grants it. From API 31 a PendingIntent must state its mutability; MUTABLE lets
		// the system add its result extras.
		if (!mUsbManager.hasPermission(device)) {
			int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
			mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
			AsReaderP252BLog.i(TAG, 3, "INFO. open(%s) - Request permission", address);
			return false;
		}

		// Reset first so endpoints from an earlier open never mix with this device's.
		mControlInterface = null;
		mDataInterface = null;
		mReadEndpoint = null;
		mWriteEndpoint = null;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			// The first communication interface becomes the control interface and the first CDC
			// data interface the data interface; within that, the last bulk IN and last bulk OUT
			// endpoints win.
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) {
				mControlInterface = usbInterface;
			} else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && mDataInterface == null) {
				mDataInterface = usbInterface;
				for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(j);
					if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) mReadEndpoint = endpoint;
					else mWriteEndpoint = endpoint;
				}
			}
		}
		// The control interface may be absent, but without a data interface and both bulk
		// endpoints no bytes can move.
		if (mDataInterface == null || mReadEndpoint == null || mWriteEndpoint == null) {
			AsReaderP252BLog.e(TAG, "ERROR. open(%s) - Failed to find CDC data endpoints", address);
			return false;
		}

		UsbDeviceConnection connection = mUsbManager.openDevice(device);
		if (connection == null) {
			AsReaderP252BLog.e(TAG, "ERROR. open(%s) - Failed to open device", address);
			return false;
		}
		// Forced claiming detaches a kernel driver bound to the interface; on failure the
		// connection is closed so the device is not left open.
		if ((mControlInterface != null && !connection.claimInterface(mControlInterface, true))
				|| !connection.claimInterface(mDataInterface, true)) {
			AsReaderP252BLog.e(TAG, "ERROR. open(%s) - Failed to claim interface", address);
			connection.close();
			return false;
		}

		// Line coding: baud rate (little endian), 1 stop bit, no parity, 8 data bits
		int index = (mControlInterface != null) ? mControlInterface.getId() : 0;
		// Example: 115200 is 0x0001C200, so the first four bytes are 00 C2 01 00. The requests go
		// to the control interface's number, or to interface 0 when there is none.
		byte[] lineCoding = new byte[] {
				(byte) (BAUD_RATE & 0xFF), (byte) ((BAUD_RATE >> 8) & 0xFF),
				(byte) ((BAUD_RATE >> 16) & 0xFF), (byte) ((BAUD_RATE >> 24) & 0xFF),
				0, 0, 8 };
		connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0, index, lineCoding, lineCoding.length, WRITE_TIMEOUT);
		// No data stage, so the buffer is null and the length 0.
		connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_CONTROL_LINE_STATE, CONTROL_LINE_DTR_RTS, index, null, 0, WRITE_TIMEOUT);

		mDevice = device;
		mConnection = connection;
		// Cleared here so a port that was closed or aborted reads again once reopened.
		mAborted = false;
		mOpened = true;
		AsReaderP252BLog.i(TAG, 3, "INFO. open(%s)", device.getDeviceName());
		return true;
	}

	/**
	 * @return true while the port is open
	 */
	public boolean isOpened() {
		return mOpened;
	}

	/**
	 * @return device name of the open reader, or null
	 */
	public String getName() {
		UsbDevice device = mDevice;
		return (device == null) ? null : device.getDeviceName();
	}

	/**
	 * Sends length bytes of data from offset.
	 *
	 * @throws Exception when the port is not open or the transfer fails
	 */
	public void write(byte[] data, int offset, int length) throws Exception {
		// Copied first so close clearing mConnection between the check and the transfer cannot
		// leave this call with null.
		UsbDeviceConnection connection = mConnection;
		if (!mOpened || connection == null) {
			throw new IllegalStateException("USB port not open");
		}
		int res = connection.bulkTransfer(mWriteEndpoint, data, offset, length, WRITE_TIMEOUT);
		// A negative result, e.g. no transfer within WRITE_TIMEOUT of 1000 ms, becomes an
		// IOException.
		if (res < 0) {
			throw new java.io.IOException("USB write failed");
		}
	}

	/**
	 * Reads into buffer, waiting up to timeout ms.
	 *
	 * @return the count read, 0 when nothing came in time, -1 once closed or aborted
	 */
	public int read(byte[] buffer, int timeout) {
		UsbDeviceConnection connection = mConnection;
		if (!mOpened || mAborted || connection == null) return -1;
		// The whole buffer is offered, so one read returns at most buffer.length bytes.
		int res = connection.bulkTransfer(mReadEndpoint, buffer, 0, buffer.length, timeout);
		if (res < 0) {
			// bulkTransfer gives a negative result both on timeout and on a closed connection; the
			// flags tell them apart, e.g. a 100 ms wait with no data gives 0, the same failure
			// after close or abort gives -1.
			return (!mOpened || mAborted) ? -1 : 0;
		}
		return res;
	}

	/**
	 * Makes a waiting or later read return -1 until the port is opened again.
	 */
	public void abort() {
		// Not synchronized, so it takes effect while another thread waits in read; it stays set
		// until open succeeds again.
		mAborted = true;
	}

	/**
	 * Releases the interfaces and closes the port; a waiting read returns -1.
	 */
	public synchronized void close() {
		// The flags change before the connection closes, so a read woken by the close returns -1,
		// not 0.
		mOpened = false;
		mAborted = true;
		if (mConnection != null) {
			if (mControlInterface != null) mConnection.releaseInterface(mControlInterface);
			if (mDataInterface != null) mConnection.releaseInterface(mDataInterface);
			mConnection.close();
			mConnection = null;
		}
		// Interfaces and endpoints stay set, but open resets them before taking a device.
		mDevice = null;
		AsReaderP252BLog.i(TAG, 3, "INFO. close()");
	}

	/**
	 * Closes the port and stops listening for attach and detach.
	 */
	public void destroy() {
		close();
		try {
			// unregisterReceiver throws IllegalArgumentException when not registered, e.g. on a
			// second destroy; that case is only logged.
			mContext.unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. destroy() - Receiver not registered");
		}
	}

	private UsbDevice findDevice(String address) {
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			// With an address the device name must match exactly; without one the first CDC device
			// in the map's iteration order is taken.
			if (address != null ? address.equals(device.getDeviceName()) : isCdcDevice(device)) {
				return device;
			}
		}
		return null;
	}

	private static boolean isCdcDevice(UsbDevice device) {
		if (device == null) return false;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			// A device counts as CDC when any interface has the CDC data class; a communication
			// interface is not needed.
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) return true;
		}
		return false;
	}
}
