package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.channel.ChannelInfo;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The device's own facts and stores. The channel store: the channel the OS gives (the global
 * setting {@link #OS_CHANNEL_KEY}), else the one the app wrote after a check, else the default
 * channel not yet stored. Channel hosts come from the asset {@link #CHANNEL_HOSTS_ASSET}; the
 * system property {@link #CHANNEL_HOST_PROPERTY}, when set, is the host of every channel.
 */
public final class DeviceCompat {

    public static final String OS_CHANNEL_KEY = "draronex_channel";
    public static final String CHANNEL_HOSTS_ASSET = "channel_hosts.properties";
    public static final String CHANNEL_HOST_PROPERTY = "draronex.channel.host";
    private static final String CHANNEL_PREFS = "channel_info";
    private static final String DEVICE_MANUFACTURER = "Draronex";
    private static final String ACTIVATION_FILE = "activation.dat";
    /** The integrated VCI's control nodes (power, reboot_auto_detect): a sysfs-like directory. */
    public static final String VCI_CONTROL_DIR_PROPERTY = "draronex.vci.control.dir";
    private static final String VCI_CONTROL_DIR = "/sys/class/draronex_vci";
    private static final String VCI_VERSION_PREFS = "vci_version";

    private static ChannelInfo channelInfo;
    private static Properties channelHosts;

    public enum DeviceType {
        Normal,
        Wild
    }

    private DeviceCompat() {
    }

    /** Normal: the vendor's own tablet; Wild: any other Android device. */
    public static DeviceType getDeviceType(Context context) {
        return DEVICE_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER) ? DeviceType.Normal : DeviceType.Wild;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    /** The device's serial number, as Android gives it. */
    public static String getSerialNo(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
        }
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }

    /** The F500 tablets, whose start page keeps room at the bottom. */
    public static boolean isF500Series() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("F500");
    }

    public static String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    /** The versions the device reports with its logs. */
    public static Map<String, Object> getVersionReportParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("firmwareVersion", Build.DISPLAY);
        return parameters;
    }

    /**
     * The device's activation, a licence check: true only when the record that a successful
     * activation writes ({@value #ACTIVATION_FILE} in the files dir, holding the serial number)
     * stands for this device.
     */
    public static boolean isActivated(Context context) {
        File record = new File(context.getFilesDir(), ACTIVATION_FILE);
        try {
            return record.isFile() && new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)
                    .trim().equals(getSerialNo(context));
        } catch (IOException e) {
            return false;
        }
    }

    /** The model's VCI is built into the device. */
    public static boolean isVCIIntegrated(Context context) {
        return Boolean.TRUE.equals(ApplicationSettings.getInstance(context).getModelProfile().getVciIntegrated());
    }

    public static void powerOnVCI(Context context) {
        writeVciControl("power", true);
    }

    public static void powerOffVCI(Context context) {
        writeVciControl("power", false);
    }

    /** Sets whether the integrated VCI detects its reboot by itself. */
    public static void rebootVCIAutoDetect(Context context, boolean autoDetect) {
        writeVciControl("reboot_auto_detect", autoDetect);
    }

    private static void writeVciControl(String node, boolean on) {
        File file = new File(System.getProperty(VCI_CONTROL_DIR_PROPERTY, VCI_CONTROL_DIR), node);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(on ? '1' : '0');
        } catch (Exception e) {
            // no such node: the device has no integrated VCI control
        }
    }

    /** The VCI's firmware version, by VCI type (two hex digits). */
    public static void saveVciVersion(String vciType, int version) {
        ContextHolder.getContext().getSharedPreferences(VCI_VERSION_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(vciType, version).apply();
    }

    public static synchronized ChannelInfo getChannelInfo() {
        if (channelInfo == null) {
            channelInfo = readChannelInfo(ContextHolder.getContext());
        }
        ChannelInfo copy = new ChannelInfo();
        copy.type = channelInfo.type;
        copy.name = channelInfo.name;
        copy.host = channelInfo.host;
        return copy;
    }

    public static synchronized void resetChannelInfo() {
        channelInfo = null;
    }

    public static synchronized void updateChannelInfo(ChannelInfo info) {
        channelPrefs(ContextHolder.getContext()).edit()
                .putInt("type", info.type).putString("name", info.name).putString("host", info.host).apply();
        channelInfo = null;
    }

    public static String getChannelHost(String name, String defaultHost) {
        String host = System.getProperty(CHANNEL_HOST_PROPERTY);
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return name == null ? defaultHost : loadChannelHosts().getProperty(name, defaultHost);
    }

    private static ChannelInfo readChannelInfo(Context context) {
        ChannelInfo info = new ChannelInfo();
        String osChannel = Settings.Global.getString(context.getContentResolver(), OS_CHANNEL_KEY);
        SharedPreferences prefs = channelPrefs(context);
        if (!TextUtils.isEmpty(osChannel)) {
            info.type = 1;
            info.name = osChannel;
            info.host = getChannelHost(osChannel, "");
        } else if (prefs.getInt("type", 0) != 0) {
            info.type = prefs.getInt("type", 0);
            info.name = prefs.getString("name", "");
            info.host = prefs.getString("host", "");
            String override = System.getProperty(CHANNEL_HOST_PROPERTY);
            if (!TextUtils.isEmpty(override)) {
                info.host = override;
            }
        } else {
            info.type = 0;
            info.name = loadChannelHosts().getProperty("default", "");
            info.host = getChannelHost(info.name, "");
        }
        return info;
    }

    private static SharedPreferences channelPrefs(Context context) {
        return context.getSharedPreferences(CHANNEL_PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized Properties loadChannelHosts() {
        if (channelHosts == null) {
            channelHosts = new Properties();
            try (InputStream in = ContextHolder.getContext().getAssets().open(CHANNEL_HOSTS_ASSET)) {
                channelHosts.load(in);
            } catch (Exception e) {
                // no table: every channel falls back to its default host
            }
        }
        return channelHosts;
    }
}
