package com.peldatix;

import com.alibaba.fastjson.JSON;

/** An event for the main page: where it comes from and its data, as the JSON the page reads. */
public class JavascriptEvent {

    private String from;
    private Object data;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
