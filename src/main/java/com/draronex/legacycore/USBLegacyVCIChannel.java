/*
 * USB channel whose transport is the shared UsbDeviceManager, connected by the channel's name.
 * onOpen makes this channel the manager's state listener and then connects. A removal reported
 * while the channel is open closes it with the UsbClosed reason. Reads and writes pass straight to
 * the manager.
 */
package com.draronex.legacycore;

import android.content.Context;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;

import java.util.Arrays;

/**
 * USB VCI channel (type 8, V301/V8X) over UsbDeviceManager's device; the device's removal closes it.
 */
public class USBLegacyVCIChannel extends VCIChannelImpl implements IClientStateListener {
    private String vciSerialNo;
    private int vciType;

    protected USBLegacyVCIChannel(Context context) {
        super(context);
        setChannelType(8);
    }

    protected USBLegacyVCIChannel(Context context, String name) {
        this(context);
        setName(name);
    }

    public String getVciSerialNo() {
        return vciSerialNo;
    }

    protected void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    @Override
    public int getVciType() {
        return vciType;
    }

    @Override
    protected void setVciType(int vciType) {
        this.vciType = vciType;
    }

    /** Flags the channel open without opening the device. */
    public void setStateOpen(boolean opened) {
        // No onOpen runs and listeners are not told.
        setState(opened);
    }

    @Override
    protected void onOpen() throws Exception {
        // Set before connecting, so a removal reported during or after the connect reaches this
        // channel.
        UsbDeviceManager.getInstance().setClientStateListener(this);
        if (!UsbDeviceManager.getInstance().connect(getName())) {
            throw new Exception("error:Open failure.");
        }
        postChannelOpened();
    }

    @Override
    protected void onClose() {
        UsbDeviceManager.getInstance().closeDevice();
    }

    @Override
    public void onDeviceState(int state, Exception error) {
        // State 1 is removal. Acting only while open means a removal after close sends no second
        // notice.
        if (state == 1 && isOpened()) {
            setState(false);
            // The flag makes the reason UsbClosed whether or not an error came with it.
            postChannelClosed(true, error);
        }
    }

    @Override
    public boolean initializeVCI() {
        return UsbDeviceManager.getInstance().isConnected();
    }

    @Override
    public boolean initializeVCIForDetectingAvailable() {
        return initializeVCI();
    }

    @Override
    public void select() {
        // Makes this channel the manager's state listener again, so its removal events come here.
        UsbDeviceManager.getInstance().setClientStateListener(this);
    }

    @Override
    public int read(byte[] bytes) {
        return UsbDeviceManager.getInstance().read(bytes, 0, bytes.length);
    }

    @Override
    public int write(byte[] bytes, int offset, int size) {
        // Only the offset..offset+size slice is sent, as a separate array.
        byte[] data = Arrays.copyOfRange(bytes, offset, offset + size);
        // The batch is all or nothing: size on success, -1 otherwise.
        return UsbDeviceManager.getInstance().batchwrite(data) ? size : -1;
    }
}
