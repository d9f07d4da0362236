/*
 * An empty class that declares no fields or methods of its own.
 */
package com.draronex.dcloud.models;

public class ActivateSubscriptionServiceResult {
}
