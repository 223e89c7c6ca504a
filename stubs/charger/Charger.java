package charger;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * A stand-in for a battery charger, a device that is not rebuilt here. Carried by Robolectric's
 * Bluetooth shadows, it advertises to the LE scans that are running, takes the app's GATT
 * connection to its address and answers the login and the commands from its own state, with
 * notifications that come after the app's call has returned, as a device's do.
 */
public class Charger {
    public static final String NAME = "ICEMAN5.0";

    public final String address;
    private final String name;
    /** The password it holds, or null after a reset, waiting for a new one. */
    public String password;
    /** The mode byte: bit 2 car, bit 1 boost, bit 0 cold. */
    public int mode = 0x04;
    public boolean on;
    public int step;
    public int errorBits;
    /** Readings: tenths of a volt, hundredths of an amp and percent of charge. */
    public int voltage;
    public int current;
    public int percent;
    /** Every command written to it, oldest first. */
    public final ArrayList<byte[]> commands = new ArrayList<>();

    private final BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic security = add("fff2", BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic login = add("fff7", BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic command = add("fff5", BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic read1 = add("fff4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic read2 = add("fff6", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt link;
    private BluetoothGattCallback app;

    public Charger(String address, String name, String password) {
        this.address = address;
        this.name = name;
        this.password = password;
        shadowOf(adapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    private BluetoothGattCharacteristic add(String short16, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(short16), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Answers every LE scan that is running with its scan record: flags, service fff0, appearance,
     * then its name, which falls on bytes 13 to 21.
     */
    public void advertise() {
        byte[] record = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xF0, (byte) 0xFF, 0x03, 0x19, 0x00, 0x00,
                (byte) (name.length() + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nameBytes, 0, record, head.length, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            scan.onLeScan(adapter().getRemoteDevice(address), -60, record);
        }
    }

    /** Whether the app has turned on the notifications of a characteristic, "fff4" say. */
    public boolean notifying(String short16) {
        return notifying(service.getCharacteristic(uuid(short16)));
    }

    private static boolean notifying(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor config = characteristic.getDescriptor(uuid("2902"));
        return Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Sends its voltage, current and charge as READ2 readings. */
    public void sendReadings() {
        notify(read2, 0x60, 2, voltage & 0xFF, voltage >> 8);
        notify(read2, 0x61, 2, current & 0xFF, current >> 8);
        notify(read2, 0x62, 1, percent);
    }

    /** Reports its state as the query of that type (0x22 to 0x25) is answered, or on a change. */
    public void report(int type) {
        switch (type) {
            case 0x22:
                notify(read2, 0x22, 1, errorBits);
                break;
            case 0x23:
                notify(read1, 0x23, 1, mode);
                break;
            case 0x24:
                notify(read1, 0x24, 1, step);
                break;
            case 0x25:
                notify(read1, 0x25, 1, on ? 0 : 1);
                break;
        }
    }

    /** The link goes down on the charger's side. */
    public void dropLink() {
        shadowOf(link).notifyDisconnection(address);
    }

    public boolean connected() {
        return link != null;
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : Arrays.asList(login, read1, read2)) {
            shadow.allowCharacteristicNotification(characteristic);
            characteristic.getDescriptor(uuid("2902")).setValue(null);
        }
        security.setValue(new byte[]{0x01});
        login.setValue(new byte[]{(byte) (password == null ? 0x00 : 0x01)});
        handler.post(() -> {
            link = gatt;
            shadow.notifyConnection(address);
        });
    }

    private void receive(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (characteristic == login) {
            String sent = new String(value, StandardCharsets.US_ASCII);
            if (password == null) {
                password = sent;
                notify(login, 0x0A);
            } else {
                notify(login, password.equals(sent) ? 0x0C : 0x0B);
            }
        } else if (characteristic == command && value.length == 3) {
            commands.add(value.clone());
            int data = value[2] & 0xFF;
            switch (value[0] & 0xFF) {
                case 0xA5:
                    on = data == 0;
                    report(0x25);
                    break;
                case 0xA3:
                    mode = data;
                    report(0x23);
                    break;
                default:
                    report(value[0] & 0xFF);
            }
        }
    }

    /** Notifies the value on the link, if the app has turned that characteristic's notifications on. */
    private void notify(BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGatt gatt = link;
        handler.post(() -> {
            if (gatt != null && gatt == link && notifying(characteristic)) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    /** Sits between the link and the app's callback, to take what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                link = null;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            receive(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
