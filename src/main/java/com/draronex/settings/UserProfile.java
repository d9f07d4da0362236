/*
 * Holds the user's culture, diesel-hybrid flag and last Bluetooth VCI, plus a changed flag that
 * the plugin's scan callback sets after storing a new device.
 */
package com.draronex.settings;

/** The user's settings. */
public class UserProfile {

    /**
     * Defaults to "en-US", which login sends as the culture and which the test's device line
     * expects when nothing else is stored.
     */
    private String culture = "en-US";
    private Boolean dieselHybrid;
    private FavouriteBluetoothDevice lastBluetoothDevice;
    /**
     * Transient, so Java serialization leaves it out of the saved profile.
     */
    private transient boolean changed;

    public String getCulture() {
        return culture;
    }

    public Boolean getDieselHybrid() {
        return dieselHybrid;
    }

    public FavouriteBluetoothDevice getLastBluetoothDevice() {
        return lastBluetoothDevice;
    }

    /**
     * The scan callback stores a match here, then sets changed and persists the settings.
     */
    public void setLastBluetoothDevice(FavouriteBluetoothDevice lastBluetoothDevice) {
        this.lastBluetoothDevice = lastBluetoothDevice;
    }

    /** Marks the profile as changed since it was loaded. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** A Bluetooth VCI the user chose: its address and name. */
    public static class FavouriteBluetoothDevice {
        private String mac;
        private String name;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
