/*
 * Adapts a USB CDC link to the reader device API and reconnects around attach and detach events.
 * connectDevice opens the port on a worker thread that polls for up to 10 seconds, then onOpened
 * starts a pump thread copying reads into the pipe; disconnectDevice cancels a pending open, stops
 * the pump through onClosed and closes the port. connectOnAttached records whether the next attach
 * event should reconnect.
 */
package com.garmetra.p252b.device;

import android.content.Context;
import android.util.Log;

import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.device.usb.cdc.AsReaderP252BUsbCdc;

import java.io.IOException;
import java.io.OutputStream;

public class AsReaderP252BDeviceUsbCdc extends AsReaderP252BDevice {
	
    private static final long serialVersionUID = -9121214999146122429L;
	static final String TAG = AsReaderP252BDeviceUsbCdc.class.getSimpleName();
	
	private Context mContext;
	private AsReaderP252BUsbCdc mAsReaderP252BUsbCdc;
	private String mAddress;
	private boolean connectOnAttached = false;
	private boolean mUsbAttached = false;

	public AsReaderP252BDeviceUsbCdc(Context context) {
		super();
		mContext = context;
		mAsReaderP252BUsbCdc = new AsReaderP252BUsbCdc(mContext,mStateListener);
		
		Log.d(TAG, "created");
	}
	
	@Override
	public void destroy() {
		if(mAsReaderP252BUsbCdc != null){
			mAsReaderP252BUsbCdc.destroy();
			Log.d(TAG, "destroyed");
		}
	}
	
	@Override
	public String getName() {
		return mAsReaderP252BUsbCdc.getName();
	}
	
	@Override
	public String getAddress() {
		return mAddress;
	}
	
	@Override
	public void setAddress(String address) {
		mAddress = address;
	}
	
	@Override
	public void connect(String address) {
		connectOnAttached = true;
		connectDevice(address);
	}
	
	@Override
	public void waitConnection() {
		// Polls every 1 ms with no timeout, so the listener thread started by setState(Connected)
		// stays blocked until the port reports open.
		while(!mAsReaderP252BUsbCdc.isOpened()){
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void listen() {
		
	}
	
	@Override
	public void disconnect() {
		connectOnAttached = false;
		disconnectDevice(connectOnAttached);
	}
	
	@Override
	public void disconnect(boolean wait_connect) {
		connectOnAttached = wait_connect;
		disconnectDevice(connectOnAttached);
	}
	
	@Override
	public void write(byte[] data) throws Exception {
		mAsReaderP252BUsbCdc.write(data, 0, data.length);
	}
	
	synchronized void connectDevice(String address){
		mAddress = address;
		// While detached only the address is saved; connect has already set connectOnAttached, so
		// the attach event retries through connectDevice(null).
		if(!mUsbAttached)
			return;
		if(getState()== AsReaderP252BConnectionState.Connecting)
			return;
		if(mAsReaderP252BUsbCdc.isOpened()){
			setState(AsReaderP252BConnectionState.Connected);
			return;
		}
		setState(AsReaderP252BConnectionState.Connecting);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		        if(mAsReaderP252BUsbCdc.open(mAddress)){
					long now = System.currentTimeMillis();
		        	while (!mAsReaderP252BUsbCdc.isOpened()) {
		        		if(System.currentTimeMillis() - now < 10000){
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		        		}else{
		        			break;
		        		}

		        		// disconnectDevice sets Cancelling to end this wait early; the setState
		        		// below then replaces Cancelling, which is what disconnectDevice polls
		        		// for.
		        		if (getState() == AsReaderP252BConnectionState.Cancelling) {
		        			break;
		        		}
				}
		    	if(mAsReaderP252BUsbCdc.isOpened()){	    	
		    		onOpened();
		    	}else{
		    		// Port not open after a timeout or cancel, so the next attach event tries
		    		// again.
		    		connectOnAttached = true;
		    	}
		}

		        AsReaderP252BConnectionState s = mAsReaderP252BUsbCdc.isOpened()?AsReaderP252BConnectionState.Connected:AsReaderP252BConnectionState.Disconnected;
		        setState(s);
			}
		}).start();
	}
	
	synchronized void disconnectDevice(boolean wait_connect){
		if (getState() == AsReaderP252BConnectionState.Connecting) {
			setState(AsReaderP252BConnectionState.Cancelling);
			
			long now = System.currentTimeMillis();
			// Waits up to 3000 ms in 10 ms steps for the connect thread to leave Cancelling.
			while (getState() == AsReaderP252BConnectionState.Cancelling) {
				if(System.currentTimeMillis() -now < 3000){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else
					break;
			}
		}
		
		if(getState()!=AsReaderP252BConnectionState.Connected){
			setState(getState());
			return;
		}

		// true keeps auto-reconnect armed, as after a detach; false from disconnect() disarms it.
		connectOnAttached = wait_connect;
		onClosed();
		if(mAsReaderP252BUsbCdc.isOpened()){
		mAsReaderP252BUsbCdc.close();
    	}
		
		setState(AsReaderP252BConnectionState.Disconnected);
		return;
	}
	private volatile boolean streamClosed = false;
	private volatile boolean onReading = false;
	
	void onOpened(){
		if(super.createStream()){
			final OutputStream o = mWriter;
			// One 100-byte buffer serves every read; a length of 0 just loops again and a negative
			// length ends the pump.
			final byte[] b = new byte[100];

			onReading = true;
			streamClosed = false;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int len = 0;
					while(!streamClosed){
						len = mAsReaderP252BUsbCdc.read(b, 10);
						if(len < 0){
							break;
						}else if(len>0){
							try {
								o.write(b, 0, len);
							} catch (IOException e) {
								e.printStackTrace();
							}	
						}
					}
					
					onReading = false;
					streamClosed = true;
					
					Log.i(TAG, "INFO. onClosed successfully.");
				}
			}).start();
			Log.i(TAG, "INFO. onOpened successfully.");
		}
	}
	
	void onClosed(){	
		streamClosed = true;
		// abort is called before waiting, and destroyStream runs only after the pump has cleared
		// onReading, so the pump does not write into a closed pipe.
		mAsReaderP252BUsbCdc.abort();

		while(onReading){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		super.destroyStream();
	}
	
	/**
	 * Starts at -2, which matches neither event, so the first event is always handled; repeats of
	 * the last event are ignored.
	 */
	int lastEvent = -2;
	private AsReaderP252BUsbCdc.EventListener mStateListener = new AsReaderP252BUsbCdc.EventListener() {
		
		@Override
		public void onStateChanged(int event) {
			if(lastEvent == event)
				return;
			lastEvent = event;

			if(event == 1){
				// USB device attached
				mUsbAttached = true;
				if(connectOnAttached){
					connectDevice(null);
				}
			}else if(event == -1){
				// USB device detached
				mUsbAttached = false;
				// Passing true keeps connectOnAttached set when a connected port is torn down, so
				// reattaching reconnects.
				disconnectDevice(true);
			}
		}
	};
}
