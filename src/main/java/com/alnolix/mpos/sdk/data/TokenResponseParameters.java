/*
 * Carries the result of a token request as an immutable value that can pass through an Android
 * Parcel: the response code, token identifier, token source, source data and fee in cents.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: identifier,
 * source, source data, fee, then code. The code travels as its enum constant name and is turned
 * back into a constant with valueOf.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class TokenResponseParameters implements Parcelable {
    /**
     * Creator required by Parcelable implementation.
     */
    public static final Creator<TokenResponseParameters> CREATOR = new Creator<TokenResponseParameters>() {
        @Override
        public final TokenResponseParameters createFromParcel(final Parcel in) {
            return new TokenResponseParameters(in);
        }

        @Override
        public final TokenResponseParameters[] newArray(final int size) {
            return new TokenResponseParameters[size];
        }
    };

    /**
     * Parcels carry these constants by name, not by ordinal. Reordering the constants does not
     * affect parcels, but renaming one makes valueOf fail on data that holds the old name.
     */
    public enum TokenResponseCode {
        Approved,
        Declined,
        Error,
        CommunicationError,
        Unknown
    }

    private final String tokenIdentifier;
    private final String tokenSource;
    private final String tokenSourceData;
    private final Integer tokenFeeInCents;
    private final TokenResponseCode tokenResponseCode;

    /**
     * Reads fields in exactly the order writeToParcel writes them. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    protected TokenResponseParameters(Parcel in) {
        this.tokenIdentifier = in.readString();
        this.tokenSource = in.readString();
        this.tokenSourceData = in.readString();
        this.tokenFeeInCents = (Integer) in.readValue( Integer.class.getClassLoader());
        this.tokenResponseCode = TokenResponseCode.valueOf(in.readString());
    }

    /**
     * No argument is checked here. tokenResponseCode must still be non-null, because writeToParcel
     * calls name() on it.
     */
    public TokenResponseParameters(
            TokenResponseCode tokenResponseCode,
            String tokenIdentifier,
            String tokenSource,
            String tokenSourceData,
            Integer tokenFeeInCents) {
        this.tokenResponseCode = tokenResponseCode;
        this.tokenIdentifier = tokenIdentifier;
        this.tokenSource = tokenSource;
        this.tokenSourceData = tokenSourceData;
        this.tokenFeeInCents = tokenFeeInCents;
    }

    /**
     * Denotes any special object features (such as with parcels).
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getTokenFeeInCents() {
        return tokenFeeInCents;
    }

    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    public TokenResponseCode getTokenResponseCode() {
        return tokenResponseCode;
    }

    public String getTokenSource() {
        return tokenSource;
    }

    @Nullable
    public String getTokenSourceData() {
        return tokenSourceData;
    }

    @Override
    public String toString() {
        return "TokenResponseParameters{" +
                "\n tokenIdentifier='" + tokenIdentifier + '\'' +
                "\n tokenSource='" + tokenSource + '\'' +
                "\n tokenSourceData='" + tokenSourceData + '\'' +
                "\n tokenResponseCode=" + tokenResponseCode + '\'' +
                "\n tokenFeeInCents='" + tokenFeeInCents + '\'' +
                '}';
    }

    /**
     * Required for parcelable.
     * @param dest
     *  the destination parcel.
     * @param flags
     *  flags to customize the behavior.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.tokenIdentifier);
        dest.writeString(this.tokenSource);
        dest.writeString(this.tokenSourceData);
        // writeValue records the value's type along with it, so a null fee comes back as null
        // instead of failing the way writeInt would.
        dest.writeValue(this.tokenFeeInCents);
        // Writing the name keeps the stored code independent of constant order. A null
        // tokenResponseCode throws NullPointerException at this call.
        dest.writeString(this.tokenResponseCode.name());
    }
}
