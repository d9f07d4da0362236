package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.net.OkHttpUtil;
import com.draronex.diagnostic.fwcom.net.TimeoutType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Response;

/**
 * A cloud web service: a method call POSTs its parameter as JSON in the form field "parameters" to
 * the service address plus the method name; the answer is JSON wrapped in an XML string element.
 */
public abstract class NetPadCloudService {
    private static final String TAG = "NetPadCloudService";
    /** The error code of a call that got no answer. */
    public static final int NETWORK_ERROR = 20001;

    protected final String serviceUri;

    public NetPadCloudService(String serviceUri) {
        this.serviceUri = serviceUri;
    }

    protected <T> T doInvoke(String methodName, Object parameter, TypeReference<T> type, TimeoutType timeout) {
        return doInvoke(methodName, parameter, type, timeout.millis, timeout.millis);
    }

    /** Timeouts in ms, 0 = the default. No answer gives ErrorCode 20001; an unreadable one null. */
    @SuppressWarnings("unchecked")
    protected <T> T doInvoke(String methodName, Object parameter, TypeReference<T> type, int connectTimeout, int readTimeout) {
        String parameterString = NetPadCloudUpgradeService.getRequestParameterString(parameter);
        if (parameterString == null) {
            return null;
        }
        Map<String, String> body = new HashMap<>();
        body.put("parameters", parameterString);
        try (Response response = OkHttpUtil.getInstance().post(serviceUri + methodName, body, connectTimeout, readTimeout)) {
            String xml = response != null ? response.body().string() : null;
            if (TextUtils.isEmpty(xml)) {
                return (T) new OperatingResult<>(NETWORK_ERROR);
            }
            String json = getResponseStringFromXML(xml);
            return TextUtils.isEmpty(json) ? null : parseResponseResult(json, type);
        } catch (Exception e) {
            Log.w(TAG, methodName + " failed: " + e);
            return null;
        }
    }

    /** The text of the answer's XML element; null when it is no XML. */
    protected String getResponseStringFromXML(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getTextContent();
        } catch (Exception e) {
            Log.w(TAG, "answer is no XML: " + e);
            return null;
        }
    }

    protected <T> T parseResponseResult(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type);
    }

    /** The service's address on the vendor's test cloud. */
    protected abstract String getTestServiceUri();
}
