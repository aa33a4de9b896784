/*
 * Describes a cash sale: every public constructor funnels through a telescoping chain into the
 * ten-argument form, which fixes TransactionType.CashSale and calls the TransactionRequest
 * overload that takes no preferredCardType. Omitted optional values become null, so the shortest
 * form (amount plus receipt flag) leaves products, emails, IDs, store-and-forward options and the
 * 3DS flag unset. Parcelling adds no fields; the CREATOR rebuilds through the protected parcel
 * constructor, which lets the superclass read back what writeToParcel wrote.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Represents a request to perform a cash-sale transaction.
 *
 */
public class CashSaleTransactionRequest extends TransactionRequest {

    /**
     * Parcelable creator for CashSaleTransactionRequest
     */
    public static final Parcelable.Creator<CashSaleTransactionRequest> CREATOR = new Parcelable.Creator<CashSaleTransactionRequest>() {
        @Override
        public CashSaleTransactionRequest createFromParcel(Parcel source) {
            // Reached when Android unparcels an instance; delegates to the protected parcel
            // constructor so the superclass does all the reading.
            return new CashSaleTransactionRequest(source);
        }

        @Override
        public CashSaleTransactionRequest[] newArray(int size) {
            return new CashSaleTransactionRequest[size];
        }
    };

    /**
     * @param in the parcel to construct a CashSaleTransactionRequest out of
     */
    protected CashSaleTransactionRequest(final Parcel in) {
        super(in);
    }

    /**
     * Creates a CashSaleTransactionRequest from the provided parameters.
     */
    public CashSaleTransactionRequest(@NonNull final Amount amount, @Nullable final Boolean clearTextReceiptRequested) {
        // Skips straight to the ten-argument form: the eight nulls are products, customerEmail,
        // merchantEmail, customClientData, clientReferenceId, orderId, storeAndForwardOptions and
        // isThreeDSTransaction, while the caller's receipt flag is passed on as given, null
        // included.
        this(amount, null, null, null, null, null, null, null, null, clearTextReceiptRequested);
    }

    /**
     * Creates a CashSaleTransactionRequest from the provided parameters.
     */
    public CashSaleTransactionRequest(@NonNull final Amount amount,
                                      @Nullable final List<Product> products,
                                      @Nullable final String merchantEmail,
                                      @Nullable final String customClientData,
                                      @Nullable final String clientReferenceId) {
        // Inserts null for customerEmail between products and merchantEmail, then continues down
        // the chain.
        this(amount, products, null, merchantEmail, customClientData, clientReferenceId);
    }

    /**
     * Creates a CashSaleTransactionRequest from the provided parameters.
     */
    public CashSaleTransactionRequest(@NonNull final Amount amount,
                                      @Nullable final List<Product> products,
                                      @Nullable final String customerEmail,
                                      @Nullable final String merchantEmail,
                                      @Nullable final String customClientData,
                                      @Nullable final String clientReferenceId) {
        // Fills orderId, storeAndForwardOptions, isThreeDSTransaction and
        // clearTextReceiptRequested with null.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, null, null, null, null);
    }

    /**
     * Creates a CashSaleTransactionRequest from the provided parameters.
     */
    public CashSaleTransactionRequest(@NonNull final Amount amount,
                                      @Nullable final List<Product> products,
                                      @Nullable final String customerEmail,
                                      @Nullable final String merchantEmail,
                                      @Nullable final String customClientData,
                                      @Nullable final String clientReferenceId,
                                      @Nullable final String orderId,
                                      @Nullable final String storeAndForwardOptions,
                                      @Nullable final Boolean isThreeDSTransaction) {
        // Only clearTextReceiptRequested is defaulted here, and to null rather than false, so a
        // receipt flag left out stays unset.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, orderId,
                storeAndForwardOptions, isThreeDSTransaction, null);
    }

    /**
     * Creates a CashSaleTransactionRequest from the provided parameters.
     */
    public CashSaleTransactionRequest(@NonNull final Amount amount,
                                      @Nullable final List<Product> products,
                                      @Nullable final String customerEmail,
                                      @Nullable final String merchantEmail,
                                      @Nullable final String customClientData,
                                      @Nullable final String clientReferenceId,
                                      @Nullable final String orderId,
                                      @Nullable final String storeAndForwardOptions,
                                      @Nullable final Boolean isThreeDSTransaction,
                                      @Nullable final Boolean clearTextReceiptRequested) {
        // The argument order must match the superclass overload exactly; several neighbouring
        // parameters are Strings, so swapping two of them would still compile but put values in
        // the wrong fields.
        super(TransactionType.CashSale, amount, products, customerEmail, merchantEmail, customClientData,
                clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, clearTextReceiptRequested);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content bitmask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes only the superclass data, which is all the parcel constructor reads back.
        super.writeToParcel(dest, flags);
    }
}
