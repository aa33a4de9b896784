package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of setting up the card reader. The status code is 0 on success.
 */
public interface DeviceSetupCallback {
    void done(Integer statusCode);
}
