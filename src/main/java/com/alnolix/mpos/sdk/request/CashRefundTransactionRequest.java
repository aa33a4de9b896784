/*
 * Builds a cash refund against an earlier sale by fixing the type to TransactionType.CashRefund
 * and passing the sale ID, amount and contact fields to BaseAmountTransactionRequest. The two
 * public constructors form a short chain, and parcelling relies wholly on the base class, since no
 * fields are added here.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Represents a request to perform a cash-refund transaction.
 *
 */
public class CashRefundTransactionRequest extends BaseAmountTransactionRequest {

    /**
     * Parcelable creator for CashRefundTransactionRequest
     */
    public static final Parcelable.Creator<CashRefundTransactionRequest> CREATOR = new Parcelable.Creator<CashRefundTransactionRequest>() {
        @Override
        public CashRefundTransactionRequest createFromParcel(Parcel source) {
            // Android calls this when unparcelling; it goes through the protected parcel
            // constructor so the base class reads fields back in the order writeToParcel wrote
            // them.
            return new CashRefundTransactionRequest(source);
        }

        @Override
        public CashRefundTransactionRequest[] newArray(int size) {
            return new CashRefundTransactionRequest[size];
        }
    };

    /**
     * @param in the parcel to construct a CashRefundTransactionRequest out of
     */
    protected CashRefundTransactionRequest(final Parcel in) {
        super(in);
    }

    /**
     * Creates a CashRefundTransactionRequest from the provided parameters.
     */
    public CashRefundTransactionRequest(final String originalSaleTransactionId, final Amount amount, final String merchantEmail, final String customClientData) {
        // Same as the five-argument form with customerEmail passed as null.
        this(originalSaleTransactionId, amount, null, merchantEmail, customClientData);
    }

    /**
     * Creates a CashRefundTransactionRequest from the provided parameters.
     */
    public CashRefundTransactionRequest(final String originalSaleTransactionId, final Amount amount, final String customerEmail, final String merchantEmail, final String customClientData) {
        super(TransactionType.CashRefund, originalSaleTransactionId, amount, customerEmail, merchantEmail, customClientData);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the Parcelable content bitmask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Nothing extra is written; if a field is ever added, it must be written after this call
        // and read after super(in) in the parcel constructor, at the same position.
        super.writeToParcel(dest, flags);
    }
}
