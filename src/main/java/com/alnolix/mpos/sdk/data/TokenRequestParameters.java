package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * Token request parameters which will be used to generate a token request
 * from the terminal.
 */
public class TokenRequestParameters implements Parcelable {
    /**
     * Creator required by Parcelable implementation.
     */
    public static final Creator<TokenRequestParameters> CREATOR = new Creator<TokenRequestParameters>() {
        @Override
        public final TokenRequestParameters createFromParcel(final Parcel in) {
            return new TokenRequestParameters(in);
        }

        @Override
        public final TokenRequestParameters[] newArray(final int size) {
            return new TokenRequestParameters[size];
        }
    };

    /**
     * Constants are written to a parcel by ordinal, so reordering them or inserting one before
     * Unknown changes how an already-written parcel decodes. Enroll is 0 and Unknown is 1; -1 is
     * kept for null.
     */
    public enum TokenRequestType {
        Enroll,
        Unknown
    };

    /**
     * These fields are not final, but they are private and only the two constructors in this class
     * assign them, so an instance does not change after it is built.
     */
    private TokenRequestType requestType;
    /**
     * A nullable Integer rather than an int, so "no fee given" stays distinct from a fee of 0. It
     * round-trips through the parcel as null.
     */
    private Integer tokenFeeInCents;
    private String tokenReferenceNumber;
    private String cardholderFirstName;
    private String cardholderLastName;
    private String billToEmail;
    private String billToAddress1;
    private String billToAddress2;
    private String billToCity;
    private String billToState;
    private String billToCountry;
    private String billToZip;
    private boolean ignoreAVSResult;


    /**
     * Internal Constructor from parcel.
     */
    protected TokenRequestParameters(final Parcel in) {
        // Fields are read back in exactly the order writeToParcel writes them, because a Parcel
        // carries no field names. Adding, removing or reordering a field must be done in both
        // methods, or every later field shifts and reads the wrong value.
        int tmpRequestType = in.readInt();
        // -1 decodes to null. Any other value indexes values(), so a number at or past the enum
        // size, for example 2 with two constants, throws ArrayIndexOutOfBoundsException.
        this.requestType = tmpRequestType == -1 ? null : TokenRequestType.values()[tmpRequestType];
        // readValue pairs with the writeValue in writeToParcel. It can return null, which readInt
        // could not.
        this.tokenFeeInCents = (Integer) in.readValue( Integer.class.getClassLoader());
        this.tokenReferenceNumber = in.readString();
        this.cardholderFirstName = in.readString();
        this.cardholderLastName = in.readString();
        this.billToEmail = in.readString();
        this.billToAddress1 = in.readString();
        this.billToAddress2 = in.readString();
        this.billToCity = in.readString();
        this.billToState = in.readString();
        this.billToCountry = in.readString();
        this.billToZip = in.readString();
        // The flag travels as one byte. Any nonzero byte reads as true, and writeToParcel only
        // ever writes 0 or 1.
        this.ignoreAVSResult = in.readByte() != 0;
    }

    /**
     * Internal constructor called by builder.
     * @param requestType
     *  the type of token request being made.
     * @param tokenFeeInCents
     *  the fee to charge for an enrollment (in cents).
     * @param tokenReferenceNumber
     *  the reference associated with the token (if any).
     * @param cardholderFirstName
     *  the first name of the cardholder.
     * @param cardholderLastName
     *  the last name of the cardholder.
     * @param billToEmail
     *  the cardholder email.
     * @param billToAddress1
     *  the cardholder address information (first line).
     * @param billToAddress2
     *  the cardholder address information (second line).
     * @param billToCity
     *  the cardholder address information (city).
     * @param billToState
     *  the cardholder address information (state).
     * @param billToCountry
     *  the cardholder address information (country).
     * @param billToZip
     *  the cardholder address information (zip).
     * @param ignoreAVSResult
     *  whether or not to ignore the result of AVS check.
     */
    private TokenRequestParameters(
            final TokenRequestType requestType,
            @Nullable final Integer tokenFeeInCents,
            @Nullable final String tokenReferenceNumber,
            @Nullable final String cardholderFirstName,
            @Nullable final String cardholderLastName,
            @Nullable final String billToEmail,
            @Nullable final String billToAddress1,
            @Nullable final String billToAddress2,
            @Nullable final String billToCity,
            @Nullable final String billToState,
            @Nullable final String billToCountry,
            @Nullable final String billToZip,
            boolean ignoreAVSResult
    ) {
        // Values are stored as given with no checks. A blank or null name, email or address
        // reaches the terminal request unchanged.
        this.requestType = requestType;
        this.tokenFeeInCents = tokenFeeInCents;
        this.tokenReferenceNumber = tokenReferenceNumber;
        this.cardholderFirstName = cardholderFirstName;
        this.cardholderLastName = cardholderLastName;
        this.billToEmail = billToEmail;
        this.billToAddress1 = billToAddress1;
        this.billToAddress2 = billToAddress2;
        this.billToCity = billToCity;
        this.billToState = billToState;
        this.billToCountry = billToCountry;
        this.billToZip = billToZip;
        this.ignoreAVSResult = ignoreAVSResult;
    }

