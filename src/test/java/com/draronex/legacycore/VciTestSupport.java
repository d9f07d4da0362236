/*
 * Resets the app-wide state that the VCI tests share: the profile file, the settings singleton,
 * the UsbDeviceManager singleton and leftover detector loopers. It also builds Mockito USB devices
 * registered with the shadow UsbManager. Detector threads are found by the thread name
 * "VCIDetector". Idling their shadow loopers is how tests make a queued detection pass run on the
 * test thread. get and set reach private fields by reflection, including static ones when the
 * target is null.
 */
package com.draronex.legacycore;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A fresh app context and profile, USB devices for the shadows, the detector's thread. */
final class VciTestSupport {

    /** modelFields: the model profile's fields besides bleVCI (false), as JSON members. */
    static Context app(String modelFields) throws Exception {
        for (Looper looper : detectors()) { // earlier tests' detectors finish their pass and pass no more
            shadowOf(looper).idle();
            // After its pending work has run, each earlier looper is told to quit so it takes no
            // further work.
            looper.quitSafely();
        }
        Context app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // With "" the file is {"modelProfile":{"bleVCI":false},"userProfile":{}}; with fields, a
        // comma joins them to bleVCI. The next line clears ApplicationSettings' static instance so
        // getInstance reads this file again.
        Files.writeString(new File(app.getFilesDir(), "application_profile.json").toPath(),
                "{\"modelProfile\":{" + modelFields + (modelFields.isEmpty() ? "" : ",") + "\"bleVCI\":false},\"userProfile\":{}}");
        set(ApplicationSettings.class, null, "instance", null);
        // The manager is marked disconnected, its old device is closed, and it is then set up
        // again with the current context.
        UsbDeviceManager.getInstance().setDisConnected();
        UsbDeviceManager.getInstance().closeDevice();
        UsbDeviceManager.getInstance().init(app);
        return app;
    }

    /** A device with one interface holding a bulk in and a bulk out endpoint, attached. */
    static UsbDevice attach(int vendor, int product, int subclass, String name) {
        // Both endpoints are bulk: in at index 0, out at index 1.
        UsbEndpoint in = endpoint(UsbConstants.USB_DIR_IN), out = endpoint(UsbConstants.USB_DIR_OUT);
        UsbInterface intf = mock(UsbInterface.class);
        when(intf.getEndpointCount()).thenReturn(2);
        when(intf.getEndpoint(0)).thenReturn(in);
        when(intf.getEndpoint(1)).thenReturn(out);
        UsbDevice dev = mock(UsbDevice.class);
        when(dev.getVendorId()).thenReturn(vendor);
        when(dev.getProductId()).thenReturn(product);
        when(dev.getDeviceSubclass()).thenReturn(subclass);
        when(dev.getDeviceName()).thenReturn(name);
        when(dev.getInterfaceCount()).thenReturn(1);
        when(dev.getInterface(0)).thenReturn(intf);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The second argument grants permission for the device, so code under test can open it
        // without asking.
        shadowOf(manager).addOrUpdateUsbDevice(dev, true);
        return dev;
    }

    private static UsbEndpoint endpoint(int direction) {
        UsbEndpoint ep = mock(UsbEndpoint.class);
        when(ep.getType()).thenReturn(UsbConstants.USB_ENDPOINT_XFER_BULK);
        when(ep.getDirection()).thenReturn(direction);
        return ep;
    }

    /** Runs what the detectors' threads have queued. */
    static void idleDetectors() {
        for (Looper looper : detectors()) {
            shadowOf(looper).idle();
        }
    }

    private static List<Looper> detectors() {
        List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        // Only loopers whose thread is named VCIDetector are kept.
        loopers.removeIf(looper -> !"VCIDetector".equals(looper.getThread().getName()));
        return loopers;
    }

    static Object get(Class<?> cls, Object target, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        // setAccessible allows reading private fields; with a null target this reads a static
        // field.
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
