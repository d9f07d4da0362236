/*
 * Holds the USB vendor, product and device-subclass numbers of several adapters, and matches a
 * UsbDevice against them, along with string and timeout constants for an ESP32 link. Each is…
 * predicate returns false for a null device and then compares the device's IDs. Most also compare
 * the subclass, but the M600 and TOYOTA checks compare only vendor and product. findEndpointsV301
 * checks an interface for a bulk IN/OUT pair at fixed addresses.
 */
package com.draronex.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class VciConstant {

    /**
     * V8X and KC501 share the same vendor and product numbers. The device subclass (0x02 here,
     * 0x00 for KC501) is the only thing that tells them apart.
     */
    public static final int V8X_USB_VENDOR_ID=0x0483;
    public static final int V8X_USB_PRODUCT_ID=0x5740;
    public static final int V8x_USB_SUBCLASS=0x02;

    public static final int KC501_USB_VENDOR_ID=0x0483;
    public static final int KC501_USB_PRODUCT_ID=0x5740;
    public static final int KC501_USB_SUBCLASS=0x00;

    public static final int KC100_USB_VENDOR_ID=0x1A86;
    public static final int KC100_USB_PRODUCT_ID=0x7523;
    public static final int KC100_USB_SUBCLASS=0x00;

    public static final int V301_USB_VENDOR_ID=0x4844;
    public static final int V301_USB_PRODUCT_ID=0x94;
    public static final int V301_USB_SUBCLASS=0x02;

    public static final int M600_USB_VENDOR_ID=0x1FC9;
    public static final int M600_USB_PRODUCT_ID=0x94;

    public static final int TOYOTA_USB_VENDOR_ID=0x28E9;
    public static final int TOYOTA_USB_PRODUCT_ID=0x18A;

    public static final String ESP32_KEY_WIFI_PWD="WIFIPWD";
    public static final String ESP32_KEY_WIFI_NAME="WIFINAME";
    public static final String ESP32_WIFI_DEF_PWD="12345678";

    public static final int ESP32_SYNC_WRITE_TIMEOUT=1000;
    public static final String ESP32_VCI_BIN_PREFIX="ESP32-RNDIS-";
    public static final String ESP32_PAD_BIN_PREFIX="ESP32S3-RNDIS-";
    public static final int ESP32_USB_VENDOR_ID=0x303A;
    public static final int ESP32_USB_PRODUCT_ID=0x4012;
    public static final int ESP32_USB_SUBCLASS=0x02;


    private static byte head1 =( byte) 0xAA;
    private static byte head2 =( byte) 0x55;

    public static boolean isV8xUsbDevice(UsbDevice dev) {
        return dev != null && dev.getProductId() == V8X_USB_PRODUCT_ID
                && dev.getVendorId() == V8X_USB_VENDOR_ID
                && dev.getDeviceSubclass() == V8x_USB_SUBCLASS;
    }

    /**
     * Matches only a subclass 0x00 device; a subclass 0x02 device with the same IDs is reported by
     * isV8xUsbDevice instead.
     */
    public static boolean isKC501UsbDevice(UsbDevice dev) {
        return dev != null && dev.getProductId() == KC501_USB_PRODUCT_ID
                && dev.getVendorId() == KC501_USB_VENDOR_ID
                && dev.getDeviceSubclass() == KC501_USB_SUBCLASS;
    }

    public static boolean isKC100UsbDevice(UsbDevice dev) {
        return dev != null && dev.getProductId() == KC100_USB_PRODUCT_ID
                && dev.getVendorId() == KC100_USB_VENDOR_ID
                && dev.getDeviceSubclass() == KC100_USB_SUBCLASS;
    }

    public static boolean isEsp32UsbDevice(UsbDevice dev) {
        return dev != null
                && dev.getVendorId() == ESP32_USB_VENDOR_ID
                && dev.getProductId() == ESP32_USB_PRODUCT_ID
                && dev.getDeviceSubclass() == ESP32_USB_SUBCLASS;
    }

    /**
     * True for either a V301 or a V8X; a KC501, KC100, ESP32, M600 or TOYOTA device gives false.
     */
    public static boolean isVci(UsbDevice usbDevice) {
        return isV301UsbDevice(usbDevice) || isV8xUsbDevice(usbDevice);
    }

    public static boolean isV301UsbDevice(UsbDevice dev) {
        return dev != null && dev.getProductId() == V301_USB_PRODUCT_ID
                && dev.getVendorId() == V301_USB_VENDOR_ID
                && dev.getDeviceSubclass() == V301_USB_SUBCLASS;
    }

    /**
     * No subclass check here, so any device with these two IDs matches, whatever its class.
     */
    public static boolean isM600UsbDevice(UsbDevice dev) {
        return dev != null && dev.getProductId() == M600_USB_PRODUCT_ID
                && dev.getVendorId() == M600_USB_VENDOR_ID;
    }

    public static boolean isTOYOTAUsbDevice(UsbDevice dev) {
        return dev != null && dev.getProductId() == TOYOTA_USB_PRODUCT_ID
                && dev.getVendorId() == TOYOTA_USB_VENDOR_ID;
    }


    /**
     * Scans the interface's endpoints and reports whether both a bulk IN and a bulk OUT endpoint
     * exist among the addresses 0x84 and 0x2. The interface must not be null.
     */
    public static boolean findEndpointsV301(UsbInterface usbInterface) {
        UsbEndpoint mEpBulkIn = null;
        UsbEndpoint mEpBulkOut = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            // Endpoints at other addresses or of a non-bulk type are ignored. getDirection
            // reflects bit 7 of the address, so 0x84 is IN and 0x2 is OUT. If several endpoints
            // qualify, the last one seen in each direction is kept.
            if ((ep.getAddress() ==  0x84 || ep.getAddress() ==  0x2) && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                    mEpBulkIn = ep;
                else
                    mEpBulkOut = ep;
            }
        }

        // Both must be present: an interface that has only 0x84, for example, returns false.
        return !(mEpBulkIn == null || mEpBulkOut == null);
    }


}
