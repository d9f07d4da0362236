/*
 * Lists the attached USB devices from UsbManager and passes attach and detach broadcasts on to the
 * registered receivers. start registers one broadcast receiver and stop unregisters it. Between
 * those calls, an attach reaches every receiver as onUsbDeviceEnabled and a detach as
 * onUsbDeviceDisabled. checkUsbDevice picks one device from the current list, preferring a VCI.
 */
package com.draronex.diagnostic.fwcom.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.draronex.usb.VciConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The attached USB devices, from Android's UsbManager; between start and stop its attach and detach
 * broadcasts reach the receivers as enabled and disabled devices.
 */
public class UsbDeviceProvider {

    public interface IUsbDeviceReceiver {
        void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device);

        void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device);
    }

    private final Context context;
    private final UsbManager usbManager;
    /**
     * Copy-on-write, so receivers added while a broadcast loops over the list do not disturb that
     * loop.
     */
    private final List<IUsbDeviceReceiver> receivers = new CopyOnWriteArrayList<>();
    private BroadcastReceiver broadcastReceiver;

    public UsbDeviceProvider(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public void addListener(IUsbDeviceReceiver receiver) {
        // The same receiver (by equals) is kept once, so it is not told twice of one event.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public synchronized void start() {
        // A second start while registered does nothing, so the receiver is never registered twice.
        if (broadcastReceiver != null) {
            return;
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The filter holds only attach and detach, so any action that is not attach is
                // handled as a detach.
                boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
                for (IUsbDeviceReceiver receiver : receivers) {
                    if (attached) {
                        receiver.onUsbDeviceEnabled(UsbDeviceProvider.this, device);
                    } else {
                        receiver.onUsbDeviceDisabled(UsbDeviceProvider.this, device);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // API 33 and later take an export flag in registerReceiver; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, filter);
        }
    }

    public synchronized void stop() {
        // stop without a prior start does nothing; clearing the field lets a later start register
        // again.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    public HashMap<String, UsbDevice> getDevices() {
        return usbManager.getDeviceList();
    }

    public List<UsbDevice> getDeviceList() {
        // A new list over the manager's map values; its order is the map's iteration order.
        return new ArrayList<>(getDevices().values());
    }

    /** The first attached VCI (V301, V8X, M600), else the first attached device of any kind, or null. */
    public UsbDevice checkUsbDevice() {
        List<UsbDevice> devices = getDeviceList();
        for (UsbDevice device : devices) {
            if (VciConstant.isVci(device) || VciConstant.isM600UsbDevice(device)) {
                return device;
            }
        }
        // With no VCI among them, the first listed device is returned, so a non-VCI device can
        // come back here.
        return devices.isEmpty() ? null : devices.get(0);
    }
}
