/*
 * Wraps a void of a stored transaction in BaseVoidTransactionRequest and adds no fields, so
 * parceling is left to the superclass.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A request to void a transaction stored for store and forward, named by its client transaction ID.
 */
public class StoreAndForwardVoidTransactionRequest extends BaseVoidTransactionRequest {

    public static final Creator<StoreAndForwardVoidTransactionRequest> CREATOR = new Creator<StoreAndForwardVoidTransactionRequest>() {
        @Override
        public StoreAndForwardVoidTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardVoidTransactionRequest(source);
        }

        @Override
        public StoreAndForwardVoidTransactionRequest[] newArray(int size) {
            return new StoreAndForwardVoidTransactionRequest[size];
        }
    };

    protected StoreAndForwardVoidTransactionRequest(final Parcel in) {
        super(in);
    }

    public StoreAndForwardVoidTransactionRequest(final String clientTransactionId, final String customerEmail, final String customClientData, final String clientReferenceId) {
        // The first argument is null, and clientTransactionId takes the second slot. That is the
        // same slot where VoidTransactionRequest puts originalTransactionId.
        super(null, clientTransactionId, customerEmail, customClientData, clientReferenceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
