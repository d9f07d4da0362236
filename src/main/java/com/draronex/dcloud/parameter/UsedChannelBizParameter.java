package com.draronex.dcloud.parameter;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;

/** Names the device (its serial number) to the cloud, and the channel a change is about. */
public class UsedChannelBizParameter {
    public String SerialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
    public String ChannelName;

    public UsedChannelBizParameter() {
    }

    public UsedChannelBizParameter(String name) {
        this.ChannelName = name;
    }
}
