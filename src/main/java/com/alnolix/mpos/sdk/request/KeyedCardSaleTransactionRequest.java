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
 * Request for a manually entered credit sale payment.
 */
public class KeyedCardSaleTransactionRequest extends TokenizedTransactionRequest {

    /**
     * Android finds this public static field by the exact name CREATOR. Without it, a parcelled
     * keyed sale cannot be recreated with its card.
     */
    public static final Parcelable.Creator<KeyedCardSaleTransactionRequest> CREATOR = new Parcelable.Creator<KeyedCardSaleTransactionRequest>() {
        public KeyedCardSaleTransactionRequest createFromParcel(Parcel in) {
            return new KeyedCardSaleTransactionRequest(in);
        }

        public KeyedCardSaleTransactionRequest[] newArray(int size) {
            return new KeyedCardSaleTransactionRequest[size];
        }
    };

    /**
     * The card is final and has no setter, so it cannot change after construction. It is set
     * either by the full constructor or by the Parcel constructor.
     */
    private final Card card;

    //region Constructors

    /**
     * Creates a KeyedCardSaleTransactionRequest object needed to process a manually entered credit sale transaction.
     *
     * @param cardData Card information entered manually
     * @param amount Transaction amount
     * @param tokenRequested TRUE = request payment token
     */
    public KeyedCardSaleTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable Boolean tokenRequested) {
        this(cardData, amount, null, null, null, null, null, null, null, tokenRequested);
    }

    /**
     * Creates a KeyedCardSaleTransactionRequest object needed to process a manually entered credit sale transaction.
     *
     * @param cardData Card information entered manually
     * @param amount Transaction amount
     * @param products List of Products (may be null)
     * @param invoiceNumber Transaction invoice number (may be null)
     * @param referenceNumber Transaction reference number (may be null)
     * @param customerId Customer ID (may be null)
     */
    public KeyedCardSaleTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String invoiceNumber, @Nullable String referenceNumber, @Nullable String customerId) {
        // Leaves transactionGroupId null. Here invoiceNumber comes before referenceNumber, the
        // reverse of CreditSaleTransactionRequest, and both are Strings, so a swap still compiles.
        this(cardData, amount, products, null, invoiceNumber, referenceNumber, customerId);
    }

    /**
     * Creates a KeyedCardSaleTransactionRequest object needed to process a manually entered credit sale transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     */
    public KeyedCardSaleTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String transactionGroupId, @Nullable String invoiceNumber, @Nullable String referenceNumber,
                                           @Nullable String customerId) {
        // Leaves billingAddress, billingZipCode and tokenRequested null.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, null, null, null);
    }

    /**
     * Creates a KeyedCardSaleTransactionRequest object needed to process a manually entered credit sale transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Billing address (may be null)
     * @param billingZipCode      Billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     */
    public KeyedCardSaleTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String transactionGroupId, @Nullable String invoiceNumber, @Nullable String referenceNumber,
                                           @Nullable String customerId, @Nullable String billingAddress,
                                           @Nullable String billingZipCode, @Nullable Boolean tokenRequested) {
        // Leaves the token request parameters null.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress,
             billingZipCode, tokenRequested, null);
    }

    /**
     * Creates a KeyedCardSaleTransactionRequest object needed to process a manually entered credit sale transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Billing address (may be null)
     * @param billingZipCode      Billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     * @param parameters          Parameters for the token request
     */
    public KeyedCardSaleTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                           @Nullable String referenceNumber, @Nullable String customerId,
                                           @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                           @Nullable TokenRequestParameters parameters) {
        // Leaves description null.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress,
             billingZipCode, tokenRequested, parameters, null);
    }

    /**
     * Creates a KeyedCardSaleTransactionRequest object needed to process a manually entered credit sale transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Billing address (may be null)
     * @param billingZipCode      Billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     * @param parameters          Parameters for the token request
     * @param description         Transaction description
     */
    public KeyedCardSaleTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                           @Nullable String referenceNumber, @Nullable String customerId,
                                           @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                           @Nullable TokenRequestParameters parameters, @Nullable String description) {
        // Defaults completed to false for every shorter overload.
        this(cardData, amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress,
             billingZipCode, tokenRequested, parameters, description, false);
    }

    /**
     * Creates a KeyedCardSaleTransactionRequest object needed to process a manually entered credit sale transaction.
     *
     * @param cardData            Card information entered manually
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     * @param billingAddress      Billing address (may be null)
     * @param billingZipCode      Billing ZIP code (may be null)
     * @param tokenRequested      TRUE = request payment token
     * @param parameters          Parameters for the token request
     * @param description         Transaction description
     * @param completed           Flag if transaction has been completed
     */
    public KeyedCardSaleTransactionRequest(@NonNull Card cardData, @NonNull Amount amount, @Nullable List<Product> products,
                                           @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                           @Nullable String referenceNumber, @Nullable String customerId,
                                           @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                           @Nullable TokenRequestParameters parameters, @Nullable String description, @Nullable Boolean completed) {
        // All public overloads end here. The type is CreditSale, the same value
        // CreditSaleTransactionRequest sends, so a keyed sale is told apart by this class and its
        // card, not by the type.
        super(TransactionType.CreditSale,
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
        // Java requires the super call first, so the card is assigned after it. The card is not
        // passed to the superclass, and @NonNull is not checked at runtime, so a null card is
        // stored as given.
        this.card = cardData;

    }

    /**
     * Creates a parcelable request
     *
     * @param in Parcel that contains request data
     */
    protected KeyedCardSaleTransactionRequest(Parcel in) {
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
