package com.alnolix.mpos.sdk.callbacks;

/**
 * The card reader's serial number.
 */
public interface GetSerialNumberCallback {
    void done(Integer statusCode, String serialNumber);
}
