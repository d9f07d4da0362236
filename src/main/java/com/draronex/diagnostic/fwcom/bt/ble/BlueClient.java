/*
 * Wraps the default adapter's LE scanner in a singleton that holds at most one platform callback.
 * Both public methods are synchronized, and starting a scan first stops the previous one.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;

/** Bluetooth LE scanning over Android's BluetoothLeScanner, one scan at a time. */
@SuppressLint("MissingPermission")
public class BlueClient {

    private static final BlueClient INSTANCE = new BlueClient();

    private android.bluetooth.le.ScanCallback current;

    public static BlueClient getInstance() {
        return INSTANCE;
    }

    /** Starts a scan that reports each device to the callback; false without an LE scanner. */
    public synchronized boolean startLeScan(ScanCallback callback) {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return false;
        }
        // Stops any earlier scan so that its platform callback is not left running with no
        // reference to it.
        stopLeScan();
        current = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Forwards the device, its signal strength and the raw advertisement bytes; the
                // bytes are null when the result has no scan record.
                callback.onScanning(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        };
        scanner.startScan(current);
        // onSuccess runs on the calling thread once the scan has been requested.
        callback.onSuccess();
        return true;
    }

    public synchronized void stopLeScan() {
        BluetoothLeScanner scanner = scanner();
        if (current != null && scanner != null) {
            scanner.stopScan(current);
        }
        // current is cleared even when the adapter is gone, so the next start begins fresh.
        current = null;
    }

    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }
}
