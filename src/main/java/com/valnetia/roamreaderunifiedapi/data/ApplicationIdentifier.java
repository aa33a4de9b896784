/*
 * Holds the settings of one card application and turns them into a single string through
 * getFormattedString. The three long public constructors delegate to a private one that tags the
 * object with an AidType. That tag decides what getFormattedString appends after the common
 * fields: limits, caps and TLV data for CONTACTLESS_AID, only TLV data for
 * CONTACT_AID_WITH_TLVDATA, and nothing more for CONTACT_AID. A separate three-argument
 * constructor sets only aid, priorityIndex and applicationLabel and leaves the tag null. No member
 * changes a field after construction, and equals and hashCode compare every string field but not
 * the tag.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * Represents the details of a particular application.
 */
public final class ApplicationIdentifier implements Serializable {
    /**
     * Picks the branch taken in getFormattedString; it is set only by the private constructor and
     * is left out of equals and hashCode.
     */
    private enum AidType {
        CONTACT_AID, CONTACTLESS_AID, CONTACT_AID_WITH_TLVDATA
    }
    /**
     * Set only by the three-argument constructor; when non-null it takes the place of the rid +
     * pix concatenation in getAID.
     */
    private String aid;
    private String rid;
    private String pix;
    private String lowestSupportedIccApplicationVersion;
    private String priorityIndex;
    private String terminalApplicationVersion;
    private String applicationSelectionFlags;
    private String applicationLabel;
    private String termCaps;
    private String floorLimit;
    private String cvmLimit;
    private String txnLimit;
    /**
     * Hex string whose character count, halved, becomes the four-digit byte-count prefix written
     * before it in getFormattedString.
     */
    private String tlvData;
    private AidType aidType;

    /**
     * Builds an identifier with a label but no AidType, rid or pix; the second argument is stored
     * as the priority index, which toString prints after the label.
     */
    public ApplicationIdentifier(String aid, String pix , String applicationLabel) {
        this.aid = aid;
        this.priorityIndex = pix;
        this.applicationLabel = applicationLabel;
    }

