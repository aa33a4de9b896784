/*
 * Requests a change to an earlier credit sale, identified by its transaction ID, under
 * TransactionType.CreditSaleAdjust. The short constructor takes only the amount, store-and-forward
 * options and receipt flag and nulls every other optional field, while the full constructor passes
 * everything to TransactionRequest and then stores the ID. Parcelling appends the ID after the
 * superclass data and reads it back at the same position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Represents a request to adjust a credit card charge with a new amount.
 */
public class CreditSaleAdjustTransactionRequest extends TransactionRequest {

    /**
     * CreditSaleAdjustTransactionRequest Parcelable creator
     */
    public static final Creator<CreditSaleAdjustTransactionRequest> CREATOR = new Creator<CreditSaleAdjustTransactionRequest>() {
        @Override
        public CreditSaleAdjustTransactionRequest createFromParcel(final Parcel source) {
            // Called by Android when unparcelling; the protected constructor reads the superclass
            // data, then the ID.
            return new CreditSaleAdjustTransactionRequest(source);
        }

        @Override
        public CreditSaleAdjustTransactionRequest[] newArray(final int size) {
            return new CreditSaleAdjustTransactionRequest[size];
        }
    };
    /**
     * Set once at construction; written and read after all superclass fields.
     */
    private final String originalSaleTransactionId;

    /**
     * Constructs a new CreditSaleAdjustTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditSaleAdjustTransactionRequest from
     */
    protected CreditSaleAdjustTransactionRequest(final Parcel in) {
        super(in);
        // Must follow super(in) because writeToParcel writes the ID last.
        this.originalSaleTransactionId = in.readString();
    }

    /**
     * Creates a CreditSaleAdjustTransactionRequest instance.
     */
    public CreditSaleAdjustTransactionRequest(@NonNull final String originalSaleTransactionId,
                                              @Nullable final Amount amount,
                                              @Nullable final String storeAndForwardOptions,
                                              @Nullable final Boolean clearTextReceiptRequested) {
        // The nulls, in order, are products, customerEmail, merchantEmail, customClientData,
        // clientReferenceId and orderId, then, after storeAndForwardOptions, isThreeDSTransaction
        // and preferredCardType; the amount may be null as well, as annotated.
        this(originalSaleTransactionId, amount, null, null, null, null, null, null, storeAndForwardOptions, null, null,
                clearTextReceiptRequested);
    }

    /**
     * Creates a CreditSaleAdjustTransactionRequest instance.
     */
    public CreditSaleAdjustTransactionRequest(@NonNull final String originalSaleTransactionId,
                                              @Nullable final Amount amount,
                                              @Nullable final List<Product> products,
                                              @Nullable final String customerEmail,
                                              @Nullable final String merchantEmail,
                                              @Nullable final String customClientData,
                                              @Nullable final String clientReferenceId,
                                              @Nullable final String orderId,
                                              @Nullable final String storeAndForwardOptions,
                                              @Nullable final Boolean isThreeDSTransaction,
                                              @Nullable final String preferredCardType,
                                              @Nullable final Boolean clearTextReceiptRequested) {
        // Unlike the authorization completion request, this one lets orderId,
        // storeAndForwardOptions, isThreeDSTransaction and preferredCardType all be set.
        super(TransactionType.CreditSaleAdjust, amount, products, customerEmail, merchantEmail, customClientData,
                clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, preferredCardType,
                clearTextReceiptRequested);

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
        return this.originalSaleTransactionId;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Must remain the last write, matching the final read in the parcel constructor.
        dest.writeString(this.originalSaleTransactionId);
    }
}
