/*
 * Bluetooth channel that opens an RFCOMM socket to the address held in its name, then reads and
 * writes its streams. onOpen fails when the adapter is missing or off, and tells listeners once
 * connected. The channel type starts at 2, and supportBle switches it between 2 and 4.
 */
package com.draronex.legacycore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;

import java.util.UUID;

/**
 * Bluetooth VCI channel to the device at the address in its name, over an RFCOMM serial-port
 * socket; type 2, or 4 where the model's VCI is a BLE one.
 */
public class BluetoothLegacyVCIChannel extends VCIChannelImpl {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private int vciType;

    public BluetoothLegacyVCIChannel(Context context, String name) {
        super(context);
        setName(name);
        setChannelType(2);
    }

    public void supportBle(boolean ble) {
        setChannelType(ble ? 4 : 2);
    }

    @Override
    protected void onOpen() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new Exception("bluetooth off.");
        }
        // The name must be a Bluetooth MAC address; getRemoteDevice rejects any other form with an
        // exception, which open turns into false.
        socket = adapter.getRemoteDevice(getName()).createRfcommSocketToServiceRecord(SPP_UUID);
        // Blocks until the link is up or throws, so listeners are told only after a real
        // connection.
        socket.connect();
        postChannelOpened();
    }

    @Override
    protected void onClose() {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getVciType() {
        return vciType;
    }

    @Override
    protected void setVciType(int vciType) {
        this.vciType = vciType;
    }

    @Override
    public boolean initializeVCI() {
        // Ready only while the socket exists and is still connected.
        return socket != null && socket.isConnected();
    }

    @Override
    public boolean initializeVCIForDetectingAvailable() {
        return initializeVCI();
    }

    @Override
    public void select() {
    }

    @Override
    public int read(byte[] bytes) {
        try {
            // End of stream gives -1, and so does any failure, so a -1 cannot tell the two apart.
            return socket.getInputStream().read(bytes);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int write(byte[] bytes, int offset, int size) {
        try {
            socket.getOutputStream().write(bytes, offset, size);
            // The whole slice is written or an exception is thrown, so success always reports
            // size.
            return size;
        } catch (Exception e) {
            return -1;
        }
    }
}
