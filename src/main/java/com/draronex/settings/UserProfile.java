package com.draronex.settings;

/** The user's settings. */
public class UserProfile {

    private String culture = "en-US";

    public String getCulture() {
        return culture;
    }
}
