/*
 * Immutable set of filters for a transaction-history lookup (transaction types and statuses, a day
 * window or a start/end date pair, paging, clerk and invoice ids, and extra fields to include)
 * that can be passed between Android components as a Parcelable. Instances come from the public
 * constructor, usually through TransactionQueryBuilder, or from CREATOR, which rebuilds one
 * through the private Parcel constructor. writeToParcel and that constructor must handle the ten
 * fields in the same sequence, because a Parcel holds values only by position. Any field may be
 * null.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

public class TransactionQuery implements Parcelable {

    /**
     * Android finds this static CREATOR by name when unparcelling the class; newArray only
     * allocates an array of nulls of the requested size.
     */
    public static final Creator<TransactionQuery> CREATOR = new Creator<TransactionQuery>() {
        @Override
        public TransactionQuery createFromParcel(Parcel in) {
            return new TransactionQuery(in);
        }

        @Override
        public TransactionQuery[] newArray(int size) {
            return new TransactionQuery[size];
        }
    };

    /**
     * Lists are stored by reference. The getters return the same list objects the caller passed
     * in, so changing one of those lists later also changes this query.
     */
    private final List<TransactionType> transactionTypes;
    private final Integer pastDays;
    private final Integer pageSize;
    private final Integer pageNumber;
    private final String startDate;
    private final String endDate;
    private final String clerkId;
    private final String invoiceId;
    private final List<TransactionStatus> transactionStatuses;
    private final List<OptionalTransactionHistoryField> optionalFields;

    public TransactionQuery(List<TransactionType> transactionTypes, Integer pastDays, Integer pageSize, Integer pageNumber, String startDate, String endDate, String clerkId, String invoiceId, List<TransactionStatus> transactionStatuses, List<OptionalTransactionHistoryField> optionalFields) {
        this.transactionTypes = transactionTypes;
        this.startDate = startDate;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.pastDays = pastDays;
        this.endDate = endDate;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionStatuses = transactionStatuses;
        this.optionalFields = optionalFields;
    }

    /**
     * Reads fields in the order writeToParcel writes them. Lists come back as ArrayList, and a
     * list written as a null array reads back as null. Each Integer is read with readValue, which
     * also restores null, so unset paging or day values survive the round trip.
     */
    private TransactionQuery(Parcel in) {
        transactionTypes = in.readArrayList(TransactionType.class.getClassLoader());
        pastDays = (Integer) in.readValue(Integer.class.getClassLoader());
        pageSize = (Integer) in.readValue(Integer.class.getClassLoader());
        pageNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        startDate = in.readString();
        endDate = in.readString();
        clerkId = in.readString();
        invoiceId = in.readString();
        transactionStatuses = in.readArrayList(TransactionStatus.class.getClassLoader());
        optionalFields = in.readArrayList(OptionalTransactionHistoryField.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getClerkId() {
        return clerkId;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public List<OptionalTransactionHistoryField> getOptionalFields() {
        return optionalFields;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getPastDays() {
        return pastDays;
    }

    public String getStartDate() {
        return startDate;
    }

    public List<TransactionStatus> getTransactionStatuses() {
        return transactionStatuses;
    }

    public List<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TransactionQuery{");
        sb.append("transactionTypes=").append(transactionTypes);
        sb.append(", pastDays=").append(pastDays);
        sb.append(", pageSize=").append(pageSize);
        sb.append(", pageNumber=").append(pageNumber);
        sb.append(", startDate='").append(startDate).append('\'');
        sb.append(", endDate='").append(endDate).append('\'');
        sb.append(", clerkId='").append(clerkId).append('\'');
        sb.append(", invoiceId='").append(invoiceId).append('\'');
        sb.append(", transactionStatuses='").append(transactionStatuses).append('\'');
        sb.append(", optionalFields='").append(optionalFields).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Writes every field, null or not, in the same order the Parcel constructor reads
     * them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Each list is written as an Object array so it can be read back with readArrayList. A
        // null list is written as a null array, which avoids calling toArray on null.
        dest.writeArray(transactionTypes != null ? transactionTypes.toArray() : null);

        // Unlike writeInt, writeValue records a type tag, so a null Integer can be written and
        // read back as null.
        dest.writeValue(pastDays);

        dest.writeValue(pageSize);

        dest.writeValue(pageNumber);

        dest.writeString(startDate);

        dest.writeString(endDate);

        dest.writeString(clerkId);

        dest.writeString(invoiceId);

        dest.writeArray(transactionStatuses != null ? transactionStatuses.toArray() : null);

        dest.writeArray(optionalFields != null ? optionalFields.toArray() : null);
    }

    /**
     * Extra data a caller can ask to include in history results. TokenData is the only constant.
     */
    public enum OptionalTransactionHistoryField {
        TokenData,
    }
}
