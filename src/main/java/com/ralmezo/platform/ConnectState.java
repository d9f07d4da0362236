package com.ralmezo.platform;

/** The engine's last connection error: code 0 when none. */
public class ConnectState {
    public int code;
    public String message;
}
