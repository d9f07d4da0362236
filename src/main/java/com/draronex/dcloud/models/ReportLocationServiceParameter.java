/*
 * Adds no fields: it carries only the inherited SessionID and CultureInfo.
 */
package com.draronex.dcloud.models;

public class ReportLocationServiceParameter extends PadCloudWebServiceParameter {
}
