/*
 * Groups two empty nested PadCloudWebServiceParameter subtypes; the outer class itself holds
 * nothing.
 */
package com.draronex.dcloud.models;

public class AdvanceQueueAlgServiceParameter {

    public static class VWPinParameter extends PadCloudWebServiceParameter {
    }

    public static class VWPinStateParameter extends PadCloudWebServiceParameter {
    }
}
