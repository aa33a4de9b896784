/*
 * Holds the merchant's receipt header as five immutable strings, read only through getters; like
 * CardholderInfo, it is neither Parcelable nor Serializable.
 */
package com.alnolix.mpos.sdk.data;

/**
 * The merchant's details printed at the head of an e-mail receipt.
 */
public class EmailReceiptInfo {

    private final String merchantName;
    private final String address;
    private final String phone;
    private final String email;
    private final String website;

    /**
     * The five String parameters are taken in positional order and nothing is validated, so a
     * swapped phone and e-mail would pass unnoticed.
     */
    public EmailReceiptInfo(String merchantName, String address, String phone, String email, String website) {
        this.merchantName = merchantName;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.website = website;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }
}
