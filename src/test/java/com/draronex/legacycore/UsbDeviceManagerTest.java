/*
 * Tests the UsbDeviceManager singleton with a KC501 attached to the shadow UsbManager. setUp
 * resets the app and the manager through VciTestSupport.app, attaches the device and sets a mock
 * state listener. connect("") must then succeed and report state 0. The write tests swap a Mockito
 * spy into the manager's private kc501Device field, so batchwrite's calls to the device can be
 * counted and stubbed. The detach test sends the system broadcast and checks that both receivers
 * and the listener hear of it.
 */
package com.draronex.legacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceManagerTest {
    /**
     * getInstance returns the same manager in every test, which is why VciTestSupport.app
     * disconnects, closes and re-inits it each time.
     */
    private final UsbDeviceManager manager = UsbDeviceManager.getInstance();
    private final IClientStateListener listener = mock(IClientStateListener.class);
    private Context app;
    private UsbDevice kc501;

    @Before
    public void setUp() throws Exception {
        app = VciTestSupport.app("");
        // Vendor 0x0483, product 0x5740 with subclass 0 is classed as a KC501 (see VciTestSupport
        // and VciConstantTest).
        kc501 = VciTestSupport.attach(0x0483, 0x5740, 0, "/dev/bus/usb/001/003");
        manager.setClientStateListener(listener);
        assertTrue(manager.connect(""));
        verify(listener).onDeviceState(0, null);
    }

    private KC501DeviceEx spyDevice() throws Exception {
        KC501DeviceEx device = spy(manager.getKc501Device());
        // batchwrite reaches the device through this field, so without the swap the spy would see
        // no calls.
        VciTestSupport.set(UsbDeviceManager.class, manager, "kc501Device", device);
        return device;
    }

    @Test
    public void connectedKc501TakesFortyThousandBytesInThreeChunks() throws Exception {
        KC501DeviceEx device = spyDevice();
        // The spy holds the same private connection as the real device, so its shadow exposes what
        // the writes sent.
        UsbDeviceConnection conn = (UsbDeviceConnection) VciTestSupport.get(KC501DeviceEx.class, device, "connection");
        InputStream out = Shadows.shadowOf(conn).getOutgoingDataStream();
        AtomicInteger received = new AtomicInteger();
        // Reads the outgoing stream on another thread while batchwrite runs, stopping at 40000
        // bytes or at end of stream.
        Thread drain = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; received.get() < 40000 && (n = out.read(buf)) > 0; ) received.addAndGet(n);
            } catch (Exception ignored) {
            }
        });
        drain.start();

        assertTrue(manager.batchwrite(new byte[40000]));
        // The 5 s limit keeps a stalled drain from hanging the test.
        drain.join(5000);
        assertEquals(40000, received.get());
        ArgumentCaptor<Integer> sizes = ArgumentCaptor.forClass(Integer.class);
        verify(device, times(3)).write(any(), eq(0), sizes.capture(), eq(1000));
        // 40000 bytes split into 16384-byte chunks gives 16384 + 16384 = 32768, then 7232 left.
        // Every call passes offset 0 and timeout 1000.
        assertEquals(List.of(16384, 16384, 7232), sizes.getAllValues());
    }

    @Test
    public void batchwriteStopsAtTheFirstFailedChunk() throws Exception {
        KC501DeviceEx device = spyDevice();
        // The first chunk succeeds and the second fails.
        doReturn(true).doReturn(false).when(device).write(any(), anyInt(), anyInt(), anyInt());
        assertFalse(manager.batchwrite(new byte[40000]));
        // Only two writes happen, so the third chunk is never attempted after the failure.
        verify(device, times(2)).write(any(), anyInt(), anyInt(), anyInt());
    }

    @Test
    public void detachReachesReceiversAndTheListener() {
        UsbDeviceProvider.IUsbDeviceReceiver receiver = mock(UsbDeviceProvider.IUsbDeviceReceiver.class);
        manager.addListener(receiver);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, kc501));
        // The detach broadcast is delivered on the main looper; idling it runs the manager's
        // receiver.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        verify(receiver).onUsbDeviceDisabled(any(), eq(kc501));
        // Detach reports state 1, where connect in setUp reported 0, and leaves the manager
        // disconnected.
        verify(listener).onDeviceState(1, null);
        assertFalse(manager.isConnected());
        // The singleton would keep the receiver for later tests, so it is removed.
        manager.removeListener(receiver);
    }
}
