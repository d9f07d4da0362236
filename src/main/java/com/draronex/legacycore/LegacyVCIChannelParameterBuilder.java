package com.draronex.legacycore;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.settings.ApplicationSettings;

/** The channels' names: the integrated VCI's serial port, the remembered Bluetooth VCI. */
public final class LegacyVCIChannelParameterBuilder {
    /** The serial port of a built-in VCI. */
    public static final String INTEGRATED_VCI_PORT = "/dev/ttyS1";
    /** The address of the Bluetooth VCI last connected. */
    public static final String KEY_BLUETOOTH_VCI = "BluetoothVCI";

    private LegacyVCIChannelParameterBuilder() {
    }

    /** The serial port of the device's own VCI; empty when it has none. */
    public static String getTtyParameter(Context context) {
        return DeviceCompat.isVCIIntegrated(context) ? INTEGRATED_VCI_PORT : "";
    }

    public static String getBluetoothParameter(Context context, ApplicationSettings applicationSettings) {
        return (String) SharedPreferencesHelper.getInstance().get(KEY_BLUETOOTH_VCI, "");
    }
}
