/*
 * Holds a cardholder's name, contact and postal details as immutable strings, with getters only.
 * It implements neither Parcelable nor Serializable, unlike Amount and Card, so it cannot be put
 * into an Intent or Bundle as it is.
 */
package com.alnolix.mpos.sdk.data;

/**
 * The cardholder's name and contact details attached to a transaction.
 */
public class CardholderInfo {

    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final String address;
    private final String city;
    private final String state;
    private final String zip;

    /**
     * All eight parameters are Strings taken by position, so swapped arguments still compile; none
     * is checked, and any may be null.
     */
    public CardholderInfo(String firstName, String lastName, String email, String phone, String address, String city, String state, String zip) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }
}
