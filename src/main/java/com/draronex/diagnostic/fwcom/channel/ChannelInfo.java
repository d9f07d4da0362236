package com.draronex.diagnostic.fwcom.channel;

/**
 * The cloud channel that the device uses. type: 0 nothing stored yet, 1 stored by the OS (no check
 * needed), 2 stored by the app after a check.
 */
public class ChannelInfo {

    public int type;
    public String name;
    public String host;

    public boolean isNoNeedCheckUsedChannel() {
        return type == 1;
    }

    public boolean isValidStorage() {
        return (type == 1 || type == 2) && host != null && !host.isEmpty();
    }

    public boolean isNeedInitChannelInfo() {
        return type == 0;
    }
}
