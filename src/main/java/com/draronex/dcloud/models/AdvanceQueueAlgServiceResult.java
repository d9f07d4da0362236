/*
 * Groups two empty static nested classes; neither declares any fields or methods.
 */
package com.draronex.dcloud.models;

public class AdvanceQueueAlgServiceResult {

    public static class VWPinStateResult {
    }

    public static class VWPinOrderResult {
    }
}
