/*
 * Holds fixed feature flags and builds the network endpoints the app uses. The Chinese data-stream
 * report check matches the device model against two model names once and caches the result.
 * showSystemUpgrade sends an OTA-status broadcast when update.txt exists on external storage and
 * the device type is Normal. getCultureModelProfileUrl fills a ModelProfile with URIs made by
 * adding fixed service paths to the channel host from DeviceCompat.
 */
package com.draronex.settings;

import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.File;

public final class AppConstant {

    public static final boolean isSupportedOpenSystemSetting = true;
    public static final boolean isSupportedVinVehicleYearShow = false;
    public static final boolean isSupportedShowSystemUpgrade = true;

    private static final String[] CNReportSupportShowDateStream = {"TDS810", "TDS860"};
    /**
     * A null Boolean means the check has not run yet.
     */
    private static Boolean isSupportCNDataStreamReport;
    private static String CHANNEL_HOST;

    public static boolean isSupportCNDataStreamReport() {
        if (isSupportCNDataStreamReport == null) {
            // Compares the model name without regard to case, and runs only on the first call.
            isSupportCNDataStreamReport = ArrayUtil.containsIgnoreCase(CNReportSupportShowDateStream, DeviceCompat.getModel(ContextHolder.getContext()));
        }
        return isSupportCNDataStreamReport != null && isSupportCNDataStreamReport;
    }


    public static void showSystemUpgrade() {
        if (DeviceCompat.getDeviceType(ContextHolder.getContext()) == DeviceCompat.DeviceType.Normal) {
            String f = Environment.getExternalStorageDirectory().getPath() + File.separator + "update.txt";
            if (new File(f).exists()) {
                Intent intent = new Intent();
                intent.setAction("com.android.draronex.otastatus");
                ContextHolder.getContext().sendBroadcast(intent);
            }
        }
    }

    public static ModelProfile getCultureModelProfileUrl(String culture) {
        return getCultureModelProfileUrl(new ModelProfile(), culture);
    }

    public static void resetChannelHost() {
        CHANNEL_HOST = null;
        // After the channel info is reset, the host is read again from DeviceCompat, so
        // CHANNEL_HOST always holds the refreshed value.
        DeviceCompat.resetChannelInfo();
        if (TextUtils.isEmpty(CHANNEL_HOST)) {
            CHANNEL_HOST = DeviceCompat.getChannelInfo().host;
        }
    }

    public static ModelProfile getCultureModelProfileUrl(ModelProfile modelProfile, String culture) {
        MiscUtils.reverseCulture(culture).equalsIgnoreCase("cn");
        String channelHost = DeviceCompat.getChannelInfo().host + "/";
        modelProfile.setCloudPadServiceUri(channelHost + "ps90svc/AuthService.asmx/");
        modelProfile.setCloudUpgradeServiceUri(channelHost + "ugdsvc/UpgradeService.asmx/");
        modelProfile.setCloudCheckUIUri(channelHost + "padgdsvc/");
        // These two are static setters, so they change the VIN and ECU data URIs for ModelProfile
        // as a whole, not only for the instance passed in.
        ModelProfile.setVinDatabaseUri(channelHost + "productsvc/vsearch/");
        ModelProfile.setEcuDataUri(channelHost + "sharesvc/ECUData/");
        modelProfile.setCloudOSSServiceUri(channelHost + "ecusvc/");
        modelProfile.setCloudLogServiceUri(channelHost + "logsvc/");
        modelProfile.setCloudEcuDataBaseUri(channelHost + "ecusvc/vinpic/upload");
        modelProfile.setDtcOnlineServiceUri(channelHost + "ddatasvc/malCode/findCode");

        // These two base URIs are fixed and do not depend on the channel host.
        modelProfile.setStaticResourceBaseUri("https://downloads.example/");
        modelProfile.setCloudAppUpgradeUri(channelHost + "productsvc/");
        modelProfile.setCloudOSSUploadBaseUri("http://assets-cdn.example/");
        // The same padgdsvc URI serves resource requests, VCI version checks and the check-UI URI.
        String reqUrl = channelHost + "padgdsvc/";
        modelProfile.setCloudResRequestUri(reqUrl);
        modelProfile.setVciCheckingVerUri(reqUrl);

        modelProfile.setIdmUrlHead(channelHost + "diagviewsvc/index.html");
        modelProfile.setEmailSendUri(channelHost + "utilssvc/");
        return modelProfile;
    }


}
