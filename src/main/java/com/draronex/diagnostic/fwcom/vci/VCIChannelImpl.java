/*
 * Base of a VCI channel: it keeps the name, channel type and open flag, and leaves the transport
 * to subclasses. open runs onOpen and sets the flag from whether it threw. close runs onClose,
 * clears the flag and tells listeners. Subclasses call postChannelOpened themselves once their
 * link is up. postChannelClosed picks the close reason.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel to the VCI: its name (the port, address or tag), its channel type and open state.
 * open and close run the subclass's onOpen and onClose; state listeners hear of opens and closes.
 */
public abstract class VCIChannelImpl {
    protected final Context context;
    private String name;
    private int channelType;
    /**
     * volatile, because the flag is also cleared from device callbacks and read from other
     * threads.
     */
    private volatile boolean opened;
    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified.
     */
    private final List<IVCIChannelStateListener> listeners = new CopyOnWriteArrayList<>();

    public VCIChannelImpl(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChannelType() {
        return channelType;
    }

    protected void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public boolean isOpened() {
        return opened;
    }

    protected void setState(boolean opened) {
        this.opened = opened;
    }

    public void addStateListener(IVCIChannelStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStateListener(IVCIChannelStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Any exception from onOpen becomes a false return with the flag cleared; open itself does not
     * notify listeners.
     */
    public boolean open() {
        try {
            onOpen();
            setState(true);
            return true;
        } catch (Exception e) {
            setState(false);
            return false;
        }
    }

    public void close() {
        // Closing a channel that is not open does nothing, so listeners never hear of a second
        // close.
        if (!isOpened()) {
            return;
        }
        onClose();
        // The flag is cleared before notifying, so listeners that check isOpened see the channel
        // closed.
        setState(false);
        postChannelClosed(false, null);
    }

    protected void postChannelOpened() {
        for (IVCIChannelStateListener listener : listeners) {
            listener.onVCIChannelOpened(this);
        }
    }

    /** flagNotifyUsbCloseEvent: the close comes from the USB device going away. */
    protected void postChannelClosed(boolean flagNotifyUsbCloseEvent, Exception error) {
        // The USB flag wins over the error. (true, e) gives UsbClosed, (false, e) gives Error, and
        // (false, null) gives Normal.
        VCIDevice.ChannelCloseReason reason = flagNotifyUsbCloseEvent ? VCIDevice.ChannelCloseReason.UsbClosed
                : error != null ? VCIDevice.ChannelCloseReason.Error : VCIDevice.ChannelCloseReason.Normal;
        for (IVCIChannelStateListener listener : listeners) {
            listener.onVCIChannelClosed(this, reason);
        }
    }

    protected abstract void onOpen() throws Exception;

    protected abstract void onClose();

    public abstract int getVciType();

    protected abstract void setVciType(int vciType);

    public abstract boolean initializeVCI();

    public abstract boolean initializeVCIForDetectingAvailable();

    public abstract void select();

    public abstract int read(byte[] bytes);

    public abstract int write(byte[] bytes, int offset, int size);
}
