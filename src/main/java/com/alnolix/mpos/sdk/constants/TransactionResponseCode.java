package com.alnolix.mpos.sdk.constants;

/**
 * The payment gateway's decision on a transaction.
 */
public enum TransactionResponseCode {
    Approved,
    Declined,
    Error,
    Unknown
}
