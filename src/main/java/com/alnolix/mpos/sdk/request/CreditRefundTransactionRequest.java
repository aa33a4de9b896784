package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Represents a request to perform a credit card refund transaction.
 *
 */
public class CreditRefundTransactionRequest extends BaseAmountTransactionRequest {

    /**
     * CreditRefundTransactionRequest Parcelable creator
     */
    public static final Creator<CreditRefundTransactionRequest> CREATOR = new Creator<CreditRefundTransactionRequest>() {
        @Override
        public CreditRefundTransactionRequest createFromParcel(final Parcel source) {
            // Creates through the protected parcel constructor, which reads only what
            // BaseAmountTransactionRequest writes.
            return new CreditRefundTransactionRequest(source);
        }

        @Override
        public CreditRefundTransactionRequest[] newArray(final int size) {
            return new CreditRefundTransactionRequest[size];
        }
    };

    /**
     * Constructs a new CreditRefundTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditRefundTransactionRequest from
     */
    protected CreditRefundTransactionRequest(final Parcel in) {
        super(in);
    }

    /**
     * Creates a CreditRefundTransactionRequest from the provided parameters.
     */
    public CreditRefundTransactionRequest(final String originalSaleTransactionId, final Amount amount,
                                          final String merchantEmail, final String customClientData) {
        // Sends no customer email.
        this(originalSaleTransactionId, amount, null, merchantEmail, customClientData);
    }

    /**
     * Creates a CreditRefundTransactionRequest from the provided parameters.
     */
    public CreditRefundTransactionRequest(final String originalSaleTransactionId, final Amount amount, final String customerEmail,
                                          final String merchantEmail, final String customClientData) {
        // Leaves the client reference ID null.
        this(originalSaleTransactionId, amount, customerEmail, merchantEmail, customClientData, null);
    }

    /**
     * Creates a CreditRefundTransactionRequest from the provided parameters.
     */
    public CreditRefundTransactionRequest(final String originalSaleTransactionId, final Amount amount, final String customerEmail,
                                          final String merchantEmail, final String customClientData,
                                          final String clientReferenceId) {
        // The type is fixed to CreditRefund, and BaseAmountTransactionRequest handles the original
        // sale ID and amount. CreditCardRefundTransactionRequest differs: it keeps its own amount
        // and takes no sale ID.
        super(TransactionType.CreditRefund, originalSaleTransactionId, amount, customerEmail, merchantEmail,
                customClientData, clientReferenceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // There are no fields beyond the superclass. New fields must be written after super here
        // and read after super(in) in the same order.
        super.writeToParcel(dest, flags);
    }
}
