/*
 * Finds and opens a VCI link over a serial tty, Bluetooth (which also serves the BLE path) or USB.
 * The constructor registers the supported port types from the model profile and from whether the
 * VCI is integrated. Each detect method builds one cached channel, registers this detector as its
 * state listener, and returns the channel only once it is opened (USB can instead be just marked
 * open); null means nothing usable was found. onVCIChannelClosed detaches the channel type,
 * unregisters the listener and drops the cached reference so a later detect builds a fresh
 * channel. Socket and VDI socket detection always return null.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.vci.IVCIChannelStateListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.ApplicationSettings;
import com.draronex.usb.VciConstant;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;

public class LegacyVCIDetector extends VCIDetector implements IVCIChannelStateListener {
	private static final String TAG = "LegacyVCIDetector";
	private ApplicationSettings applicationSettings;
	private TtyLegacyVCIChannel ttyChannel;
    private BluetoothLegacyVCIChannel bluetoothChannel;
	private SocketLegacyVCIChannel socketChannel = null;
	private VDISocketLegacyVCIChannel vdisocketChannel =null;
	private USBLegacyVCIChannel usbChannel;
    private static final int BLUETOOTH_DETECT_INTERVAL = 5000;

	/**
	 * With an integrated VCI only port 16 is registered; otherwise 32 and 2 are always added, 8
	 * unless the device type is Wild, and 4 only when the model profile reports a BLE VCI.
	 */
	public LegacyVCIDetector(Context context, ApplicationSettings applicationSettings) {
		super(context, 0);
		this.applicationSettings = applicationSettings;

		boolean bleVCI = applicationSettings.getModelProfile().getBleVCI();
		boolean integratedVCI = DeviceCompat.isVCIIntegrated(context);
		addSupportPort(16);
		if (!integratedVCI) {
			addSupportPort(32);
			addSupportPort(2);

			if(DeviceCompat.getDeviceType(context) != DeviceCompat.DeviceType.Wild){
                	addSupportPort(8);
            }

			if (bleVCI) {
				addSupportPort(4);
			}
		}
	}

	/**
	 * Reads the same static MyExport state that TtyLegacyVCIChannel.getErrorState returns, so both
	 * report whatever MyExport last recorded.
	 */
	public ConnectState getConnectState() {
		return MyExport.connectState;
	}

	@Override
	protected VCIChannelImpl doTtyDetect(String tag) {
		// The tty channel is built once and reused; only onVCIChannelClosed sets it back to null.
		if (ttyChannel == null) {
			// A custom serial port from the model profile takes precedence, the parameter builder
			// is the fallback, and if both are empty no channel is created.
			String ttyChannelidentification = applicationSettings.getModelProfile().getCustomSerialPort();
			if (TextUtils.isEmpty(ttyChannelidentification)) {
				ttyChannelidentification = LegacyVCIChannelParameterBuilder.getTtyParameter(getContext());
				if (TextUtils.isEmpty(ttyChannelidentification)){
					return null;
				}
			}

			Log.d(TAG, ">>>>>>>>>>doTtyDetect:"+ttyChannelidentification);
			if (TextUtils.isEmpty(ttyChannelidentification))
				return null;

			ttyChannel = new TtyLegacyVCIChannel(getContext(), ttyChannelidentification);
			ttyChannel.setSupportRebootVci(applicationSettings.getApplicationProfile(false).getModelProfile().getSupportRebootVic());

			ttyChannel.setVCIIntegrated(applicationSettings.getApplicationProfile(false).getModelProfile().getVciIntegrated());
			ttyChannel.addStateListener(this);
		}

		// An already opened channel is made the active comm and re-initialized; on failure
		// initializeVCIForDetectingAvailable closes the port and posts a channel-closed event
		// before null is returned.
		if (ttyChannel.isOpened()) {
			MyExport.setComm(1);
			if (!ttyChannel.initializeVCIForDetectingAvailable())
				return null;

			return ttyChannel;
		}

		// A failed open keeps the cached channel, so the next call retries open on the same
		// object.
		boolean success = ttyChannel.open();
		return success ? ttyChannel : null;
	}

	@Override
	protected VCIChannelImpl doBLEDetect(String tag) {
		// BLE reuses the Bluetooth channel; whether it talks BLE depends on the supportBle flag
		// set from the model profile.
		return doBTDetect(tag);
	}

	@Override
	protected VCIChannelImpl doBTDetect(String tag) {
		// The Bluetooth target is re-read on every call so a changed device is picked up: an open
		// channel to another name is closed and replaced, a closed one is just renamed.
		if (bluetoothChannel == null) {
			String bluetoothChannelidentification = LegacyVCIChannelParameterBuilder.getBluetoothParameter(getContext(), applicationSettings);
			if (TextUtils.isEmpty(bluetoothChannelidentification))
				return null;

			bluetoothChannel = new BluetoothLegacyVCIChannel(getContext(), bluetoothChannelidentification);
			Boolean bleVCI = applicationSettings.getModelProfile().getBleVCI();
			// A null BLE flag in the profile counts as false.
			bluetoothChannel.supportBle(bleVCI == null ? false : bleVCI);
			bluetoothChannel.addStateListener(this);
		} else {
			String bluetoothChannelidentification = LegacyVCIChannelParameterBuilder.getBluetoothParameter(getContext(), applicationSettings);
			if (!TextUtils.isEmpty(bluetoothChannelidentification)) {
				try {
					if (!bluetoothChannelidentification.equals(bluetoothChannel.getName())) {
						if (bluetoothChannel.isOpened()) {
							bluetoothChannel.close();
							bluetoothChannel = null;

							bluetoothChannel = new BluetoothLegacyVCIChannel(getContext(), bluetoothChannelidentification);
							Boolean bleVCI = applicationSettings.getModelProfile().getBleVCI();
							bluetoothChannel.supportBle(bleVCI == null ? false : bleVCI);
							bluetoothChannel.addStateListener(this);
						} else {
							bluetoothChannel.setName(bluetoothChannelidentification);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		}

		if (bluetoothChannel == null)
			return null;

		if (bluetoothChannel.isOpened())
			return bluetoothChannel;

		boolean success = bluetoothChannel.open();
		return success ? bluetoothChannel : null;
	}

	@Override
	protected VCIChannelImpl doSockDetectEx(String tag) {
		return null;
	}

	@Override
	protected VCIChannelImpl doVDISockDetect(String tag) {
		return null;	}

	@Override
	public boolean doCheckUSB() {
		UsbDevice usbDevice = UsbDeviceManager.getInstance().getUsbDevice();
		if (usbDevice == null)
			return false;
		if (VciConstant.isM600UsbDevice(usbDevice)){
			Log.d(TAG, "doCheckUSB: M600 USB device found,start create M600LegacyVCIChannel");
			detectUsbM600();
		}
		return true;
	}

	@Override
	protected VCIChannelImpl doUSBDetect(String tag) {
		// Defaults to an initialized VCI, so the channel goes through a full open.
		return doUSBDetect(tag, true);
	}

	@Override
	protected VCIChannelImpl doUSBDetect(String tag, boolean initialized) {
		// Channel type 8 is the plain USBLegacyVCIChannel case in the three-argument overload.
		return doUSBDetect(tag, initialized, 8);
	}

	@Override
	protected VCIChannelImpl doUSBDetect(String tag, boolean vciInitialized, int vciChannelType) {
		UsbDevice usbDevice;
		// Type 16 is the channel type M600LegacyVCIChannel sets, so the M600 device is looked up
		// instead of the generic one.
		if (vciChannelType == 16) {
			usbDevice = UsbDeviceManager.getInstance().getM600UsbDevice();
		} else
			usbDevice = UsbDeviceManager.getInstance().getUsbDevice();
		if (usbDevice == null) {
			Log.e("---->", ">>>>>>>>> The usb not connected  ");
			return null;
		}
		if (!VciConstant.isVci(usbDevice) && !VciConstant.isM600UsbDevice(usbDevice)) {
			Log.e(TAG, "ERROR:detect usb, usb is not vci device...");
			return null;
		}

		// A channel of the requested type already in the available list is reused; the cast also
		// fits M600 channels because they extend USBLegacyVCIChannel.
		usbChannel = (USBLegacyVCIChannel) findAvailableChannel(vciChannelType);
		if (usbChannel == null) {
			// Any type other than 8 creates an M600 channel.
			usbChannel = vciChannelType == 8 ?
					new USBLegacyVCIChannel(getContext(), tag) : new M600LegacyVCIChannel(getContext(), tag);
		}
		// The listener is added on every call, including for a reused channel.
		usbChannel.addStateListener(this);

		if (usbChannel.isOpened()) {
			usbChannel.select();
			return usbChannel;
		}

		// When the VCI is not to be initialized, the channel is only flagged open and selected,
		// without calling open().
		if (!vciInitialized) {
			usbChannel.setStateOpen(true);
			usbChannel.select();
			return usbChannel;
		}

		if (usbChannel.open())
			return usbChannel;

		// A failed open drops the reference so the next call builds or looks up a channel again.
		usbChannel = null;
		return null;
	}

	@Override
	public void onVCIChannelOpened(VCIChannelImpl source) {

	}

	@Override
	public void onVCIChannelClosed(VCIChannelImpl source, VCIDevice.ChannelCloseReason reason) {
		//取消通道分配
		vciDetached(source.getChannelType());
		// The M600 check must precede the USB check: M600LegacyVCIChannel extends
		// USBLegacyVCIChannel and would otherwise take the USB branch.
		if (source instanceof BluetoothLegacyVCIChannel) {
			source.removeStateListener(this);
			bluetoothChannel = null;
			bluetoothAvailable();
		} else if (source instanceof M600LegacyVCIChannel) {
			source.removeStateListener(this);
			// Removing it from the available list keeps findAvailableChannel from handing back the
			// closed M600 channel.
			getAvailableChannels().remove(source);

		} else if (source instanceof USBLegacyVCIChannel) {
			source.removeStateListener(this);
			usbChannel = null;
		} else if (source instanceof SocketLegacyVCIChannel) {
			source.removeStateListener(this);
		} else if (source instanceof TtyLegacyVCIChannel) {
			source.removeStateListener(this);
			ttyChannel = null;
		}
	}
}
