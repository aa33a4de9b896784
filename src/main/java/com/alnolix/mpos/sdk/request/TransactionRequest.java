/*
 * Holds the amount, product list, group id and completion flag shared by transaction requests, and
 * appends them to the base request's parcel data. Both direct constructors end in the full
 * constructor, which hands the remaining fields to the base class; the non-tokenized path fixes
 * customerPresentCode to null. When parcelled, these four fields follow the base class's fields in
 * a fixed order that the reading constructor repeats.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for transaction related requests.
 */
abstract class TransactionRequest extends BaseRequest2 {

    private final Amount amount;
    private final List<Product> products;
    private final String transactionGroupId;
    private final Boolean completed;

    // Protected parcelable constructor
    protected TransactionRequest(Parcel in) {
        super(in);

        this.amount = in.readParcelable(Amount.class.getClassLoader());
        // Yields a list rather than null, because writeToParcel writes an empty list in place of a
        // null one; a request built with null products reads back with an empty list.
        this.products = in.createTypedArrayList(Product.CREATOR);
        this.transactionGroupId = in.readString();
        // readValue keeps the Boolean nullable, so an unset completed flag survives the round trip
        // as null rather than false.
        this.completed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    // Initialiser a request for a non-tokenized transaction
    TransactionRequest(
            TransactionType transactionType,
            Amount amount, List<Product> products, String clerkID,
            String terminalId, String stationId,
            String transactionGroupId, String invoiceId,
            String clientTransactionId, Boolean convenienceFeeApplied,
            Boolean completed) {
        this(transactionType, amount, products, clerkID, terminalId,
                stationId, transactionGroupId,
                invoiceId, clientTransactionId,
                convenienceFeeApplied, null,
                completed);
    }

    TransactionRequest(TransactionType transactionType,
                       Amount amount, List<Product> products, String clerkID,
                       String terminalId, String stationId,
                       String transactionGroupId, String invoiceId,
                       String clientTransactionId, Boolean convenienceFeeApplied,
                       String customerPresentCode, Boolean completed) {
        super(
                transactionType, clerkID, terminalId, stationId, invoiceId, clientTransactionId,
                convenienceFeeApplied, customerPresentCode
        );

        this.amount = amount;
        this.products = products;
        this.transactionGroupId = transactionGroupId;
        this.completed = completed;
    }

    public Amount getAmount() {
        return amount;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getTransactionGroupID() {
        return transactionGroupId;
    }

    public Boolean isCompleted() {
        return completed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(amount, flags);
        // An empty list stands in for null so the reader's createTypedArrayList finds a count of
        // zero.
        dest.writeTypedList(products != null ? products : new ArrayList<Product>());
        dest.writeString(transactionGroupId);
        dest.writeValue(completed);
    }
}
