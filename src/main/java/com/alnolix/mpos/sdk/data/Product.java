/*
 * Describes one product line (name, price, note, image text and quantity) and can be passed
 * between Android components as a Parcelable. writeToParcel writes the five fields in a fixed
 * order. The Parcel constructor, reached through CREATOR, reads them back in that same order, so
 * adding or reordering a field means changing both methods together.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {

    private final String name;
    private final Integer price;
    private final String note;
    private final String image;
    private final Integer quantity;

    protected Product(Parcel in) {
        name = in.readString();
        // readValue pairs with writeValue in writeToParcel. The value is written with a type tag,
        // so a null price comes back as null after the round trip.
        price = (Integer) in.readValue(Integer.class.getClassLoader());
        note = in.readString();
        image = in.readString();
        quantity = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public Product(String name, Integer price, String note, String image, Integer quantity) {
        super();
        this.name = name;
        this.price = price;
        this.note = note;
        this.image = image;
        this.quantity = quantity;
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Returns image of the product as String.
     */
    public String getImage() {
        return image;
    }

    /**
     * Returns name of product.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns product note.
     */
    public String getNote() {
        return note;
    }

    /**
     * Returns product price.
     */
    public Integer getPrice() {
        return price;
    }

    /**
     * Returns quantity of the product
     */
    public Integer getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        // the image is shortened to its first characters
        String shortImage = image;
        if (image != null) {
            // Keeps at most the first ten characters and always adds "...". For example, a
            // 25-character image becomes its first 10 characters plus "...", while "abcd" becomes
            // "abcd...".
            shortImage = new StringBuilder().append(image.substring(0, Math.min(10, image.length()))).append("...").toString();
        }
        final StringBuilder sb = new StringBuilder("Product{\n");
        sb.append(" name='").append(name).append('\'');
        sb.append("\n price=").append(price);
        sb.append("\n note='").append(note).append('\'');
        sb.append("\n image='").append(shortImage).append('\'');
        sb.append("\n quantity=").append(quantity);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, since every field is a string or a
        // boxed integer.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeValue(price);
        dest.writeString(note);
        dest.writeString(image);
        dest.writeValue(quantity);
    }
}
