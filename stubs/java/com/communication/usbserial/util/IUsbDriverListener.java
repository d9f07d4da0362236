// Stand-in for the vendor's USB-serial driver library (com.communication.usbserial): its listener.
package com.communication.usbserial.util;

import android.hardware.usb.UsbDevice;

public interface IUsbDriverListener {
    void onNewData(byte[] data);

    void onUsbConnected(UsbDevice usbDevice);

    void onUsbDisconnected();
}
