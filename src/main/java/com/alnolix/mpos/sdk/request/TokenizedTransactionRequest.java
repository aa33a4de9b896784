/*
 * Extends the transaction request with optional token request parameters, carried both through
 * direct construction and through an Android Parcel. The parcel layout is the parent's fields
 * first, then the token parameters, so the parcel constructor and writeToParcel must keep that
 * same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/**
 * Base class for tokenized transaction related requests.
 */
abstract class TokenizedTransactionRequest extends TransactionRequest {
    private TokenRequestParameters tokenRequestParameters;

    protected TokenizedTransactionRequest(Parcel in) {
        super(in);

        // Read only after super(in) has consumed the parent's fields; a null written by
        // writeParcelable comes back here as null.
        this.tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
    }

    TokenizedTransactionRequest(
            TransactionType transactionType,
            Amount amount,
            List<Product> products,
            String clerkID,
            String terminalId,
            String stationId,
            String transactionGroupId,
            String invoiceId,
            String clientTransactionId,
            Boolean convenienceFeeApplied,
            TokenRequestParameters tokenRequestParameters,
            String customerPresentCode,
            Boolean completed) {
        super(transactionType, amount, products, clerkID, terminalId,
                stationId, transactionGroupId,
                invoiceId, clientTransactionId,
                convenienceFeeApplied, customerPresentCode,
                completed);

        this.tokenRequestParameters = tokenRequestParameters;
    }

    public TokenRequestParameters getTokenRequestParameters() {
        return tokenRequestParameters;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay the last write, matching the read position in the parcel constructor.
        dest.writeParcelable(tokenRequestParameters, flags);
    }
}
