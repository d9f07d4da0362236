/*
 * A login request: UserName and Password, plus the inherited session and culture fields.
 */
package com.draronex.dcloud.models;

public class LoginServiceParameter extends PadCloudWebServiceParameter {
    public String UserName;
    public String Password;
}
