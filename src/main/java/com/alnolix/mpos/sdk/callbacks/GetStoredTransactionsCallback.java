package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;

import java.util.List;

/**
 * The transactions stored for store and forward.
 */
public interface GetStoredTransactionsCallback {
    void done(Integer statusCode, List<StoredTransactionSummary> storedTransactions);
}
