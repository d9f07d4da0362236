package com.draronex.legacycore;

import android.content.Context;

/** VDI socket VCI channel (type 64); no detection builds one yet. */
public class VDISocketLegacyVCIChannel extends SocketLegacyVCIChannel {

    public VDISocketLegacyVCIChannel(Context context) {
        super(context);
        setChannelType(64);
    }
}
