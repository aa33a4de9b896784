/*
 * Groups transaction history summaries under one invoice id. The constructor keeps the caller's
 * list reference, and getTransactions returns that same list, so later edits to it show through
 * here.
 */
package com.alnolix.mpos.sdk.data;

import java.util.List;

public class InvoiceHistorySummary {

    private String invoiceId;
    private List<TransactionHistorySummary> transactions;

    public InvoiceHistorySummary(String invoiceId, List<TransactionHistorySummary> transactions) {
        this.invoiceId = invoiceId;
        this.transactions = transactions;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public List<TransactionHistorySummary> getTransactions() {
        return transactions;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("InvoiceHistorySummary{");
        sb.append("invoiceId='").append(invoiceId).append('\'');
        // The list prints through its own toString, which calls toString on each summary in it.
        sb.append(", transactions=").append(transactions);
        sb.append('}');
        return sb.toString();
    }
}
