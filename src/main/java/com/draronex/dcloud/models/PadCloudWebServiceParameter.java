package com.draronex.dcloud.models;

/** What every cloud service call carries: the session and the culture. */
public class PadCloudWebServiceParameter {
    public String SessionID;
    public String CultureInfo;
}
