/*
 * Holds the transaction type and seven identifying fields shared by the requests, fixed after
 * construction, and flattens them to an Android Parcel in a set order. The Parcel constructor
 * reads back in exactly the order writeToParcel writes; subclasses append their own fields after
 * super.writeToParcel and read them after super(in), so a field added here must go into both
 * methods at the same position.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Base of every request: the transaction type and the request's identifying fields. Subclasses
 * write their own fields after these and read them back after super(in).
 */
public abstract class BaseRequest2 implements Parcelable {

    private final TransactionType transactionType;
    private final String clerkID;
    private final String terminalId;
    private final String stationId;
    private final String invoiceId;
    private final String clientTransactionId;
    private final Boolean convenienceFeeApplied;
    private final String customerPresentCode;

    protected BaseRequest2(Parcel in) {
        final String type = in.readString();
        // The enum travels as its name; a null name restores null, while a name with no matching
        // constant makes valueOf throw IllegalArgumentException and the whole request fails to
        // unparcel.
        transactionType = type == null ? null : TransactionType.valueOf(type);
        clerkID = in.readString();
        terminalId = in.readString();
        stationId = in.readString();
        invoiceId = in.readString();
        clientTransactionId = in.readString();
        // writeValue and readValue are used instead of a primitive boolean so that null, true and
        // false all survive the round trip.
        convenienceFeeApplied = (Boolean) in.readValue(Boolean.class.getClassLoader());
        customerPresentCode = in.readString();
    }

    BaseRequest2(TransactionType transactionType, String clerkID, String terminalId, String stationId,
                 String invoiceId, String clientTransactionId, Boolean convenienceFeeApplied,
                 String customerPresentCode) {
        this.transactionType = transactionType;
        this.clerkID = clerkID;
        this.terminalId = terminalId;
        this.stationId = stationId;
        this.invoiceId = invoiceId;
        this.clientTransactionId = clientTransactionId;
        this.convenienceFeeApplied = convenienceFeeApplied;
        this.customerPresentCode = customerPresentCode;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getClerkID() {
        return clerkID;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getStationId() {
        return stationId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public Boolean getConvenienceFeeApplied() {
        return convenienceFeeApplied;
    }

    public String getCustomerPresentCode() {
        return customerPresentCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the null check at read time, so a request with no type is parcelled as a null
        // string rather than throwing.
        dest.writeString(transactionType == null ? null : transactionType.name());
        dest.writeString(clerkID);
        dest.writeString(terminalId);
        dest.writeString(stationId);
        dest.writeString(invoiceId);
        dest.writeString(clientTransactionId);
        dest.writeValue(convenienceFeeApplied);
        dest.writeString(customerPresentCode);
    }
}
