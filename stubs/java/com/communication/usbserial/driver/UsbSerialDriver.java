// Stand-in for the vendor's USB-serial driver library (com.communication.usbserial): the driver of
// one attached USB device, found through Android's UsbManager.
package com.communication.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialDriver {
    private final UsbDevice device;

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }
}
