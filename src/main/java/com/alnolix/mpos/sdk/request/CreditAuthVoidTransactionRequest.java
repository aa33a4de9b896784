package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Represents a request to void a credit card authorization that was created with
 * {@link TransactionType#CreditAuth}.
 */
@Deprecated
public class CreditAuthVoidTransactionRequest extends BaseVoidTransactionRequest {

    /**
     * CreditAuthVoidTransactionRequest Parcelable creator
     */
    public static final Creator<CreditAuthVoidTransactionRequest> CREATOR = new Creator<CreditAuthVoidTransactionRequest>() {
        @Override
        public CreditAuthVoidTransactionRequest createFromParcel(Parcel source) {
            // Creates through the protected parcel constructor, which reads nothing beyond what
            // BaseVoidTransactionRequest reads.
            return new CreditAuthVoidTransactionRequest(source);
        }

        @Override
        public CreditAuthVoidTransactionRequest[] newArray(int size) {
            return new CreditAuthVoidTransactionRequest[size];
        }
    };

    /**
     * Constructs a new CreditAuthVoidTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditAuthVoidTransactionRequest from
     */
    protected CreditAuthVoidTransactionRequest(final Parcel in) {
        super(in);
    }

    /**
     * Constructs a CreditAuthVoidTransactionRequest instance.
     */
    public CreditAuthVoidTransactionRequest(final String originalTransactionId,
                                            final String customClientData,
                                            final String clientReferenceId) {
        // Sends no customer email; the other arguments pass through unchanged.
        this(originalTransactionId, null, customClientData, clientReferenceId);
    }

    /**
     * Constructs a CreditAuthVoidTransactionRequest instance.
     */
    public CreditAuthVoidTransactionRequest(final String originalTransactionId,
                                            final String customerEmail,
                                            final String customClientData,
                                            final String clientReferenceId) {
        // The type is fixed to CreditAuthVoid. No constructor here accepts a merchant email or an
        // amount.
        super(TransactionType.CreditAuthVoid, originalTransactionId, customerEmail, customClientData,
                clientReferenceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // There are no fields beyond the superclass. New fields must be written after super here
        // and read in the same order after super(in).
        super.writeToParcel(dest, flags);
    }
}
