package com.draronex.settings;

/** The user's settings. */
public class UserProfile {

    private String culture = "en-US";
    private Boolean dieselHybrid;

    public String getCulture() {
        return culture;
    }

    public Boolean getDieselHybrid() {
        return dieselHybrid;
    }
}
