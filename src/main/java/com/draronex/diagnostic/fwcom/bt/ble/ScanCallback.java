package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothDevice;

/** Hears a Bluetooth LE scan: its start, then each device reported. */
public interface ScanCallback {

    void onSuccess();

    void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord);
}
