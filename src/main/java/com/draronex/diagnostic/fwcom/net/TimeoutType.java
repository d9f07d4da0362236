package com.draronex.diagnostic.fwcom.net;

/** A call's connect and read timeout. */
public enum TimeoutType {
    T5S(5000);

    public final int millis;

    TimeoutType(int millis) {
        this.millis = millis;
    }
}
