package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Model Request for Credit Sale Void
 * @deprecated This class is deprecated.
 */
@Deprecated
public class CreditSaleVoidTransactionRequest extends BaseVoidTransactionRequest {

    /**
     * This class has its own CREATOR so that a parcelled void comes back as this subclass rather
     * than as the base void request.
     */
    public static final Parcelable.Creator<CreditSaleVoidTransactionRequest> CREATOR = new Parcelable.Creator<CreditSaleVoidTransactionRequest>() {
        public CreditSaleVoidTransactionRequest createFromParcel(Parcel in) {
            return new CreditSaleVoidTransactionRequest(in);
        }

        public CreditSaleVoidTransactionRequest[] newArray(int size) {
            return new CreditSaleVoidTransactionRequest[size];
        }
    };

    //region Constructors

    /**
     * Creates a TransactionRequest object needed for processing a sale void
     *
     * @param transactionGroupId    Transaction group ID
     * @param invoiceNumber         Transaction invoice number
     * @param poNumber              Transaction PO number
     */
    public CreditSaleVoidTransactionRequest(String transactionGroupId, String invoiceNumber, String poNumber) {
        // Leaves referenceNumber null.
        this(transactionGroupId, null, invoiceNumber, poNumber);
    }

    /**
     * Creates a TransactionRequest object needed for processing a sale void
     *
     * @param transactionGroupId    Transaction group ID
     * @param referenceNumber       Transaction reference number (may be null)
     * @param invoiceNumber         Transaction invoice number
     * @param poNumber              Transaction PO number
     */
    public CreditSaleVoidTransactionRequest(String transactionGroupId, String referenceNumber,
                                            String invoiceNumber, String poNumber) {
        // Fixes the type to CreditSaleVoid. All other fields are held by the base class.
        super(TransactionType.CreditSaleVoid, transactionGroupId, referenceNumber, invoiceNumber, poNumber);
    }

    /**
     * Creates a parcelable transaction request
     *
     * @param in Parcel that contains transaction request data
     */
    protected CreditSaleVoidTransactionRequest(Parcel in) {
        // This class adds no fields, so its parcel layout is exactly the base class's. Any field
        // added here must be read after super(in), in the same position writeToParcel writes it.
        super(in);
    }

    //endregion Constructors

    //region Parcelable Implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the base fields are written. This must stay in step with the Parcel constructor.
        super.writeToParcel(dest, flags);
    }

    //endregion Parcelable Implementation
}
