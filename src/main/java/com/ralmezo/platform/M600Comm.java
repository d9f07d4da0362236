/*
 * Static bridge to a USB serial device and the native "vcicomm" library, with all state held in
 * static fields. connect opens the device found by product and vendor ID and registers a listener
 * that pushes each incoming byte onto a shared queue, which getData and getBytes drain. initM600
 * calls the native initComm only after connect succeeds. On disconnect the init flag is cleared
 * and, 4 seconds later on a background handler thread, closeComm runs and the state listener gets
 * state 1; a reconnect within that time cancels the pending task. close shuts the prober and stops
 * the thread.
 */
package com.ralmezo.platform;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.communication.usbserial.driver.UsbSerialDriver;
import com.communication.usbserial.driver.UsbSerialProber;
import com.communication.usbserial.util.IUsbDriverListener;
import com.orhanobut.logger.Logger;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.usb.VciConstant;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class M600Comm {
    private static final String TAG = "M600Comm";
    /**
     * Filled on the USB callback side and drained by getData and getBytes; it is unbounded and is
     * emptied only by reads or clearBuffer.
     */
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
    private static UsbSerialProber prober = null;
    private static IClientStateListener stateListener = null;
    private static Handler handler = null;
    private static HandlerThread handlerThread = null;
    /**
     * Set true only after initComm returns; cleared on USB disconnect but not by close.
     */
    private static AtomicBoolean isInitM600 = new AtomicBoolean(false);

    static { System.loadLibrary("vcicomm"); }

    public native static void initComm(String key);
    public native static void closeComm();

    public static void setStateListener(IClientStateListener listener) {
        stateListener = listener;
    }

    /**
     * 初始化M600
     * @return 初始化是否成功
     */
    public static boolean initM600(String initKey) {
        if (connect(initKey)) {
            Logger.i("M600 start call initComm", TAG);
            initComm(initKey);
            Logger.i("M600 call initComm finish", TAG);
            isInitM600.set(true);
            return true;
        }
        return false;
    }

    public static boolean getInitM600State() {
        return isInitM600.get();
    }

    /**
     * The first call creates the thread and handler. Later calls cancel a pending disabled task,
     * so a reconnect within 4 seconds prevents closeComm and the state-1 report.
     */
    public static void initHandlerThread() {
        if (null == handlerThread) {
            handlerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } else {
            Log.d(TAG, "M600 initHandlerThread removeCallbacks");
            handler.removeCallbacks(usbDeviceDisabledRunnable);
        }
    }

    // 使用Lambda表达式
    private static Runnable usbDeviceDisabledRunnable = () -> handleUsbDeviceDisabled();

    private static void handleUsbDeviceDisabled() {
        Log.d(TAG, "M600 handleUsbDeviceDisabled");
        closeComm();
        if (stateListener != null) {
            stateListener.onDeviceState(1, new IOException("UsbDevice disabled"));
        }
    }

    private static IUsbDriverListener sublistener = new IUsbDriverListener() {
        @Override
        public void onNewData(byte[] data) {
            if (null == data || data.length == 0) return;
            for (int i = 0; i < data.length; i++) {
                mQueue.offer(data[i]);
            }
        }

        @Override
        public void onUsbConnected(UsbDevice usbDevice) {
            if (stateListener != null) {
               // State 0 with no error reports a connected device; the delayed disabled task
               // reports state 1.
               stateListener.onDeviceState(0, null);
            }
        }

        @Override
        public void onUsbDisconnected() {
            Log.d(TAG, "M600 disconnect !!!!!!!!!!!!!!!!!!!!!!!!!!!");
            isInitM600.set(false);
            if (handler != null) {
                // While handler is null, before any successful connect or after close, no disabled
                // task is scheduled and no state is reported.
                handler.postDelayed(usbDeviceDisabledRunnable, 4000);
            }
        }
    };


    public static boolean connect(String initKey) {
        // An open prober is released before being replaced, so at most one stays open.
        if (null != prober && prober.isOpen()) {
            prober.release();
        }
        Log.d(TAG, "M600 connect address=" + initKey);
        prober = new UsbSerialProber(ContextHolder.getContext());
        UsbSerialDriver driver = prober.findDriver(VciConstant.M600_USB_PRODUCT_ID, VciConstant.M600_USB_VENDOR_ID);
        if (driver == null) {
            Log.e(TAG, "ERROR:M600 device not found!");
            return false;
        }
        boolean openResult = prober.open(driver);
        if (!openResult) {
            Log.e(TAG, "ERROR:M600 device open failed!");
            return false;
        } else {
            // The line settings, DTR and listener are applied before asyncReceive starts
            // delivering data to the queue.
            prober.setParameters(115200, 8, 1, 0);
            prober.setDTR(true);
            prober.addUsbDriverListener(sublistener);
            prober.asyncReceive();
        }

        // The handler thread is set up only after a successful open.
        initHandlerThread();
        return true;
    }

    public static boolean sendData(byte[] data) {
        if (null == prober || !prober.isOpen()) {
            Log.e(TAG,"ERROR:M600 device not connected!");
            return false;
        }

        try {
            // Success means the write returned the full length within the 3000 ms timeout; an
            // IOException also yields false.
            boolean result = (prober.write(data, 3000) == data.length);
            if (!result) {
                Log.e(TAG, "ERROR:M600 device write failed!");
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static char getData() {
        // 0xFFFF marks an empty queue; real bytes come back as 0 to 255.
        if(mQueue.isEmpty())
            return 0xFFFF;

        int tmp = mQueue.poll();
        // Bytes are signed, so -1 is returned as 255.
        if(tmp < 0)
            tmp += 256;
        return (char) tmp;
    }

    /**
     * Returns -1 when not open. Otherwise it polls the queue until len bytes are copied or timeout
     * ms pass, so it can return fewer than len, or 0 when nothing arrived.
     */
    public static int getBytes(byte[] data, int len, int timeout) {
        if(null == prober || !prober.isOpen()) {
            return -1;
        }
        long start = System.currentTimeMillis();
        Logger.i("%s getBytes start len="+len + ",timeout:" + timeout, TAG);
        int realIndex = 0;
        while (System.currentTimeMillis() - start < timeout) {
            if(realIndex >= len) {
                break;
            }
            if(mQueue.isEmpty()) {
                continue;
            }
            data[realIndex] = mQueue.poll();
            if(data[realIndex] < 0) {
                data[realIndex] += 256;
            }
            realIndex++;
        }
        // Received bytes are logged in hex only when at least one arrived.
        if (realIndex > 0) logs(data, "getBytes->M600", realIndex);
        Logger.i("%s getBytes end realIndex="+realIndex, TAG);
        return realIndex;
    }

    public static void clearBuffer() {
        mQueue.clear();
    }

    public static boolean isConnected() {
        return null != prober && prober.isOpen();
    }
    /**
     * The prober is closed but not set to null, so isConnected then depends on isOpen.
     */
    public static synchronized void close() {
        if (null != prober) {
            prober.close();
        }
        Log.d(TAG, "M600 close");

        if (null != handlerThread) {
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }
    }

    private static void logs(byte[] data,String tag, int len) {
        if (data != null && data.length > 0) {
            // Three characters per byte are reserved; only the first len bytes are written, for
            // example 0x0A as "0A ".
            StringBuilder s = new StringBuilder(data.length * 3);
            for(int i=0;i<len;i++){
                byte d = data[i];
                s.append(String.format(Locale.ENGLISH, "%02X ", d & 0xFF));
            }

            android.util.Log.d(tag, s.toString());
        }
    }
}
