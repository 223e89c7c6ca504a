/*
 * Holds the 128-bit UUID strings for the device's GATT service and characteristics, plus a name
 * lookup over a static map.
 */
package com.raldalio.bentonchargingmanager;

import java.util.HashMap;

public class SampleGattAttributes {
   
    private static HashMap<String, String> attributes = new HashMap<>();

    public static String WAND_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String WAND_TEST_CONNECTION = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String WAND_SECURITY = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String WAND_WRITE = "0000fff5-0000-1000-8000-00805f9b34fb";
    public static String WAND_READ_1 = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static String WAND_READ_2 = "0000fff6-0000-1000-8000-00805f9b34fb";
    public static String WAND_LOGIN = "0000fff7-0000-1000-8000-00805f9b34fb";
    
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn on notifications or
     * indications.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Returns the name mapped to uuid, or defaultName when the map holds no entry; keys must match
     * the string exactly, including letter case.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
