/*
 * Holds the full record of one transaction from history as an immutable value object. The
 * constructor takes 36 values positionally and stores each one unchanged, each getter returns its
 * field as stored, and toString lists every field on its own line. No value is checked, converted
 * or derived, so any field may be null. Compared with TransactionHistorySummary it adds
 * verification method, auth code, expiry date, refundable amount, cardholder details, custom data,
 * products, balance, EMV data, presentment and custom reference.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardPresentment;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

public class TransactionHistoryDetail {
    /**
     * Enum descriptors of the transaction, kept exactly as the constructor received them.
     */
    private final TransactionType transactionType;
    private final POSEntryMode posEntryMode;
    private final TransactionResponseCode transactionResponseCode;
    private final TransactionStatus transactionStatus;
    private final CardVerificationMethod cardVerificationMethod;
    /**
     * The identifiers are separate plain strings. The class neither validates them nor links one
     * to another.
     */
    private final String authCode;
    private final String transactionId;
    private final String transactionGUID;
    private final String clientTransactionId;
    private final String originalTransactionId;
    /**
     * Each timestamp comes with its own timezone string, for the processor, the device and the
     * payment service. Nothing here parses or combines them, so callers have to read each pair
     * together.
     */
    private final String processorTimestamp;
    private final String processorTimezone;
    private final String deviceTimestamp;
    private final String deviceTimezone;
    private final String paymentServiceTimestamp;
    private final String paymentServiceTimezone;
    private final Amount amount;
    /**
     * approvedAmount, refundableAmount and availableBalance are boxed Integers. They can be null,
     * and unboxing a null one to int throws NullPointerException.
     */
    private final Integer approvedAmount;
    private final String clerkId;
    private final CardType cardType;
    private final String redactedCardNumber;
    private final String cardExpirationDate;
    private final Integer refundableAmount;
    private final String clerkDisplay;
    private final String invoiceId;
    private final String transactionNote;
    private final String merchantInvoiceId;
    private final CardholderInfo cardholderInfo;
    private final String customData;
    private final String cardHolderName;
    /**
     * Stores the list the caller passed in, not a copy of it.
     */
    private final List<Product> products;
    private final Integer availableBalance;
    /**
     * The token result reuses the Parcelable TokenResponseParameters type, although this class
     * itself is not Parcelable.
     */
    private final TokenResponseParameters tokenResponse;
    private final EmvData emvData;
    private final CardPresentment cardPresentment;
    private final String customReference;

    /**
     * Constructor.
     */
    public TransactionHistoryDetail(
            TransactionType transactionType,
            POSEntryMode posEntryMode,
            TransactionResponseCode transactionResponseCode,
            TransactionStatus transactionStatus,
            CardVerificationMethod cardVerificationMethod,
            String authCode,
            String transactionId,
            String transactionGUID,
            String clientTransactionId,
            String originalTransactionId,
            String processorTimestamp,
            String processorTimezone,
            String deviceTimestamp,
            String deviceTimezone,
            String paymentServiceTimestamp,
            String paymentServiceTimezone,
            Amount amount,
            Integer approvedAmount,
            String clerkId,
            CardType cardType,
            String redactedCardNumber,
            String cardExpirationDate,
            Integer refundableAmount,
            String clerkDisplay,
            String invoiceId,
            String transactionNote,
            String merchantInvoiceId,
            CardholderInfo cardholderInfo,
            String customData,
            String cardHolderName,
            List<Product> products,
            Integer availableBalance,
            TokenResponseParameters tokenResponse,
            EmvData emvData,
            CardPresentment cardPresentment,
            String customReference) {

        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardVerificationMethod = cardVerificationMethod;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.transactionGUID = transactionGUID;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.cardType = cardType;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.refundableAmount = refundableAmount;
        this.clerkDisplay = clerkDisplay;
        this.invoiceId = invoiceId;
        this.transactionNote = transactionNote;
        this.merchantInvoiceId = merchantInvoiceId;
        this.cardholderInfo = cardholderInfo;
        this.customData = customData;
        this.cardHolderName = cardHolderName;
        // Because only the reference is kept, any later change to the caller's list also appears
        // in getProducts.
        this.products = products;
        this.availableBalance = availableBalance;
        this.tokenResponse = tokenResponse;
        this.emvData = emvData;
        this.cardPresentment = cardPresentment;
        this.customReference = customReference;
    }

    public Amount getAmount() {
        return amount;
    }

    public Integer getApprovedAmount() {
        return approvedAmount;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * This getter returns null when no balance was supplied.
     */
    public Integer getAvailableBalance() {
        return availableBalance;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public CardPresentment getCardPresentment() {
        return cardPresentment;
    }

    public CardType getCardType() {
        return cardType;
    }

    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    public CardholderInfo getCardholderInfo() {
        return cardholderInfo;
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

    public String getCustomData() {
        return customData;
    }

    public String getCustomReference() {
        return customReference;
    }

    public String getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    public EmvData getEmvData() {
        return emvData;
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

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's products
     * as well.
     */
    public List<Product> getProducts() {
        return products;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public Integer getRefundableAmount() {
        return refundableAmount;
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
        // Starts a new line before each field and wraps string fields in single quotes; a null
        // field prints as null. The payment service timestamp and timezone appear under the labels
        // mcmTimestamp and mcmTimezone, so searches through logged output need those names. Nested
        // values print through their own toString, and tokenResponse adds its own line breaks.
        return "TransactionHistoryDetail{" +
                "\ntransactionType=" + transactionType +
                "\n posEntryMode=" + posEntryMode +
                "\n transactionResponseCode=" + transactionResponseCode +
                "\n transactionStatus=" + transactionStatus +
                "\n cardVerificationMethod=" + cardVerificationMethod +
                "\n authCode='" + authCode + '\'' +
                "\n transactionId='" + transactionId + '\'' +
                "\n transactionGUID='" + transactionGUID + '\'' +
                "\n clientTransactionId='" + clientTransactionId + '\'' +
                "\n originalTransactionId='" + originalTransactionId + '\'' +
                "\n processorTimestamp='" + processorTimestamp + '\'' +
                "\n processorTimezone='" + processorTimezone + '\'' +
                "\n deviceTimestamp='" + deviceTimestamp + '\'' +
                "\n deviceTimezone='" + deviceTimezone + '\'' +
                "\n mcmTimestamp='" + paymentServiceTimestamp + '\'' +
                "\n mcmTimezone='" + paymentServiceTimezone + '\'' +
                "\n amount=" + amount +
                "\n approvedAmount=" + approvedAmount +
                "\n clerkId='" + clerkId + '\'' +
                "\n cardType=" + cardType +
                "\n redactedCardNumber='" + redactedCardNumber + '\'' +
                "\n cardExpirationDate='" + cardExpirationDate + '\'' +
                "\n refundableAmount=" + refundableAmount +
                "\n clerkDisplay='" + clerkDisplay + '\'' +
                "\n invoiceId='" + invoiceId + '\'' +
                "\n transactionNote='" + transactionNote + '\'' +
                "\n merchantInvoiceId='" + merchantInvoiceId + '\'' +
                "\n cardholderInfo=" + cardholderInfo +
                "\n customData='" + customData + '\'' +
                "\n cardHolderName='" + cardHolderName + '\'' +
                "\n products='" + products + '\'' +
                "\n availableBalance='" + availableBalance + '\'' +
                "\n tokenResponse='" + tokenResponse + '\'' +
                "\n emvData='" + emvData + '\'' +
                "\n cardPresentment='" + cardPresentment + '\'' +
                "\n customReference='" + customReference + '}';
    }
}
