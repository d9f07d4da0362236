/*
 * Keeps one process-wide manager that drives a USB device through a provider from KC501DeviceEx
 * and a KC501DeviceEx wrapper over the current device. init must run first: it registers this
 * manager as the provider's receiver and starts it. The enable and disable callbacks then replace
 * or stop the wrapper, update the cached device and pass the event on to each registered receiver.
 * connect starts the wrapper and sets it up at 921600, setting the connected flag that gates every
 * read and write. closeDevice and close tear the wrapper down, and close also stops the provider.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.usb.VciConstant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbDeviceManager implements UsbDeviceProvider.IUsbDeviceReceiver {
    private static final String TAG = "UsbDeviceManager";
    private UsbDeviceProvider usbDeviceProvider = null;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbDevice currentUsbDevice;
    private Context context;

    /**
     * Set only by connect and cleared by closeDevice and setDisConnected; while false, reads
     * return -1 or an empty array and writes return false.
     */
    private boolean connected = false;
    /**
     * Copy-on-write, so the callbacks can iterate over receivers while other threads add or remove
     * them without a ConcurrentModificationException.
     */
    private List<UsbDeviceProvider.IUsbDeviceReceiver> receivers;
    private IClientStateListener listener;
    /**
     * Built either by onUsbDeviceEnabled or on demand by connect; it is null again after
     * closeDevice.
     */
    private KC501DeviceEx kc501Device;

    private UsbDeviceManager() {
        Log.e(TAG, ">>>>>>>>>>>>Init UsbDeviceManager....");
        receivers = new CopyOnWriteArrayList<>();
    }

    /**
     * The holder class is loaded only on the first call, so the JVM's class initialisation creates
     * the single instance lazily and exactly once.
     */
    public static UsbDeviceManager getInstance() {
        return UsbDeviceManagerHolder.INSTANCE;
    }

    /**
     * Methods that use usbDeviceProvider, such as hasM600Device, getUsbDevice and close, throw a
     * NullPointerException if this has not run.
     */
    public void init(Context context) {
        this.context = context;
        usbDeviceProvider = KC501DeviceEx.getKC501Provider(context);
        usbDeviceProvider.addListener(this);
        usbDeviceProvider.start();
    }

    public void addListener(UsbDeviceProvider.IUsbDeviceReceiver receiver) {
        // A receiver that is already present is not added twice, so it gets each event once.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void removeListener(UsbDeviceProvider.IUsbDeviceReceiver receiver) {
        if (receivers.contains(receiver)) {
            receivers.remove(receiver);
        }
    }

    /**
     * Returns true at the first device in the provider's name-to-device map that VciConstant
     * accepts as M600; an empty map returns false at once.
     */
    public boolean hasM600Device() {
        HashMap<String, UsbDevice> deviceList = usbDeviceProvider.getDevices();
        if (deviceList.isEmpty()) {
            return false;
        }
        Iterator<String> deviceNames = deviceList.keySet().iterator();
        while (deviceNames.hasNext()) {
            String key = deviceNames.next();
            UsbDevice device = deviceList.get(key);
            if (VciConstant.isM600UsbDevice(device)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取M600的设备
     * @return M600设备, 没有则返回null
     */
    public UsbDevice getM600Device() {
        HashMap<String, UsbDevice> deviceList = usbDeviceProvider.getDevices();
        if (deviceList.isEmpty()) {
            return null;
        }
        Iterator<String> deviceNames = deviceList.keySet().iterator();
        while (deviceNames.hasNext()) {
            String key = deviceNames.next();
            UsbDevice device = deviceList.get(key);
            if (VciConstant.isM600UsbDevice(device)) {
                return device;
            }
        }
        return null;
    }


    /**
     * Caches the first non-null result of checkUsbDevice. A null result is not cached, so the
     * provider is asked again on the next call. onUsbDeviceEnabled replaces the cache, and
     * setDisConnected or onUsbDeviceDisabled clear it.
     */
    public UsbDevice getUsbDevice() {
        if (currentUsbDevice == null) {
            currentUsbDevice = usbDeviceProvider.checkUsbDevice();
        }
        return currentUsbDevice;
    }
    /**
     * Same M600 match as getM600Device, but over the provider's device list; a null or empty list
     * gives null.
     */
    public UsbDevice getM600UsbDevice() {
        List<UsbDevice> deviceList = usbDeviceProvider.getDeviceList();
        if (ArrayUtil.isArrayNullOrEmpty(deviceList)){
            return null;
        }
        for (UsbDevice usbDevice : deviceList) {
            if (VciConstant.isM600UsbDevice(usbDevice)){
                return usbDevice;
            }
        }
        return null;
    }

    /**
     * Checks only the cached device and never asks the provider; a cached device with zero
     * interfaces counts as absent and is logged.
     */
    public boolean hasUsbDevice() {
        if (currentUsbDevice != null) {
            if (currentUsbDevice.getInterfaceCount() == 0) {
                Log.e(TAG, ">>>>>>>>>>>>当前设备getInterfaceCount为0 无法进行通讯,请拔插usb....");
            }
        }
        return currentUsbDevice != null && currentUsbDevice.getInterfaceCount() > 0;
    }

    public boolean isUsbChannelReady() {
        // Asks the provider on each call without touching the cache; before init it returns false.
        return usbDeviceProvider != null && usbDeviceProvider.checkUsbDevice() != null;
    }


    public boolean connect(String address) {
        Log.d(TAG, "开始连接USB设备..." + (kc501Device == null));
        // A wrapper made by onUsbDeviceEnabled is reused; otherwise one is built from the cached
        // device, or from a fresh provider query when nothing is cached.
        if (kc501Device == null) {
            if (currentUsbDevice == null) {
                getUsbDevice();
            }
            if (currentUsbDevice != null) {
                kc501Device = new KC501DeviceEx(usbDeviceProvider, currentUsbDevice);
            }

        }
        Log.d(TAG, "重新获取一次USB挂载设备驱动..." + (kc501Device == null));

        // If there is no wrapper or start fails, this returns false without changing connected and
        // without notifying the listener.
        if (kc501Device != null && kc501Device.start()) {
            if (kc501Device.initDevice(921600)) {
                kc501Device.ini8x();
                connected = true;
                Log.e(TAG, "USB初始化成功。。。");
            } else {
                Log.e(TAG, "USB初始化失败。。。");
                connected = false;
            }
            // State 0 is reported whether initDevice succeeded or failed; the return value tells
            // the two apart.
            if (listener != null) {
                listener.onDeviceState(0, null);
            }
            return connected;
        } else {
            return false;
        }
    }


    public UsbDeviceProvider getUsbDeviceProvider() {
        return usbDeviceProvider;
    }

    public KC501DeviceEx getKc501Device() {
        return kc501Device;
    }

    public int read(byte[] buf, int off, int len) {
        if (connected && kc501Device != null) {
            return kc501Device.read(buf, off, len);
        } else {
            return -1;
        }
    }

    public int read(byte[] buf, int off, int len, final int timeout) {
        if (connected && kc501Device != null) {
            return kc501Device.read(buf, off, len, timeout);
        } else {
            return -1;
        }
    }

    public byte[] read() {
        if (connected && kc501Device != null) {
            return kc501Device.read();
        } else {
            return new byte[0];
        }
    }

    /**
     * Logs the first l bytes as two-digit uppercase hex followed by spaces, e.g. {0x0A, (byte)
     * 0xFF} with l = 2 gives "0A FF ". Null or empty data logs nothing.
     */
    private static void logs(String TAG, final byte[] data, int l) {
        if (data == null || data.length <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < l; i++)
            sb.append(String.format(Locale.ENGLISH, "%02X ", (data[i] & 0xFF)));
        Log.d(TAG, sb.toString());
    }

    public boolean write(byte[] buf) {
        if (!connected) {
            return false;
        } else {
            // Uses a default timeout of 1000, passed unchanged to the wrapper.
            return write(buf, 1000);
        }
    }

    /**
     * Once connected is true, kc501Device must be non-null. buf must not be null.
     */
    public boolean write(final byte[] buf, final int timeout) {
        if (!connected) {
            return false;
        }
        // Always sends the whole buffer from offset 0 in a single wrapper write.
        boolean rev = kc501Device.write(buf, 0, buf.length, timeout);
        if (!rev) {
            Log.e(TAG, "................写入失败:\n" + new Throwable().toString());
        }
        return rev;
    }

    // Large buffers are sent in 16 KB chunks
    public boolean batchwrite(byte[] buf, final int timeout) {
        if (buf == null) {
            return false;
        }

        // Only buffers longer than 16384 bytes are split. E.g. 40000 bytes: 40000 / 16384 = 2 with
        // remainder 7232, so splitNum is 3 and the chunks are [0,16384), [16384,32768) and
        // [32768,40000). Exactly 16384 bytes takes the single-write branch.
        if (buf.length > 16 * 1024) {
            int splitNum = buf.length / (16 * 1024);
            if (buf.length % (16 * 1024) != 0) {
                splitNum += 1;
            }
            boolean rev = false;
            for (int i = 0; i < splitNum; i++) {
                byte[] temp;
                if (i == splitNum - 1) {
                    temp = Arrays.copyOfRange(buf, i * 16 * 1024, buf.length);
                } else {
                    temp = Arrays.copyOfRange(buf, i * 16 * 1024, (i + 1) * 16 * 1024);
                }

                rev = write(temp, timeout);

                // Stops at the first failed chunk; chunks already sent stay sent.
                if (!rev) {
                    return false;
                }
            }
            return rev;
        } else {
            return write(buf, timeout);
        }
    }

    public boolean batchwrite(byte[] buf) {
        return batchwrite(buf, 1000);
    }

    /**
     * Drops the wrapper so the next connect or enable callback builds a new one; always reports
     * true.
     */
    public boolean closeDevice() {
        if (kc501Device != null) {
            Log.d(TAG, ">>>>>>>>>kc501Device 停止服务.....");
            kc501Device.stop();
            kc501Device = null;
        }
        connected = false;
        return true;
    }

    public boolean close() {
        closeDevice();
        usbDeviceProvider.stop();
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setDisConnected() {
        Log.d(TAG, ">>>>>>>>>>>>>setDisConnected");
        // Clearing the cache makes the next getUsbDevice ask the provider again; the wrapper is
        // left in place.
        connected = false;
        currentUsbDevice = null;
    }

    public void setClientStateListener(IClientStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device) {
        // Both callbacks change shared state under this class-level lock. Receivers are notified
        // after the lock is released, so their callbacks run unlocked, and null entries are
        // skipped.
        synchronized (UsbDeviceManager.class) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>发现USB设备。。。。");
            currentUsbDevice = device;
            // Each enabled device gets a fresh wrapper, which replaces any held one after stopping
            // it. connect then uses it instead of building its own.
            closeDevice();
            kc501Device = new KC501DeviceEx(usbDeviceProvider, device);
        }
        for (UsbDeviceProvider.IUsbDeviceReceiver receiver : receivers) {
            if (receiver != null) {
                receiver.onUsbDeviceEnabled(provider, device);
            }
        }
    }

    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>USB设备关闭。。。");
        synchronized (UsbDeviceManager.class) {
            closeDevice();
            currentUsbDevice = null;
            if (listener != null) {
                // State 1 reports a disabled device, while connect reports 0.
                listener.onDeviceState(1, null);
            }
        }
        for (UsbDeviceProvider.IUsbDeviceReceiver receiver : receivers) {
            if (receiver != null) {
                receiver.onUsbDeviceDisabled(provider, device);
            }
        }
    }

    private static class UsbDeviceManagerHolder {
        private static final UsbDeviceManager INSTANCE = new UsbDeviceManager();
    }
}
