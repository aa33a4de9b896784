package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of logging off. The status code is 0 on success.
 */
public interface LogoffCallback {
    void done(Integer statusCode);
}
