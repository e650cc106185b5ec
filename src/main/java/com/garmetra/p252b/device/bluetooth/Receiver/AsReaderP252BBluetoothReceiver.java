/*
 * Forwards three system broadcasts to the Bluetooth layer: each found device to foundDevice, the
 * end of discovery to foundDeviceFinished and each adapter state change to bluetoothIsOn. Nothing
 * arrives until registerReceiverByContext has registered it with a context.
 */
package com.garmetra.p252b.device.bluetooth.Receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garmetra.p252b.device.bluetooth.AsReaderP252BDeviceBluetooth;

/**
 * Hands Bluetooth discovery and adapter broadcasts to the Bluetooth layer.
 */
public class AsReaderP252BBluetoothReceiver extends BroadcastReceiver {

    private final AsReaderP252BDeviceBluetooth asReaderP252BDeviceBluetooth;
    private Context mContext;

    /**
     * @param asReaderP252BDeviceBluetooth the Bluetooth layer that hears the broadcasts
     */
    public AsReaderP252BBluetoothReceiver(AsReaderP252BDeviceBluetooth asReaderP252BDeviceBluetooth) {
        this.asReaderP252BDeviceBluetooth = asReaderP252BDeviceBluetooth;
    }

    /**
     * Registers for found-device, discovery-finished and adapter state broadcasts, once a context.
     */
    public synchronized void registerReceiverByContext(Context context) {
        // A call with the same context as the last one returns at once, so repeated calls do not
        // register this receiver twice on it.
        if (context == mContext) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 the overload taking an export flag is used; older releases only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // The device from the intent goes on as it is, null included.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            asReaderP252BDeviceBluetooth.foundDevice(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            asReaderP252BDeviceBluetooth.foundDeviceFinished();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra falls back to ERROR; only STATE_ON gives true, so turning on,
            // turning off and off all report false.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            asReaderP252BDeviceBluetooth.bluetoothIsOn(state == BluetoothAdapter.STATE_ON);
        }
    }
}
