package com.draronex.diagnostic.fwcom.vci;

/** State of a client device: 0 connected, 1 removed. */
public interface IClientStateListener {
    void onDeviceState(int state, Exception error);
}
