/*
 * Packs a card typed in by hand, together with token request parameters, into a parcelable
 * CreditSale request that carries no amount or products. The parcel constructor and writeToParcel
 * both handle the superclass fields first and the card second. That order is what lets CREATOR
 * rebuild the same object on the receiving side.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

/**
 * A request to enroll a card typed in by hand for a payment token, without a sale.
 */
public class KeyedTokenEnrollmentTransactionRequest extends TokenizedTransactionRequest {

    public static final Creator<KeyedTokenEnrollmentTransactionRequest> CREATOR = new Creator<KeyedTokenEnrollmentTransactionRequest>() {
        @Override
        public KeyedTokenEnrollmentTransactionRequest createFromParcel(Parcel source) {
            return new KeyedTokenEnrollmentTransactionRequest(source);
        }

        @Override
        public KeyedTokenEnrollmentTransactionRequest[] newArray(int size) {
            return new KeyedTokenEnrollmentTransactionRequest[size];
        }
    };

    private final Card card;

    protected KeyedTokenEnrollmentTransactionRequest(final Parcel in) {
        super(in);
        // The card must be read after super(in), in the same order that writeToParcel writes it.
        // Card's class loader is passed so the nested parcelable can be recreated.
        card = in.readParcelable(Card.class.getClassLoader());
    }

    public KeyedTokenEnrollmentTransactionRequest(final Card card, final TokenRequestParameters tokenRequestParameters,
                                                  final String clerkID, final String clientTransactionId) {
        // Amount and products are null because enrollment charges nothing. The token parameters go
        // in the slot after clientTransactionId, with the remaining arguments null.
        super(TransactionType.CreditSale, null, null, clerkID, null, null, null, null, clientTransactionId, null,
                tokenRequestParameters, null, null);
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The card is written last so that it matches the read order in the parcel constructor.
        dest.writeParcelable(card, flags);
    }
}
