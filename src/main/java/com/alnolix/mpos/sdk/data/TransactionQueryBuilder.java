/*
 * Mutable, chainable collector of transaction-query filters that produces an immutable
 * TransactionQuery. Each setter stores one value and returns this builder, so calls can be chained
 * in any order, and a later call to the same setter replaces the earlier value.
 * createQueryCriteria reads the current values without clearing them, so the same builder can
 * produce further queries.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

public class TransactionQueryBuilder {

    /**
     * Every field starts as null and stays null unless its setter is called. A null value is
     * passed to the query unchanged.
     */
    private List<TransactionType> transactionTypes;
    private Integer pastDays;
    private Integer pageSize;
    private Integer pageNumber;
    private String startDate;
    private String endDate;
    private String clerkId;
    private String invoiceId;
    private List<TransactionStatus> transactionStatuses;
    private List<TransactionQuery.OptionalTransactionHistoryField> optionalFields;

    public TransactionQueryBuilder() {
    }

    /**
     * The result holds either pastDays or the start/end dates, never both, and pastDays takes
     * priority. For example, setPastDays(7) together with setStartDate(s) yields pastDays 7 with
     * null start and end dates. With pastDays unset, pastDays is null and both dates are copied as
     * set. Lists are handed over by reference, not copied.
     */
    public TransactionQuery createQueryCriteria() {
        final TransactionQuery transactionQueryCriteria;
        if (pastDays != null) {
            transactionQueryCriteria = new TransactionQuery(transactionTypes, pastDays, pageSize, pageNumber, null, null, clerkId, invoiceId, transactionStatuses, optionalFields);
        } else {
            transactionQueryCriteria = new TransactionQuery(transactionTypes, null, pageSize, pageNumber, startDate, endDate, clerkId, invoiceId, transactionStatuses, optionalFields);
        }
        return transactionQueryCriteria;
    }
    /**
     * @param optionalFields the list of optional transaction history fields
     */
    public TransactionQueryBuilder includeOptionalFields(List<TransactionQuery.OptionalTransactionHistoryField> optionalFields) {
        this.optionalFields = optionalFields;
        return this;
    }

    /**
     * @param clerkId the clerk id
     */
    public TransactionQueryBuilder setClerkId(String clerkId) {
        this.clerkId = clerkId;
        return this;
    }

    /**
     * @param endDate the end date
     */
    public TransactionQueryBuilder setEndDate(String endDate) {
        this.endDate = endDate;
        return this;
    }

    /**
     * @param invoiceId the invoice id
     */
    public TransactionQueryBuilder setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
        return this;
    }

    /**
     * @param pageNumber the page number
     */
    public TransactionQueryBuilder setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    /**
     * @param pageSize the page size
     */
    public TransactionQueryBuilder setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * @param pastDays the past days
     */
    public TransactionQueryBuilder setPastDays(Integer pastDays) {
        // A non-null value here makes createQueryCriteria ignore any start and end dates. Setting
        // it back to null restores them.
        this.pastDays = pastDays;
        return this;
    }

    /**
     * @param startDate the start date
     */
    public TransactionQueryBuilder setStartDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    /**
     * @param transactionStatuses the list of transaction statuses
     */
    public TransactionQueryBuilder setTransactionStatuses(List<TransactionStatus> transactionStatuses) {
        this.transactionStatuses = transactionStatuses;
        return this;
    }

    /**
     * @param transactionTypes the list of transaction types
     */
    public TransactionQueryBuilder setTransactionTypes(List<TransactionType> transactionTypes) {
        this.transactionTypes = transactionTypes;
        return this;
    }
}
