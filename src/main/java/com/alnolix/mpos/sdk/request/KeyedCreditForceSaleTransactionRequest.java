/*
 * Describes a hand-keyed credit force sale: the TransactionRequest fields with the type fixed to
 * CreditForceSale, plus the card, an authorization code and a system trace audit number. CREATOR
 * lets Android rebuild it from a Parcel; the parent's fields come first and this class's three
 * follow, so the reading constructor and writeToParcel must keep one order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A force sale of a card typed in by hand, with the authorization code obtained by voice.
 */
public class KeyedCreditForceSaleTransactionRequest extends TransactionRequest {

    /**
     * Parcelable needs this for the concrete class; createFromParcel hands the source to the
     * protected constructor and newArray only allocates an empty array.
     */
    public static final Creator<KeyedCreditForceSaleTransactionRequest> CREATOR = new Creator<KeyedCreditForceSaleTransactionRequest>() {
        @Override
        public KeyedCreditForceSaleTransactionRequest createFromParcel(Parcel source) {
            return new KeyedCreditForceSaleTransactionRequest(source);
        }

        @Override
        public KeyedCreditForceSaleTransactionRequest[] newArray(int size) {
            return new KeyedCreditForceSaleTransactionRequest[size];
        }
    };

    private final Card card;
    private final String authorizationCode;
    private final String systemTraceAuditNumber;

    protected KeyedCreditForceSaleTransactionRequest(final Parcel in) {
        super(in);
        card = in.readParcelable(Card.class.getClassLoader());
        authorizationCode = in.readString();
        systemTraceAuditNumber = in.readString();
    }

    public KeyedCreditForceSaleTransactionRequest(final Card card, final Amount amount, final List<Product> products,
                                                  final String authorizationCode, final String systemTraceAuditNumber,
                                                  final String clerkID, final String invoiceId, final String clientTransactionId) {
        // The type is hard-coded, so callers cannot choose it, and the slots passed as null are
        // never filled by this constructor.
        super(TransactionType.CreditForceSale, amount, products, clerkID, null, null, null, invoiceId,
                clientTransactionId, null, null);
        this.card = card;
        this.authorizationCode = authorizationCode;
        this.systemTraceAuditNumber = systemTraceAuditNumber;
    }

    public Card getCard() {
        return card;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getSystemTraceAuditNumber() {
        return systemTraceAuditNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable records the card's class name, which readParcelable uses with Card's
        // class loader to recreate it; a null card round-trips as null.
        dest.writeParcelable(card, flags);
        dest.writeString(authorizationCode);
        dest.writeString(systemTraceAuditNumber);
    }
}
