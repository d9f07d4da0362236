package com.draronex.legacycore;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

/** The channels' names: the integrated VCI's serial port, the remembered Bluetooth VCI. */
public final class LegacyVCIChannelParameterBuilder {
    /** The serial port of a built-in VCI. */
    public static final String INTEGRATED_VCI_PORT = "/dev/ttyS1";

    private LegacyVCIChannelParameterBuilder() {
    }

    /** The serial port of the device's own VCI; empty when it has none. */
    public static String getTtyParameter(Context context) {
        return DeviceCompat.isVCIIntegrated(context) ? INTEGRATED_VCI_PORT : "";
    }

    /** The address of the user's last Bluetooth VCI; empty when none is remembered. */
    public static String getBluetoothParameter(Context context, ApplicationSettings applicationSettings) {
        UserProfile.FavouriteBluetoothDevice device = applicationSettings.getUserProfile().getLastBluetoothDevice();
        return device == null || device.getMac() == null ? "" : device.getMac();
    }
}
