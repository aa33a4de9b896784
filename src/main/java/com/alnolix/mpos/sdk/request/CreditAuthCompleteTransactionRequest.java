/*
 * Captures funds from an earlier authorization: it carries that authorization's transaction ID
 * alongside the usual TransactionRequest data, typed as TransactionType.CreditAuthCompletion.
 * Public constructors chain from six to nine arguments, each defaulting one more value to null,
 * and only the last calls super and then stores the ID. Parcelling appends the ID after the
 * superclass fields and the parcel constructor reads it back at the same point, so the two must
 * stay in step.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Represents a request to capture funds from a credit card authorization.
 *
 */
public class CreditAuthCompleteTransactionRequest extends TransactionRequest {

    /**
     * CreditAuthCompleteTransactionRequest Parcelable creator
     */
    public static final Creator<CreditAuthCompleteTransactionRequest> CREATOR = new Creator<CreditAuthCompleteTransactionRequest>() {
        @Override
        public CreditAuthCompleteTransactionRequest createFromParcel(Parcel source) {
            return new CreditAuthCompleteTransactionRequest(source);
        }

        @Override
        public CreditAuthCompleteTransactionRequest[] newArray(int size) {
            return new CreditAuthCompleteTransactionRequest[size];
        }
    };
    /**
     * ID of the authorization being completed; set once at construction and carried through the
     * parcel as a string, where null is allowed.
     */
    private final String originalSaleTransactionId;

    /**
     * Constructs a new CreditAuthCompleteTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditAuthCompleteTransactionRequest from
     */
    protected CreditAuthCompleteTransactionRequest(final Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel writes it after the superclass data; reading
        // it earlier would consume a superclass field instead.
        this.originalSaleTransactionId = in.readString();
    }

    /**
     * Creates a CreditAuthCompleteTransactionRequest instance.
     */
    public CreditAuthCompleteTransactionRequest(final String originalSaleTransactionId, final Amount amount,
                                                final List<Product> products, final String merchantEmail,
                                                final String customClientData, final String clientReferenceId) {
        // Adds a null customerEmail and continues down the chain.
        this(originalSaleTransactionId, amount, products, null, merchantEmail, customClientData, clientReferenceId);
    }

    /**
     * Creates a CreditAuthCompleteTransactionRequest instance.
     */
    public CreditAuthCompleteTransactionRequest(final String originalSaleTransactionId, final Amount amount,
                                                final List<Product> products, final String customerEmail,
                                                final String merchantEmail, final String customClientData,
                                                final String clientReferenceId) {
        // Leaves preferredCardType null.
        this(originalSaleTransactionId, amount, products, customerEmail, merchantEmail, customClientData,
                clientReferenceId, null);
    }

    /**
     * Creates a CreditAuthCompleteTransactionRequest instance.
     */
    public CreditAuthCompleteTransactionRequest(final String originalSaleTransactionId, final Amount amount,
                                                final List<Product> products, final String customerEmail,
                                                final String merchantEmail, final String customClientData,
                                                final String clientReferenceId, final String preferredCardType) {
        // Leaves clearTextReceiptRequested null rather than false.
        this(originalSaleTransactionId, amount, products, customerEmail, merchantEmail, customClientData,
                clientReferenceId, preferredCardType, null);
    }

    /**
     * Creates a CreditAuthCompleteTransactionRequest instance.
     */
    public CreditAuthCompleteTransactionRequest(final String originalSaleTransactionId, final Amount amount,
                                                final List<Product> products, final String customerEmail,
                                                final String merchantEmail, final String customClientData,
                                                final String clientReferenceId, final String preferredCardType,
                                                final Boolean clearTextReceiptRequested) {
        // orderId, storeAndForwardOptions and isThreeDSTransaction are passed as null here, and
        // this is the only call to super, so a completion request never carries them, whichever
        // constructor builds it.
        super(TransactionType.CreditAuthCompletion, amount, products, customerEmail, merchantEmail, customClientData,
                clientReferenceId, null, null, null,
                preferredCardType, clearTextReceiptRequested);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the ID of the original sales transaction
     *
     * @return a String containing the original sales transaction ID
     */
    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Must remain the last write, matching the read at the end of the parcel constructor.
        dest.writeString(this.originalSaleTransactionId);
    }
}
