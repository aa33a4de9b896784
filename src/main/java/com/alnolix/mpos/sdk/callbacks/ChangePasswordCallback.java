package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of changing the password. The status code is 0 on success.
 */
public interface ChangePasswordCallback {
    void done(Integer statusCode);
}
