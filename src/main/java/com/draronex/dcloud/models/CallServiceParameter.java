package com.draronex.dcloud.models;

/** A call that the cloud passes on to one of its inner services (ServiceName, at the path Invoke). */
public class CallServiceParameter extends PadCloudWebServiceParameter {
    public String ServiceName;
    public String Invoke;
    public String ContentType;
    public String Content;
}
