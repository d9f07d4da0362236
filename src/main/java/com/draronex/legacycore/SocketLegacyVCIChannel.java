/*
 * Socket channel of type 32 whose open always fails, so it never becomes opened; reads and writes
 * move nothing and return 0.
 */
package com.draronex.legacycore;

import android.content.Context;

import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;

/** Socket VCI channel (type 32); no detection builds one yet. */
public class SocketLegacyVCIChannel extends VCIChannelImpl {
    private int vciType;

    public SocketLegacyVCIChannel(Context context) {
        super(context);
        setChannelType(32);
    }

    @Override
    protected void onOpen() throws Exception {
        // open catches this, returns false and leaves the channel closed.
        throw new Exception("no socket vci.");
    }

    @Override
    protected void onClose() {
    }

    @Override
    public int getVciType() {
        return vciType;
    }

    @Override
    protected void setVciType(int vciType) {
        this.vciType = vciType;
    }

    @Override
    public boolean initializeVCI() {
        // Never ready, so initialization checks always fail.
        return false;
    }

    @Override
    public boolean initializeVCIForDetectingAvailable() {
        return false;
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
