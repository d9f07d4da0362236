package com.ralmezo.platform;

import java.util.HashMap;

/**
 * JNI bridge to the VCI communication engine (libvcicomm). The engine holds one link per comm
 * (1 is the serial port) and the selected comm; initConnect takes "port|parity[|speed]".
 */
public class MyExport {
    /** Set by the engine when a connect fails. */
    public static ConnectState connectState = new ConnectState();

    static {
        System.loadLibrary("vcicomm");
    }

    public static void clearConnectState() {
        connectState = new ConnectState();
    }

    public static native void setComm(int comm);

    public static native boolean initConnect(int comm, String parameter);

    public static native void closeComm(int comm);

    public static native void ignoreDownloadVci(boolean ignore);

    /** The box's identity (VciSN, VciType, ...); empty when no box answers. */
    public static native HashMap<String, String> initBox();

    public static native int shareGetVciVersion();

    public static native int shareGetVciType();

    public static native int shareGetVciMaxSpeed();

    public static native boolean shareSwitchVciSpeed(int speed);

    public static native boolean isSmartEnter();

    public static native boolean shareOpenSmartEnter();

    public static native boolean shareSmartEnterOnce();

    public static native boolean shareCloseSmartEnter();
}
