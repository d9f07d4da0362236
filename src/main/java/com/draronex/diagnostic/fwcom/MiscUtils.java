package com.draronex.diagnostic.fwcom;

public final class MiscUtils {

    private MiscUtils() {
    }

    /** The region part of a culture such as "zh-CN" ("CN"), or the culture itself without one. */
    public static String reverseCulture(String culture) {
        if (culture == null) {
            return "";
        }
        int dash = Math.max(culture.lastIndexOf('-'), culture.lastIndexOf('_'));
        return dash < 0 ? culture : culture.substring(dash + 1);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
