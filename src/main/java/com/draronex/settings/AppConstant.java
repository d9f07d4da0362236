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
    private static Boolean isSupportCNDataStreamReport;
    private static String CHANNEL_HOST;

    public static boolean isSupportCNDataStreamReport() {
        // Computed once per process. The device model is matched case-insensitively against the
        // list above.
        if (isSupportCNDataStreamReport == null) {
            isSupportCNDataStreamReport = ArrayUtil.containsIgnoreCase(CNReportSupportShowDateStream, DeviceCompat.getModel(ContextHolder.getContext()));
        }
        return isSupportCNDataStreamReport != null && isSupportCNDataStreamReport;
    }


    public static void showSystemUpgrade() {
        // Acts only on Normal devices, and only when update.txt exists at the external storage
        // root.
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
        // Clearing first means the host is always re-read after resetChannelInfo, so it reflects
        // the refreshed channel.
        CHANNEL_HOST = null;
        DeviceCompat.resetChannelInfo();
        if (TextUtils.isEmpty(CHANNEL_HOST)) {
            CHANNEL_HOST = DeviceCompat.getChannelInfo().host;
        }
    }

    public static ModelProfile getCultureModelProfileUrl(ModelProfile modelProfile, String culture) {
        MiscUtils.reverseCulture(culture).equalsIgnoreCase("cn");
        String CHANEL_HOST = DeviceCompat.getChannelInfo().host + "/";
        modelProfile.setCloudPadServiceUri(CHANEL_HOST + "ps90svc/AuthService.asmx/");
        modelProfile.setCloudUpgradeServiceUri(CHANEL_HOST + "ugdsvc/UpgradeService.asmx/");
        modelProfile.setCloudCheckUIUri(CHANEL_HOST + "padgdsvc/");
        // These two setters are static, so they change the value for every ModelProfile, not just
        // the argument.
        ModelProfile.setVinDatabaseUri(CHANEL_HOST + "productsvc/vsearch/");
        ModelProfile.setEcuDataUri(CHANEL_HOST + "sharesvc/ECUData/");
        modelProfile.setCloudOSSServiceUri(CHANEL_HOST + "ecusvc/");
        modelProfile.setCloudLogServiceUri(CHANEL_HOST + "logsvc/");
        modelProfile.setCloudEcuDataBaseUri(CHANEL_HOST + "ecusvc/vinpic/upload");
        modelProfile.setDtcOnlineServiceUri(CHANEL_HOST + "ddatasvc/malCode/findCode");

        // Unlike the others, these two base URIs do not depend on the channel host.
        modelProfile.setStaticResourceBaseUri("https://downloads.example/");
        modelProfile.setCloudAppUpgradeUri(CHANEL_HOST + "productsvc/");
        modelProfile.setCloudOSSUploadBaseUri("http://assets-cdn.example/");
        String reqUrl = CHANEL_HOST + "padgdsvc/";
        // Resource requests and the VCI version check share one URI.
        modelProfile.setCloudResRequestUri(reqUrl);
        modelProfile.setVciCheckingVerUri(reqUrl);

        modelProfile.setIdmUrlHead(CHANEL_HOST + "diagviewsvc/index.html");
        modelProfile.setEmailSendUri(CHANEL_HOST + "utilssvc/");
        return modelProfile;
    }


}
