/*
 * Holds the shorter history record of one transaction as an immutable value object. It covers
 * identifiers, amounts, card type, clerk and invoice details, three timestamp and timezone pairs,
 * and the token result. The constructor takes 24 values positionally and stores each one
 * unchanged. Each getter returns its field as stored, and toString joins all the fields on one
 * line. Nothing is validated or derived, so any field may be null.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

public class TransactionHistorySummary {
    private final TransactionType transactionType;
    private final POSEntryMode posEntryMode;
    private final TransactionResponseCode transactionResponseCode;
    private final TransactionStatus transactionStatus;
    private final CardType cardType;
    private final Amount amount;
    /**
     * This is a boxed Integer, so it can be null, and unboxing a null value throws
     * NullPointerException.
     */
    private final Integer approvedAmount;
    private final String clerkId;
    private final String invoiceId;
    private final String merchantInvoiceId;
    private final String transactionId;
    private final String clientTransactionId;
    private final String originalTransactionId;
    private final String clerkDisplay;
    private final String redactedCardNumber;
    private final String transactionNote;
    /**
     * Timestamps and their timezones are kept as separate strings per source (processor, device,
     * payment service). The class does not parse or combine them.
     */
    private final String processorTimestamp;
    private final String processorTimezone;
    private final String deviceTimestamp;
    private final String deviceTimezone;
    private final String paymentServiceTimestamp;
    private final String paymentServiceTimezone;
    /**
     * The token result reuses the Parcelable TokenResponseParameters type, although this class
     * itself is not Parcelable.
     */
    private final TokenResponseParameters tokenResponse;
    /**
     * transactionGUID is the last field and the last constructor parameter here. In
     * TransactionHistoryDetail it comes right after transactionId.
     */
    private final String transactionGUID;

    /**
     * Each argument is assigned to its matching field. Several adjacent parameters are Strings, so
     * swapping two of them still compiles, and the error only appears when the values are read
     * back. The order also differs from TransactionHistoryDetail's constructor, where
     * cardVerificationMethod and authCode come before the identifiers.
     */
    public TransactionHistorySummary(
        TransactionType transactionType,
        POSEntryMode posEntryMode,
        TransactionResponseCode transactionResponseCode,
        TransactionStatus transactionStatus,
        CardType cardType,
        Amount amount,
        Integer approvedAmount,
        String clerkId,
        String invoiceId,
        String merchantInvoiceId,
        String transactionId,
        String clientTransactionId,
        String originalTransactionId,
        String clerkDisplay,
        String redactedCardNumber,
        String transactionNote,
        String processorTimestamp,
        String processorTimezone,
        String deviceTimestamp,
        String deviceTimezone,
        String paymentServiceTimestamp,
        String paymentServiceTimezone,
        TokenResponseParameters tokenResponse,
        String transactionGUID) {

        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardType = cardType;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.merchantInvoiceId = merchantInvoiceId;
        this.transactionId = transactionId;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.redactedCardNumber = redactedCardNumber;
        this.transactionNote = transactionNote;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.tokenResponse = tokenResponse;
        this.transactionGUID = transactionGUID;
    }

    public Amount getAmount() {
        return amount;
    }

    public Integer getApprovedAmount() {
        return approvedAmount;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getClerkDisplay() {
        return clerkDisplay;
    }

    public String getClerkId() {
        return clerkId;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    public String getPaymentServiceTimestamp() {
        return paymentServiceTimestamp;
    }

    public String getPaymentServiceTimezone() {
        return paymentServiceTimezone;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public String getProcessorTimestamp() {
        return processorTimestamp;
    }

    public String getProcessorTimezone() {
        return processorTimezone;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * This getter returns null when the transaction has no token result.
     */
    public TokenResponseParameters getTokenResponse() {
        return tokenResponse;
    }

    public String getTransactionGUID() {
        return transactionGUID;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionNote() {
        return transactionNote;
    }

    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public String toString() {
        // Separates fields with commas on a single line and wraps string fields in single quotes;
        // a null field prints as null. The payment service pair appears under the labels
        // mcmTimestamp and mcmTimezone. tokenResponse prints through its own toString, which adds
        // line breaks, so the full output can still span several lines.
        return "TransactionHistorySummary{" +
                "transactionType=" + transactionType +
                ", posEntryMode=" + posEntryMode +
                ", transactionResponseCode=" + transactionResponseCode +
                ", transactionStatus=" + transactionStatus +
                ", cardType=" + cardType +
                ", amount=" + amount +
                ", approvedAmount=" + approvedAmount +
                ", clerkId='" + clerkId + '\'' +
                ", invoiceId='" + invoiceId + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", clientTransactionId='" + clientTransactionId + '\'' +
                ", originalTransactionId='" + originalTransactionId + '\'' +
                ", clerkDisplay='" + clerkDisplay + '\'' +
                ", redactedCardNumber='" + redactedCardNumber + '\'' +
                ", transactionNote='" + transactionNote + '\'' +
                ", processorTimestamp='" + processorTimestamp + '\'' +
                ", processorTimezone='" + processorTimezone + '\'' +
                ", deviceTimestamp='" + deviceTimestamp + '\'' +
                ", deviceTimezone='" + deviceTimezone + '\'' +
                ", mcmTimestamp='" + paymentServiceTimestamp + '\'' +
                ", mcmTimezone='" + paymentServiceTimezone + '\'' +
                ", tokenResponse='" + tokenResponse + '\'' +
                ", transactionGUID='" + transactionGUID + '\'' +
                '}';
    }
}
