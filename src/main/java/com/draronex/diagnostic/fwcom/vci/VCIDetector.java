package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detection passes over the supported ports (bits that are also channel types: 1 tty, 2 Bluetooth,
 * 4 BLE, 8 USB, 16 M600 USB, 32 socket, 64 VDI socket), run on the detector's own thread. The
 * serial VCI is tried on every pass; doTtyDetect finds none where the device has no serial port.
 * A channel found joins the available channels.
 */
public abstract class VCIDetector {
    private static final String TAG = "VCIDetector";
    /** The pause between passes, which recur from the first startDetectImmediately on. */
    private static final long DETECT_INTERVAL = 5000;
    private final Context context;
    private int supportPorts;
    private final List<VCIChannelImpl> availableChannels = new CopyOnWriteArrayList<>();
    private final Handler handler;
    private final Runnable detectRunnable = this::detect;

    public VCIDetector(Context context, int supportPorts) {
        this.context = context;
        this.supportPorts = supportPorts;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Context getContext() {
        return context;
    }

    protected void addSupportPort(int port) {
        supportPorts |= port;
    }

    private boolean isSupportPort(int port) {
        return (supportPorts & port) != 0;
    }

    public void startDetectImmediately(long delayMs) {
        handler.removeCallbacks(detectRunnable);
        handler.postDelayed(detectRunnable, delayMs);
    }

    private void detect() {
        handler.postDelayed(detectRunnable, DETECT_INTERVAL);
        channelFound(doTtyDetect(TAG));
        if (doCheckUSB() && isSupportPort(8)) {
            channelFound(doUSBDetect(TAG));
        }
        if (isSupportPort(4)) {
            channelFound(doBLEDetect(TAG));
        } else if (isSupportPort(2)) {
            channelFound(doBTDetect(TAG));
        }
        if (isSupportPort(32)) {
            channelFound(doSockDetectEx(TAG));
        }
        if (isSupportPort(64)) {
            channelFound(doVDISockDetect(TAG));
        }
    }

    private void channelFound(VCIChannelImpl channel) {
        if (channel != null && !availableChannels.contains(channel)) {
            availableChannels.add(channel);
        }
    }

    protected void detectUsbM600() {
        if (isSupportPort(16)) {
            channelFound(doUSBDetect(TAG, true, 16));
        }
    }

    public List<VCIChannelImpl> getAvailableChannels() {
        return availableChannels;
    }

    protected VCIChannelImpl findAvailableChannel(int channelType) {
        for (VCIChannelImpl channel : availableChannels) {
            if (channel.getChannelType() == channelType) {
                return channel;
            }
        }
        return null;
    }

    /** Releases the channel type: its channels leave the available ones. */
    protected void vciDetached(int channelType) {
        availableChannels.removeIf(channel -> channel.getChannelType() == channelType);
    }

    /** Bluetooth can be tried again: a new pass is started. */
    protected void bluetoothAvailable() {
        startDetectImmediately(0);
    }

    protected abstract VCIChannelImpl doTtyDetect(String tag);

    protected abstract VCIChannelImpl doBTDetect(String tag);

    protected abstract VCIChannelImpl doBLEDetect(String tag);

    protected abstract VCIChannelImpl doSockDetectEx(String tag);

    protected abstract VCIChannelImpl doVDISockDetect(String tag);

    /** Whether a USB device is attached. */
    public abstract boolean doCheckUSB();

    protected abstract VCIChannelImpl doUSBDetect(String tag);

    protected abstract VCIChannelImpl doUSBDetect(String tag, boolean initialized);

    protected abstract VCIChannelImpl doUSBDetect(String tag, boolean vciInitialized, int vciChannelType);
}