    /**
     * Contact application without TLV data: the five trailing arguments of the private constructor
     * are null, so getFormattedString ends after the selection flags.
     */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestSupportedIccApplicationVersion, String priorityIndex,
                                 String applicationSelectionFlags) {

       this(AidType.CONTACT_AID, rid, pix, terminalApplicationVersion,
               lowestSupportedIccApplicationVersion, priorityIndex, applicationSelectionFlags, null,
               null, null, null, null);
    }

    /**
     * Contact application with TLV data; the limits and caps stay null and only the TLV block is
     * appended when formatting, so tlvData must be non-null for getFormattedString to run.
     */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
                                 String lowestSupportedIccApplicationVersion, String priorityIndex,
                                 String applicationSelectionFlags, String tlvData) {

        this(AidType.CONTACT_AID_WITH_TLVDATA, rid, pix, terminalApplicationVersion,
                lowestSupportedIccApplicationVersion, priorityIndex, applicationSelectionFlags,
                null, null, null, null, tlvData);
    }

    /**
     * Contactless application: every field is supplied, and getFormattedString appends the floor,
     * CVM and transaction limits, then the caps, then the TLV block, in that order.
     */
    public ApplicationIdentifier(String rid, String pix,
                                 String terminalApplicationVersion,
                                 String lowestSupportedIccApplicationVersion, String priorityIndex,
                                 String applicationSelectionFlags, String floorLimit,
                                 String cvmLimit, String txnLimit, String termCaps, String tlvData) {

        this(AidType.CONTACTLESS_AID, rid, pix, terminalApplicationVersion,
                lowestSupportedIccApplicationVersion, priorityIndex, applicationSelectionFlags,
                floorLimit, cvmLimit, txnLimit, termCaps, tlvData);
    }

    /**
     * The only place the AidType tag is fixed; the public constructors differ only in the tag and
     * in which arguments they pass as null.
     */
    private ApplicationIdentifier(AidType aidType, String rid, String pix,
                                  String terminalApplicationVersion,
                                  String lowestSupportedIccApplicationVersion, String priorityIndex,
                                  String applicationSelectionFlags, String floorLimit,
                                  String cvmLimit, String txnLimit, String termCaps, String tlvData) {

        this.aidType = aidType;
        this.rid = rid;
        this.pix = pix;
        this.terminalApplicationVersion = terminalApplicationVersion;
        this.lowestSupportedIccApplicationVersion = lowestSupportedIccApplicationVersion;
        this.priorityIndex = priorityIndex;
        this.applicationSelectionFlags = applicationSelectionFlags;

        this.floorLimit = floorLimit;
        this.cvmLimit = cvmLimit;
        this.txnLimit = txnLimit;
        this.termCaps = termCaps;
        this.tlvData = tlvData;

    }

    /**
     * Prefers the explicit aid; otherwise it joins rid and pix, so rid A000000003 and pix 1010
     * give A0000000031010.
     */
    public final String getAID() {
        if (aid != null)
            return aid;
        return rid + pix;
    }

    public final String getRID() {
        return rid;
    }

    public final String getPIX() {
        return pix;
    }

    public final String getApplicationSelectionFlags() {
        return applicationSelectionFlags;
    }

    public final String getPriorityIndex() {
        return priorityIndex;
    }

    public final String getLowestSupportedICCApplicationVersion() {
        return lowestSupportedIccApplicationVersion;
    }

    public final String getTerminalApplicationVersion() {
        return terminalApplicationVersion;
    }

    public final String getApplicationLabel() {
        return applicationLabel;
    }

    public final String getFloorLimit() {
        return floorLimit;
    }

    public final String getCVMLimit() {
        return cvmLimit;
    }

    public final String getTxnLimit() {
        return txnLimit;
    }

    public final String getTermCaps() {
        return termCaps;
    }

    public final String getTLVData() {
        return tlvData;
    }

    /**
     * Builds the record in a fixed field order, appending each stored string as it is with no
     * padding or checks, so field widths come only from what the constructors were given.
     */
    public final String getFormattedString() {
        final StringBuilder formattedString = new StringBuilder();

        // The AID prefix is the byte count of the hex string, written as two hex digits:
        // A0000000031010 has 14 characters, which is 7 bytes, so 07 is written first. This joins
        // rid and pix directly and ignores any explicit aid.
        String aid = getRID() + getPIX();
        formattedString.append(String.format("%02X", aid.length() / 2));
        formattedString.append(aid);

        formattedString.append(getTerminalApplicationVersion());
        formattedString.append(getLowestSupportedICCApplicationVersion());
        formattedString.append(getPriorityIndex());
        formattedString.append(getApplicationSelectionFlags());

        // The tag from the constructor decides the tail; a null tag, which comes from the
        // three-argument constructor, adds nothing after the selection flags.
        if(aidType == AidType.CONTACTLESS_AID) {
            formattedString.append(getFloorLimit());
            formattedString.append(getCVMLimit());
            formattedString.append(getTxnLimit());
            formattedString.append(getTermCaps());

            // The TLV length is the byte count written as four hex digits: a 10-character TLV
            // string is 5 bytes, so 0005 comes before it. tlvData must be non-null here because
            // its length is read.
            String tlvData = getTLVData();
            formattedString.append(String.format("%04X", tlvData.length() / 2));
            formattedString.append(tlvData);
        } else if(aidType == AidType.CONTACT_AID_WITH_TLVDATA) {
            String tlvData = getTLVData();
            formattedString.append(String.format("%04X", tlvData.length() / 2));
            formattedString.append(tlvData);
        }

        return formattedString.toString();
    }

    /**
     * Joins aid, label and priority index with commas; a null field shows as the text null,
     * because that is how StringBuilder.append writes a null String.
     */
    @Override
    public final String toString() {
        final StringBuilder value = new StringBuilder();

        value.append(getAID());
        value.append(",");
        value.append(getApplicationLabel());
        value.append(",");
        value.append(getPriorityIndex());

        return value.toString();
    }

    /**
     * Folds every string field with the usual multiply-by-31 pattern, counting null as 0; aidType
     * is left out, matching equals.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((aid == null) ? 0 : aid.hashCode());
        result = prime * result + ((applicationLabel == null) ? 0 : applicationLabel.hashCode());
        result = prime * result + (
                (applicationSelectionFlags == null) ?
                        0 :
                        applicationSelectionFlags.hashCode());
        result = prime * result + ((cvmLimit == null) ? 0 : cvmLimit.hashCode());
        result = prime * result + ((floorLimit == null) ? 0 : floorLimit.hashCode());
        result = prime *
                result
                + ((lowestSupportedIccApplicationVersion == null) ?
                0 :
                lowestSupportedIccApplicationVersion.hashCode());
        result = prime * result + ((pix == null) ? 0 : pix.hashCode());
        result = prime * result + ((priorityIndex == null) ? 0 : priorityIndex.hashCode());
        result = prime * result + ((rid == null) ? 0 : rid.hashCode());
        result = prime * result + ((tlvData == null) ? 0 : tlvData.hashCode());
        result = prime * result + ((termCaps == null) ? 0 : termCaps.hashCode());
        result = prime *
                result
                + ((terminalApplicationVersion == null) ?
                0 :
                terminalApplicationVersion.hashCode());
        result = prime * result + ((txnLimit == null) ? 0 : txnLimit.hashCode());

        return result;
    }

    /**
     * Requires the same runtime class, then compares each string field null-safely over the same
     * set hashCode uses, so two objects that differ only in AidType are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        ApplicationIdentifier other = (ApplicationIdentifier) obj;

        if (aid == null) {
            if (other.aid != null)
                return false;
        } else if (!aid.equals(other.aid))
            return false;
        if (applicationLabel == null) {
            if (other.applicationLabel != null)
                return false;
        } else if (!applicationLabel.equals(other.applicationLabel))
            return false;
        if (applicationSelectionFlags == null) {
            if (other.applicationSelectionFlags != null)
                return false;
        } else if (!applicationSelectionFlags.equals(other.applicationSelectionFlags))
            return false;
        if (cvmLimit == null) {
            if (other.cvmLimit != null)
                return false;
        } else if (!cvmLimit.equals(other.cvmLimit))
            return false;
        if (floorLimit == null) {
            if (other.floorLimit != null)
                return false;
        } else if (!floorLimit.equals(other.floorLimit))
            return false;
        if (lowestSupportedIccApplicationVersion == null) {
            if (other.lowestSupportedIccApplicationVersion != null)
                return false;
        } else if (!lowestSupportedIccApplicationVersion.equals(other.lowestSupportedIccApplicationVersion))
            return false;
        if (pix == null) {
            if (other.pix != null)
                return false;
        } else if (!pix.equals(other.pix))
            return false;
        if (priorityIndex == null) {
            if (other.priorityIndex != null)
                return false;
        } else if (!priorityIndex.equals(other.priorityIndex))
            return false;
        if (rid == null) {
            if (other.rid != null)
                return false;
        } else if (!rid.equals(other.rid))
            return false;
        if (tlvData == null) {
            if (other.tlvData != null)
                return false;
        } else if (!tlvData.equals(other.tlvData))
            return false;
        if (termCaps == null) {
            if (other.termCaps != null)
                return false;
        } else if (!termCaps.equals(other.termCaps))
            return false;
        if (terminalApplicationVersion == null) {
            if (other.terminalApplicationVersion != null)
                return false;
        } else if (!terminalApplicationVersion.equals(other.terminalApplicationVersion))
            return false;
        if (txnLimit == null) {
            if (other.txnLimit != null)
                return false;
        } else if (!txnLimit.equals(other.txnLimit))
            return false;
        return true;
    }
}
