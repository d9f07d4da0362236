package com.draronex.legacycore;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.ralmezo.platform.M600Comm;

/**
 * USB channel variant whose open state and setup live in the static M600Comm; read and write
 * always return 0.
 */
public class M600LegacyVCIChannel extends USBLegacyVCIChannel {
    private static final String TAG = "M600Usb";
    public static final int M600_VCI_TYPE = 0xA4;

    protected M600LegacyVCIChannel(Context context) {
        super(context);
        setChannelType(16);
    }

    protected M600LegacyVCIChannel(Context context, String name) {
        super(context, name);
        setName(name);
        setChannelType(16);
        // Only this constructor registers the instance with M600Comm, so device state changes
        // reach onDeviceState.
        M600Comm.setStateListener(this);
    }

    @Override
    public boolean isOpened() {
        // The open state is fetched from M600Comm on every call and written back with setState, so
        // the channel's own state follows the device.
        boolean opened = M600Comm.getInitM600State();
        Log.d(TAG, "M600 isOpened:"+opened);
        setState(opened);
        return opened;
    }

    @Override
    protected void onOpen() throws Exception {
        // 创建M600对象
        if (!M600Comm.initM600(getName())) {
            throw new Exception("error:Open failure.");
        }
        Log.d(TAG, "M600 open finish");
        // The serial number is taken from the host device rather than read from the VCI.
        setVciSerialNo(DeviceCompat.getSerialNo());
        setVciType(M600_VCI_TYPE);
    }

    @Override
    public void onDeviceState(int state, Exception error) {
        // Only state 1 is handled. It marks the channel closed and posts the close with the USB
        // close flag off; other states are ignored.
        if (state == 1) {
            setState(false);
            boolean flagNotifyUsbCloseEvent = false;
            postChannelClosed(flagNotifyUsbCloseEvent, error);
        }
    }

    @Override
    protected void onClose() {
    }


    @Override
    public boolean initializeVCI() {
        return true;
    }

    @Override
    public boolean initializeVCIForDetectingAvailable() {
        Log.d(TAG, "m600 clear Buffer........");
        M600Comm.clearBuffer();
        return true;
    }

    @Override
    public void select() {

    }

    @Override
    public int read(byte[] bytes) {
        return 0;
    }

    @Override
    public int write(byte[] bytes, int offset, int size) {
        return 0;
    }
}
