/*
 * Builds a void request that names only the original transaction ID plus receipt and client data.
 * It passes everything to BaseVoidTransactionRequest and adds no fields.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A request to void a transaction of any type; the gateway tells the type from the original transaction.
 */
public class VoidTransactionRequest extends BaseVoidTransactionRequest {

    public static final Creator<VoidTransactionRequest> CREATOR = new Creator<VoidTransactionRequest>() {
        @Override
        public VoidTransactionRequest createFromParcel(Parcel source) {
            return new VoidTransactionRequest(source);
        }

        @Override
        public VoidTransactionRequest[] newArray(int size) {
            return new VoidTransactionRequest[size];
        }
    };

    protected VoidTransactionRequest(final Parcel in) {
        super(in);
    }

    public VoidTransactionRequest(final String originalTransactionId, final String customerEmail, final String customClientData, final String clientReferenceId) {
        // The first argument is null, so the void carries no transaction type;
        // originalTransactionId takes the second slot.
        super(null, originalTransactionId, customerEmail, customClientData, clientReferenceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
