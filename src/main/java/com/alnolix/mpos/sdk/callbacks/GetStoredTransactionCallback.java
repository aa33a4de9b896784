package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;

/**
 * One transaction stored for store and forward.
 */
public interface GetStoredTransactionCallback {
    void done(Integer statusCode, StoredTransactionSummary storedTransaction);
}
