/*
 * Keeps at most one RFCOMM link to a device's serial-port service and moves its bytes to and from
 * the Bluetooth layer. connect replaces the ConnectThread. That thread's run opens the socket,
 * reports connected(true), polls the input stream and passes each chunk to receiveData, then
 * reports connected(false) once the socket closes, a read fails or cancel is called. write,
 * getAddress and getName all go through the current thread, so they only see the link that connect
 * last started. stop and a replacing connect end a link by closing its socket.
 */
package com.garmetra.p252b.device.bluetooth.DeviceMode.SPP;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.garmetra.p252b.device.bluetooth.AsReaderP252BDeviceBluetooth;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothDeviceType;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;
import com.garmetra.p252b.util.AsReaderP252BSysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth SPP link: an RFCOMM socket to the serial-port service, read on its own thread.
 */
@SuppressWarnings("all")
public class AsReaderP252BBluetoothSPP {

    private static final String TAG = "BluetoothSPP";

    /**
     * The standard Serial Port Profile service UUID.
     */
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private final AsReaderP252BDeviceBluetooth asReaderP252BDeviceBluetooth;
    private static Context mContext;
    /**
     * The one live worker, replaced on each new connect; write and connectedDevice read it without
     * the lock.
     */
    private ConnectThread mConnectThread;

    public AsReaderP252BBluetoothSPP(AsReaderP252BDeviceBluetooth asReaderP252BDeviceBluetooth) {
        this.asReaderP252BDeviceBluetooth = asReaderP252BDeviceBluetooth;
    }

    /**
     * @param context the application context
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Drops any previous link, then connects to device on a new thread. The manager hears
     * connected(true) once the socket is up, and connected(false) when the connect or a read fails.
     * As with BLE, a device that is linked already is reported connected again, with no new link.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (device == null) {return;}

        // Same address as the live link: it is reported connected again and its socket stays open,
        // so a repeated connect to the reader in use does not drop it.
        BluetoothDevice current = connectedDevice();
        if (current != null && current.getAddress().equals(device.getAddress())) {
            asReaderP252BDeviceBluetooth.connected(true, current, AsReaderP252BBluetoothDeviceType.spp);
            return;
        }

        // Cancelling closes the old socket, so the old thread still ends by reporting
        // connected(false) for its own device, possibly after the new thread has started.
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Closes the socket; the read loop then reports the link as lost.
     */
    public synchronized void stop() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
        }
    }

    /**
     * Data is dropped while no link is up.
     */
    public void write(byte[] out, int offset, int len) {
        // Copied to a local so a concurrent connect swapping mConnectThread cannot change the
        // thread between the null check and the call.
        ConnectThread thread = mConnectThread;
        if (thread != null) {
            thread.write(out, offset, len);
        }
    }

    /**
     * @return address of the linked device, or null
     */
    @SuppressLint("MissingPermission")
    public String getAddress() {
        BluetoothDevice device = connectedDevice();
        return (device == null) ? null : device.getAddress();
    }

    /**
     * @return name of the linked device, or null
     */
    @SuppressLint("MissingPermission")
    public String getName() {
        BluetoothDevice device = connectedDevice();
        return (device == null) ? null : device.getName();
    }

    private BluetoothDevice connectedDevice() {
        ConnectThread thread = mConnectThread;
        // A device counts as linked only after run has set mmConnected and while its socket
        // reports connected; a thread still connecting, or one whose socket closed, gives null.
        return (thread == null || !thread.mmConnected || !thread.mmSocket.isConnected()) ? null : thread.mmDevice;
    }

    @SuppressLint("MissingPermission")
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;
        private OutputStream mmOutStream;
        private volatile boolean mmConnected;
        private volatile boolean mmCanceled;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            InputStream in;
            try {
                // The blocking steps run here, off the caller's thread; a failure in any of them
                // closes whatever socket exists and reports connected(false) with no
                // connected(true) before it.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                mmSocket.connect();
                in = mmSocket.getInputStream();
                mmOutStream = mmSocket.getOutputStream();
            } catch (IOException e) {
                AsReaderP252BLog.e(TAG, e, "ERROR. connect(%s) - Failed to connect", mmDevice.getAddress());
                close();
                asReaderP252BDeviceBluetooth.connected(false, mmDevice, AsReaderP252BBluetoothDeviceType.spp);
                return;
            }

            // Set before the callback, so a listener calling getAddress from connected(true)
            // already sees this device.
            mmConnected = true;
            asReaderP252BDeviceBluetooth.connected(true, mmDevice, AsReaderP252BBluetoothDeviceType.spp);

            // Reads only what is waiting, so the loop also sees the socket close and stop().
            byte[] buffer = new byte[1024];
            while (!mmCanceled) {
                try {
                    // Example: with 5 bytes waiting, one read of up to 5 bytes returns without
                    // blocking; with none waiting the loop checks the socket and sleeps 10 ms.
                    int n = in.available();
                    if (n <= 0) {
                        if (!mmSocket.isConnected()) break;
                        AsReaderP252BSysUtil.sleep(10);
                        continue;
                    }
                    // At most 1024 bytes per pass, the rest comes on the next pass; the buffer is
                    // reused, so only its first n bytes are valid in receiveData.
                    n = in.read(buffer, 0, Math.min(n, buffer.length));
                    if (n < 0) break;
                    asReaderP252BDeviceBluetooth.receiveData(buffer, n);
                } catch (IOException e) {
                    AsReaderP252BLog.e(TAG, e, "ERROR. read(%s) - Failed to read", mmDevice.getAddress());
                    break;
                }
            }

            // Cleared before the callback, so connectedDevice already reports no link while
            // connected(false) runs.
            mmConnected = false;
            close();
            asReaderP252BDeviceBluetooth.connected(false, mmDevice, AsReaderP252BBluetoothDeviceType.spp);
        }

        /**
         * Before the socket is up mmOutStream is null and the data is dropped; a write failure is
         * only logged.
         */
        private void write(byte[] out, int offset, int len) {
            OutputStream stream = mmOutStream;
            if (stream == null) return;
            try {
                stream.write(out, offset, len);
                stream.flush();
            } catch (IOException e) {
                AsReaderP252BLog.e(TAG, e, "ERROR. write(%d) - Failed to send data", len);
            }
        }

        private void close() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                AsReaderP252BLog.e(TAG, e, "ERROR. close() - Failed to close socket");
            }
        }

        /**
         * The flag ends the read loop on its next pass, and closing the socket also wakes it
         * through isConnected or a failing read.
         */
        public void cancel() {
            mmCanceled = true;
            close();
        }
    }
}
