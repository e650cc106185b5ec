/*
 * Runs the BLE side of the reader link: connect opens a GATT connection on a worker thread, and
 * the callback discovers services, turns on notifications for the read characteristic and then
 * reports the link to the owner through connected(true). Disconnects and status 133 close the GATT
 * and report connected(false), and each notification's bytes go to the owner's receiveData. write
 * sends a slice of a buffer to the write characteristic of the same service. The bluetoothGatt
 * field is shared by the thread, the callback and the public methods, and holds the latest
 * connection handle.
 */
package com.garmetra.p252b.device.bluetooth.DeviceMode.BLE;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garmetra.p252b.device.bluetooth.AsReaderP252BDeviceBluetooth;
import com.garmetra.p252b.device.bluetooth.TypeDefine.AsReaderP252BBluetoothDeviceType;

import java.util.Arrays;
import java.util.UUID;

@SuppressWarnings("all")
public class AsReaderP252BBluetoothBLE {

    //--------------------------------------------------------------------------------\\
    //⭐物件宣告
    /* 日誌標頭 */
    private static final String TAG = "InformationActivity";
    /* 主類別 */
    private AsReaderP252BDeviceBluetooth asReaderP252BDeviceBluetooth;

    /**
     * Static, so a context set on any instance is used by all; it must be set before connect,
     * since connectGatt and the toast use it.
     */
    private static Context mContext;
    private ConnectThread       mConnectThread;
    private BluetoothGatt       bluetoothGatt;
    private int mMtu;

    /**
     * One service with separate characteristics for writing (WRITE_UUID) and for notifications
     * (READ_UUID); NOTIFY_DESCRIPTOR is the standard client configuration descriptor written to
     * enable notifications.
     */
    public static final String SERVICE_UUID   = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String READ_UUID      = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String WRITE_UUID     = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String NOTIFY_DESCRIPTOR     = "00002902-0000-1000-8000-00805F9B34FB";

    /**
     * The status code is common and used to indicate the error when BLE disconnects
     * */
    private static final int NO_RESPONSE = 133;

    //--------------------------------------------------------------------------------\\
    //⭐建構子
    public AsReaderP252BBluetoothBLE(AsReaderP252BDeviceBluetooth asReaderP252BDeviceBluetooth) {
        this.asReaderP252BDeviceBluetooth = asReaderP252BDeviceBluetooth;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void connect(BluetoothDevice device) {
        if (device == null) {return;}

        // Same address already linked: report it again so the owner's connecting flag is cleared,
        // without opening a second GATT.
        BluetoothDevice currentBluetoothDevice = connectedDevice();
        if (currentBluetoothDevice != null) {
            if (currentBluetoothDevice.getAddress().equals(device.getAddress())) {
                asReaderP252BDeviceBluetooth.connected(true, bluetoothGatt.getDevice(), AsReaderP252BBluetoothDeviceType.ble);
                return;
            }
        }

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        // A new thread per attempt; run only calls connectGatt and ends, and results arrive
        // through mGattCallBack.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    @SuppressLint("MissingPermission")
    public String getAddress() {
        if (connectedDevice() == null) {return null;}
        return connectedDevice().getAddress();
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        if (connectedDevice() == null) {return null;}
        return connectedDevice().getName();
    }

    @SuppressLint("MissingPermission")
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            // The TRANSPORT_LE overload exists from API 23 and forces an LE link on dual-mode
            // devices; autoConnect false asks for a direct connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = mmDevice.connectGatt(mContext,false,mGattCallBack, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = mmDevice.connectGatt(mContext,false,mGattCallBack);
            }
        }

        /* Shuts down the connection, once run() has stored its GATT */
        public void cancel() {
            try {
                join();
            } catch (InterruptedException e) {
            }
            stop();
        }
    }

    public BluetoothDevice connectedDevice() {
        BluetoothDevice bluetoothDevice = asReaderP252BDeviceBluetooth.connectedDevice();
        // Returns the GATT device only when it matches the owner's recorded link, so getAddress
        // and getName give null while connecting and after the owner clears the link.
        if (bluetoothGatt == null || bluetoothDevice == null) {return null;}
        if (bluetoothGatt.getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
            return bluetoothGatt.getDevice();
        }
        return null;
    }

    public void write( byte[] out, int offset, int len) {
        BluetoothGattService service = getGattService(UUID.fromString(SERVICE_UUID));
        if (null != service) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(WRITE_UUID));
            // Example: offset 2 and len 3 send out[2], out[3] and out[4]; a range past the array
            // end throws.
            characteristic.setValue(Arrays.copyOfRange(out, offset, offset + len));
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /* Shuts down the connection */
    @SuppressLint("MissingPermission")
    public void stop() {
        if (null != bluetoothGatt) {
            bluetoothGatt.close();
            bluetoothGatt.disconnect();
        }
    }

    private BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // STATE_CONNECTED is checked first, so a 133 status with a connected state still goes
            // to service discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                /* Connected: look up the services */
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status == NO_RESPONSE) {
                gatt.close();
                asReaderP252BDeviceBluetooth.connected(false, gatt.getDevice(), AsReaderP252BBluetoothDeviceType.ble);
            } else {
                gatt.close();
                gatt.disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // 用于在BLE设备上打开接收通知
            BluetoothGattService service = getGattService(UUID.fromString(SERVICE_UUID));
            // The owner hears of the link only after the service is found and the notify
            // descriptor write is queued; with no service, only the toast appears.
            if (null != service) {
                BluetoothGattCharacteristic character = service.getCharacteristic(UUID.fromString(READ_UUID));
                bluetoothGatt.setCharacteristicNotification(character, true);
                BluetoothGattDescriptor descriptor = character.getDescriptor(UUID.fromString(NOTIFY_DESCRIPTOR));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
                asReaderP252BDeviceBluetooth.connected(true, bluetoothGatt.getDevice(), AsReaderP252BBluetoothDeviceType.ble);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] buffer = characteristic.getValue();
            Log.d(TAG,"返回数据---》" + bytesToHexString(buffer));
            // The whole value is passed, so length always equals the array length.
            asReaderP252BDeviceBluetooth.receiveData(buffer,buffer.length);
        }
    };



    private BluetoothGattService getGattService(UUID uuid) {
        BluetoothGattService service = bluetoothGatt.getService(uuid);
        if (null == service) {
            // Callers may run on a binder thread without a Looper, so the toast is shown on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "No services have been found",Toast.LENGTH_LONG).show();
                }
            });
        }
        return service;
    }

    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking gives 0 to 255, so byte -1 becomes 255 and prints ff; single digits get a
            // leading zero, so {0x0A, -1} gives 0aff, and null or empty input returns null.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
