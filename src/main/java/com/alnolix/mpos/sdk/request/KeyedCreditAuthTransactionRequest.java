package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/**
 * Request to initiate a manually entered credit auth payment.
 */
public class KeyedCreditAuthTransactionRequest extends TokenizedTransactionRequest {

    /**
     * Android finds this public static field by the exact name CREATOR. Without it, a parcelled
     * keyed auth cannot be recreated with its card.
     */
    public static final Parcelable.Creator<KeyedCreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<KeyedCreditAuthTransactionRequest>() {
        public KeyedCreditAuthTransactionRequest createFromParcel(Parcel in) {
            return new KeyedCreditAuthTransactionRequest(in);
        }

        public KeyedCreditAuthTransactionRequest[] newArray(int size) {
            return new KeyedCreditAuthTransactionRequest[size];
        }
    };

    /**
     * The card is final and has no setter, so it cannot change after construction. It is set
     * either by the full constructor or by the Parcel constructor.
     */
    private final Card card;

    //region Constructors

    /**
     * Creates a KeyedCreditAuthTransactionRequest object needed to process a manually entered credit auth transaction.
     *
     * @param cardData Card information entered manually
     * @param amount Transaction amount
     * @param tokenRequested TRUE = will request a payment token
     */
    public KeyedCreditAuthTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable Boolean tokenRequested) {
        this(cardData, amount, null, null, null, null, null, null, null, tokenRequested);
    }

    /**
     * Creates an KeyedCreditAuthTransactionRequest object needed to process a manually entered credit auth transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     */
    public KeyedCreditAuthTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                             @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                             @Nullable String referenceNumber, @Nullable String customerId) {
        // Leaves billingAddress, billingZipCode and tokenRequested null. Unlike
        // KeyedCardSaleTransactionRequest, there is no overload here without transactionGroupId.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, null, null, null);
    }

    /**
     * Creates an KeyedCreditAuthTransactionRequest object needed to process a manually entered credit auth transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Customer billing address (may be null)
     * @param billingZipCode      Customer billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     */
    public KeyedCreditAuthTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                             @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                             @Nullable String referenceNumber, @Nullable String customerId,
                                             @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested) {
        // Leaves the token request parameters null.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress,
             billingZipCode, tokenRequested, null);
    }

    /**
     * Creates an KeyedCreditAuthTransactionRequest object needed to process a manually entered credit auth transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Customer billing address (may be null)
     * @param billingZipCode      Customer billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     * @param parameters          Parameters for the token request
     */
    public KeyedCreditAuthTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                             @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                             @Nullable String referenceNumber, @Nullable String customerId,
                                             @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                             @Nullable TokenRequestParameters parameters) {
        // Leaves description null.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress,
             billingZipCode, tokenRequested, parameters, null);
    }

    /**
     * Creates an KeyedCreditAuthTransactionRequest object needed to process a manually entered credit auth transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Customer billing address (may be null)
     * @param billingZipCode      Customer billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     * @param parameters          Parameters for the token request
     * @param description         Transaction description
     */
    public KeyedCreditAuthTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                             @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                             @Nullable String referenceNumber, @Nullable String customerId,
                                             @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                             @Nullable TokenRequestParameters parameters, @Nullable String description) {
        // Defaults completed to false for every shorter overload.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress,
             billingZipCode, tokenRequested, parameters, description, false);
    }

    /**
     * Creates an KeyedCreditAuthTransactionRequest object needed to process a manually entered credit auth transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Customer billing address (may be null)
     * @param billingZipCode      Customer billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     * @param parameters          Parameters for the token request
     * @param description         Transaction description
     * @param completed           Flag if transaction has been completed
     */
    public KeyedCreditAuthTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                             @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                             @Nullable String referenceNumber, @Nullable String customerId,
                                             @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                             @Nullable TokenRequestParameters parameters, @Nullable String description,
                                             @Nullable Boolean completed) {
        // All public overloads end here. The type is always CreditAuth, which separates this
        // request from the keyed sale that otherwise takes the same arguments.
        super(TransactionType.CreditAuth,
              amount,
              products,
              transactionGroupId,
              invoiceNumber,
              referenceNumber,
              customerId,
              billingAddress,
              billingZipCode,
              tokenRequested,
              parameters,
              description,
              completed);
        // Java requires the super call first, so the card is assigned after it. It is not passed
        // to the superclass, and a null card is stored as given because @NonNull is not checked at
        // runtime.
        this.card = cardData;
    }

    /**
     * Creates a parcelable request
     *
     * @param in Parcel that contains transaction request data
     */
    protected KeyedCreditAuthTransactionRequest(Parcel in) {
        // The superclass fields must be read first because writeToParcel writes them first.
        super(in);
        // The card is read last, matching writeToParcel. Yields null if a null card was written.
        card = in.readParcelable(Card.class.getClassLoader());
    }

    //endregion Constructors

    //region Getters / Setters

    public Card getCard() {
        return card;
    }

    //endregion Getters / Setters

    //region Parcelable Implementation

    @Override
    public int describeContents() {
        // Declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor: superclass fields first, then the
        // card.
        super.writeToParcel(dest, flags);
        // The card must stay the last value written unless the Parcel constructor is changed to
        // match.
        dest.writeParcelable(card, flags);
    }

    //endregion Parcelable Implementation
}
