package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of updating a transaction. The status code is 0 on success.
 */
public interface UpdateTransactionCallback {
    void done(Integer statusCode);
}
