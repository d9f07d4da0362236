/*
 * Groups the payment answer types as static nested classes, none with fields.
 */
package com.draronex.dcloud.models;

public class PayServiceResult {

    public static class QueryPinPriceResult {
    }

    public static class GetPinQrcodeResult {
    }

    public static class GetTradeStateByQrcodeResult {
    }
}
