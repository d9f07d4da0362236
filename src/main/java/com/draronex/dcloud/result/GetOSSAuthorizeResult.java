package com.draronex.dcloud.result;

import java.util.HashMap;
import java.util.Map;

/** An upload address and the headers the upload must carry. */
public class GetOSSAuthorizeResult {
    public String Url;
    public Map<String, String> Headers;

    public Map<String, String> getHeaders() {
        return Headers != null ? Headers : new HashMap<>();
    }
}
