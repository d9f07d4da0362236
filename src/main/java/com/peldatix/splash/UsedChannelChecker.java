/*
 * Checks at startup whether the device's stored channel is still the right one and reports the
 * outcome through a listener. The public checkUsedChannel reads the stored ChannelInfo and skips
 * network work for channels that need no check. Otherwise, when the network is up, it asks the
 * cloud auth service whether a change is needed; a change takes a change call followed by an ack
 * call, and only a confirmed ack writes the new channel to storage. The stored channel is then
 * read again, and its validity, not the service outcome, decides between onCheckCompleted and
 * onCheckError.
 */
package com.peldatix.splash;

import android.util.Log;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.result.CheckUsedChannelResult;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.channel.ChannelInfo;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationEnvironment;

/**
 * 功能描述：检查使用的通道
 */

public class UsedChannelChecker {
    protected static final String TAG = "UsedChannelChecker";

    /**
     * Supplies network state and the cloud service URI; the private network methods use it without
     * a null check, so they are only reached after the public method has seen it non-null with the
     * network available.
     */
    private ApplicationEnvironment environment;

    /**
     * May be null; every callback below is guarded.
     */
    private OnUsedChannelCheckListener checkListener;

    public UsedChannelChecker(ApplicationEnvironment environment,
                              OnUsedChannelCheckListener checkListener) {
        this.environment = environment;
        this.checkListener = checkListener;
    }

    /**
     * 开始检查使用的通道。
     */
    public void checkUsedChannel() {
        // onCheckStart fires before storage is read, so the listener sees a start even when the
        // OS-storage shortcut returns straight away.
        if (checkListener != null) {
            checkListener.onCheckStart();
        }

        // 读取存储的值
        ChannelInfo channelInfo = DeviceCompat.getChannelInfo();

        if (channelInfo != null) {
            Log.i(TAG, "check used channel start: " + channelInfo.type + "|"
                    + channelInfo.name + "|" + channelInfo.host);
        } else {
            Log.i(TAG, "check used channel start. (Channel Empty)");
        }

        // OS存储的通道，因为不需要网络校验，所以直接认为是成功的。
        if (channelInfo != null && channelInfo.isNoNeedCheckUsedChannel()) {
            if (checkListener != null) {
                checkListener.onCheckCompleted();
            }
            Log.i(TAG, "check used channel skip. (OS storage)");
            return;
        }

        // Stays null when there is no environment or no network, so onCheckError can receive a
        // null code.
        String check_error_code = null;

        // 有网络时才进行校验
        if (this.environment != null && this.environment.isNetworkAvailable()) {
            check_error_code = checkUsedChannel(channelInfo);
        }

        // 获取最新检查完的用于结果记录的通道信息
        channelInfo = DeviceCompat.getChannelInfo();

        // 通道信息无效时回调错误，否则认为检查完成
        if (channelInfo == null || !channelInfo.isValidStorage()) {
            // The error code only reaches the listener here: a valid re-read channel counts as
            // completed even when the private check returned CA8002.
            if (checkListener != null) {
                checkListener.onCheckError(check_error_code);
            }
        } else {
            if (checkListener != null) {
                checkListener.onCheckCompleted();
            }
        }
    }

    /**
     * Returns null only after initialising a channel that asks for it. Otherwise it returns
     * CS20001 for no result, CS plus the service ErrorCode on failure (ErrorCode 503 gives CS503),
     * CA8001 for an empty payload, and CA8002 on every other path, including a change that went
     * through.
     */
    private String checkUsedChannel(final ChannelInfo channelInfo) {

        // 抓取
        OperatingResult<CheckUsedChannelResult> result = new NetPadCloudAuthService(this.environment
                .getSettings().getModelProfile().getCloudPadServiceUri()).checkUsedChannel();

        if (result == null) {
            Log.i(TAG, "check used channel fail. (Result empty)");

            return "CS20001";
        }

        if (!result.isSuccess()) {
            Log.i(TAG, "check used channel fail. Error: " + result.ErrorCode);

            return "CS" + result.ErrorCode;
        }

        if (result.Result == null) {
            Log.i(TAG, "check used channel fail. (Data empty)");

            return "CA8001";
        }

        if (result.Result.isNeedChange()) {
            Log.i(TAG, "check used channel success. (Need change t)" + result.Result.getTargetChannelName());
        } else {
            Log.i(TAG, "check used channel success. (No need change)");
        }

        // 不需要切换通道，或切换通道失败
        if (!result.Result.isNeedChange() || !changeUsedChannel(result)) {
            // 需要初始化通道信息的情况
            if (channelInfo != null && channelInfo.isNeedInitChannelInfo()) {
                Log.i(TAG, "check used channel update " + channelInfo.name + "|" + channelInfo.host);

                // Reached when no change is needed or the change/ack failed; the short-circuit
                // means changeUsedChannel runs only when isNeedChange is true. The name and host
                // are kept and only the type is set to 2 before storing.
                channelInfo.type = 2;
                updateAndResetChannelInfo(channelInfo);
                return null;
            }

            Log.i(TAG, "check used channel update skip");
        }

        return "CA8002";
    }

