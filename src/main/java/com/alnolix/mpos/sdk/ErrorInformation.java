package com.alnolix.mpos.sdk;

/**
 * Why a request failed: its status code (see TransactionResponseCode) and a message.
 */
public class ErrorInformation {

    private final Integer errorCode;
    private final String errorMessage;

    public ErrorInformation(Integer errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
