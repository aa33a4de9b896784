package com.alnolix.mpos.sdk.constants;

/**
 * The kind of a transaction, as requests carry it and the transaction history reports it.
 */
public enum TransactionType {
    CashSale,
    CashRefund,
    CreditSale,
    CreditSaleAdjust,
    CreditSaleVoid,
    CreditAuth,
    CreditAuthVoid,
    CreditAuthCompletion,
    CreditAuthCompletionVoid,
    CreditForceSale,
    CreditRefund,
    CreditBalanceInquiry,
    DebitSale,
    DebitSaleVoid,
    DebitRefund
}
