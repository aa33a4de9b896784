/*
 * Immutable snapshot of one transaction: its client id, its amount breakdown, currency, entry
 * mode, type, creation time and reversal reason. Every field is final and set only by the
 * constructor, and the getters return the stored values directly. The amount fields are boxed
 * Integers, so each can be null. The constructor stores them as given and does not check how total
 * relates to subtotal, tip, tax or discount. createdTime is kept as text and is never parsed here.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.ReversalReason;
import com.alnolix.mpos.sdk.constants.TransactionType;

public class PendingTransaction {

    private final String clientTransactionId;
    private final Integer totalAmount;
    private final Integer subtotalAmount;
    private final Integer tipAmount;
    private final Integer taxAmount;
    private final Integer discountAmount;
    private final String currency;
    private final String discountDescription;
    private final POSEntryMode posEntryMode;
    private final TransactionType transactionType;
    private final String createdTime;
    private final ReversalReason reversalReason;

    /**
     * Takes twelve arguments in a fixed order. The five amount parameters share the Integer type,
     * so swapping two of them still compiles and moves a value into the wrong field without any
     * error.
     */
    public PendingTransaction(String clientTransactionId, Integer totalAmount, Integer subtotalAmount, Integer tipAmount, Integer taxAmount, Integer discountAmount, String currency, String discountDescription, POSEntryMode posEntryMode, TransactionType transactionType, String createdTime, ReversalReason reversalReason) {
        this.clientTransactionId = clientTransactionId;
        this.totalAmount = totalAmount;
        this.subtotalAmount = subtotalAmount;
        this.tipAmount = tipAmount;
        this.taxAmount = taxAmount;
        this.discountAmount = discountAmount;
        this.currency = currency;
        this.discountDescription = discountDescription;
        this.posEntryMode = posEntryMode;
        this.transactionType = transactionType;
        this.createdTime = createdTime;
        this.reversalReason = reversalReason;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getDiscountAmount() {
        return discountAmount;
    }

    public String getDiscountDescription() {
        return discountDescription;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public ReversalReason getReversalReason() {
        return reversalReason;
    }

    public Integer getSubtotalAmount() {
        return subtotalAmount;
    }

    public Integer getTaxAmount() {
        return taxAmount;
    }

    public Integer getTipAmount() {
        return tipAmount;
    }

    /**
     * Callers that unbox this into an int must check for null first, or the unboxing throws
     * NullPointerException.
     */
    public Integer getTotalAmount() {
        return totalAmount;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public String toString() {
        // Values are appended without quotes, so a null field and the text "null" look the same in
        // the output. Enum fields print through their own toString.
        final StringBuilder sb = new StringBuilder("PendingTransaction{");
        sb.append("clientTransactionId=").append(clientTransactionId);
        sb.append(", totalAmount=").append(totalAmount);
        sb.append(", subtotalAmount=").append(subtotalAmount);
        sb.append(", tipAmount=").append(tipAmount);
        sb.append(", taxAmount=").append(taxAmount);
        sb.append(", discountAmount=").append(discountAmount);
        sb.append(", currency=").append(currency);
        sb.append(", discountDescription=").append(discountDescription);
        sb.append(", posEntryMode=").append(posEntryMode);
        sb.append(", transactionType=").append(transactionType);
        sb.append(", createdTime=").append(createdTime);
        sb.append(", reversalReason=").append(reversalReason);
        sb.append("}");
        return sb.toString();
    }
}
