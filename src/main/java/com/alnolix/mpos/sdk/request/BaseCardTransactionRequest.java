package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Base of the card requests that carry no amount of their own in the base (refunds with a card,
 * balance inquiry).
 */
public abstract class BaseCardTransactionRequest extends BaseRequest2 {

    protected BaseCardTransactionRequest(Parcel in) {
        super(in);
    }

    BaseCardTransactionRequest(TransactionType transactionType, String customerEmail, String merchantEmail,
                               String customClientData, String orderId, String storeAndForwardOptions,
                               Boolean isThreeDSTransaction, String clientReferenceId) {
        super(transactionType, customerEmail, merchantEmail, customClientData, orderId, storeAndForwardOptions,
                isThreeDSTransaction, clientReferenceId);
    }
}