    /**
     * Looks up the host for the target name, passing an empty default, and returns true only if
     * both the change call and the following ack return a result whose IsOK is set.
     */
    private boolean changeUsedChannel(final OperatingResult<CheckUsedChannelResult> checkResult) {
        if (checkResult == null || checkResult.Result == null) {
            return false;
        }

        // 需要切换通道的处理：调用change接口
        String target_channel_name = checkResult.Result.getTargetChannelName();
        String target_channel_host = DeviceCompat.getChannelHost(target_channel_name, "");
        OperatingResult<BooleanServiceResult> change_result = new NetPadCloudAuthService(this.environment
                .getSettings().getModelProfile().getCloudPadServiceUri()).changeUsedChannel(target_channel_host, target_channel_name);
        if (change_result == null) {
            Log.i(TAG, "change used channel fail. (Result empty)");
            return false;
        }
        if (!change_result.isSuccess()) {
            Log.i(TAG, "change used channel fail. Error: " + change_result.ErrorCode);
            return false;
        }
        if (change_result.Result == null) {
            Log.i(TAG, "change used channel fail. (Data empty)");
            return false;
        }
        if (!change_result.Result.IsOK) {
            Log.i(TAG, "change used channel fail. (Not OK)");
            return false;
        }
        Log.i(TAG, "change used channel success: " + target_channel_name + "|" + target_channel_host);

        // 仅change接口返回了成功，才需要继续处理ack
        return ackChangeUsedChannel(target_channel_name, target_channel_host);
    }

    /**
     * Storage is written only after the ack succeeds; any earlier failure returns false and leaves
     * the stored channel as it was.
     */
    private boolean ackChangeUsedChannel(final String targetChannelName, final String targetChannelHost) {

        OperatingResult<BooleanServiceResult> ack_result = new NetPadCloudAuthService(this.environment
                .getSettings().getModelProfile().getCloudPadServiceUri()).ackChangeUsedChannel(targetChannelHost, targetChannelName);
        if (ack_result == null) {
            Log.i(TAG, "ack change used channel fail. (Result empty)");
            return false;
        }
        if (!ack_result.isSuccess()) {
            Log.i(TAG, "ack change used channel fail. Error: " + ack_result.ErrorCode);
            return false;
        }
        if (ack_result.Result == null) {
            Log.i(TAG, "ack change used channel fail (Data empty)");
            return false;
        }
        if (!ack_result.Result.IsOK) {
            Log.i(TAG, "ack change used channel fail (Result false)");
            return false;
        }
        Log.i(TAG, "ack change used channel success: " + targetChannelName + "|" + targetChannelHost);

        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.type = 2;
        channelInfo.name = targetChannelName;
        channelInfo.host = targetChannelHost;

        Log.i(TAG, "ack change used channel success: " + channelInfo.name + "|" + channelInfo.host);

        // 切换成功的情况，更新通道使用情况，并重置APP内通道信息
        updateAndResetChannelInfo(channelInfo);
        return true;
    }

    /**
     * Updates storage first, then resets the host held by AppConstant; both writes go through
     * here, so the two are always changed together.
     */
    private void updateAndResetChannelInfo(final ChannelInfo channelInfo) {
        DeviceCompat.updateChannelInfo(channelInfo);
        AppConstant.resetChannelHost();
    }


    /**
     * Called synchronously on the caller's thread: onCheckStart first, then exactly one of
     * onCheckCompleted or onCheckError.
     */
    public interface OnUsedChannelCheckListener {
        void onCheckStart();

        void onCheckCompleted();

        void onCheckError(String errorCode);
    }
}
