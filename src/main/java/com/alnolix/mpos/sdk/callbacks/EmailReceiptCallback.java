package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of sending an e-mail receipt. The status code is 0 on success.
 */
public interface EmailReceiptCallback {
    void done(Integer statusCode);
}
