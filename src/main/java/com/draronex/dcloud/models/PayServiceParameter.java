/*
 * Groups the payment request types as static nested classes. None of them adds a field to the
 * inherited SessionID and CultureInfo.
 */
package com.draronex.dcloud.models;

public class PayServiceParameter {

    public static class QueryPinPriceParameter extends PadCloudWebServiceParameter {
    }

    public static class GetPinQrcodeParameter extends PadCloudWebServiceParameter {
    }

    public static class BeginTradeParameter extends PadCloudWebServiceParameter {
    }

    public static class EndTradeParameter extends PadCloudWebServiceParameter {
    }
}
