/*
 * Describes a credit authorization to be kept for store and forward. The constructor passes every
 * argument unchanged to BaseStoreAndForwardTransactionRequest, fixing only the transaction type to
 * CreditAuth. The class holds no state of its own, so the parcel constructor just defers to the
 * superclass.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A credit authorization on the card reader that is stored while offline and uploaded later.
 */
public class StoreAndForwardCreditAuthTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    public static final Creator<StoreAndForwardCreditAuthTransactionRequest> CREATOR = new Creator<StoreAndForwardCreditAuthTransactionRequest>() {
        @Override
        public StoreAndForwardCreditAuthTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardCreditAuthTransactionRequest(source);
        }

        @Override
        public StoreAndForwardCreditAuthTransactionRequest[] newArray(int size) {
            return new StoreAndForwardCreditAuthTransactionRequest[size];
        }
    };

    protected StoreAndForwardCreditAuthTransactionRequest(final Parcel in) {
        super(in);
    }

    public StoreAndForwardCreditAuthTransactionRequest(final Amount amount, final List<Product> products, final String customerEmail, final String merchantEmail, final String customClientData, final String clientReferenceId, final String orderId, final String storeAndForwardOptions, final Boolean isThreeDSTransaction, final String preferredCardType, final Boolean clearTextReceiptRequested) {
        // The type here is the only difference from StoreAndForwardCreditSaleTransactionRequest,
        // which passes the same arguments in the same order.
        super(TransactionType.CreditAuth, amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, preferredCardType, clearTextReceiptRequested);
    }

    @Override
    public int describeContents() {
        // Zero tells the Parcelable contract that the flattened contents hold no file descriptors.
        return 0;
    }
}
