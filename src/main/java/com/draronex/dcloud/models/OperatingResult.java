package com.draronex.dcloud.models;

/** A cloud call's answer: ErrorCode 0 and the Result, or the error. */
public class OperatingResult<T> {
    public int ErrorCode;
    public T Result;

    public OperatingResult() {
    }

    public OperatingResult(int errorCode) {
        this.ErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return ErrorCode == 0;
    }
}
