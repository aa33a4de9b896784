package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;

import java.util.List;

/**
 * One page of the invoices that match a query, and how many match in all.
 */
public interface GetInvoiceHistoryCallback {
    void done(Integer statusCode, Integer totalMatches, List<InvoiceHistorySummary> invoices);
}
