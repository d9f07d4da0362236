package com.draronex.appcore.log;

/** The app log report that goes to the cloud with an uploaded log pack. */
public class AppLogs {
    public String repGuid;
    public int logLevel;
    public String[] label;
    public String lang;
    public String uiVersion;
    public String firmwareVersion;
    public long generateTime;
    public long fileSize;
    public String filePath;
}
