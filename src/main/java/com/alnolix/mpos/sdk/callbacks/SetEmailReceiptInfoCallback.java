package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of setting the e-mail receipt information. The status code is 0 on success.
 */
public interface SetEmailReceiptInfoCallback {
    void done(Integer statusCode);
}
