package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of setting the user's e-mail address. The status code is 0 on success.
 */
public interface SetUserEmailCallback {
    void done(Integer statusCode);
}
