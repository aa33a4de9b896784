/*
 * Record of a stored transaction. It holds the client and clerk ids, type, GPS text, notes and
 * invoice id, products, amount, entry mode, separate date, time and timezone strings, a signature
 * image and cardholder info. Its processing state is kept in a response code, a retry count and a
 * completion flag. All twenty-three fields are final, assigned once in the constructor and
 * returned unchanged by the getters. No parsing or range checks happen here.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

public class StoredTransactionSummary {

    private final String clientTransactionId;
    private final String clerkId;
    private final TransactionType transactionType;
    private final String gpsLongitude;
    private final String gpsLatitude;
    private final String customData;
    private final String transactionNotes;
    private final String merchantInvoiceId;
    private final Boolean showNotesAndInvoiceOnReceipt;
    /**
     * The constructor stores the caller's list reference as is, and getProducts returns that same
     * object, so edits to the list after construction show up here. Being final only fixes which
     * list is held.
     */
    private final List<Product> products;
    private final String transactionGroupId;
    /**
     * The Amount and CardholderInfo objects are held by reference like products, and their
     * contents print through their own toString.
     */
    private final Amount amount;
    private final String customReference;
    private final POSEntryMode posEntryMode;
    private final String transactionDate;
    private final String transactionTime;
    private final String transactionTimezone;
    /**
     * A second client transaction id kept alongside clientTransactionId; nothing in this class
     * links or compares the two.
     */
    private final String originalClientTransactionId;
    private final String signatureImage;
    private final CardholderInfo cardholderInfo;
    private final String responseCode;
    /**
     * retryCount and isCompleted are boxed, so either may be null. isCompleted() returns the
     * Boolean itself, so using it directly in a condition would unbox a null and throw
     * NullPointerException.
     */
    private final Integer retryCount;
    private final Boolean isCompleted;

    /**
     * gpsLongitude comes before gpsLatitude in this parameter list, so callers must pass longitude
     * first. The body assigns latitude first, which changes nothing because each value goes to its
     * matching field. Many neighbouring parameters are Strings, so swapping two still compiles.
     */
    public StoredTransactionSummary(String clientTransactionId, String clerkId, TransactionType transactionType,
                                    String gpsLongitude, String gpsLatitude, String customData, String transactionNotes,
                                    String merchantInvoiceId, Boolean showNotesAndInvoiceOnReceipt,
                                    List<Product> products, String transactionGroupId, Amount amount, String customReference,
                                    POSEntryMode posEntryMode, String transactionDate, String transactionTime,
                                    String transactionTimezone, String originalClientTransactionId, String signatureImage,
                                    CardholderInfo cardholderInfo, String responseCode, Integer retryCount, Boolean isCompleted) {
        this.clientTransactionId = clientTransactionId;
        this.clerkId = clerkId;
        this.transactionType = transactionType;
        this.gpsLatitude = gpsLatitude;
        this.gpsLongitude = gpsLongitude;
        this.customData = customData;
        this.transactionNotes = transactionNotes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.showNotesAndInvoiceOnReceipt = showNotesAndInvoiceOnReceipt;
        this.products = products;
        this.transactionGroupId = transactionGroupId;
        this.amount = amount;
        this.customReference = customReference;
        this.posEntryMode = posEntryMode;
        this.transactionDate = transactionDate;
        this.transactionTime = transactionTime;
        this.transactionTimezone = transactionTimezone;
        this.originalClientTransactionId = originalClientTransactionId;
        this.signatureImage = signatureImage;
        this.cardholderInfo = cardholderInfo;
        this.responseCode = responseCode;
        this.retryCount = retryCount;
        this.isCompleted = isCompleted;
    }

    public Amount getAmount() {
        return amount;
    }

    public CardholderInfo getCardholderInfo() {
        return cardholderInfo;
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

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public String getOriginalClientTransactionId() {
        return originalClientTransactionId;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public Boolean getShowNotesAndInvoiceOnReceipt() {
        return showNotesAndInvoiceOnReceipt;
    }

    public String getSignatureImage() {
        return signatureImage;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * The getter name ends in "ID" while the field ends in "Id". toString also uses the
     * "transactionGroupID" spelling.
     */
    public String getTransactionGroupID() {
        return transactionGroupId;
    }

    public String getTransactionNotes() {
        return transactionNotes;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public String getTransactionTimezone() {
        return transactionTimezone;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public Boolean isCompleted() {
        return isCompleted;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StoredTransactionSummary{");
        // The first three values print unquoted and every later one is wrapped in single quotes,
        // even non-strings. For example, a retry count of 3 appears as retryCount='3'.
        sb.append("clientTransactionId=").append(clientTransactionId);
        sb.append(", clerkId=").append(clerkId);
        sb.append(", transactionType=").append(transactionType);
        sb.append(", gpsLongitude='").append(gpsLongitude).append('\'');
        sb.append(", gpsLatitude='").append(gpsLatitude).append('\'');
        sb.append(", customData='").append(customData).append('\'');
        sb.append(", transactionNotes='").append(transactionNotes).append('\'');
        sb.append(", merchantInvoiceId='").append(merchantInvoiceId).append('\'');
        sb.append(", showNotesAndInvoiceOnReceipt='").append(showNotesAndInvoiceOnReceipt).append('\'');
        // The list's toString calls Product.toString for each entry, so product images are cut to
        // ten characters plus "..." here, while signatureImage below is appended in full.
        sb.append(", products='").append(products).append('\'');
        sb.append(", transactionGroupID='").append(transactionGroupId).append('\'');
        sb.append(", amount='").append(amount).append('\'');
        sb.append(", customReference='").append(customReference).append('\'');
        sb.append(", posEntryMode='").append(posEntryMode).append('\'');
        sb.append(", transactionDate='").append(transactionDate).append('\'');
        sb.append(", transactionTime='").append(transactionTime).append('\'');
        sb.append(", transactionTimezone='").append(transactionTimezone).append('\'');
        sb.append(", originalClientTransactionId='").append(originalClientTransactionId).append('\'');
        sb.append(", signatureImage='").append(signatureImage).append('\'');
        sb.append(", cardholderInfo='").append(cardholderInfo).append('\'');
        sb.append(", responseCode='").append(responseCode).append('\'');
        sb.append(", retryCount='").append(retryCount).append('\'');
        sb.append(", isCompleted='").append(isCompleted).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