    /**
     * Denotes any special object features (such as with parcels).
     */
    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Gets the first address line of the cardholder.
     * @return
     *  the first address line of the cardholder.
     */
    public String getBillToAddress1() {
        return billToAddress1;
    }

    /**
     * Gets the second address line of the cardholder (if any).
     * @return
     *  the second address line of the cardholder (if any).
     */
    public String getBillToAddress2() {
        return billToAddress2;
    }

    /**
     * Gets the city of the cardholder (if given).
     * @return
     *  the city of the cardholder (if given).
     */
    public String getBillToCity() {
        return billToCity;
    }

    /**
     * Gets the cardholder's country.
     * @return
     *  the country of the cardholder.
     */
    public String getBillToCountry() {
        return billToCountry;
    }

    /**
     * Gets the cardholder's email address, if any.
     * @return
     *  the cardholder's email address, if any.
     */
    public String getBillToEmail() {
        return billToEmail;
    }

    /**
     * Gets the cardholder's state or other country-specific subdivision (if any).
     * @return
     *  the cardholder's state or other country-specific subdivision (if any).
     */
    public String getBillToState() {
        return billToState;
    }

    /**
     * Gets the cardholder's billing ZIP/postal code (if any).
     * @return
     *  the cardholder's billing ZIP/postal code (if any).
     */
    public String getBillToZip() {
        return billToZip;
    }

    /**
     * Gets the first name of the cardholder requesting the enrollment.
     * @return
     *  the first name of the cardholder requesting the enrollment.
     */
    public String getCardholderFirstName() {
        return cardholderFirstName;
    }

    /**
     * Gets the last name of the cardholder requesting the enrollment.
     * @return
     *  the last name of the cardholder requesting the enrollment.
     */
    public String getCardholderLastName() {
        return cardholderLastName;
    }

    /**
     * Gets value indicating if the AVS result is to be ignored.
     *
     * @return
     *  true if the AVS result is to be ignored, false otherwise.
     */
    public boolean getIgnoreAVSResult() {
        // false unless the builder's AVS setter was called with true.
        return ignoreAVSResult;
    }

    /**
     * Gets the current token request type for this request.
     * @return
     *  the current token request type for this request.
     */
    public TokenRequestType getRequestType() { return requestType; }

    /**
     * Gets the token fee to charge for the enrollment (in cents).
     * @return
     *  the token fee to charge for the enrollment (in cents).
     */
    public Integer getTokenFeeInCents() {
        return tokenFeeInCents;
    }

    /**
     * Gets the token reference number, if any.
     * @return
     *  the token reference number, if any.
     */
    public String getTokenReferenceNumber() {
        return tokenReferenceNumber;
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
        // Order must match the parcel constructor. Enroll is written as 0, Unknown as 1 and null
        // as -1.
        dest.writeInt(this.requestType == null ? -1 : this.requestType.ordinal());
        // writeValue writes a type tag before the value, so a null fee round-trips as null instead
        // of failing.
        dest.writeValue(this.tokenFeeInCents);
        dest.writeString(this.tokenReferenceNumber);
        dest.writeString(this.cardholderFirstName);
        dest.writeString(this.cardholderLastName);
        dest.writeString(this.billToEmail);
        dest.writeString(this.billToAddress1);
        dest.writeString(this.billToAddress2);
        dest.writeString(this.billToCity);
        dest.writeString(this.billToState);
        dest.writeString(this.billToCountry);
        dest.writeString(this.billToZip);
        // true is written as 1 and false as 0, matching the != 0 test on the read side.
        dest.writeByte((byte) (this.ignoreAVSResult ? 1 : 0));
    }

    /**
     * Builder for token enrollment request parameters.
     */
    public static class Builder {
        /**
         * The builder has no request type field. The type comes from which create method is
         * called, and the only one here always gives Enroll. Setters that are never called leave
         * their field null, and the AVS flag stays false.
         */
        private Integer tokenFeeInCents;
        private String tokenReferenceNumber;
        private String cardholderFirstName;
        private String cardholderLastName;
        private String billToEmail;
        private String billToAddress1;
        private String billToAddress2;
        private String billToCity;
        private String billToState;
        private String billToCountry;
        private String billToZip;
        private boolean ignoreAVSResult;

        /**
         * Constructor.
         */
        public Builder() {
        }

