package com.alnolix.mpos.sdk.constants;

/**
 * The state of a transaction kept by the gateway.
 */
public enum TransactionStatus {
    Approved,
    Declined,
    /** Reversed after its answer was lost (see Payment.reverseAllPendingTransactions). */
    Reversed
}
