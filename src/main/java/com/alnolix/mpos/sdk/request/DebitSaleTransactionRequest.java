package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Debit sale request. It extends TransactionRequest directly, so unlike the tokenized requests it
 * takes no billing address, ZIP code or token request parameters. The card is attached only
 * through setCard.
 */
public class DebitSaleTransactionRequest extends TransactionRequest {

    /**
     * Android finds this public static field by the exact name CREATOR. Without it, a parcelled
     * debit sale cannot be recreated as this class.
     */
    public static final Parcelable.Creator<DebitSaleTransactionRequest> CREATOR = new Parcelable.Creator<DebitSaleTransactionRequest>() {
        public DebitSaleTransactionRequest createFromParcel(Parcel in) {
            return new DebitSaleTransactionRequest(in);
        }

        public DebitSaleTransactionRequest[] newArray(int size) {
            return new DebitSaleTransactionRequest[size];
        }
    };

    /**
     * Optional. It stays null until setCard is called.
     */
    private Card card;

    //region Constructors

    protected DebitSaleTransactionRequest(Parcel in) {
        // The base fields must be read first because writeToParcel writes them first.
        super(in);
        // Yields null when no card was set before parcelling.
        card = in.readParcelable(Card.class.getClassLoader());
    }

    /**
     * Creates a TransactionRequest object needed for processing a debit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products (may be null)
     * @param customerId        - customer ID (may be null)
     * @param serialNumber      - serial number (may be null)
     * @param cashback          - cash back amount (may be null)
     */
    public DebitSaleTransactionRequest(Amount amount, List<Product> products, String customerId, String serialNumber, String cashback) {
        // Leaves transactionId null.
        this(amount, products, null, customerId, serialNumber, cashback);
    }

    /**
     * Creates a TransactionRequest object needed for processing a debit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products (may be null)
     * @param transactionId     - transaction ID
     * @param customerId        - customer ID (may be null)
     * @param serialNumber      - serial number (may be null)
     * @param cashback          - cash back amount (may be null)
     */
    public DebitSaleTransactionRequest(Amount amount, List<Product> products, String transactionId, String customerId, String serialNumber,
                                       String cashback) {
        // Leaves invoiceNumber, poNumber and tokenRequested null.
        this(amount, products, transactionId, customerId, serialNumber, cashback, null, null, null);
    }

    /**
     * Creates a TransactionRequest object needed for processing a debit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products (may be null)
     * @param transactionId     - transaction ID
     * @param customerId        - customer ID (may be null)
     * @param serialNumber      - serial number (may be null)
     * @param cashback          - cash back amount (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction PO number (may be null)
     * @param tokenRequested    - TRUE = will request payment token
     */
    public DebitSaleTransactionRequest(Amount amount, List<Product> products, String transactionId, String customerId, String serialNumber,
                                       String cashback, String invoiceNumber, String poNumber, Boolean tokenRequested) {
        // Leaves description null.
        this(amount, products, transactionId, customerId, serialNumber, cashback, invoiceNumber, poNumber, tokenRequested, null);
    }

    /**
     * Creates a TransactionRequest object needed for processing a debit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products (may be null)
     * @param transactionId     - transaction ID
     * @param customerId        - customer ID (may be null)
     * @param serialNumber      - serial number (may be null)
     * @param cashback          - cash back amount (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction PO number (may be null)
     * @param tokenRequested    - TRUE = will request payment token
     * @param description       - Transaction description (may be null)
     */
    public DebitSaleTransactionRequest(Amount amount, List<Product> products, String transactionId, String customerId, String serialNumber,
                                       String cashback, String invoiceNumber, String poNumber, Boolean tokenRequested, String description) {
        // Defaults completed to false for every shorter overload.
        this(amount, products, transactionId, customerId, serialNumber, cashback, invoiceNumber, poNumber, tokenRequested, description,
                false);
    }

    /**
     * Creates a TransactionRequest object needed for processing a debit sale transaction.
     *
     * @param amount            - transaction amount
     * @param products          - list of products (may be null)
     * @param transactionId     - transaction ID
     * @param customerId        - customer ID (may be null)
     * @param serialNumber      - serial number (may be null)
     * @param cashback          - cash back amount (may be null)
     * @param invoiceNumber     - transaction invoice number (may be null)
     * @param poNumber          - transaction PO number (may be null)
     * @param tokenRequested    - TRUE = will request payment token
     * @param description       - Transaction description (may be null)
     * @param completed         Flag if transaction has been completed
     */
    public DebitSaleTransactionRequest(Amount amount, List<Product> products, String transactionId, String customerId, String serialNumber,
                                       String cashback, String invoiceNumber, String poNumber, Boolean tokenRequested, String description,
                                       boolean completed) {
        // All public overloads end here. The type is always DebitSale. Here completed is a
        // primitive boolean, so unlike the Boolean in the tokenized requests it can never be null.
        super(TransactionType.DebitSale, amount, products, transactionId, customerId, serialNumber, cashback, invoiceNumber, poNumber,
                tokenRequested, description, completed);
    }

    //endregion Constructors

    //region Getters / Setters

    /**
     * Returns the card object
     *
     * @return The card
     */
    public Card getCard() {
        return card;
    }

    /**
     * Replaces any earlier card; null clears it. The card is included when parcelling.
     */
    public void setCard(Card card) {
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
        // Keep this order in step with the Parcel constructor: base fields first, then the card.
        super.writeToParcel(dest, flags);
        // A null card is written as a null marker and is read back as null.
        dest.writeParcelable(card, flags);
    }

    //endregion Parcelable Implementation
}
