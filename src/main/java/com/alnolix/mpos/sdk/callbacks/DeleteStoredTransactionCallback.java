package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of deleting a stored transaction. The status code is 0 on success.
 */
public interface DeleteStoredTransactionCallback {
    void done(Integer statusCode);
}
