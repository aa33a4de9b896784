/*
 * Carries the outcome of a transaction: authorized and submitted amounts, identifiers, card
 * details, token parameters, response code and EMV data. The public constructors form a chain,
 * each supplying null or Unknown for the fields it omits and passing on to the next, until the
 * nineteen-argument constructor assigns every field. Instances move between components as a Parcel
 * through CREATOR, and the parcel constructor reads fields in exactly the order writeToParcel
 * writes them, which differs from the field declaration order. Enum fields travel as their name
 * strings and are rebuilt with valueOf.
 */
package com.alnolix.mpos.sdk.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.EmvData;
import com.alnolix.mpos.sdk.data.TokenResponseParameters;

import java.io.Serializable;

/**
 * Success message for TransactionRequest
 */
public class TransactionResponse extends BaseResponse2 implements Parcelable, Serializable {

    /**
     * Nullable Integer, parcelled with writeValue and readValue so a missing amount stays null.
     */
    private final Integer authorizedAmount;
    /**
     * May be null; the getter calls it optional, and writeString and readString carry null
     * unchanged.
     */
    private final String authCode;
    private final String sequenceNumber;
    private final String transactionId;
    private final String invoiceId;
    private final String transactionGroupId;
    private final String clientTransactionId;
    private final String clerkDisplay;
    private final CardVerificationMethod cardVerificationMethod;
    private final POSEntryMode posEntryMode;
    /**
     * Only the eighteen- and nineteen-argument constructors can set this and cardExpirationDate;
     * the shorter ones leave both null.
     */
    private final String redactedCardNumber;
    private final String cardExpirationDate;
    /**
     * Null when not reported; the ten-argument constructor leaves it null, and writeValue lets
     * null survive parcelling.
     */
    private final Integer availableBalance;
    /**
     * The amount as submitted, kept apart from authorizedAmount; null from the ten- and
     * eleven-argument constructors.
     */
    private final Amount submittedAmount;
    /**
     * Null unless supplied to the eighteen- or nineteen-argument constructor.
     */
    private final TokenResponseParameters tokenResponseParameters;
    private final String transactionGUID;
    /**
     * Set to TransactionResponseCode.Unknown rather than null by the twelve-argument and shorter
     * constructors, which lets writeToParcel call name() on it.
     */
    private final TransactionResponseCode transactionResponseCode;
    /**
     * Likewise defaults to CardType.Unknown through the twelve-argument and shorter constructors.
     */
    private final CardType cardType;
    /**
     * Null unless the nineteen-argument constructor is given EMV data.
     */
    private final EmvData emvData;

    /**
     * Reads fields in writeToParcel's order, not declaration order: transactionId comes before
     * invoiceId, and clerkDisplay before clientTransactionId and transactionGroupId. Moving any
     * read or write without its partner shifts every later value into the wrong field.
     */
    protected TransactionResponse(Parcel in) {
        // readValue yields a boxed Integer or null, matching writeValue in writeToParcel.
        this.authorizedAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.authCode = in.readString();
        this.transactionId = in.readString();
        this.invoiceId = in.readString();
        this.clerkDisplay = in.readString();
        this.clientTransactionId = in.readString();
        this.transactionGroupId = in.readString();
        this.sequenceNumber = in.readString();
        // valueOf needs the exact constant name written by writeToParcel; a name that matches no
        // constant throws IllegalArgumentException.
        this.posEntryMode = POSEntryMode.valueOf(in.readString());
        this.cardVerificationMethod = CardVerificationMethod.valueOf(in.readString());
        this.redactedCardNumber = in.readString();
        this.cardExpirationDate = in.readString();
        this.availableBalance = (Integer) in.readValue(Integer.class.getClassLoader());
        // readParcelable returns null where a null Parcelable was written, so submittedAmount,
        // tokenResponseParameters and emvData may be null after reading.
        this.submittedAmount = in.readParcelable(Amount.class.getClassLoader());
        this.tokenResponseParameters = in.readParcelable(TokenResponseParameters.class.getClassLoader());
        this.transactionGUID = in.readString();
        this.transactionResponseCode = TransactionResponseCode.valueOf(in.readString());
        this.cardType = CardType.valueOf(in.readString());
        // Last read, matching emvData's position as the final write.
        this.emvData= in.readParcelable(EmvData.class.getClassLoader());
    }

