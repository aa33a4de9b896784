/*
 * Asks for a credit card's balance: no amount, products or card data is taken, only contact
 * fields, custom client data and an optional client reference ID, passed to
 * BaseCardTransactionRequest under TransactionType.CreditBalanceInquiry. Parcelling adds nothing
 * beyond the base class.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Represents a request to get a credit card balance.
 *
 */
public class CreditBalanceInquiryTransactionRequest extends BaseCardTransactionRequest {

    /**
     * CreditBalanceInquiryTransactionRequest Parcelable creator
     */
    public static final Creator<CreditBalanceInquiryTransactionRequest> CREATOR = new Creator<CreditBalanceInquiryTransactionRequest>() {
        @Override
        public CreditBalanceInquiryTransactionRequest createFromParcel(Parcel source) {
            // Used by Android to rebuild an instance from a parcel through the protected
            // constructor.
            return new CreditBalanceInquiryTransactionRequest(source);
        }

        @Override
        public CreditBalanceInquiryTransactionRequest[] newArray(int size) {
            return new CreditBalanceInquiryTransactionRequest[size];
        }
    };

    /**
     * Constructs a new CreditBalanceInquiryTransactionRequest from a <i>Parcel</i> instance.
     *
     * @param in the parcel to construct a CreditBalanceInquiryTransactionRequest from
     */
    protected CreditBalanceInquiryTransactionRequest(final Parcel in) {
        super(in);
    }

    /**
     * Creates a CreditBalanceInquiryTransactionRequest from the provided parameters.
     */
    public CreditBalanceInquiryTransactionRequest(final String customerEmail,
                                                  final String merchantEmail,
                                                  final String customClientData) {
        // Leaves clientReferenceId null.
        this(customerEmail, merchantEmail, customClientData, null);
    }

    /**
     * Creates a CreditBalanceInquiryTransactionRequest from the provided parameters.
     */
    public CreditBalanceInquiryTransactionRequest(final String customerEmail,
                                                  final String merchantEmail,
                                                  final String customClientData,
                                                  final String clientReferenceId) {
        // The three nulls fill the slots that the card refund request in this package uses for
        // orderId, storeAndForwardOptions and isThreeDSTransaction, so an inquiry never carries
        // those values.
        super(TransactionType.CreditBalanceInquiry, customerEmail, merchantEmail, customClientData, null,
                null, null, clientReferenceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes only base class data, matching the parcel constructor.
        super.writeToParcel(dest, flags);
    }
}
