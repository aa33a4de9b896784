package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable holder of EMV result values passed between Android components as a Parcelable. Every
 * value is a String kept exactly as supplied. Nothing here parses, validates or formats it, and
 * any field may be null.
 */
public class EmvData implements Parcelable {

    private final String aip;
    private final String appCryptogram;
    private final String arc;
    private final String atc;
    private final String auc;
    private final String cid;
    private final String cvmResults;
    private final String iacDefault;
    private final String iacDenial;
    private final String iacOnline;
    private final String iad;
    private final String mid;
    private final String panSeqNum;
    private final String rewards;
    private final String tacDefault;
    private final String tacDenial;
    private final String tacOnline;
    private final String tcc;
    private final String tid;
    private final String trnCurrencyCode;
    private final String trnRef;
    private final String tsi;
    private final String tvr;
    private final String upn;
    private final String valCode;
    private final String declineCode;
    private final String declineStatement;
    private final String avsResults;
    
    /**
     * Rebuilds an instance from a parcel. The 28 reads must follow exactly the order of the writes
     * in writeToParcel. A Parcel carries no field names, and every field is a String, so
     * inserting, removing or swapping one read silently shifts every later value into the wrong
     * field.
     */
    protected EmvData(Parcel in) {

        // readString gives back null where writeString wrote null, so absent values survive the
        // round trip as null.
        aip = in.readString();
        appCryptogram = in.readString();
        arc = in.readString();
        atc = in.readString();
        auc = in.readString();
        cid = in.readString();
        cvmResults = in.readString();
        iacDefault = in.readString();
        iacDenial = in.readString();
        iacOnline = in.readString();
        iad = in.readString();
        mid = in.readString();
        panSeqNum = in.readString();
        rewards = in.readString();
        tacDefault = in.readString();
        tacDenial = in.readString();
        tacOnline = in.readString();
        tcc = in.readString();
        tid = in.readString();
        trnCurrencyCode = in.readString();
        trnRef = in.readString();
        tsi = in.readString();
        tvr = in.readString();
        upn = in.readString();
        valCode = in.readString();
        declineCode = in.readString();
        declineStatement = in.readString();
        avsResults = in.readString();
    }
    /**
     * All 28 parameters are Strings taken by position, so the compiler cannot catch two arguments
     * passed in swapped places. Keep call sites aligned with this list and with the field order
     * used for the parcel.
     */
    public EmvData(String aip, String appCryptogram, String arc, String atc, String auc, String cid, String cvmResults, String iacDefault, String iacDenial, String iacOnline, String iad, String mid, String panSeqNum, String rewards,
                          String tacDefault, String tacDenial, String tacOnline, String tcc,
                          String tid, String trnCurrencyCode, String trnRef, String tsi, String tvr, String upn, String valCode,
                          String declineCode, String declineStatement, String avsResults) {
        this.aip = aip;
        this.appCryptogram = appCryptogram;
        this.arc = arc;
        this.atc = atc;
        this.auc = auc;
        this.cid = cid;
        this.cvmResults = cvmResults;
        this.iacDefault = iacDefault;
        this.iacDenial = iacDenial;
        this.iacOnline = iacOnline;
        this.iad = iad;
        this.mid = mid;
        this.panSeqNum = panSeqNum;
        this.rewards = rewards;
        this.tacDefault = tacDefault;
        this.tacDenial = tacDenial;
        this.tacOnline = tacOnline;
        this.tcc = tcc;
        this.tid = tid;
        this.trnCurrencyCode = trnCurrencyCode;
        this.trnRef = trnRef;
        this.tsi = tsi;
        this.tvr = tvr;
        this.upn = upn;
        this.valCode = valCode;
        this.declineCode = declineCode;
        this.declineStatement = declineStatement;
        this.avsResults = avsResults;
    }

    /**
     * Android finds this factory through the public static field named CREATOR; renaming or
     * removing it makes unparceling fail at runtime.
     */
    public static final Creator<EmvData> CREATOR = new Creator<EmvData>() {
        @Override
        public EmvData createFromParcel(Parcel in) {
            return new EmvData(in);
        }

        @Override
        public EmvData[] newArray(int size) {
            return new EmvData[size];
        }
    };

    /**
     * Returns the Application Interchange Profile (AIP)
     * @return Application Interchange Profile
     */
    public String getAip() {
        return aip;
    }

    /**
     * Returns the Application Cryptogram
     * @return Application Cryptogram
     */
    public String getAppCryptogram() {
        return appCryptogram;
    }

    /**
     * Returns the Authorization Response Code (ARC)
     * @return Authorization Response Code
     */
    public String getArc() {
        return arc;
    }

    /**
     * Returns the Application Transaction Counter (ATC)
     * @return Application Transaction Counter
     */
    public String getAtc() {
        return atc;
    }

    /**
     * Returns the Application Usage Control (AUC)
     * @return Application Usage Control
     */
    public String getAuc() {
        return auc;
    }

    /**
     * Returns the Address Verification Service results
     * @return Address Verification Service results
     */
    public String getAvsResults() {
        return avsResults;
    }

    /**
     * Returns Cryptogram Information Data (CID)
     *
     * @return Cryptogram Information Data (CID)
     */
    public String getCid() {
        return cid;
    }

    /**
     * Returns Cardholder Verification Method (CVM) Results
     * @return Cardholder Verification Method Results
     */
    public String getCvmResults() {
        return cvmResults;
    }

    /**
     * Returns the reason code of a decline
     * @return Decline Code
     */
    public String getDeclineCode() {
        return declineCode;
    }

    /**
     * Returns the reason code description of a decline
     * @return Decline Statement
     */
    public String getDeclineStatement() {
        return declineStatement;
    }

