package com.draronex.diagnostic.fwcom.net;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** HTTP on okhttp3: form posts to the cloud, and file uploads (PUT) to an address with its headers. */
public class OkHttpUtil {
    private static final String TAG = "OkHttpUtil";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static OkHttpUtil instance;

    private String url;
    private final Map<String, String> headers = new HashMap<>();

    public static synchronized OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    /** A new request: set its url and headers, then send it. */
    public static OkHttpUtil build() {
        return new OkHttpUtil();
    }

    public OkHttpUtil url(String url) {
        this.url = url;
        return this;
    }

    public OkHttpUtil addHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    /** PUTs the file to the url with the headers; true when the server took it. */
    public boolean putOSSFile(File file) {
        Request.Builder request = new Request.Builder().url(url).put(RequestBody.create(file, (MediaType) null));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "put " + url + " failed: " + e);
            return false;
        }
    }

    /** POSTs the form with the default timeouts; null when the server cannot be reached. */
    public Response post(String url, Map<String, String> params) {
        return post(url, params, 0, 0);
    }

    /** As {@link #post(String, Map)}, with timeouts in ms (0 = the default). */
    public Response post(String url, Map<String, String> params, int connectTimeout, int readTimeout) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        OkHttpClient.Builder client = CLIENT.newBuilder();
        if (connectTimeout > 0) {
            client.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            client.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        try {
            return client.build().newCall(new Request.Builder().url(url).post(form.build()).build()).execute();
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "post " + url + " failed: " + e);
            return null;
        }
    }
}
