/*
 * Status codes follow TransactionResponseCode, where SUCCESS is 0; the detail arrives alongside
 * that code.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;

/**
 * The details of one transaction.
 */
public interface GetTransactionDetailsCallback {
    void done(Integer statusCode, TransactionHistoryDetail transactionHistoryDetail);
}
