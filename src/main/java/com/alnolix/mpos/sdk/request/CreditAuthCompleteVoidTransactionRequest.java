/*
 * Deprecated request that voids a charge made by an authorization completion. It holds no state of
 * its own: both constructors pass TransactionType.CreditAuthCompletionVoid, the original
 * transaction ID and the contact fields to BaseVoidTransactionRequest, and parcelling is left
 * entirely to that base class.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Represents a request to void a credit card charge that was created with
 * {@link TransactionType#CreditAuthCompletion}.
 */
@Deprecated
public class CreditAuthCompleteVoidTransactionRequest extends BaseVoidTransactionRequest {

    /**
     * CreditAuthCompleteVoidTransactionRequest Parcelable creator
     */
    public static final Creator<CreditAuthCompleteVoidTransactionRequest> CREATOR = new Creator<CreditAuthCompleteVoidTransactionRequest>() {
        @Override
        public CreditAuthCompleteVoidTransactionRequest createFromParcel(Parcel source) {
            // Used by Android to rebuild an instance; the base class reads every field.
            return new CreditAuthCompleteVoidTransactionRequest(source);
        }

        @Override
        public CreditAuthCompleteVoidTransactionRequest[] newArray(int size) {
            return new CreditAuthCompleteVoidTransactionRequest[size];
        }
    };

    /**
     * Constructs a new CreditAuthCompleteVoidTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditAuthCompleteVoidTransactionRequest from
     */
    protected CreditAuthCompleteVoidTransactionRequest(final Parcel in) {
        super(in);
    }

    /**
     * Constructs a CreditAuthCompleteVoidTransactionRequest instance.
     */
    public CreditAuthCompleteVoidTransactionRequest(final String originalTransactionId,
                                                    final String customClientData,
                                                    final String clientReferenceId) {
        // Same as the four-argument form with customerEmail passed as null.
        this(originalTransactionId, null, customClientData, clientReferenceId);
    }


    /**
     * Constructs a CreditAuthCompleteVoidTransactionRequest instance.
     */
    public CreditAuthCompleteVoidTransactionRequest(final String originalTransactionId,
                                                    final String customerEmail,
                                                    final String customClientData,
                                                    final String clientReferenceId) {
        // The type constant is prepended and the remaining arguments go through in the order
        // received; no amount is supplied.
        super(TransactionType.CreditAuthCompletionVoid, originalTransactionId, customerEmail, customClientData, clientReferenceId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content bitmask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the base class data is written, matching what the parcel constructor reads.
        super.writeToParcel(dest, flags);
    }
}