    /**
     * Create a TransactionResponse object
     *
     * @param authorizedAmount
     * @param authCode
     * @param transactionId
     * @param invoiceId
     * @param transactionGroupId
     * @param clientTransactionId
     * @param clerkDisplay
     * @param sequenceNumber
     * @param posEntryMode
     * @param cardVerificationMethod
     */
    public TransactionResponse(Integer authorizedAmount, String authCode,
                               String transactionId,
                               String invoiceId,
                               String transactionGroupId,
                               String clientTransactionId,
                               String clerkDisplay,
                               String sequenceNumber,
                               POSEntryMode posEntryMode,
                               CardVerificationMethod cardVerificationMethod) {
        // Passes null for availableBalance, so a response built here reports no balance.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupId,
                clientTransactionId, clerkDisplay,
                sequenceNumber, posEntryMode, cardVerificationMethod, null);
    }

    /**
     * Create a TransactionResponse object
     *
     * @param authorizedAmount
     * @param authCode
     * @param transactionId
     * @param invoiceId
     * @param transactionGroupId
     * @param clientTransactionId
     * @param clerkDisplay
     * @param sequenceNumber
     * @param posEntryMode
     * @param cardVerificationMethod
     * @param availableBalance
     */
    public TransactionResponse(Integer authorizedAmount, String authCode,
                               String transactionId,
                               String invoiceId,
                               String transactionGroupId,
                               String clientTransactionId,
                               String clerkDisplay,
                               String sequenceNumber,
                               POSEntryMode posEntryMode,
                               CardVerificationMethod cardVerificationMethod,
                               Integer availableBalance) {
        // Adds a null submittedAmount and continues down the chain.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupId,
                clientTransactionId, clerkDisplay,
                sequenceNumber, posEntryMode, cardVerificationMethod, availableBalance, null);
    }

    /**
     * Create a TransactionResponse object
     *
     * @param authorizedAmount
     * @param authCode
     * @param transactionId
     * @param invoiceId
     * @param transactionGroupId
     * @param clientTransactionId
     * @param clerkDisplay
     * @param sequenceNumber
     * @param posEntryMode
     * @param cardVerificationMethod
     * @param availableBalance
     * @param submittedAmount
     */
    public TransactionResponse(Integer authorizedAmount,
                               String authCode,
                               String transactionId,
                               String invoiceId,
                               String transactionGroupId,
                               String clientTransactionId,
                               String clerkDisplay,
                               String sequenceNumber,
                               POSEntryMode posEntryMode,
                               CardVerificationMethod cardVerificationMethod,
                               Integer availableBalance,
                               Amount submittedAmount) {
        // Fills redactedCardNumber, cardExpirationDate, tokenResponseParameters and
        // transactionGUID with null and sets both the response code and the card type to Unknown;
        // emvData becomes null one step later.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupId,
                clientTransactionId, clerkDisplay,
                sequenceNumber, posEntryMode, cardVerificationMethod, null, null, availableBalance,
                submittedAmount, null, null, TransactionResponseCode.Unknown, CardType.Unknown);
    }

    /**
     * Create a TransactionResponse object with tokenization response parameters
     *
     * @param authorizedAmount
     * @param authCode
     * @param transactionId
     * @param invoiceId
     * @param transactionGroupId
     * @param clientTransactionId
     * @param clerkDisplay
     * @param sequenceNumber
     * @param posEntryMode
     * @param cardVerificationMethod
     * @param redactedCardNumber
     * @param cardExpirationDate
     * @param availableBalance
     * @param submittedAmount
     * @param tokenResponseParameters
     * @param transactionGUID
     * @param transactionResponseCode
     * @param cardType
     */
    public TransactionResponse(Integer authorizedAmount,
                               String authCode,
                               String transactionId,
                               String invoiceId,
                               String transactionGroupId,
                               String clientTransactionId,
                               String clerkDisplay,
                               String sequenceNumber,
                               POSEntryMode posEntryMode,
                               CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               TransactionResponseCode transactionResponseCode,
                               CardType cardType) {
        // Adds a null emvData; this is the last link before the constructor that assigns the
        // fields.
        this(authorizedAmount, authCode, transactionId, invoiceId, transactionGroupId,
                clientTransactionId, clerkDisplay,
                sequenceNumber, posEntryMode, cardVerificationMethod, redactedCardNumber, cardExpirationDate,
                availableBalance, submittedAmount, tokenResponseParameters, transactionGUID,
                transactionResponseCode, cardType, null);

    }


    /** Create a TransactionResponse object with tokenization response parameters and EMV data */
    public TransactionResponse(Integer authorizedAmount,
                               String authCode,
                               String transactionId,
                               String invoiceId,
                               String transactionGroupId,
                               String clientTransactionId,
                               String clerkDisplay,
                               String sequenceNumber,
                               POSEntryMode posEntryMode,
                               CardVerificationMethod cardVerificationMethod,
                               String redactedCardNumber,
                               String cardExpirationDate,
                               Integer availableBalance,
                               Amount submittedAmount,
                               TokenResponseParameters tokenResponseParameters,
                               String transactionGUID,
                               TransactionResponseCode transactionResponseCode,
                               CardType cardType,
                               EmvData emvData) {
        // Stores each argument as given. Callers of this overload must supply non-null
        // posEntryMode, cardVerificationMethod, transactionResponseCode and cardType if the
        // response will be parcelled, because writeToParcel calls name() on each.
        super();

        this.authorizedAmount = authorizedAmount;
        this.authCode = authCode;
        this.sequenceNumber = sequenceNumber;
        this.transactionId = transactionId;
        this.invoiceId = invoiceId;
        this.transactionGroupId = transactionGroupId;
        this.clientTransactionId = clientTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.cardVerificationMethod = cardVerificationMethod;
        this.posEntryMode = posEntryMode;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.availableBalance = availableBalance;
        this.submittedAmount = submittedAmount;
        this.tokenResponseParameters = tokenResponseParameters;
        this.transactionGUID = transactionGUID;
        this.transactionResponseCode = transactionResponseCode;
        this.cardType = cardType;
        this.emvData = emvData;
    }

    /**
     * Returns the optional Auth Code for the transaction
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * @return the AuthorizedAmount.
     */
    public Integer getAuthorizedAmount() {
        // May be null, since the field is a nullable Integer set straight from the constructor;
        // unboxing it without a check can throw NullPointerException.
        return authorizedAmount;
    }

    /**
     * The available balance of the card.
     *
     * @return the available balance, or null if not set
     */
    @Nullable
    public Integer getAvailableBalance() {
        return availableBalance;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    /**
     * @return the type of the payment card of this transaction.
     */
    public CardType getCardType() { return cardType; }

    /**
     * @return the Card Verification Method.
     */
    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    /**
     * @return the ClerkDisplay.
     */
    public String getClerkDisplay() {
        return clerkDisplay;
    }

    /**
     * @return the ClientTransactionId.
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * @return the EmvData.
     */
    public com.alnolix.mpos.sdk.data.EmvData getEmvData() {
        // Null unless the nineteen-argument constructor received EMV data, and it stays null after
        // a parcel round trip.
        return emvData;
    }

    /**
     * @return the InvoiceId.
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * @return the POS Entry Mode.
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * @return the redactedCardNumber.
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * @return the sequence number.
     */
    public String getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * This method will return submitted amount.
     * @return Submitted amount of the transaction response.
     */
    public Amount getSubmittedAmount() {
        // Null when built with the ten- or eleven-argument constructor.
        return submittedAmount;
    }

    /**
     * This method will return the parameters associated with tokenization.
     * @return TokenResponseParameters message.
     */
    public TokenResponseParameters getTokenResponseParameters() {
        return tokenResponseParameters;
    }

    /**
     * This method will return the transaction GUID.
     * @return transactionGuid.
     */
    public String getTransactionGUID() {
        return transactionGUID;
    }

    /**
     * This method will return the transaction GroupId.
     * @return String transactionGroupId.
     */
    public String getTransactionGroupId() {
        return transactionGroupId;
    }

    /**
     * This method will return the transaction ID.
     * @return String transactionId.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @return the transactionResponseCode.
     */
    public TransactionResponseCode getTransactionResponseCode() {
        // Unknown rather than null when the response came from the twelve-argument or shorter
        // constructors.
        return transactionResponseCode;
    }


    @Override
    public int describeContents() {
        // Zero means nothing in the parcel is a file descriptor.
        return 0;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump, one field per line, starting with the base class's response
        // code from getResponseCode().
        final StringBuilder sb = new StringBuilder("TransactionResponse{\n responseCode='");
        sb.append(getResponseCode());
        sb.append("\n authorizedAmount=").append(authorizedAmount);
        sb.append('\'');
        sb.append("\n authCode='").append(authCode);
        sb.append('\'');
        sb.append("\n transactionId='").append(transactionId);
        sb.append('\'');
        sb.append("\n invoiceId='").append(invoiceId);
        sb.append('\'');
        sb.append("\n clerkDisplay='").append(clerkDisplay);
        sb.append('\'');
        sb.append("\n clientTransactionId='").append(clientTransactionId);
        sb.append('\'');
        sb.append("\n transactionGroupId='").append(transactionGroupId);
        sb.append('\'');
        sb.append("\n sequenceNumber='").append(sequenceNumber);
        sb.append('\'');
        // From here on values are appended without quotes, and null fields print as the text null.
        sb.append("\n posEntryMode=").append(posEntryMode);
        sb.append("\n cardVerificationMethod=").append(cardVerificationMethod);
        sb.append("\n redactedCardNumber=").append(redactedCardNumber);
        sb.append("\n cardExpirationDate=").append(cardExpirationDate);
        sb.append("\n availableBalance=").append(availableBalance);
        sb.append("\n submittedAmount=").append(submittedAmount);
        sb.append("\n tokenResponseParameters=").append(tokenResponseParameters);
        sb.append("\n transactionGUID=").append(transactionGUID);
        sb.append("\n transactionResponseCode=").append(transactionResponseCode);
        sb.append("\n cardType=").append(cardType);
        sb.append("\n emvData=").append(emvData);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: any change here needs the same change in the
        // Parcel constructor, and CREATOR depends on both.
        dest.writeValue(this.authorizedAmount);
        dest.writeString(this.authCode);
        dest.writeString(this.transactionId);
        dest.writeString(this.invoiceId);
        dest.writeString(this.clerkDisplay);
        dest.writeString(this.clientTransactionId);
        dest.writeString(this.transactionGroupId);
        dest.writeString(this.sequenceNumber);
        // name() is called on posEntryMode, cardVerificationMethod, transactionResponseCode and
        // cardType, so each must be non-null when the response is parcelled; the twelve-argument
        // and shorter constructors fill the last two with Unknown.
        dest.writeString(posEntryMode.name());
        dest.writeString(this.cardVerificationMethod.name());
        dest.writeString(this.redactedCardNumber);
        dest.writeString(this.cardExpirationDate);
        // writeValue tags the Integer, so a null balance round-trips as null.
        dest.writeValue(this.availableBalance);
        dest.writeParcelable(this.submittedAmount, flags);
        dest.writeParcelable(this.tokenResponseParameters, flags);
        dest.writeString(this.transactionGUID);
        dest.writeString(this.transactionResponseCode.name());
        dest.writeString(this.cardType.name());
        // Must remain the final write, mirroring the last read in the Parcel constructor.
        dest.writeParcelable(this.emvData, flags);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<TransactionResponse> CREATOR = new Creator<TransactionResponse>() {
        @Override
        public TransactionResponse createFromParcel(Parcel in) {
            return new TransactionResponse(in);
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            // Returns an array of nulls of the given size, which Parcel uses when reading arrays.
            return new TransactionResponse[size];
        }
    };
}
