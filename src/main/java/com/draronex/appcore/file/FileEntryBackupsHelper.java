package com.draronex.appcore.file;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;

/** Backs files up to the cloud's storage, under a store key and the device's serial number. */
public final class FileEntryBackupsHelper {

    private FileEntryBackupsHelper() {
    }

    /** The stored file's address, or null when the backup failed. */
    public static String backupFileEntry(String storeKey, String localFilePath) {
        ApplicationContext context = ApplicationContext.getApplicationContext();
        GetOSSAuthorizeParameter parameter = new GetOSSAuthorizeParameter();
        parameter.OSSFilePath = storeKey + "/" + DeviceCompat.getSerialNo(context.getContext()) + "/" + new File(localFilePath).getName();
        parameter.LocalFilePath = localFilePath;
        String padServiceUri = context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
        return new NetPadCloudAuthService(padServiceUri).backupFileEntry2OSS(parameter);
    }
}
