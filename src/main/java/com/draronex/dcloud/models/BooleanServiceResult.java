/*
 * A service answer with one flag, IsOK, which is false until assigned.
 */
package com.draronex.dcloud.models;

public class BooleanServiceResult {
    public boolean IsOK;
}
