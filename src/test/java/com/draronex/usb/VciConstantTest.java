/*
 * Checks how VciConstant classifies USB devices from mocked vendor, product and subclass values.
 * Devices with the same vendor and product are told apart by subclass, and devices with the same
 * product by vendor. isVci accepts the V8x and V301 here but rejects the KC501 and M600, and every
 * predicate tested here rejects null. findEndpointsV301 is given interfaces built from mocked bulk
 * endpoints, and the result depends on endpoint address, not only direction.
 */
package com.draronex.usb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VciConstantTest {

    static UsbDevice device(int vendor, int product, int subclass) {
        UsbDevice dev = mock(UsbDevice.class);
        when(dev.getVendorId()).thenReturn(vendor);
        when(dev.getProductId()).thenReturn(product);
        when(dev.getDeviceSubclass()).thenReturn(subclass);
        return dev;
    }

    @Test
    public void subclassTellsV8xFromKc501() {
        // Only the subclass differs: 0x02 makes a V8x and 0x00 a KC501, and each is rejected by
        // the other check.
        UsbDevice v8x = device(0x0483, 0x5740, 0x02);
        UsbDevice kc501 = device(0x0483, 0x5740, 0x00);
        assertTrue(VciConstant.isV8xUsbDevice(v8x) && !VciConstant.isKC501UsbDevice(v8x));
        assertTrue(VciConstant.isKC501UsbDevice(kc501) && !VciConstant.isV8xUsbDevice(kc501));
        assertTrue(VciConstant.isVci(v8x));
        assertFalse(VciConstant.isVci(kc501));
    }

    @Test
    public void vendorTellsV301FromM600() {
        // Both share product 0x94; only the vendor decides V301 or M600.
        UsbDevice v301 = device(0x4844, 0x94, 0x02);
        UsbDevice m600 = device(0x1FC9, 0x94, 0x07);
        assertTrue(VciConstant.isV301UsbDevice(v301) && VciConstant.isVci(v301));
        assertFalse(VciConstant.isM600UsbDevice(v301));
        assertTrue(VciConstant.isM600UsbDevice(m600));
        assertFalse(VciConstant.isVci(m600));
    }

    @Test
    public void otherDevicesAndNull() {
        assertTrue(VciConstant.isKC100UsbDevice(device(0x1A86, 0x7523, 0)));
        assertTrue(VciConstant.isEsp32UsbDevice(device(0x303A, 0x4012, 0x02)));
        // The same vendor and product without subclass 0x02 is not an Esp32 device.
        assertFalse(VciConstant.isEsp32UsbDevice(device(0x303A, 0x4012, 0)));
        assertTrue(VciConstant.isTOYOTAUsbDevice(device(0x28E9, 0x18A, 9)));
        // Any one predicate accepting null would make this assertion fail.
        assertFalse(VciConstant.isVci(null) || VciConstant.isM600UsbDevice(null) || VciConstant.isKC501UsbDevice(null)
                || VciConstant.isKC100UsbDevice(null) || VciConstant.isEsp32UsbDevice(null) || VciConstant.isTOYOTAUsbDevice(null));
    }

    static UsbEndpoint endpoint(int address, int direction) {
        UsbEndpoint ep = mock(UsbEndpoint.class);
        when(ep.getAddress()).thenReturn(address);
        when(ep.getDirection()).thenReturn(direction);
        when(ep.getType()).thenReturn(UsbConstants.USB_ENDPOINT_XFER_BULK);
        return ep;
    }

    /**
     * Each endpoint is returned at its own index, and the count matches the number passed in.
     */
    static UsbInterface usbInterface(UsbEndpoint... endpoints) {
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(usbInterface.getEndpointCount()).thenReturn(endpoints.length);
        for (int i = 0; i < endpoints.length; i++) {
            when(usbInterface.getEndpoint(i)).thenReturn(endpoints[i]);
        }
        return usbInterface;
    }

    @Test
    public void v301NeedsBulkInAndOut() {
        // Both interfaces have a bulk in at 0x84; an out endpoint at 0x2 is accepted and one at
        // 0x3 is rejected.
        assertTrue(VciConstant.findEndpointsV301(usbInterface(endpoint(0x84, UsbConstants.USB_DIR_IN), endpoint(0x2, UsbConstants.USB_DIR_OUT))));
        assertFalse(VciConstant.findEndpointsV301(usbInterface(endpoint(0x84, UsbConstants.USB_DIR_IN), endpoint(0x3, UsbConstants.USB_DIR_OUT))));
    }
}
