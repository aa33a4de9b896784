/*
 * Holds a request tied to an earlier sale: the base identifying fields plus the original sale's ID
 * and an Amount, written to and rebuilt from a Parcel. Subclasses pick the TransactionType; the
 * Parcel holds the base fields, then the ID, then the amount, and the reading constructor must
 * consume them in that same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * Base of the requests against an earlier sale (refunds): the original sale's ID and the amount.
 */
public abstract class BaseAmountTransactionRequest extends BaseRequest2 {

    private final String originalSaleTransactionId;
    private final Amount amount;

    protected BaseAmountTransactionRequest(Parcel in) {
        super(in);
        originalSaleTransactionId = in.readString();
        amount = in.readParcelable(Amount.class.getClassLoader());
    }

    BaseAmountTransactionRequest(TransactionType transactionType, String originalSaleTransactionId, Amount amount,
                                 String customerEmail, String merchantEmail, String customClientData) {
        // Delegates with clientReferenceId set to null, so a request built this way returns null
        // from getCustomerPresentCode.
        this(transactionType, originalSaleTransactionId, amount, customerEmail, merchantEmail, customClientData, null);
    }

    BaseAmountTransactionRequest(TransactionType transactionType, String originalSaleTransactionId, Amount amount,
                                 String customerEmail, String merchantEmail, String customClientData,
                                 String clientReferenceId) {
        // Arguments reach BaseRequest2 by position: customerEmail becomes clerkID, merchantEmail
        // terminalId, customClientData stationId and clientReferenceId customerPresentCode, while
        // invoiceId, clientTransactionId and convenienceFeeApplied stay null.
        super(transactionType, customerEmail, merchantEmail, customClientData, null, null, null, clientReferenceId);
        this.originalSaleTransactionId = originalSaleTransactionId;
        this.amount = amount;
    }

    public String getOriginalSaleTransactionId() {
        return originalSaleTransactionId;
    }

    public Amount getAmount() {
        return amount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(originalSaleTransactionId);
        dest.writeParcelable(amount, flags);
    }
}
