/*
 * Routes one Bluetooth link to the reader over either the BLE or the SPP transport and keeps the
 * connection state reported back to it. A caller picks the device and transport with connect, and
 * the BLE transport answers through connected and receiveData. Most state is static, so every
 * instance, including the shared one from getInstance, sees the same connecting flag, linked
 * device and remembered auto-connect target. In auto-connect mode a lost or failed link restarts
 * discovery, and a found device whose address matches the remembered target starts a background
 * task that calls connecting again. Events go to the single listener set by
 * setBluetoothEventListener.
 */
package com.garmetra.p252b.device.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.garmetra.p252b.device.bluetooth.DeviceMode.BLE.AsReaderP252BBluetoothBLE;
import com.garmetra.p252b.device.bluetooth.DeviceMode.SPP.AsReaderP252BBluetoothSPP;
import com.garmetra.p252b.device.bluetooth.EventListener.AsReaderP252BBluetoothEventListener;
import com.garmetra.p252b.device.bluetooth.Receiver.AsReaderP252BBluetoothReceiver;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothConnectStatus;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothDeviceType;

import java.util.Set;

@SuppressWarnings("all")
public class AsReaderP252BDeviceBluetooth {

    private static final String TAG = "DeviceBluetooth";
    // ==========================================

    private AsReaderP252BBluetoothEventListener eventListener;

    private final AsReaderP252BBluetoothSPP SPP;
    private final AsReaderP252BBluetoothBLE BLE;
    private AsReaderP252BBluetoothDeviceType deviceType;

    /**
     * Set only by connected(): the device of the live link, or null; BLE.connectedDevice compares
     * against it.
     */
    private static BluetoothDevice connectedDevice;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile AsReaderP252BDeviceBluetooth mSingleton;
    private final AsReaderP252BBluetoothReceiver mBtReceiver;
    private final BluetoothAdapter mBtAdapter;

    /**
     * Armed by startDiscovery and stopDiscovery and cleared by foundDeviceFinished, so the
     * listener gets one finished event per arming.
     */
    private static boolean callbackFoundDeviceFinished;
    private static boolean isAutoConnectMode;
    /**
     * The remembered reconnection target: set on the first connect, replaced on each successful
     * link, and kept after a disconnect.
     */
    private static BluetoothDevice autoConnectDevice;
    private static AsReaderP252BBluetoothDeviceType autoConnectDeviceType;
    /**
     * True from connecting() until connected() reports a result; while true, further connect
     * requests are refused and found devices are not acted on.
     */
    private static boolean isConnecting;
    /**
     * At most one task exists; connected() cancels and clears it, which lets foundDevice start
     * another.
     */
    private static AutoConnectTask autoConnectTask;
    /**
     * onClickConnect marks a user connect in progress; onClickDiscovery marks a user-started scan
     * whose results go to the listener; onClickDisconnect marks a user disconnect and stays set
     * until the next connecting().
     */
    private static boolean onClickConnect;
    private static boolean onClickDiscovery;
    private static boolean onClickDisconnect;

    // ==========================================

    static {
        callbackFoundDeviceFinished = false;
        isAutoConnectMode = false;
        isConnecting = false;
        mSingleton = null;
        connectedDevice = null;
        autoConnectDevice = null;
        autoConnectDeviceType = null;

        onClickConnect = false;
        onClickDiscovery = false;
        onClickDisconnect = false;
    }

    // ==========================================

    public static AsReaderP252BDeviceBluetooth getInstance() {
        if (mSingleton == null) {
            synchronized (AsReaderP252BDeviceBluetooth.class) {
                if (mSingleton == null) {
                    mSingleton = new AsReaderP252BDeviceBluetooth();
                }
            }
        }
        return mSingleton;
    }

    // ==========================================

    // Constructor
    public AsReaderP252BDeviceBluetooth() {
        // Both transports keep a reference to this object to report link events back.
        this.SPP = new AsReaderP252BBluetoothSPP(this);
        this.BLE = new AsReaderP252BBluetoothBLE(this);
        this.deviceType = AsReaderP252BBluetoothDeviceType.unkonw;
        this.mBtReceiver = new AsReaderP252BBluetoothReceiver(this);
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        callbackFoundDeviceFinished = false;
    }

    // ==========================================

    public void setBluetoothEventListener(AsReaderP252BBluetoothEventListener listener) {
        this.eventListener = listener;
    }

    public void setContext(Context context) {
        // The application context is passed on, so the transports and the receiver registration do
        // not hold an Activity.
        Context appContext = context.getApplicationContext();
        SPP.setContext(appContext);
        BLE.setContext(appContext);
        mBtReceiver.registerReceiverByContext(appContext);
    }

