package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of setting up the card reader, with its progress.
 */
public interface DeviceSetupWithProgressCallback {
    void setupProgress(int progress, int remaining);

    void done(Integer statusCode);
}
