/*
 * Builds a CreditSale request from an amount, products, a clerk ID, an invoice ID and a client
 * transaction ID. It adds no fields of its own, so parceling in both directions is left entirely
 * to TransactionRequest.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A credit sale whose card is typed into the secure card entry page (SCEActivity,
 * SCEDialogFragment).
 */
public class SCETransactionRequest extends TransactionRequest {

    public static final Creator<SCETransactionRequest> CREATOR = new Creator<SCETransactionRequest>() {
        @Override
        public SCETransactionRequest createFromParcel(Parcel source) {
            return new SCETransactionRequest(source);
        }

        @Override
        public SCETransactionRequest[] newArray(int size) {
            return new SCETransactionRequest[size];
        }
    };

    protected SCETransactionRequest(final Parcel in) {
        super(in);
    }

    public SCETransactionRequest(final Amount amount, final List<Product> products, final String clerkID,
                                 final String invoiceId, final String clientTransactionId) {
        // The three arguments between clerkID and invoiceId, and the last two, are always passed
        // as null.
        super(TransactionType.CreditSale, amount, products, clerkID, null, null, null, invoiceId,
                clientTransactionId, null, null);
    }
}
