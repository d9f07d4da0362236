/*
 * Declares no fields, so an instance of this result carries no data.
 */
package com.draronex.dcloud.models;

public class CheckAppVersionServiceResult {
}
