/*
 * Abstract base that adds no fields and no parcel data of its own: both constructors hand their
 * arguments unchanged to TransactionRequest, so a subclass's parcel layout is the
 * TransactionRequest layout plus whatever that subclass appends.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public abstract class BaseStoreAndForwardTransactionRequest extends TransactionRequest {

    /**
     * Constructs a new BaseStoreAndForwardTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a BaseStoreAndForwardTransactionRequest from
     */
    protected BaseStoreAndForwardTransactionRequest(Parcel in) {
        super(in);
    }

    /**
     * Package-private, so only classes in this package can build through it; all twelve arguments,
     * preferredCardType included, reach the superclass in the same order they arrive.
     */
    BaseStoreAndForwardTransactionRequest(final TransactionType transactionType, final Amount amount, final List<Product> products,
                               final String customerEmail, final String merchantEmail, final String customClientData,
                               final String clientReferenceId, final String orderId, final String storeAndForwardOptions,
                               final Boolean isThreeDSTransaction, final String preferredCardType, final Boolean clearTextReceiptRequested) {

        super(transactionType, amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, orderId,
                storeAndForwardOptions, isThreeDSTransaction, preferredCardType, clearTextReceiptRequested);
    }
}
