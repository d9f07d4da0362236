/*
 * An empty subtype of PadCloudWebServiceParameter; it adds no fields of its own.
 */
package com.draronex.dcloud.models;

public class ActivateSubscriptionServiceParameter extends PadCloudWebServiceParameter {
}
