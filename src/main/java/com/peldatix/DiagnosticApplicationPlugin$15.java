package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;

/**
 * Scan callback that reports only a device whose advertised name equals bluetoothName exactly;
 * unnamed devices and any other name are ignored.
 */
class DiagnosticApplicationPlugin$15 implements ScanCallback {
    final DiagnosticApplicationPlugin plugin;
    final String bluetoothName;
    final JavascriptEvent event;

    DiagnosticApplicationPlugin$15(DiagnosticApplicationPlugin plugin, String bluetoothName, JavascriptEvent event) {
        this.plugin = plugin;
        this.bluetoothName = bluetoothName;
        this.event = event;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ArrayList devices = new ArrayList();
        if (device != null && !TextUtils.isEmpty(device.getName()) && device.getName().equals(this.bluetoothName)) {
            UserProfile.FavouriteBluetoothDevice favouriteDevice = new UserProfile.FavouriteBluetoothDevice();
            favouriteDevice.setMac(device.getAddress());
            favouriteDevice.setName(device.getName());
            devices.add(favouriteDevice);
            // The match is saved as the last used device, marked changed and persisted before the
            // result goes back to the caller, so the choice survives even if the callback is lost.
            DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(favouriteDevice);
            DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setChanged(true);
            DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();
            this.event.setData(devices);
            this.event.setFrom("BluetoothManager");
            this.plugin.retResult(this.event.toString(), true);
            // Scanning is stopped once a match is reported; each reported list holds exactly one
            // device.
            BlueClient.getInstance().stopLeScan();
        }
    }
}
