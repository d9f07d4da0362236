// Stand-in for the vendor's USB-serial driver library (com.communication.usbserial): a CDC ACM
// serial port over Android's UsbManager (bulk in/out, class requests for line coding and DTR, a
// UsbRequest loop for asynchronous receive); the device's detach and re-attach reach the listeners.
package com.communication.usbserial.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.communication.usbserial.util.IUsbDriverListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbSerialProber {
    private static final int TIMEOUT = 1000;
    private final Context context;
    private final UsbManager usbManager;
    private final List<IUsbDriverListener> listeners = new CopyOnWriteArrayList<>();
    private UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;
    private int dtrRts;
    private volatile boolean open;
    private UsbRequest request;
    private BroadcastReceiver usbReceiver;

    public UsbSerialProber(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The driver of the attached device with this product and vendor id, or null. */
    public UsbSerialDriver findDriver(int productId, int vendorId) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                return new UsbSerialDriver(device);
            }
        }
        return null;
    }

    public boolean open(UsbSerialDriver driver) {
        UsbDevice device = driver.getDevice();
        for (int i = 0; i < device.getInterfaceCount() && epOut == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null) {
                usbInterface = intf;
                epIn = in;
                epOut = out;
            }
        }
        if (epOut == null || (connection = usbManager.openDevice(device)) == null) {
            return false;
        }
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            return false;
        }
        this.driver = driver;
        open = true;
        registerUsbReceiver();
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    /** CDC SET_LINE_CODING; parity 0 none, 1 odd, 2 even. */
    public boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        return connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), coding, coding.length, TIMEOUT) >= 0;
    }

    public boolean setDTR(boolean value) {
        dtrRts = value ? dtrRts | 1 : dtrRts & ~1;
        return connection.controlTransfer(0x21, 0x22, dtrRts, usbInterface.getId(), null, 0, TIMEOUT) >= 0;
    }

    public void addUsbDriverListener(IUsbDriverListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Receives on a thread of its own; every transfer goes to the listeners' onNewData. */
    public void asyncReceive() {
        final UsbRequest req = new UsbRequest();
        if (!req.initialize(connection, epIn)) {
            return;
        }
        request = req;
        Thread thread = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(epIn.getMaxPacketSize(), 64));
            try {
                while (open) {
                    buffer.clear();
                    if (!req.queue(buffer) || connection.requestWait() != req || !open) {
                        break;
                    }
                    byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
                    for (IUsbDriverListener listener : listeners) {
                        listener.onNewData(data);
                    }
                }
            } catch (RuntimeException e) {
                // the connection closed under the transfer
            }
        }, "UsbSerialReceive");
        thread.setDaemon(true);
        thread.start();
    }

    public int write(byte[] data, int timeout) throws IOException {
        int n = connection.bulkTransfer(epOut, data, data.length, timeout);
        if (n < 0) {
            throw new IOException("USB write failed");
        }
        return n;
    }

    /** Closes the port; the listeners stay. */
    public synchronized void close() {
        if (!open) {
            return;
        }
        open = false;
        if (request != null) {
            request.close();
            request = null;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        epIn = epOut = null;
    }

    /** Closes the port and drops the listeners and the attach/detach watch. */
    public void release() {
        close();
        listeners.clear();
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    private void registerUsbReceiver() {
        if (usbReceiver != null) {
            return;
        }
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                UsbDevice mine = driver.getDevice();
                if (device == null || device.getVendorId() != mine.getVendorId() || device.getProductId() != mine.getProductId()) {
                    return;
                }
                boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
                for (IUsbDriverListener listener : listeners) {
                    if (attached) listener.onUsbConnected(device);
                    else listener.onUsbDisconnected();
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
    }
}