        /**
         * This will create a new TokenRequestParameter for the creation of a
         * token enrollment request using the defined builder parameters.
         *
         * @return
         *  a new TokenRequestParameter for the creation of a token enrollment
         *  request using the defined builder parameters.
         */
        public TokenRequestParameters createTokenEnrollmentRequestParameters() {
            // Each call builds a new instance from the builder's current values. The values are
            // Strings and Integers, so setter calls made later on the same builder do not affect
            // objects already built, and one builder can be reused.
            return new TokenRequestParameters(
                    TokenRequestType.Enroll,
                    tokenFeeInCents,
                    tokenReferenceNumber,
                    cardholderFirstName,
                    cardholderLastName,
                    billToEmail,
                    billToAddress1,
                    billToAddress2,
                    billToCity,
                    billToState,
                    billToCountry,
                    billToZip,
                    ignoreAVSResult);
        }

        /**
         * Sets the cardholder's street address (if any).
         *
         * @param billToAddress1
         *  the cardholder's street address (if any).
         * @return
         *  the builder.
         */
        public Builder setBillToAddress1(final String billToAddress1) {
            this.billToAddress1 = billToAddress1;
            return this;
        }

        /**
         * Sets the second address line of the cardholder.
         *
         * @param billToAddress2
         *  the second address line of the cardholder.
         * @return
         *  the builder.
         */
        public Builder setBillToAddress2(final String billToAddress2) {
            this.billToAddress2 = billToAddress2;
            return this;
        }

        /**
         * Sets the cardholder's city (if any).
         *
         * @param billToCity
         *  the cardholder's city (if any).
         * @return
         *  the builder.
         */
        public Builder setBillToCity(final String billToCity) {
            this.billToCity = billToCity;
            return this;
        }

        /**
         * Sets the cardholder's country.
         *
         * @param billToCountry
         *  the cardholder's country.
         * @return
         *  the builder.
         */
        public Builder setBillToCountry(final String billToCountry) {
            this.billToCountry = billToCountry;
            return this;
        }

        /**
         * Sets the cardholder email.
         *
         * @param billToEmail
         *  the cardholder email.
         * @return
         *  the builder.
         */
        public Builder setBillToEmail(final String billToEmail) {
            this.billToEmail = billToEmail;
            return this;
        }

        /**
         * Sets the cardholder's state or other country-specific subdivision (if
         * any).
         *
         * @param billToState
         *  the cardholder's state or other country-specific subdivision (if any).
         * @return
         *  the builder.
         */
        public Builder setBillToState(final String billToState) {
            this.billToState = billToState;
            return this;
        }

        /**
         * Sets the cardholder's billing ZIP/postal code (if any).
         *
         * @param billToZip
         *  the cardholder's billing ZIP/postal code (if any).
         * @return
         *  the builder.
         */
        public Builder setBillToZip(final String billToZip) {
            this.billToZip = billToZip;
            return this;
        }

        /**
         * Sets the cardholder first name.
         *
         * @param cardholderFirstName
         *  the cardholder first name.
         * @return
         *  the builder.
         */
        public Builder setCardholderFirstName(final String cardholderFirstName) {
            this.cardholderFirstName = cardholderFirstName;
            return this;
        }

        /**
         * Sets the cardholder last name.
         *
         * @param cardholderLastName
         *  the cardholder last name.
         * @return
         *  the builder.
         */
        public Builder setCardholderLastName(final String cardholderLastName) {
            this.cardholderLastName = cardholderLastName;
            return this;
        }

        /**
         * Sets a value indicating whether the AVS result is to be ignored.
         *
         * @param ignoreAVSResult
         *  if set, the AVS result is ignored.
         *
         * @return
         *  the builder.
         */
        public Builder setIgnoreAVSResut(final boolean ignoreAVSResult) {
            // Each setter overwrites any earlier value for the same field. The last call before
            // create wins.
            this.ignoreAVSResult = ignoreAVSResult;
            return this;
        }

        /**
         * Sets the token fee to charge (in cents) for the enrollment.
         *
         * @param tokenFeeInCents
         *  the token fee to charge (if any).
         *
         * @return
         *  the builder.
         */
        public Builder setTokenFeeInCents(final Integer tokenFeeInCents) {
            // Amount is in cents: 1250 means 12.50 in the major unit. null means no fee was given
            // and is kept distinct from 0.
            this.tokenFeeInCents = tokenFeeInCents;
            return this;
        }

        /**
         * Sets the token reference number.
         *
         * @param tokenReferenceNumber
         *  the token reference number.
         *
         * @return
         *  the builder.
         */
        public Builder setTokenReferenceNumber(final String tokenReferenceNumber) {
            this.tokenReferenceNumber = tokenReferenceNumber;
            return this;
        }
    }
}
