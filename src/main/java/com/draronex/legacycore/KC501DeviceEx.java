/*
 * Drives a USB CDC serial device through a UsbDeviceConnection. start finds an interface with bulk
 * IN and OUT endpoints, opens the device and claims that interface. After start returns true,
 * initDevice sets the line coding, ini8x sets the control lines, and read and write move data on
 * the bulk endpoints. stop releases the interface and closes the connection.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;

import java.util.Arrays;

/**
 * The KC501/V8X USB serial (CDC ACM) device, through Android's UsbManager: bulk in and out on the
 * interface that has both, line coding and control lines by class requests.
 */
public class KC501DeviceEx {
    private static final int DEFAULT_TIMEOUT = 1000;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private final UsbDeviceProvider provider;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;

    public KC501DeviceEx(UsbDeviceProvider provider, UsbDevice device) {
        this.provider = provider;
        this.device = device;
    }

    public static UsbDeviceProvider getKC501Provider(Context context) {
        return new UsbDeviceProvider(context);
    }

    public boolean start() {
        // The loop ends once epOut is set, so the first interface with both bulk directions wins.
        for (int i = 0; i < device.getInterfaceCount() && epOut == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            // An interface with only one bulk direction is skipped, and the search moves to the
            // next interface.
            if (in != null && out != null) {
                usbInterface = intf;
                epIn = in;
                epOut = out;
            }
        }
        if (epOut == null) {
            return false;
        }
        connection = provider.getUsbManager().openDevice(device);
        // force=true claims the interface even when a kernel driver holds it.
        return connection != null && connection.claimInterface(usbInterface, true);
    }

    /** 8N1 at the given baud rate. */
    public boolean initDevice(int baudRate) {
        // CDC line coding is a 4-byte little-endian rate followed by stop bits, parity and data
        // bits. For example, 115200 (0x0001C200) gives 00 C2 01 00, then 0, 0, 8.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24), 0, 0, 8};
        // controlTransfer returns a negative value on failure; this needs start to have returned
        // true.
        return connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, usbInterface.getId(), coding, coding.length, DEFAULT_TIMEOUT) >= 0;
    }

    /** Raises DTR and RTS, which the V8X firmware waits for. */
    public void ini8x() {
        // wValue 0x03 sets bit 0 (DTR) and bit 1 (RTS).
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, 0x03, usbInterface.getId(), null, 0, DEFAULT_TIMEOUT);
    }

    public int read(byte[] buf, int off, int len) {
        return read(buf, off, len, DEFAULT_TIMEOUT);
    }

    public int read(byte[] buf, int off, int len, int timeout) {
        // Returns the byte count read, or a negative value on timeout or failure.
        return connection.bulkTransfer(epIn, buf, off, len, timeout);
    }

    public byte[] read() {
        // The buffer is one packet, and at least 64 bytes.
        byte[] buf = new byte[Math.max(epIn.getMaxPacketSize(), 64)];
        int n = read(buf, 0, buf.length);
        // A timeout or failure gives an empty array, never null.
        return n > 0 ? Arrays.copyOf(buf, n) : new byte[0];
    }

    public boolean write(byte[] buf, int off, int len, int timeout) {
        // A short write counts as failure, as does a negative result.
        return connection.bulkTransfer(epOut, buf, off, len, timeout) == len;
    }

    public void stop() {
        if (connection != null) {
            // The interface is released before the connection closes; a second stop does nothing.
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
