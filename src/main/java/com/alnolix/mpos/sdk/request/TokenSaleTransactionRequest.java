/*
 * Builds a CreditSale request charged to a token identifier instead of a card. The parcel
 * constructor reads the superclass fields and then the identifier, and writeToParcel writes them
 * in that same order, so both sides must keep the identifier last.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A credit sale charged to a payment token from an earlier enrollment instead of a card.
 */
public class TokenSaleTransactionRequest extends TransactionRequest {

    public static final Creator<TokenSaleTransactionRequest> CREATOR = new Creator<TokenSaleTransactionRequest>() {
        @Override
        public TokenSaleTransactionRequest createFromParcel(Parcel source) {
            return new TokenSaleTransactionRequest(source);
        }

        @Override
        public TokenSaleTransactionRequest[] newArray(int size) {
            return new TokenSaleTransactionRequest[size];
        }
    };

    private final String tokenIdentifier;

    protected TokenSaleTransactionRequest(final Parcel in) {
        super(in);
        // This read must stay after super(in) to match writeToParcel; a null identifier
        // round-trips as null through readString.
        tokenIdentifier = in.readString();
    }

    public TokenSaleTransactionRequest(final Amount amount, final List<Product> products, final String tokenIdentifier,
                                       final String clerkID, final String invoiceId, final String clientTransactionId) {
        // The token identifier is not passed to the superclass; only this class stores and parcels
        // it.
        super(TransactionType.CreditSale, amount, products, clerkID, null, null, null, invoiceId,
                clientTransactionId, null, null);
        this.tokenIdentifier = tokenIdentifier;
    }

    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The identifier is written after the superclass fields, in the order the parcel
        // constructor reads them.
        dest.writeString(tokenIdentifier);
    }
}
