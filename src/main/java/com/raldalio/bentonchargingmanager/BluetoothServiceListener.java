package com.raldalio.bentonchargingmanager;

/**
 * Told by MyApplication when the bound BluetoothLeService connects or disconnects.
 */
public interface BluetoothServiceListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
