package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of configuring the reader's idle shutdown timeout. The status code is 0 on success.
 */
public interface ConfigureIdleShutdownTimeoutCallback {
    void done(Integer statusCode);
}
