/*
 * Carries a transaction's amounts between Android components as a Parcelable, and also as
 * Serializable. The fields are immutable and are set only by the public constructor or by the
 * Parcel constructor. The Parcel constructor reads back in the exact order writeToParcel writes:
 * currency, total, subtotal, tax, discount, discount description, tip. The amounts are boxed
 * Integers written with writeValue, so a null amount survives the round trip.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The amounts of a transaction in the currency's smallest unit (e.g. cents). Any field may be
 * null; the total is what the card is charged.
 */
public class Amount implements Parcelable, Serializable {

    private final String currency;
    /**
     * Nothing here checks that total matches subtotal, tax, discount and tip; each number is
     * stored as given.
     */
    private final Integer total;
    private final Integer subtotal;
    private final Integer tax;
    private final Integer discount;
    private final String discountDescription;
    private final Integer tip;

    public Amount(String currency, Integer total, Integer subtotal, Integer tax, Integer discount, String discountDescription, Integer tip) {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.discountDescription = discountDescription;
        this.tip = tip;
    }

    protected Amount(Parcel in) {
        currency = in.readString();
        // readValue restores null where writeValue wrote null, and the Integer class loader
        // resolves the boxed type.
        total = (Integer) in.readValue(Integer.class.getClassLoader());
        subtotal = (Integer) in.readValue(Integer.class.getClassLoader());
        tax = (Integer) in.readValue(Integer.class.getClassLoader());
        discount = (Integer) in.readValue(Integer.class.getClassLoader());
        discountDescription = in.readString();
        tip = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<Amount> CREATOR = new Creator<Amount>() {
        @Override
        public Amount createFromParcel(Parcel in) {
            return new Amount(in);
        }

        @Override
        public Amount[] newArray(int size) {
            return new Amount[size];
        }
    };

    public String getCurrency() {
        return currency;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getSubtotal() {
        return subtotal;
    }

    public Integer getTax() {
        return tax;
    }

    public Integer getDiscount() {
        return discount;
    }

    public String getDiscountDescription() {
        return discountDescription;
    }

    public Integer getTip() {
        return tip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor. The currency and description go as strings
        // and the amounts as tagged values, so swapping two amount writes would silently exchange
        // their values.
        dest.writeString(currency);
        dest.writeValue(total);
        dest.writeValue(subtotal);
        dest.writeValue(tax);
        dest.writeValue(discount);
        dest.writeString(discountDescription);
        dest.writeValue(tip);
    }
}
