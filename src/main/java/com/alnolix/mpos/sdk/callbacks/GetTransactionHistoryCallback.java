package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistorySummary;

import java.util.List;

/**
 * One page of the transactions that match a query, and how many match in all.
 */
public interface GetTransactionHistoryCallback {
    void done(Integer statusCode, Integer totalMatches, List<TransactionHistorySummary> transactions);
}