    @SuppressLint("MissingPermission")
    public void setAutoConnect(boolean bln) {
        // Turning auto-connect off cancels a scan in progress so a reconnection scan stops, while
        // a user-started scan keeps running.
        if (!bln && isAutoConnectMode && !onClickDiscovery) {
            isAutoConnectMode = false;
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
        }
        isAutoConnectMode = bln;
    }

    public boolean autoConnect() {
        return isAutoConnectMode;
    }

    // ==========================================

    public void connect(BluetoothDevice device, AsReaderP252BBluetoothDeviceType type) {
        // A true result marks the attempt as user-made, so a later connected(false) reports its
        // failure as disconnected instead of staying silent; false means another attempt is
        // running, and the listener is told the link is still connecting.
        if (connecting(device, type)) {
            onClickConnect = true;
        } else {
            if (eventListener != null) {
                eventListener.onStatesChanged(AsReaderP252BBluetoothConnectStatus.connecting, device);
            }
        }
    }

    @SuppressLint({"MissingPermission", "WrongConstant"})
    private synchronized boolean connecting(BluetoothDevice device, AsReaderP252BBluetoothDeviceType type) {
        // Synchronized with connected(), so the check and set of isConnecting cannot interleave
        // with a result arriving.
        if (isConnecting) {
            return false;
        }
        isConnecting = true;
        onClickDisconnect = false;
        // Discovery is stopped before the transport connects, which also arms the finished
        // callback.
        stopDiscovery();

        // Only the first target is remembered here; later targets replace it in connected() once
        // they link.
        if (autoConnectDevice == null && autoConnectDeviceType == null) {
            autoConnectDevice = device;
            autoConnectDeviceType = type;
        }

        // With type unkonw, neither transport starts, and isConnecting stays true until
        // connected() runs.
        switch (type) {
            case ble:
                BLE.connect(device);
                break;
            case spp:
                SPP.connect(device);
                break;
        }

        return true;
    }

    public void disconnect() {
        // With no link (unkonw) nothing happens; the flag set here makes connected(false) report
        // the drop and clear the link state.
        switch (deviceType) {
            case ble:
                onClickDisconnect = true;
                BLE.stop();
                break;
            case spp:
                onClickDisconnect = true;
                SPP.stop();
                break;
        }
    }

    public String getAddress() {
        // Null when no transport is linked; getName behaves the same.
        switch (deviceType) {
            case ble:
                return BLE.getAddress();
            case spp:
                return SPP.getAddress();
        }
        return null;
    }

    public String getName() {
        switch (deviceType) {
            case ble:
                return BLE.getName();
            case spp:
                return SPP.getName();
        }
        return null;
    }

    public void write(byte[] out, int offset, int len) {
        // Data is dropped when no transport is linked.
        switch (deviceType) {
            case ble:
                BLE.write(out, offset, len);
                break;
            case spp:
                SPP.write(out, offset, len);
                break;
        }
    }

    // ==========================================

