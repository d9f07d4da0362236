/*
 * Model checks read from android.os.Build: the Android 10 release, PX30 boards by board or
 * hardware name, and the KT800DLITE model.
 */
package com.draronex.diagnostic.fwcom.log;

import android.os.Build;

/** The device's model facts, from Android's Build. */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    public static boolean isAndroid10() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }

    /** Rockchip PX30 boards. */
    public static boolean isPX30() {
        // String.valueOf turns a null field into the text "null", so the lowercase match never
        // meets a null value.
        return String.valueOf(Build.BOARD).toLowerCase().contains("px30")
                || String.valueOf(Build.HARDWARE).toLowerCase().contains("px30");
    }

    public static boolean isKT800DLITE() {
        return "KT800DLITE".equalsIgnoreCase(Build.MODEL);
    }
}
