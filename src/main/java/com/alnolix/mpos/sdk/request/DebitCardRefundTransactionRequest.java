package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Model Request for Refund
 */
public class DebitCardRefundTransactionRequest extends BaseRefundTransactionRequest {

    /**
     * This class has its own CREATOR so that a parcelled refund comes back as a debit refund with
     * its amount, not as the base refund request.
     */
    public static final Parcelable.Creator<DebitCardRefundTransactionRequest> CREATOR = new Parcelable.Creator<DebitCardRefundTransactionRequest>() {
        public DebitCardRefundTransactionRequest createFromParcel(Parcel in) {
            return new DebitCardRefundTransactionRequest(in);
        }

        public DebitCardRefundTransactionRequest[] newArray(int size) {
            return new DebitCardRefundTransactionRequest[size];
        }
    };

    /**
     * The amount is held here because the base refund constructor is not given one. It is final
     * and is set exactly once, by one of the two constructor paths.
     */
    private final Amount amount;

    //region Constructors

    /**
     * Creates a TransactionRequest object needed for processing a debit refund transaction.
     *
     * @param amount            Refund amount
     * @param transactionGroupId Transaction group ID
     * @param invoiceNumber      Transaction invoice number
     * @param referenceNumber    Transaction reference number
     */
    public DebitCardRefundTransactionRequest(Amount amount, String transactionGroupId, String invoiceNumber, String referenceNumber) {
        // Leaves customerId, secondaryCode and tokenRequested null.
        this(amount, transactionGroupId, invoiceNumber, referenceNumber, null, null, null);
    }

    /**
     * Creates a TransactionRequest object needed for processing a debit refund transaction.
     *
     * @param amount            Refund amount
     * @param transactionGroupId Transaction group ID
     * @param invoiceNumber      Transaction invoice number
     * @param referenceNumber    Transaction reference number
     * @param customerId         Customer ID (may be null)
     * @param secondaryCode      Secondary code (may be null)
     * @param tokenRequested     TRUE = will request payment token
     */
    public DebitCardRefundTransactionRequest(Amount amount, String transactionGroupId, String invoiceNumber, String referenceNumber,
                                             String customerId, String secondaryCode, Boolean tokenRequested) {
        // Leaves description null.
        this(amount, transactionGroupId, invoiceNumber, referenceNumber, customerId, secondaryCode, tokenRequested, null);
    }

    /**
     * Creates a TransactionRequest object needed for processing a debit refund transaction.
     *
     * @param amount            Refund amount
     * @param transactionGroupId Transaction group ID
     * @param invoiceNumber      Transaction invoice number
     * @param referenceNumber    Transaction reference number
     * @param customerId         Customer ID (may be null)
     * @param secondaryCode      Secondary code (may be null)
     * @param tokenRequested     TRUE = will request payment token
     * @param description        Description
     */
    public DebitCardRefundTransactionRequest(Amount amount, String transactionGroupId, String invoiceNumber, String referenceNumber,
                                             String customerId, String secondaryCode, Boolean tokenRequested, String description) {
        // Fixes the type to DebitRefund. Java requires the super call first, so the amount is
        // assigned after it. Nothing here checks the amount for null.
        super(TransactionType.DebitRefund, transactionGroupId, invoiceNumber, referenceNumber, customerId, secondaryCode, tokenRequested, description);
        this.amount = amount;
    }

    /**
     * Creates a parcelable transaction request
     *
     * @param in Parcel that contains transaction request data
     */
    protected DebitCardRefundTransactionRequest(Parcel in) {
        // The base fields come first, matching writeToParcel.
        super(in);
        // The amount is read after the base fields. Yields null if a null amount was written.
        amount = in.readParcelable(Amount.class.getClassLoader());
    }

    //endregion Constructors

    //region Getters / Setters

    /**
     * Returns the amount parameter
     *
     * @return amount parameter
     */
    public Amount getAmount() {
        return amount;
    }

    //endregion Getters / Setters

    //region Parcelable Implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The amount is written after the base fields. Moving this line without moving the read in
        // the Parcel constructor would corrupt every later field.
        dest.writeParcelable(amount, flags);
    }

    //endregion Parcelable Implementation
}
