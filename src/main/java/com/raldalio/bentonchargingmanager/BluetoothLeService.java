/*
 * Keeps an open BluetoothGatt for each slot number, so more than one charger can be connected at a
 * time, and passes GATT events to whatever listener is in mlistener. Callers bind through
 * LocalBinder, call initialize to fetch the adapter, and then connect a slot. The shared
 * mGattCallback reports the link coming up, starts service discovery, and later forwards reads and
 * notifications once it has matched their characteristic UUID. The read, write, notify and command
 * methods look up their slot and do nothing when it holds no connection.
 */
package com.raldalio.bentonchargingmanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import java.util.UUID;

/**
 * Holds one GATT connection to a charger per slot and reports what the chargers send to
 * mlistener, the screen in the foreground. Reports arrive on the Bluetooth thread.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    // ControlActivity compares the disconnected action with ==, so these constants are passed on.
    public final static String ACTION_GATT_CONNECTED = "propagation.com.bentoncharger.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "propagation.com.bentoncharger.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "propagation.com.bentoncharger.ACTION_GATT_SERVICES_DISCOVERED";

    public interface BluetoothEventListener {
        /**
         * action is ACTION_GATT_SERVICES_DISCOVERED, or "SECURITY", "LOGIN", "READ1" or "READ2" with
         * the value that characteristic was read or notified with.
         */
        void didReceiveBluetoothCallBack(String action, byte[] data);

        /**
         * action is ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED; state is the charger's address.
         */
        void didReceiveBluetoothStateChange(String action, String state);
    }

    /**
     * Public and unsynchronized, and written from outside: SearchActivity sets itself here. While
     * it is null, report and reportState drop every event.
     */
    public BluetoothEventListener mlistener;

    /**
     * Null until initialize succeeds, and connect refuses to run while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Keyed by a slot number the caller chooses. disconnect leaves the slot's entry in place, so
     * getBluetoothGatt keeps returning the disconnected handle until connect replaces it.
     */
    private final SparseArray<BluetoothGatt> mBluetoothGatts = new SparseArray<>();

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service through the binder.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Every bind gets this same binder object.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // If getSystemService returns null, mBluetoothAdapter keeps its earlier value, so a call
        // after an earlier success still returns true.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a GATT connection to the charger at address on the slot, closing the slot's last one.
     * The link coming up is reported as ACTION_GATT_CONNECTED, and its services are then
     * discovered.
     */
    public boolean connect(String address, int slot) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Closing the previous handle before replacing it releases its client registration.
        // Without this, a reconnect on the same slot would leave the old GATT open with nothing
        // referring to it.
        BluetoothGatt old = mBluetoothGatts.get(slot);
        if (old != null) {
            old.close();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
        // does not catch it.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so a direct connection is attempted. The true returned next means
        // only that the request was issued; success shows up later through the callback.
        mBluetoothGatts.put(slot, device.connectGatt(this, false, mGattCallback));
        return true;
    }

    public void disconnect(int slot) {
        BluetoothGatt gatt = mBluetoothGatts.get(slot);
        if (gatt != null) {
            // The STATE_DISCONNECTED callback that follows reports ACTION_GATT_DISCONNECTED. The
            // slot entry itself stays in the array.
            gatt.disconnect();
        }
    }

    public BluetoothGatt getBluetoothGatt(int slot) {
        // Returns null for a slot that was never connected, as the service test checks for slot 0.
        return mBluetoothGatts.get(slot);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic, int slot) {
        BluetoothGatt gatt = mBluetoothGatts.get(slot);
        if (gatt != null) {
            // The result arrives in onCharacteristicRead, which reports it only when the status is
            // GATT_SUCCESS.
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Writes the value that the caller set on the characteristic.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, int slot) {
        BluetoothGatt gatt = mBluetoothGatts.get(slot);
        if (gatt != null) {
            // Write completion reaches no listener, because mGattCallback does not override
            // onCharacteristicWrite.
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Turns notifications on or off here and, through its descriptor 2902, on the charger.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, int slot) {
        BluetoothGatt gatt = mBluetoothGatts.get(slot);
        if (gatt == null) {
            return;
        }
        // This enables delivery of onCharacteristicChanged on the phone's side. The descriptor
        // write below is what asks the charger to send.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // A characteristic without that descriptor gets only the local switch.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the bytes of a command to the characteristic uuid of the WAND_UUID service.
     */
    public void buttonControlNsdata(byte[] data, int slot, String uuid) {
        BluetoothGatt gatt = mBluetoothGatts.get(slot);
        // A slot with no connection and a service that has not yet been discovered both end up
        // here, so commands only go through after ACTION_GATT_SERVICES_DISCOVERED.
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(SampleGattAttributes.WAND_UUID));
        if (service == null) {
            Log.w(TAG, "No charger service on slot " + slot);
            return;
        }
        // uuid must be a full UUID string, because UUID.fromString throws on a malformed one.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // One callback serves every slot, so the device address is the only thing that tells
            // listeners which charger changed.
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                reportState(ACTION_GATT_CONNECTED, address);
                // Discovery starts on every connect, and its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                reportState(ACTION_GATT_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Sent with null data and with no address.
                report(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                // A failed discovery is only logged, and the listener is not told about it.
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Failed reads are dropped without a report.
                reportCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every one goes through the same UUID filter as a
            // successful read.
            reportCharacteristic(characteristic);
        }
    };

    private void reportCharacteristic(BluetoothGattCharacteristic characteristic) {
        // UUID.toString gives lowercase hex, so the attribute constants must be lowercase to
        // match.
        String uuid = characteristic.getUuid().toString();
        if (SampleGattAttributes.WAND_SECURITY.equals(uuid)) {
            report("SECURITY", characteristic.getValue());
        } else if (SampleGattAttributes.WAND_LOGIN.equals(uuid)) {
            report("LOGIN", characteristic.getValue());
        } else if (SampleGattAttributes.WAND_READ_1.equals(uuid)) {
            report("READ1", characteristic.getValue());
        } else if (SampleGattAttributes.WAND_READ_2.equals(uuid)) {
            // A characteristic with any other UUID is not reported.
            report("READ2", characteristic.getValue());
        }
    }

    private void report(String action, byte[] data) {
        // Reads the field once, so the null check and the call see the same listener even if
        // another thread replaces it in between.
        BluetoothEventListener listener = mlistener;
        if (listener != null) {
            listener.didReceiveBluetoothCallBack(action, data);
        }
    }

    private void reportState(String action, String state) {
        // Reads mlistener a single time, just as report does.
        BluetoothEventListener listener = mlistener;
        if (listener != null) {
            listener.didReceiveBluetoothStateChange(action, state);
        }
    }
}