    public Set<BluetoothDevice> getPairedDevices() {
        if (mBtAdapter != null) {
            return mBtAdapter.getBondedDevices();
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public void startDiscovery() {
        // Marks the scan as user-started, so foundDevice passes results to the listener and
        // auto-connect does not act on them.
        onClickDiscovery = true;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; a running scan is cancelled first and the new one starts 100 ms later.
        new Handler().post(new Runnable() {
            public void run() {
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }
            }
        });
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The finished flag is armed only when the new scan is about to start.
                callbackFoundDeviceFinished = true;
                if (!mBtAdapter.isDiscovering()) {
                    mBtAdapter.startDiscovery();
                }
            }
        }, 100);
    }

    @SuppressLint("MissingPermission")
    public void stopDiscovery() {
        // Clearing onClickDiscovery hands found devices back to auto-connect handling.
        onClickDiscovery = false;
        callbackFoundDeviceFinished = true;
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    // ==========================================

    public BluetoothDevice connectedDevice() {
        return connectedDevice;
    }

    public AsReaderP252BBluetoothDeviceType deviceType() {
        return deviceType;
    }

    @SuppressLint("MissingPermission")
    public synchronized void connected(boolean connected, BluetoothDevice device, AsReaderP252BBluetoothDeviceType type) {
        // Any result ends the attempt, and a pending auto-connect task is cancelled since the
        // outcome is now known.
        isConnecting = false;
        if (autoConnectTask != null) {
            autoConnectTask.cancel(true);
            autoConnectTask = null;
        }

        if (!connected) {
            // If an attempt to reach the auto-connect target on the same transport fails without a
            // user connect or disconnect, no event is sent; in auto-connect mode the scan starts
            // again. A drop of the linked target goes on below like any other.
            if (type != AsReaderP252BBluetoothDeviceType.unkonw && !onClickDisconnect && !onClickConnect) {
                // Example: target A on ble, nothing linked, A fails on ble: in auto mode discovery
                // restarts and the method returns before onClickConnect is reset, which is already
                // false on this path.
                if (autoConnectDevice != null && device != null && autoConnectDevice.getAddress().equals(device.getAddress())) {
                    if (autoConnectDeviceType == type && connectedDevice == null) {
                        if (isAutoConnectMode) {
                            mBtAdapter.startDiscovery();
                        }
                        return;
                    }
                }
            }
            // Reported only when the user caused it, the device is null, or it is the linked
            // device; a failed attempt on another device with no user action changes nothing.
            if (onClickDisconnect || onClickConnect || device == null || (connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress()))) {
                deviceType = AsReaderP252BBluetoothDeviceType.unkonw;
                connectedDevice = null;
                // Cancel then start, so the reconnection scan begins fresh.
                if (isAutoConnectMode) {
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    }
                    mBtAdapter.startDiscovery();
                }
                if (eventListener != null) {
                    eventListener.onStatesChanged(AsReaderP252BBluetoothConnectStatus.disconnected, device);
                }
            }
        } else {
            // A successful link replaces the auto-connect target, so reconnection follows the most
            // recent device.
            deviceType = type;
            connectedDevice = device;
            autoConnectDevice = device;
            autoConnectDeviceType = type;
            if (eventListener != null) {
                eventListener.onStatesChanged(AsReaderP252BBluetoothConnectStatus.connected, device);
            }
        }
        onClickConnect = false;
    }

    /**
     * When Bluetooth turns back on, the last target is reconnected directly through its transport.
     * This bypasses connecting(), so isConnecting is not set.
     */
    public synchronized void bluetoothIsOn(boolean open) {
        if (open) {
            if (autoConnectDevice != null) {
                BluetoothDevice lastDevice = autoConnectDevice;
                // Clearing connectedDevice keeps BLE.connect from treating the old link as live
                // and reporting it connected without opening a new GATT.
                connectedDevice = null;
                switch (autoConnectDeviceType) {
                    case ble:
                        BLE.connect(lastDevice);
                        break;
                    case spp:
                        SPP.connect(lastDevice);
                        break;
                }
            }
        }
    }

    /**
     * Runs on whichever thread the transport delivers data on, and the listener is called on that
     * same thread.
     */
    public synchronized void receiveData(byte[] data, int length) {
        if (eventListener != null) {
            eventListener.onReceiveData(data, length);
        }
    }

    public synchronized void foundDevice(BluetoothDevice device) {
        // A user scan only forwards the device to the listener; otherwise a found device is
        // ignored unless auto mode is on, nothing is linked or connecting, and a target exists.
        if (!isAutoConnectMode || isConnecting || connectedDevice != null || device == null || autoConnectDevice == null || onClickDiscovery) {
            if (onClickDiscovery && eventListener != null) {
                eventListener.onFoundDevice(device);
            }
        } else {
            // Matching is by address; an existing task blocks a second one until connected()
            // clears it.
            if (device.getAddress().equals(autoConnectDevice.getAddress())) {
                if (autoConnectTask == null) {
                    autoConnectTask = new AutoConnectTask();
                    autoConnectTask.execute(device);
                }
            }
        }
    }

    public synchronized void foundDeviceFinished() {
        if (callbackFoundDeviceFinished) {
            callbackFoundDeviceFinished = false;
            if (eventListener != null) {
                eventListener.onFoundDeviceFinished();
            }
        }
        // The sleep holds this object's lock for 100 ms before the next scan, so other
        // synchronized calls wait; each finished scan starts another until a link forms or auto
        // mode ends.
        if (isAutoConnectMode && !isConnecting && connectedDevice == null && autoConnectDevice != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBtAdapter.startDiscovery();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AutoConnectTask extends AsyncTask<BluetoothDevice, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(BluetoothDevice... bluetoothDevices) {
            BluetoothDevice connectDevice = bluetoothDevices[0];
            // State is checked again because a link or attempt may have begun between foundDevice
            // and this run; connecting() also refuses if one is in progress.
            if (!isConnecting && connectedDevice == null) {
                if (connectDevice != null && autoConnectDevice != null) {
                    if (connectDevice.getAddress().equals(autoConnectDevice.getAddress())) {
                        // The stored target and its transport type are used; the scanned device
                        // only supplies the address match.
                        connecting(autoConnectDevice, autoConnectDeviceType);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onCancelled() {
        }
    }
}
