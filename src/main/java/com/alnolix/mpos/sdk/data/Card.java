/*
 * Moves a card entered by hand between Android components as a Parcelable; unlike Amount, it is
 * not Serializable. The Parcel constructor reads the number, expiry and security code in the order
 * writeToParcel writes them.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card entered by hand: number, expiry date (MMYY) and security code.
 */
public class Card implements Parcelable {

    private final String number;
    /**
     * Stored as given: nothing checks the MMYY form, the number's digits or the code's length, and
     * any of them may be null.
     */
    private final String expirationDate;
    private final String securityCode;

    public Card(String number, String expirationDate, String securityCode) {
        this.number = number;
        this.expirationDate = expirationDate;
        this.securityCode = securityCode;
    }

    protected Card(Parcel in) {
        number = in.readString();
        expirationDate = in.readString();
        securityCode = in.readString();
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    public String getNumber() {
        return number;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All three are Strings, so writing them in a different order from the one the constructor
        // reads would swap them silently.
        dest.writeString(number);
        dest.writeString(expirationDate);
        dest.writeString(securityCode);
    }
}
