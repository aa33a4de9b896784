package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of configuring the reader's beeps. The status code is 0 on success.
 */
public interface ConfigureBeepCallback {
    void done(Integer statusCode);
}
