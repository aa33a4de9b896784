/*
 * Represents an unreferenced credit refund: no original transaction ID is taken, and the refund
 * amount is held here, since the superclass call carries none. Four public constructors telescope,
 * each adding defaults, into the eight-argument form, which calls super with
 * TransactionType.CreditRefund and then stores the amount. writeToParcel appends the amount after
 * the base class data, and the parcel constructor reads it back at the same point.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Represents a request to perform a credit card refund <b>without</b> reference to a prior
 * sale transaction.
 */
public class CreditCardRefundTransactionRequest extends BaseCardTransactionRequest {

    /**
     * CreditCardRefundTransactionRequest Parcelable creator.
     */
    public static final Creator<CreditCardRefundTransactionRequest> CREATOR = new Creator<CreditCardRefundTransactionRequest>() {
        @Override
        public CreditCardRefundTransactionRequest createFromParcel(final Parcel source) {
            // Called by Android when unparcelling; the protected constructor reads base fields and
            // then the amount.
            return new CreditCardRefundTransactionRequest(source);
        }

        @Override
        public CreditCardRefundTransactionRequest[] newArray(final int size) {
            return new CreditCardRefundTransactionRequest[size];
        }
    };
    /**
     * Set once; no constructor checks it, and a null amount survives parcelling as null.
     */
    private final Amount amount;

    /**
     * Constructs a new CreditCardRefundTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditCardRefundTransactionRequest from
     */
    protected CreditCardRefundTransactionRequest(final Parcel in) {
        super(in);
        // Reads the amount after super(in), matching the write order; Amount's class loader lets
        // the Parcelable class be resolved.
        this.amount = in.readParcelable(Amount.class.getClassLoader());
    }

    /**
     * Creates a CreditCardRefundTransactionRequest instance.
     */
    public CreditCardRefundTransactionRequest(final Amount amount,
                                              final String merchantEmail,
                                              final String customClientData) {
        // Inserts null for customerEmail.
        this(amount, null, merchantEmail, customClientData);
    }

    /**
     * Creates a CreditCardRefundTransactionRequest instance.
     */
    public CreditCardRefundTransactionRequest(final Amount amount,
                                              final String customerEmail,
                                              final String merchantEmail,
                                              final String customClientData) {
        // orderId, storeAndForwardOptions and isThreeDSTransaction become null.
        this(amount, customerEmail, merchantEmail, customClientData, null, null, null);
    }

    /**
     * Creates a CreditCardRefundTransactionRequest instance.
     */
    public CreditCardRefundTransactionRequest(final Amount amount,
                                              final String customerEmail,
                                              final String merchantEmail,
                                              final String customClientData,
                                              final String orderId,
                                              final String storeAndForwardOptions,
                                              final Boolean isThreeDSTransaction) {
        // clientReferenceId becomes null; here it comes last, after isThreeDSTransaction, not
        // right after customClientData as in the other request classes.
        this(amount, customerEmail, merchantEmail, customClientData, orderId, storeAndForwardOptions,
                isThreeDSTransaction, null);
    }

    /**
     * Creates a CreditCardRefundTransactionRequest instance.
     */
    public CreditCardRefundTransactionRequest(final Amount amount,
                                              final String customerEmail,
                                              final String merchantEmail,
                                              final String customClientData,
                                              final String orderId,
                                              final String storeAndForwardOptions,
                                              final Boolean isThreeDSTransaction,
                                              final String clientReferenceId) {
        // Follows the BaseCardTransactionRequest argument order, with clientReferenceId last; the
        // amount is assigned only after super returns.
        super(TransactionType.CreditRefund, customerEmail, merchantEmail, customClientData, orderId,
                storeAndForwardOptions, isThreeDSTransaction, clientReferenceId);
        this.amount = amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the amount of the refund transaction.
     *
     * @return amount of the refund transaction.
     */
    public Amount getAmount() {
        return this.amount;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after super.writeToParcel so the amount lands where the parcel constructor
        // reads it.
        dest.writeParcelable(this.amount, flags);
    }
}
