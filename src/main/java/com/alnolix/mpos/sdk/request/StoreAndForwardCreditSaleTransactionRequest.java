/*
 * Describes a credit sale to be kept for store and forward. The constructor passes every argument
 * unchanged to BaseStoreAndForwardTransactionRequest, fixing only the transaction type to
 * CreditSale. The class holds no state of its own, so the parcel constructor just defers to the
 * superclass.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A credit sale on the card reader that is stored while offline and uploaded later.
 */
public class StoreAndForwardCreditSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    public static final Creator<StoreAndForwardCreditSaleTransactionRequest> CREATOR = new Creator<StoreAndForwardCreditSaleTransactionRequest>() {
        @Override
        public StoreAndForwardCreditSaleTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardCreditSaleTransactionRequest(source);
        }

        @Override
        public StoreAndForwardCreditSaleTransactionRequest[] newArray(int size) {
            return new StoreAndForwardCreditSaleTransactionRequest[size];
        }
    };

    protected StoreAndForwardCreditSaleTransactionRequest(final Parcel in) {
        super(in);
    }

    public StoreAndForwardCreditSaleTransactionRequest(final Amount amount, final List<Product> products, final String customerEmail, final String merchantEmail, final String customClientData, final String clientReferenceId, final String orderId, final String storeAndForwardOptions, final Boolean isThreeDSTransaction, final String preferredCardType, final Boolean clearTextReceiptRequested) {
        // The type here is the only difference from StoreAndForwardCreditAuthTransactionRequest,
        // which passes the same arguments in the same order.
        super(TransactionType.CreditSale, amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, preferredCardType, clearTextReceiptRequested);
    }

    @Override
    public int describeContents() {
        // Zero tells the Parcelable contract that the flattened contents hold no file descriptors.
        return 0;
    }
}
