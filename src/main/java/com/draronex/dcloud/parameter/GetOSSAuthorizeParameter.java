package com.draronex.dcloud.parameter;

import com.draronex.dcloud.NetPadCloudUpgradeService;

/** A file to back up: where it goes in the cloud's storage and where it lies on the device. */
public class GetOSSAuthorizeParameter {
    public String OSSFilePath;
    public String LocalFilePath;

    /** The JSON that the cloud is asked with. */
    @Override
    public String toString() {
        return NetPadCloudUpgradeService.getRequestParameterString(this);
    }
}
