package com.raldalio.bentonchargingmanager;

/**
 * The password last accepted by the charger at one Bluetooth address. SearchActivity keeps a list
 * of them as Gson JSON under "pw_array".
 */
public class PWObject {
    private String address;
    private String password;

    public String get_address() {
        return address;
    }

    public void set_address(String address) {
        this.address = address;
    }

    public String get_password() {
        return password;
    }

    public void set_password(String password) {
        this.password = password;
    }
}
