/*
 * Adds no fields: it passes its eight arguments through BaseCardTransactionRequest to BaseRequest2
 * and reuses the base Parcel layout unchanged.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Base of the debit refund request; the same shape as BaseCardTransactionRequest.
 */
public abstract class BaseRefundTransactionRequest extends BaseCardTransactionRequest {

    protected BaseRefundTransactionRequest(Parcel in) {
        super(in);
    }

    BaseRefundTransactionRequest(TransactionType transactionType, String transactionGroupId, String invoiceNumber,
                                 String referenceNumber, String customerId, String secondaryCode,
                                 Boolean tokenRequested, String description) {
        // By position, transactionGroupId ends up as clerkID, tokenRequested as
        // convenienceFeeApplied and description as customerPresentCode.
        super(transactionType, transactionGroupId, invoiceNumber, referenceNumber, customerId, secondaryCode,
                tokenRequested, description);
    }
}
