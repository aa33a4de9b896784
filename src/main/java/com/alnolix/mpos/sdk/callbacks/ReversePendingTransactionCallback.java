package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of reversing the pending transactions. The status code is 0 on success.
 */
public interface ReversePendingTransactionCallback {
    void done(Integer statusCode);
}
