/*
 * Drives a bound BluetoothLeService against a Charger at ADDRESS on slot 1 and records every
 * listener report as one string. A single list therefore captures both the order and the content
 * of the reports.
 */
package com.raldalio.bentonchargingmanager;

import static com.raldalio.bentonchargingmanager.SearchActivityTest.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattService;

import charger.Charger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    @Test
    public void boundServiceWorksASlotAndReportsToItsListener() throws Exception {
        Host.boot();
        Charger charger = new Charger(ADDRESS, Charger.NAME, "1111000000");
        // The READ1 report expected below ends in 5, the step set here.
        charger.step = 5;
        SearchActivityTest.openSearch();
        // Granting location makes SearchActivity bind the service, which getBluetoothService then
        // returns.
        Host.answerPermissions(true);
        BluetoothLeService service = MyApplication.getBluetoothService();
        List<String> reports = new ArrayList<>();
        // Replaces SearchActivity as the listener, so every report below lands only in this list.
        service.mlistener = new BluetoothLeService.BluetoothEventListener() {
            @Override
            public void didReceiveBluetoothCallBack(String action, byte[] data) {
                reports.add(action + (data == null ? "" : " " + Arrays.toString(data)));
            }

            @Override
            public void didReceiveBluetoothStateChange(String action, String state) {
                reports.add(action + " " + state);
            }
        };

        service.connect(ADDRESS, 1);
        Host.idle(0);
        // Connecting slot 1 leaves slot 0 empty.
        assertNull(service.getBluetoothGatt(0));
        BluetoothGattService wand = service.getBluetoothGatt(1).getService(UUID.fromString(SampleGattAttributes.WAND_UUID));
        // This read produces the LOGIN [1] entry.
        service.readCharacteristic(wand.getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_LOGIN)), 1);
        service.setCharacteristicNotification(wand.getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_READ_1)), true, 1);
        // Sent while READ1 notifications are on, so its answer arrives as READ1 [36, 1, 5]. The 36
        // is the command's first byte, 0x24.
        service.buttonControlNsdata(new byte[]{0x24, 1, 0}, 1, SampleGattAttributes.WAND_WRITE);
        Host.idle(0);
        service.setCharacteristicNotification(wand.getCharacteristic(UUID.fromString(SampleGattAttributes.WAND_READ_1)), false, 1);
        // The same command sent after notifications are off adds no report, which the exact list
        // below proves.
        service.buttonControlNsdata(new byte[]{0x24, 1, 0}, 1, SampleGattAttributes.WAND_WRITE);
        Host.idle(0);
        // Leads to ACTION_GATT_DISCONNECTED for the address, the final entry.
        service.disconnect(1);

        assertFalse(charger.connected());
        // The order is exact: connected, discovered, the read, the single notification, then
        // disconnected.
        assertEquals(Arrays.asList(
                BluetoothLeService.ACTION_GATT_CONNECTED + " " + ADDRESS,
                BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED,
                "LOGIN [1]",
                "READ1 [36, 1, 5]",
                BluetoothLeService.ACTION_GATT_DISCONNECTED + " " + ADDRESS), reports);
    }
}
