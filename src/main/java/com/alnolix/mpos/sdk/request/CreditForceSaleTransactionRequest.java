/*
 * Models a force sale that arrives with an authorization code and a system trace audit number
 * already obtained, typed TransactionType.CreditForceSale. It adds these two immutable fields to
 * TransactionRequest; four public constructors chain from eight to thirteen arguments, and only
 * the last calls super. Parcelling appends the code as a string and the audit number as a boxed
 * value after the superclass data, and the parcel constructor reads them back in that order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Represents a request to perform a credit force sale transaction with a given
 * authorization code and system trace audit number.
 *
 */
public class CreditForceSaleTransactionRequest extends TransactionRequest {

    /**
     * CreditForceSaleTransactionRequest Parcelable creator
     */
    public static final Parcelable.Creator<CreditForceSaleTransactionRequest> CREATOR = new Parcelable.Creator<CreditForceSaleTransactionRequest>() {
        @Override
        public CreditForceSaleTransactionRequest createFromParcel(Parcel source) {
            // Called by Android when unparcelling; the protected constructor reads the superclass
            // data, then the code, then the audit number.
            return new CreditForceSaleTransactionRequest(source);
        }

        @Override
        public CreditForceSaleTransactionRequest[] newArray(int size) {
            return new CreditForceSaleTransactionRequest[size];
        }
    };
    private final String authorizationCode;
    /**
     * Boxed so it can hold null, which is why it is parcelled with writeValue and readValue rather
     * than writeInt, which would unbox it.
     */
    private final Integer systemTraceAuditNumber;

    /**
     * Constructs a CreditForceSaleTransactionRequest from the provided <i>Parcel</i>
     *
     * @param in the parcel to constructs a CreditForceSaleTransactionRequest from
     */
    protected CreditForceSaleTransactionRequest(Parcel in) {
        super(in);
        this.authorizationCode = in.readString();
        // readValue returns Object, hence the cast; it gives back null if null was written, and it
        // must come after the code because writeToParcel writes the code first.
        this.systemTraceAuditNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Creates a CreditForceSaleTransactionRequest from the provided parameters.
     */
    public CreditForceSaleTransactionRequest(@NonNull final Amount amount,
                                             @Nullable final List<Product> products,
                                             @Nullable final String customerEmail,
                                             @Nullable final String merchantEmail,
                                             @Nullable final String customClientData,
                                             @Nullable final String clientReferenceId,
                                             @NonNull final String authorizationCode,
                                             @NonNull final Integer systemTraceAuditNumber) {
        // orderId, storeAndForwardOptions and isThreeDSTransaction become null.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, authorizationCode,
                systemTraceAuditNumber, null, null, null);
    }

    /**
     * Creates a CreditForceSaleTransactionRequest from the provided parameters.
     */
    public CreditForceSaleTransactionRequest(@NonNull final Amount amount,
                                             @Nullable final List<Product> products,
                                             @Nullable final String customerEmail,
                                             @Nullable final String merchantEmail,
                                             @Nullable final String customClientData,
                                             @Nullable final String clientReferenceId,
                                             @NonNull final String authorizationCode,
                                             @NonNull final Integer systemTraceAuditNumber,
                                             @Nullable final String orderId,
                                             @Nullable final String storeAndForwardOptions,
                                             @Nullable final Boolean isThreeDSTransaction) {

        // preferredCardType becomes null.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, authorizationCode,
                systemTraceAuditNumber, orderId, storeAndForwardOptions, isThreeDSTransaction, null);
    }

    /**
     * Creates a CreditForceSaleTransactionRequest from the provided parameters.
     */
    public CreditForceSaleTransactionRequest(@NonNull final Amount amount,
                                             @Nullable final List<Product> products,
                                             @Nullable final String customerEmail,
                                             @Nullable final String merchantEmail,
                                             @Nullable final String customClientData,
                                             @Nullable final String clientReferenceId,
                                             @NonNull final String authorizationCode,
                                             @NonNull final Integer systemTraceAuditNumber,
                                             @Nullable final String orderId,
                                             @Nullable final String storeAndForwardOptions,
                                             @Nullable final Boolean isThreeDSTransaction,
                                             @Nullable final String preferredCardType) {

        // The receipt flag defaults to false, not null, so each shorter constructor ends with
        // false unless the thirteen-argument form is called directly.
        this(amount, products, customerEmail, merchantEmail, customClientData, clientReferenceId, authorizationCode,
                systemTraceAuditNumber, orderId, storeAndForwardOptions, isThreeDSTransaction, preferredCardType, false);
    }

    /**
     * Creates a CreditForceSaleTransactionRequest from the provided parameters.
     */
    public CreditForceSaleTransactionRequest(@NonNull final Amount amount,
                                             @Nullable final List<Product> products,
                                             @Nullable final String customerEmail,
                                             @Nullable final String merchantEmail,
                                             @Nullable final String customClientData,
                                             @Nullable final String clientReferenceId,
                                             @NonNull final String authorizationCode,
                                             @NonNull final Integer systemTraceAuditNumber,
                                             @Nullable final String orderId,
                                             @Nullable final String storeAndForwardOptions,
                                             @Nullable final Boolean isThreeDSTransaction,
                                             @Nullable final String preferredCardType,
                                             @Nullable final Boolean clearTextReceiptRequested) {

        // The authorization code and audit number are not passed to the superclass; they are
        // assigned after super returns, since Java requires super to come first.
        super(TransactionType.CreditForceSale, amount, products, customerEmail, merchantEmail, customClientData,
                clientReferenceId, orderId, storeAndForwardOptions, isThreeDSTransaction, preferredCardType,
                clearTextReceiptRequested);
        this.authorizationCode = authorizationCode;
        this.systemTraceAuditNumber = systemTraceAuditNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the authorization code
     *
     * @return authorization code
     */
    public String getAuthorizationCode() {
        return this.authorizationCode;
    }

    /**
     * Get the system trace audit number
     *
     * @return system trace audit number
     */
    public Integer getSystemTraceAuditNumber() {
        return this.systemTraceAuditNumber;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // The code is written before the audit number; the parcel constructor must read them in
        // the same order.
        dest.writeString(this.authorizationCode);
        // writeValue tags the value with its type, so both null and a number round-trip through
        // readValue.
        dest.writeValue(this.systemTraceAuditNumber);
    }
}
