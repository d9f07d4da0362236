/*
 * A login answer holding only SessionID, which is null until assigned.
 */
package com.draronex.dcloud.models;

public class LoginServiceResult {
    public String SessionID;
}
