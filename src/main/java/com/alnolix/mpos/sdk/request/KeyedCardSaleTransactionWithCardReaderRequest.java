package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/**
 * Request to initiate a manually entered credit card payment with a card reader.
 */
public class KeyedCardSaleTransactionWithCardReaderRequest extends TokenizedTransactionRequest {

    /**
     * This class holds no card of its own; all its state lives in the superclass. Its own CREATOR
     * still ensures that a parcelled request comes back as this class.
     */
    public static final Parcelable.Creator<KeyedCardSaleTransactionWithCardReaderRequest> CREATOR = new Parcelable.Creator<KeyedCardSaleTransactionWithCardReaderRequest>() {
        public KeyedCardSaleTransactionWithCardReaderRequest createFromParcel(Parcel in) {
            return new KeyedCardSaleTransactionWithCardReaderRequest(in);
        }

        public KeyedCardSaleTransactionWithCardReaderRequest[] newArray(int size) {
            return new KeyedCardSaleTransactionWithCardReaderRequest[size];
        }
    };

    //region Constructors

    /**
     * Creates a KeyedCardSaleTransactionWithCardReaderRequest object needed to process a manually entered credit sale transaction.
     *
     * @param amount Transaction amount
     * @param tokenRequested TRUE = request payment token
     */
    public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull Amount amount, @Nullable Boolean tokenRequested) {
        this(amount, null, null, null, null, null, null, null, tokenRequested);
    }

    /**
     * Creates a KeyedCardSaleTransactionWithCardReaderRequest object needed to process a manually entered credit sale transaction.
     *
     * @param amount              Transaction amount
     * @param products            List of Products (may be null)
     * @param transactionGroupId Mark payment to belong to a transaction group - unique identifier (may be null)
     * @param invoiceNumber       Transaction invoice number (may be null)
     * @param referenceNumber     Transaction reference number (may be null)
     * @param customerId          Customer ID (may be null)
     */
    public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                         @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                                         @Nullable String referenceNumber, @Nullable String customerId) {
        // Leaves billingAddress, billingZipCode and tokenRequested null.
        this(amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, null, null, null);
    }

    /**
     * Creates a KeyedCardSaleTransactionWithCardReaderRequest object needed to process a manually entered credit sale transaction.
     *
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
    public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                         @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                                         @Nullable String referenceNumber, @Nullable String customerId,
                                                         @Nullable String billingAddress,
                                                         @Nullable String billingZipCode, @Nullable Boolean tokenRequested) {
        // Leaves the token request parameters null.
        this(amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress, billingZipCode,
             tokenRequested, null);
    }

    /**
     * Creates a KeyedCardSaleTransactionWithCardReaderRequest object needed to process a manually entered credit sale transaction.
     *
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
    public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                         @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                                         @Nullable String referenceNumber, @Nullable String customerId,
                                                         @Nullable String billingAddress,
                                                         @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                                         @Nullable TokenRequestParameters parameters) {
        // Leaves description null.
        this(amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress, billingZipCode,
             tokenRequested, parameters, null);
    }

    /**
     * Creates a KeyedCardSaleTransactionWithCardReaderRequest object needed to process a manually entered credit sale transaction.
     *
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
    public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                         @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                                         @Nullable String referenceNumber, @Nullable String customerId,
                                                         @Nullable String billingAddress,
                                                         @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                                         @Nullable TokenRequestParameters parameters, @Nullable String description) {
        // Defaults completed to false for every shorter overload.
        this(amount, products, transactionGroupId, invoiceNumber, referenceNumber, customerId, billingAddress, billingZipCode,
             tokenRequested, parameters, description, false);
    }

    /**
     * Creates a KeyedCardSaleTransactionWithCardReaderRequest object needed to process a manually entered credit sale transaction.
     *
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
    public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                         @Nullable String transactionGroupId, @Nullable String invoiceNumber,
                                                         @Nullable String referenceNumber, @Nullable String customerId,
                                                         @Nullable String billingAddress,
                                                         @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                                         @Nullable TokenRequestParameters parameters, @Nullable String description,
                                                         @Nullable Boolean completed) {
        // All public overloads end here. The type is CreditSale, the same value the other credit
        // sale requests send, so only the class distinguishes this request. @NonNull on amount is
        // not checked at runtime.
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
    }

    /**
     * Used only by CREATOR.
     */
    protected KeyedCardSaleTransactionWithCardReaderRequest(Parcel in) {
        // Reads only superclass fields. Any field added to this class must be read after this
        // call, in the position writeToParcel writes it.
        super(in);
    }

    //endregion Constructors

    //region Parcelable Implementation

    @Override
    public int describeContents() {
        // Declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only superclass fields. This must stay in step with the Parcel constructor.
        super.writeToParcel(dest, flags);
    }

    //endregion Parcelable Implementation
}
