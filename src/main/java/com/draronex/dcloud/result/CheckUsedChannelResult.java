package com.draronex.dcloud.result;

/** Whether the device must move to another channel, and which. */
public class CheckUsedChannelResult {
    public boolean NeedChange;
    public String TargetChannelName;

    public boolean isNeedChange() {
        return NeedChange;
    }

    public String getTargetChannelName() {
        return TargetChannelName;
    }
}
