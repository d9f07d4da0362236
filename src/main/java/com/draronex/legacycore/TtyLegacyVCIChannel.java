/*
 * Serial VCI channel driven through static MyExport calls on comm 1. onOpen connects using the
 * channel name, makes comm 1 active and runs initializeVCI, which powers on an integrated VCI,
 * reads serial number and type from the box, may raise the link speed and sets up smart entry. For
 * an integrated VCI a failed initialization is retried once with the reboot flag inverted, and the
 * flag that worked is saved under SupportRebootVci for setSupportRebootVci to load next time.
 * Reads and writes return 0 here.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.ConnectState;
import com.ralmezo.platform.MyExport;

import java.util.HashMap;

public class TtyLegacyVCIChannel extends VCIChannelImpl {
	private static final String TAG = "DRARONEX debug";
	/**
	 * Keys looked up in the map returned by MyExport.initBox.
	 */
	private static final String VCI_KEY_VCISERIALNO = "VciSN";
	private static final String VCI_KEY_VCITYPE = "VciType";
	private static final String VCI_KEY_VCIMODEL = "VciModel";
	private static final String VCI_KEY_VCIBOOTVERSION = "BootVersion";

	/**
	 * May be null, which getVCIIntegrated reads as not integrated.
	 */
	private Boolean isVCIIntegrated;

	/**
	 * Stays null until setSupportRebootVci gets a Boolean back or onOpen sets it;
	 * powerOnIntegratedVCI treats null as false.
	 */
	private Boolean isSupportRebootVci;
	private String vciSerialNo;
	private int vciType;
	private boolean ignoreDownloadVci;

	public TtyLegacyVCIChannel(Context context) {
		super(context);
		setChannelType(1);
	}

	public TtyLegacyVCIChannel(Context context, String name) {
		this(context);
		setName(name);
	}

	public String getVciSerialNo() {
		return vciSerialNo;
	}

	@Override public int getVciType() {
		return vciType;
	}

	protected void setVciSerialNo(String vciSerialNo) {
		this.vciSerialNo = vciSerialNo;
	}

	@Override protected void setVciType(int vciType) {
		this.vciType = vciType;
	}

	public boolean getVCIIntegrated() {
		return isVCIIntegrated != null && isVCIIntegrated;
	}

	public void setVCIIntegrated(Boolean VCIIntegrated) {
		isVCIIntegrated = VCIIntegrated;
	}

	public Boolean isSupportRebootVci() {
		return isSupportRebootVci;
	}

	/**
	 * The profile value is passed as the default for the stored SupportRebootVci preference; the
	 * field is set only when a Boolean comes back, and a null argument leaves it unchanged.
	 */
	public void setSupportRebootVci(Boolean supportRebootVci) {
		if (supportRebootVci != null){
			Object isReboot = SharedPreferencesHelper.getInstance().get("SupportRebootVci",supportRebootVci.booleanValue());
			if(isReboot != null && isReboot instanceof Boolean){
				isSupportRebootVci = (boolean) isReboot;
			}
		}
	}

	public ConnectState getErrorState() {
		return MyExport.connectState;
	}

	@Override
	public boolean initializeVCIForDetectingAvailable() {
		// On failure the port is closed, the VCI powered off and a closed event posted, so callers
		// only need the false result.
		boolean success = initializeVCI();
		if (!success) {
			setState(false);
			onClose();
			postChannelClosed(false, new Exception("init vci failed when detection."));
		}
		return success;
	}

	private void initConnect() {
		// Reconnects only for an integrated VCI, right after initializeVCI has powered it on.
		if (getVCIIntegrated()) {
			String channelParameter = getName();
			// For example a name ttyS1 becomes ttyS1|NONE, while a name already ending in NONE is
			// used as is.
			if (!channelParameter.endsWith("NONE")) {
				channelParameter += "|NONE";
			}
			Log.d("tty", "initComm:" + channelParameter);
			boolean success = MyExport.initConnect(1, channelParameter);
			if (success)
				MyExport.setComm(1);
		}
	}

	@Override
	protected void onOpen() throws Exception {
		String channelParameter = getName();
		if (!channelParameter.endsWith("NONE")) {
			channelParameter += "|NONE";
		}
		Log.d("tty", "initComm:" + channelParameter);
		boolean flag = MyExport.initConnect(1, channelParameter);
		if (!flag) {
			// The port is closed and the VCI powered off before throwing, so no half-open
			// connection remains.
			onClose();
			throw new Exception("no vci channel found.");
		}

		MyExport.setComm(1);
		Log.d(TAG,">>>>>>>>The serial port is initialized.");

		boolean initializeVCISuccess = initializeVCI();
		if (!initializeVCISuccess) {
			boolean isSoftVCI = !getVCIIntegrated();
			Log.e(TAG,">>>>>>>>VCIIntegrated:" + getVCIIntegrated());

			// A non-integrated VCI gets no second attempt.
			if (isSoftVCI) {
				onClose();
				throw new Exception("can not initialize vci device.");
			}


			Log.d(TAG,">>>>>>>>Try init vci again, reversal parameter.");
			//重新初始化一次
			isSupportRebootVci = !Boolean.TRUE.equals(isSupportRebootVci);
			boolean secondTime = initializeVCI();
			if (!secondTime) {
				onClose();
				throw new Exception("can not initialize vci device.");
			}
			// Saves the reboot mode that worked so the next open starts with it.
			SharedPreferencesHelper.getInstance().put("SupportRebootVci",isSupportRebootVci);
			Log.e(TAG,">>>>>>>>Initialization succeeded");
			postChannelOpened();
		}else {
			Log.d("--->tty", "初始化串口成功。。。。。。。");
			SharedPreferencesHelper.getInstance().put("SupportRebootVci",isSupportRebootVci());
			postChannelOpened();
		}

	}

	@Override
	protected void onClose() {
		MyExport.closeComm(1);
		// Closing also powers off the VCI.
		DeviceCompat.powerOffVCI(getContext());
	}

	@Override
	public int read(byte[] bytes) {
		return 0;
	}

	@Override
	public int write(byte[] bytes, int offset, int count) {
		return 0;
	}

	@Override
	public void select() {
		MyExport.setComm(1);
	}

	private void powerOnIntegratedVCI(Context context) {
		if (DeviceCompat.isVCIIntegrated(context)) {
			DeviceCompat.powerOnVCI(context);
			// Waits 100 ms between power-on and reboot detection.
			MiscUtils.sleep(100);
			Log.d(TAG, "powerOnIntegratedVCI:" + isSupportRebootVci());
			DeviceCompat.rebootVCIAutoDetect(context, isSupportRebootVci() != null ? isSupportRebootVci() : false);
		}
	}

	public boolean isIgnoreDownloadVci() {
		return ignoreDownloadVci;
	}

	public void setIgnoreDownloadVci(boolean ignoreDownloadVci) {
		this.ignoreDownloadVci = ignoreDownloadVci;

	}

	@Override
	public boolean initializeVCI() {
		// Clears the shared connect state before each attempt.
		MyExport.clearConnectState();
		powerOnIntegratedVCI(getContext());

		Log.i(TAG, "是否忽略固件下载:" + isIgnoreDownloadVci());
		MyExport.ignoreDownloadVci(isIgnoreDownloadVci());
		initConnect();
		MyExport.shareCloseSmartEnter();
		boolean success = false;

		HashMap<String, String> map = MyExport.initBox();
		// Success needs a non-empty map; serial number and type are updated only when their keys
		// exist, otherwise earlier values stay.
		if (map != null && !map.isEmpty()) {
			success = true;
			if (map.containsKey(VCI_KEY_VCISERIALNO))
				vciSerialNo = map.get(VCI_KEY_VCISERIALNO);
			if (map.containsKey(VCI_KEY_VCITYPE)) {
				String vciTypeStr = map.get(VCI_KEY_VCITYPE);
				// An empty type becomes 0; a non-numeric value makes parseInt throw
				// NumberFormatException.
				if (TextUtils.isEmpty(vciTypeStr))
					vciTypeStr = "0";
				vciType = Integer.parseInt(vciTypeStr);
			}
			//获取VCI版本
			int version = MyExport.shareGetVciVersion();
			// The key is the type as two lowercase hex digits and only the low 16 bits of the
			// version are kept, e.g. type 10 with version 0x12345 is saved as key 0a, version
			// 0x2345.
			DeviceCompat.saveVciVersion(String.format("%02x", vciType), version & 0xffff);
		}
		// Speed switching is tried only on Android 10 PX30 devices with an integrated VCI.
		boolean isExtraSpeedSupport = (DeviceUtil.isAndroid10() && DeviceUtil.isPX30() && DeviceCompat.isVCIIntegrated(ContextHolder.getContext()));
		if(success && isExtraSpeedSupport){
			int speed = MyExport.shareGetVciMaxSpeed();
			Log.d(TAG, "shareGetVciMaxSpeed: "+speed);
			if(speed > 0){
				boolean isSwitchSuccess = MyExport.shareSwitchVciSpeed(speed);
				Log.d(TAG, "shareSwitchVciSpeed :" + isSwitchSuccess);
				// If the switch is refused, success stays true and the original speed is kept.
				if(isSwitchSuccess){
					String channelParameter = getName();
					if (!channelParameter.endsWith("NONE")) {
						channelParameter += "|NONE";
					}
					// For example a speed of 921600 gives ttyS1|NONE|921600.
					channelParameter = channelParameter +"|"+ speed;
					Log.d(TAG, "shareSwitchVciSpeed :" + channelParameter);
					boolean flag = MyExport.initConnect(1, channelParameter);
					if(flag){
						MiscUtils.sleep(20);
						// After 20 ms the type is re-read and masked to one byte; only 1 to 254
						// counts as success, so 0 or 0xff fails the whole initialization.
						int vci = MyExport.shareGetVciType()&0xff;
						Log.d(TAG, "shareSwitchVciSpeed vciType:" + vci);
						if(vci > 0 && vci < 0xff){
							success = true;
						}else{
							success = false;
						}
					}else{
						success = false;
					}
					Log.d(TAG, "shareSwitchVciSpeed res:" + success);
				}
			}
		}
		if (success) {
			Boolean diesel = ApplicationSettings.getInstance(getContext()).getApplicationProfile(true).getUserProfile().getDieselHybrid();
			// Reads as (diesel is true) or KT800DLITE: those devices get smart entry opened,
			// others get a one-shot entry when isSmartEnter is set, and otherwise smart entry is
			// closed.
			if (diesel != null && diesel || DeviceUtil.isKT800DLITE()) {
				boolean shareOpenSmartEnter = MyExport.shareOpenSmartEnter();
				if (shareOpenSmartEnter) {
					Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
				} else {
					Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
				}
			} else {
				if (MyExport.isSmartEnter()) {
					boolean shareSmartEnterOnce = MyExport.shareSmartEnterOnce();
					if (shareSmartEnterOnce) {
						Log.i("--->tty", "Opening intelligent access succeeded!!!!!!!!!!");
					} else {
						Log.e("--->tty", "Failed to enable intelligent access!!!!!!!!!!");
					}
				} else {
					MyExport.shareCloseSmartEnter();
					Log.e("--->tty", "Turn off intelligent entry。。。。。。。");
				}
			}
		}
		return success;
	}
}
