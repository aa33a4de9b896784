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
 * Request for a credit sale. Every constructor fixes the transaction type to CreditSale. No
 * constructor takes a card; it is attached only through setCard, so it may stay null.
 */
public class CreditSaleTransactionRequest extends TokenizedTransactionRequest {

    /**
     * Android finds this public static field by the exact name CREATOR when unparcelling. Without
     * it, a parcelled instance of this class cannot be recreated.
     */
    public static final Parcelable.Creator<CreditSaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditSaleTransactionRequest>() {
        public CreditSaleTransactionRequest createFromParcel(Parcel in) {
            return new CreditSaleTransactionRequest(in);
        }

        // Required by Parcelable.Creator so that typed arrays of this request can be unparcelled.
        public CreditSaleTransactionRequest[] newArray(int size) {
            return new CreditSaleTransactionRequest[size];
        }
    };

    /**
     * Optional and mutable. It stays null until setCard is called, and setCard may set it back to
     * null.
     */
    private Card card;

    //region Constructors

    protected CreditSaleTransactionRequest(Parcel in) {
        // The superclass fields must be read first because writeToParcel writes them first, and
        // the card follows them. Changing either side alone shifts every later read.
        super(in);
        // Yields null when a null card was written.
        card = in.readParcelable(Card.class.getClassLoader());
    }

    /**
     * Creates a TransactionRequest object needed for processing a credit sale transaction.
     *
     * @param tokenRequested TRUE = this transaction request result is being tokenized
     */
    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable Boolean tokenRequested) {
        this(amount, null, null, null, null, null, null, null, tokenRequested);
    }

    /**
     * Creates a TransactionRequest object needed for processing a credit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction purchase order number (may be null)
     * @param taxAmount         - tax amount as a String
     */
    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber,
                                        @Nullable String poNumber, @Nullable String taxAmount) {
        // Leaves referenceNumber null. Note that the six-argument overload takes referenceNumber
        // before invoiceNumber, and both are plain Strings, so a swap at a call site compiles
        // without complaint.
        this(amount, products, null, invoiceNumber, poNumber, taxAmount);
    }

    /**
     * Creates a TransactionRequest object needed for processing a credit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products
     * @param referenceNumber   - transaction reference number (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction purchase order number (may be null)
     * @param taxAmount         - tax amount as a String
     */
    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String referenceNumber,
                                        @Nullable String invoiceNumber, @Nullable String poNumber, @Nullable String taxAmount) {
        // Leaves billingAddress, billingZipCode and tokenRequested null.
        this(amount, products, referenceNumber, invoiceNumber, poNumber, taxAmount, null, null, null);
    }

    /**
     * Creates a TransactionRequest object needed for processing a credit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products
     * @param referenceNumber   - transaction reference number (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction purchase order number (may be null)
     * @param taxAmount         - tax amount as a String
     * @param billingAddress    - billing address
     * @param billingZipCode    - billing ZIP code
     * @param tokenRequested    - whether a payment token is requested on transaction authorization
     */
    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String referenceNumber,
                                        @Nullable String invoiceNumber, @Nullable String poNumber, @Nullable String taxAmount,
                                        @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested) {
        // Leaves the token request parameters null.
        this(amount, products, referenceNumber, invoiceNumber, poNumber, taxAmount, billingAddress, billingZipCode, tokenRequested,
            null);
    }

    /**
     * Creates a TransactionRequest object needed for processing a credit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products
     * @param referenceNumber   - transaction reference number (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction purchase order number (may be null)
     * @param taxAmount         - tax amount as a String
     * @param billingAddress    - billing address
     * @param billingZipCode    - billing ZIP code
     * @param tokenRequested    - whether a payment token is requested on transaction authorization
     * @param parameters        - parameters for the token request
     */
    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String referenceNumber,
                                        @Nullable String invoiceNumber, @Nullable String poNumber, @Nullable String taxAmount,
                                        @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                        @Nullable TokenRequestParameters parameters) {
        // Leaves description null.
        this(amount, products, referenceNumber, invoiceNumber, poNumber, taxAmount, billingAddress, billingZipCode, tokenRequested,
                parameters, null);
    }

    /**
     * Creates a TransactionRequest object needed for processing a credit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products
     * @param referenceNumber   - transaction reference number (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction purchase order number (may be null)
     * @param taxAmount         - tax amount as a String
     * @param billingAddress    - billing address
     * @param billingZipCode    - billing ZIP code
     * @param tokenRequested    - whether a payment token is requested on transaction authorization
     * @param parameters        - parameters for the token request
     * @param description       - authorization request description
     */
    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String referenceNumber,
                                        @Nullable String invoiceNumber, @Nullable String poNumber, @Nullable String taxAmount,
                                        @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                        @Nullable TokenRequestParameters parameters, @Nullable String description) {
        // Defaults completed to false for every shorter overload that passes through here.
        this(amount, products, referenceNumber, invoiceNumber, poNumber, taxAmount, billingAddress, billingZipCode, tokenRequested,
            parameters, description, false);
    }

    /**
     * Creates a TransactionRequest object needed for processing a credit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products
     * @param referenceNumber   - transaction reference number (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction purchase order number (may be null)
     * @param taxAmount         - tax amount as a String
     * @param billingAddress    - billing address
     * @param billingZipCode    - billing ZIP code
     * @param tokenRequested    - whether a payment token is requested on transaction authorization
     * @param parameters        - parameters for the token request
     * @param description       - authorization request description
     * @param completed         - flag if transaction has been completed
     */
    public CreditSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String referenceNumber,
                                        @Nullable String invoiceNumber, @Nullable String poNumber, @Nullable String taxAmount,
                                        @Nullable String billingAddress, @Nullable String billingZipCode, @Nullable Boolean tokenRequested,
                                        @Nullable TokenRequestParameters parameters, @Nullable String description,
                                        @Nullable Boolean completed) {
        // All public overloads end here. The type is always CreditSale and callers cannot override
        // it. @NonNull on amount is only an annotation, and nothing in this class checks it at
        // runtime.
        super(TransactionType.CreditSale, amount, products, referenceNumber, invoiceNumber, poNumber, taxAmount, billingAddress, billingZipCode,
            tokenRequested, parameters, description, completed);
    }

    //endregion Constructors

    //region Getters / Setters

    /**
     * Returns the card data if provided.
     *
     * @return card parameter
     */
    public Card getCard() {
        return card;
    }

    /**
     * Sets the card data.
     */
    public void setCard(Card card) {
        // Replaces any earlier card; passing null clears it. The card is parcelled, so it survives
        // writeToParcel.
        this.card = card;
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
        // A null card is written as a null marker, so the Parcel constructor reads it back as
        // null.
        dest.writeParcelable(card, flags);
    }

    //endregion Parcelable Implementation

}