    /**
     * Returns Issuer Action Code - Default (IAC)
     * @return Issuer Action Code - Default
     */
    public String getIacDefault() {
        return iacDefault;
    }

    /**
     * Returns Issuer Action Code - Denial (IAC)
     * @return Issuer Action Code - Denial
     */
    public String getIacDenial() {
        return iacDenial;
    }

    /**
     * Returns Issuer Action Code - Online (IAC)
     * @return Issuer Action Code - Online
     */
    public String getIacOnline() {
        return iacOnline;
    }

    /**
     * Returns Issuer Application Data (IAD)
     * @return Issuer Application Data
     */
    public String getIad() {
        return iad;
    }

    /**
     * Returns Merchant Identification
     * @return Merchant Identification
     */
    public String getMid() {
        return mid;
    }

    /**
     * Returns the Card Sequence Number.
     * @return Card Sequence Number
     */
    public String getPanSeqNum() {
        return panSeqNum;
    }

    /**
     * Returns the reward response information.
     *
     * @return reward response information
     */
    public String getRewards() {
        return rewards;
    }

    /**
     * Returns Terminal Action Code - Default (TAC)
     * @return Terminal Action Code - Default
     */
    public String getTacDefault() {
        return tacDefault;
    }

    /**
     * Returns Terminal Action Code - Denial (TAC)
     * @return Terminal Action Code - Denial
     */
    public String getTacDenial() {
        return tacDenial;
    }

    /**
     * Returns Terminal Action Code - Online (TAC)
     * @return Terminal Action Code - Online
     */
    public String getTacOnline() {
        return tacOnline;
    }

    /**
     * Returns Terminal Country Code (TCC)
     * @return Terminal Country Code
     */
    public String getTcc() {
        return tcc;
    }

    /**
     * Returns Terminal Identification
     * @return Terminal Identification
     */
    public String getTid() {
        return tid;
    }

    /**
     * Returns Transaction Currency Code
     * @return Transaction Currency Code
     */
    public String getTrnCurrencyCode() {
        return trnCurrencyCode;
    }

    /**
     * Returns Transaction Reference
     * @return Transaction Reference
     */
    public String getTrnRef() {
        return trnRef;
    }

    /**
     * Returns Transaction Status Information (TSI)
     * @return Transaction Status Information
     */
    public String getTsi() {
        return tsi;
    }

    /**
     * Returns the Terminal Verification Results (TVR)
     * @return Terminal Verification Results
     */
    public String getTvr() {
        return tvr;
    }

    /**
     * Returns Unpredictable Number (UPN)
     * @return Unpredictable Number
     */
    public String getUpn() {
        return upn;
    }

    /**
     * Returns valCode unchanged, as set by the constructor or read from the parcel.
     */
    public String getValCode() {
        return valCode;
    }

    @Override
    public String toString() {

        // Output puts each field on its own line after a newline. Null fields print as the word
        // null.
        final StringBuilder sb = new StringBuilder("EmvData{\n")
                .append(" aip='").append(aip).append('\'')
                .append("\n appCryptogram='").append(appCryptogram).append('\'')
                .append("\n arc='").append(arc).append('\'')
                .append("\n atc='").append(atc).append('\'')
                .append("\n auc='").append(auc).append('\'')
                .append("\n cid='").append(cid).append('\'')
                .append("\n cvmResults='").append(cvmResults).append('\'')
                .append("\n iacDefault='").append(iacDefault).append('\'')
                .append("\n iacDenial='").append(iacDenial).append('\'')
                .append("\n iacOnline='").append(iacOnline).append('\'')
                .append("\n iad='").append(iad).append('\'')
                .append("\n mid=").append(mid)
                .append("\n panSeqNum=").append(panSeqNum)
                .append("\n rewards='").append(rewards).append('\'')
                .append("\n tacDefault=").append(tacDefault)
                .append("\n tacDenial='").append(tacDenial).append('\'')
                .append("\n tacOnline='").append(tacOnline).append('\'')
                .append("\n tcc=").append(tcc)
                .append("\n tid='").append(tid).append('\'')
                .append("\n trnCurrencyCode='").append(trnCurrencyCode).append('\'')
                .append("\n trnRef='").append(trnRef).append('\'')
                .append("\n tsi='").append(tsi).append('\'')
                .append("\n tvr=").append(tvr)
                .append("\n upn='").append(upn).append('\'')
                .append("\n valCode='").append(valCode).append('\'')
                .append("\n declineCode='").append(declineCode).append('\'')
                .append("\n declineStatement='").append(declineStatement).append('\'')
                .append("\n avsResults='").append(avsResults).append('\'')
                .append('}');
        return sb.toString();
    }

    /**
     * Zero because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes the fields in the same order the Parcel constructor reads them. A new field must be
     * added here and in that constructor at the same position, and to the public constructor as
     * well.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aip);
        dest.writeString(appCryptogram);
        dest.writeString(arc);
        dest.writeString(atc);
        dest.writeString(auc);
        dest.writeString(cid);
        dest.writeString(cvmResults);
        dest.writeString(iacDefault);
        dest.writeString(iacDenial);
        dest.writeString(iacOnline);
        dest.writeString(iad);
        dest.writeString(mid);
        dest.writeString(panSeqNum);
        dest.writeString(rewards);
        dest.writeString(tacDefault);
        dest.writeString(tacDenial);
        dest.writeString(tacOnline);
        dest.writeString(tcc);
        dest.writeString(tid);
        dest.writeString(trnCurrencyCode);
        dest.writeString(trnRef);
        dest.writeString(tsi);
        dest.writeString(tvr);
        dest.writeString(upn);
        dest.writeString(valCode);
        dest.writeString(declineCode);
        dest.writeString(declineStatement);
        dest.writeString(avsResults);
    }
}
