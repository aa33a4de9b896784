package com.alnolix.mpos.sdk.callbacks;

/**
 * Whether the card reader needs a setup.
 */
public interface CheckDeviceSetupCallback {
    void done(Integer statusCode, Boolean setupRequired);
}
