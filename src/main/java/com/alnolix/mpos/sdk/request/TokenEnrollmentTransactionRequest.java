/*
 * Builds a CreditSale request with no amount or products that carries only token request
 * parameters, a clerk ID and a client transaction ID. It adds no fields, so parceling is left to
 * TokenizedTransactionRequest.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

/**
 * A request to enroll the card on the reader for a payment token, without a sale.
 */
public class TokenEnrollmentTransactionRequest extends TokenizedTransactionRequest {

    public static final Creator<TokenEnrollmentTransactionRequest> CREATOR = new Creator<TokenEnrollmentTransactionRequest>() {
        @Override
        public TokenEnrollmentTransactionRequest createFromParcel(Parcel source) {
            return new TokenEnrollmentTransactionRequest(source);
        }

        @Override
        public TokenEnrollmentTransactionRequest[] newArray(int size) {
            return new TokenEnrollmentTransactionRequest[size];
        }
    };

    protected TokenEnrollmentTransactionRequest(final Parcel in) {
        super(in);
    }

    public TokenEnrollmentTransactionRequest(final TokenRequestParameters tokenRequestParameters, final String clerkID, final String clientTransactionId) {
        // Apart from the card, these are the same arguments KeyedTokenEnrollmentTransactionRequest
        // passes.
        super(TransactionType.CreditSale, null, null, clerkID, null, null, null, null, clientTransactionId, null, tokenRequestParameters, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
