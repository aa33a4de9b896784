package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Base of the void requests: the transaction to void and three reference fields, kept in the
 * first four identifying slots of BaseRequest2.
 */
public abstract class BaseVoidTransactionRequest extends BaseRequest2 {

    protected BaseVoidTransactionRequest(Parcel in) {
        super(in);
    }

    BaseVoidTransactionRequest(TransactionType transactionType, String originalTransactionId, String second,
                               String third, String fourth) {
        super(transactionType, originalTransactionId, second, third, fourth, null, null, null);
    }
}
