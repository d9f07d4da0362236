package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.channel.ChannelInfo;

import java.io.InputStream;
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

    public static String getSerialNo() {
        return Build.SERIAL;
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
