/*
 * Builds a credit authorization request on top of TokenizedTransactionRequest, typed
 * TransactionType.CreditAuth, plus an optional Card that no constructor sets and only setCard
 * changes. Seven public constructors form a telescoping chain, each supplying defaults for its
 * trailing arguments and calling the next, ending in the twelve-argument form, which alone calls
 * super. The defaults are not uniform: the chain from the five-argument form ends with
 * clearTextReceiptRequested as false, while the two-argument form passes the caller's value
 * straight through. Parcelling writes the card after the superclass fields and reads it back in
 * the same position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/**
 * Represents a request to perform a credit card authorization transaction.
 *
 */
public class CreditAuthTransactionRequest extends TokenizedTransactionRequest {

    /**
     * CreditAuthTransactionRequest Parcelable creator
     */
    public static final Creator<CreditAuthTransactionRequest> CREATOR = new Creator<CreditAuthTransactionRequest>() {
        @Override
        public CreditAuthTransactionRequest createFromParcel(final Parcel source) {
            // Called by Android when unparcelling; delegates to the protected parcel constructor.
            return new CreditAuthTransactionRequest(source);
        }

        @Override
        public CreditAuthTransactionRequest[] newArray(final int size) {
            return new CreditAuthTransactionRequest[size];
        }
    };
    /**
     * Mutable, unlike the other request fields in this package; null until setCard is called, and
     * a null card round-trips through the parcel as null.
     */
    private Card card;

    /**
     * Constructs a new CreditAuthTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditAuthTransactionRequest from
     */
    protected CreditAuthTransactionRequest(final Parcel in) {
        super(in);
        // Uses Card's class loader so the Parcelable class can be resolved while reading; this
        // must stay after super(in) to match the write order.
        this.card = in.readParcelable(Card.class.getClassLoader());
    }

    /**
     * Creates a CreditAuthTransactionRequest from the provided parameters.
     */
    public CreditAuthTransactionRequest(@NonNull final Amount amount,
                                        @Nullable final Boolean clearTextReceiptRequested) {
        // Jumps straight to the last constructor: the ten nulls cover products through
        // preferredCardType, tokenRequestParameters included, so a null receipt flag from the
        // caller stays null instead of becoming the false that the longer chain supplies.
        this(amount, null, null, null, null, null, null, null, null, null, null, clearTextReceiptRequested);
    }

    /**
     * Creates a CreditAuthTransactionRequest from the provided parameters.
     */
    public CreditAuthTransactionRequest(@NonNull final Amount amount,
                                        @Nullable final List<Product> products,
                                        @Nullable final String merchantEmail,
                                        @Nullable final String customClientData,
                                        @Nullable final String clientReferenceId) {
        // Inserts null for customerEmail and continues down the chain.
        this(amount, products, null, merchantEmail, customClientData, clientReferenceId);
    }

    /**
     * Creates a CreditAuthTransactionRequest from the provided parameters.
     */
    public CreditAuthTransactionRequest(@NonNull final Amount amount,
                                        @Nullable final List<Product> products,
                                        @Nullable final String customerEmail,
                                        @Nullable final String merchantEmail,
                                        @Nullable final String customClientData,
                                        @Nullable final String clientReferenceId) {
        // orderId, storeAndForwardOptions and isThreeDSTransaction become null.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, null, null, null);
    }

    /**
     * Creates a CreditAuthTransactionRequest from the provided parameters.
     */
    public CreditAuthTransactionRequest(@NonNull final Amount amount,
                                        @Nullable final List<Product> products,
                                        @Nullable final String customerEmail,
                                        @Nullable final String merchantEmail,
                                        @Nullable final String customClientData,
                                        @Nullable final String clientReferenceId,
                                        @Nullable final String orderId,
                                        @Nullable final String storeAndForwardOptions,
                                        @Nullable final Boolean isThreeDSTransaction) {
        // tokenRequestParameters becomes null.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, null);
    }

    /**
     * Creates a CreditAuthTransactionRequest from the provided parameters.
     */
    public CreditAuthTransactionRequest(@NonNull final Amount amount,
                                        @Nullable final List<Product> products,
                                        @Nullable final String customerEmail,
                                        @Nullable final String merchantEmail,
                                        @Nullable final String customClientData,
                                        @Nullable final String clientReferenceId,
                                        @Nullable final String orderId,
                                        @Nullable final String storeAndForwardOptions,
                                        @Nullable final Boolean isThreeDSTransaction,
                                        @Nullable final TokenRequestParameters tokenRequestParameters) {
        // preferredCardType becomes null.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, tokenRequestParameters, null);
    }

    /**
     * Creates a CreditAuthTransactionRequest from the provided parameters.
     */
    public CreditAuthTransactionRequest(@NonNull final Amount amount,
                                        @Nullable final List<Product> products,
                                        @Nullable final String customerEmail,
                                        @Nullable final String merchantEmail,
                                        @Nullable final String customClientData,
                                        @Nullable final String clientReferenceId,
                                        @Nullable final String orderId,
                                        @Nullable final String storeAndForwardOptions,
                                        @Nullable final Boolean isThreeDSTransaction,
                                        @Nullable final TokenRequestParameters tokenRequestParameters,
                                        @Nullable final String preferredCardType) {
        // Here the receipt flag defaults to false, not null; each constructor with five to eleven
        // arguments reaches the end through this line, so only the two- and twelve-argument forms
        // let the caller choose it.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, tokenRequestParameters, preferredCardType, false);
    }

    /**
     * Creates a CreditAuthTransactionRequest from the provided parameters.
     */
    public CreditAuthTransactionRequest(@NonNull final Amount amount,
                                        @Nullable final List<Product> products,
                                        @Nullable final String customerEmail,
                                        @Nullable final String merchantEmail,
                                        @Nullable final String customClientData,
                                        @Nullable final String clientReferenceId,
                                        @Nullable final String orderId,
                                        @Nullable final String storeAndForwardOptions,
                                        @Nullable final Boolean isThreeDSTransaction,
                                        @Nullable final TokenRequestParameters tokenRequestParameters,
                                        @Nullable final String preferredCardType,
                                        @Nullable final Boolean clearTextReceiptRequested) {
        // The only call to super in the chain; in the superclass order tokenRequestParameters sits
        // between isThreeDSTransaction and preferredCardType.
        super(TransactionType.CreditAuth, amount, products, customerEmail, merchantEmail, customClientData,
                clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction,
                tokenRequestParameters, preferredCardType, clearTextReceiptRequested);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the card associated with this transaction request
     *
     * @return The card associated with this transaction request, or null if there is no such card
     */
    public Card getCard() {
        // Returns the held reference, which is null unless setCard was called.
        return this.card;
    }

    /**
     * Set the card to be used by this transaction request.
     *
     * @param card the card to set
     */
    public void setCard(final Card card) {
        // Replaces any earlier card without checks; passing null clears it.
        this.card = card;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Written last so the parcel constructor can read it last; the flags are passed on to the
        // card's own parcelling.
        dest.writeParcelable(this.card, flags);
    }
}
