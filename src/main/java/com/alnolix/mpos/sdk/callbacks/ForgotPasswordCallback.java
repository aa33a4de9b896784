package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of asking for a forgotten password. The status code is 0 on success.
 */
public interface ForgotPasswordCallback {
    void done(Integer statusCode);
}
