/*
 * Adapts a Bluetooth helper to the reader device API using an SPP connection. connect resolves the
 * address through the default adapter and asks the helper to connect with auto-connect on; the
 * helper's callbacks then drive state changes, copy received bytes into the pipe, and forward
 * discovered devices. disconnect closes the pipe and turns auto-connect off before dropping the
 * link.
 */
package com.garmetra.p252b.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garmetra.p252b.device.bluetooth.AsReaderP252BDeviceBluetooth;
import com.garmetra.p252b.device.bluetooth.EventListener.AsReaderP252BBluetoothEventListener;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothConnectStatus;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothDeviceType;
import com.garmetra.p252b.device.bluetoothEvent.AsReaderP252BBluetoothDiscoveryEventListener;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;

import java.io.IOException;
import java.io.OutputStream;

public class AsReaderP252BDeviceBluetoothCdc extends AsReaderP252BDevice {

	private final BluetoothAdapter mBtAdapter;
	private final AsReaderP252BDeviceBluetooth mDevice;

	/**
	 * Static, so the last address set or connected is shared by every instance of this class.
	 */
	private static String mAddress;

	public AsReaderP252BDeviceBluetoothCdc(Context context) {
		super();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The constructor sets the helper's context and event listener, so the helper's callbacks
		// reach this object.
		mDevice = AsReaderP252BDeviceBluetooth.getInstance();

		mDevice.setAutoConnect(true);
		mDevice.setContext(context);
		mDevice.setBluetoothEventListener(mBluetoothEventListener);
	}


	/**
	 * Static and replaced only by a non-null argument, so passing null keeps the previous
	 * listener.
	 */
	private static AsReaderP252BBluetoothDiscoveryEventListener discoveryEventListener;

	public void setBluetoothDiscoveryEventListener(
			AsReaderP252BBluetoothDiscoveryEventListener _discoveryEventListener) {

		if (_discoveryEventListener != null) {
			discoveryEventListener = _discoveryEventListener;
		}
	}

	public void startDiscovery() {
		if (mDevice != null) {
			mDevice.startDiscovery();
		}
	}

	public void stopDiscovery() {
		if (mDevice != null) {
			mDevice.stopDiscovery();
		}
	}

	public final AsReaderP252BDeviceBluetooth getDeviceBluetooth() {
		return mDevice;
	}

	@Override
	public void destroy() {
		if (mDevice != null) {
			disconnect(false);
		}
	}

	@Override
	public String getName() {
		if (mDevice != null) {
			return mDevice.getName();
		}
		return null;
	}

	@Override
	public String getAddress() {

		return mAddress;
	}
	public void setAddress(String address){
		mAddress=address;
	}

	@Override
	public void connect(String address) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address rather than
		// returning null, so a bad string fails here before mAddress changes.
		BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if (device == null) {
			return;
		}
		mAddress = address;
		if (mDevice != null) {
			mDevice.setAutoConnect(true);
			mDevice.connect(device,AsReaderP252BBluetoothDeviceType.spp);
		}
	}

	/**
	 * Returns immediately, so a Connected notification from setState reaches the listener without
	 * waiting.
	 */
	@Override
	public void waitConnection() {

	}

	@Override
	public void listen() {
	}

	@Override
	public void disconnect() {
		if (mDevice != null) {
			super.destroyStream();
		}
		mDevice.setAutoConnect(false);
		mDevice.disconnect();
	}

	@Override
	public void disconnect(boolean wait_connect) {
		if (mDevice != null) {
			// The pipe is closed before the link, so chunks still arriving find mWriter null and
			// are dropped.
			super.destroyStream();
			mDevice.setAutoConnect(false);
			mDevice.disconnect();
		}

	}

	@Override
	public void write(byte[] data) throws Exception {
		if (mDevice != null) {
			mDevice.write(data, 0, data.length);
		}
	}

	private final AsReaderP252BBluetoothEventListener mBluetoothEventListener = new AsReaderP252BBluetoothEventListener() {

		@Override
		public void onStatesChanged(
				AsReaderP252BBluetoothConnectStatus bluetoothConnectStatus,
				BluetoothDevice device) {
			// Any status not matched below keeps Disconnected.
			AsReaderP252BConnectionState state = AsReaderP252BConnectionState.Disconnected;

			switch (bluetoothConnectStatus) {
			case disconnected:
				state = AsReaderP252BConnectionState.Disconnected;
				break;
			case connecting:
				state = AsReaderP252BConnectionState.Connecting;
				break;
			case connected: {

				// The pipe must exist before Connected is reported, so a listener that reads
				// getReader right away finds a stream.
				AsReaderP252BDeviceBluetoothCdc.super.createStream();
				state = AsReaderP252BConnectionState.Connected;

				// Reports Connecting first, waits 500 ms, then falls through to
				// setState(Connected) below; if the state was already Connecting, setState skips
				// this first report.
				setState(AsReaderP252BConnectionState.Connecting);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			default:
				break;
			}
			setState(state);
		}

		@Override
		public void onReceiveData(byte[] data, int size) {
			// mWriter is null before connect and after destroyStream; the chunk is then dropped. The
			// write blocks while 16384 bytes sit unread; on IOException the chunk is dropped.
			OutputStream o = mWriter;
			if ((o != null) && (size > 0)) {
				try {
					o.write(data, 0, size);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFoundDevice(BluetoothDevice device) {
			if(discoveryEventListener!=null){
				discoveryEventListener.onReceivedDevice(device);
			}
		}

		@Override
		public void onFoundDeviceFinished() {
			if(discoveryEventListener!=null){
				discoveryEventListener.onFoundDeviceFinished();
			}
		}
	};
}
