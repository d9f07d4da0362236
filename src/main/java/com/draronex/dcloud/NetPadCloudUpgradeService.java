package com.draronex.dcloud;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

/** The upgrade service; here only how a call's parameter is written. */
public class NetPadCloudUpgradeService {

    /**
     * A string goes as it is (already JSON or encrypted), anything else as the JSON of its fields,
     * named as they are written (the service's names); null for none.
     */
    public static String getRequestParameterString(Object parameter) {
        if (parameter == null) {
            return null;
        }
        return parameter instanceof String ? (String) parameter : JSON.toJSONString(parameter, JSONWriter.Feature.FieldBased);
    }
}
