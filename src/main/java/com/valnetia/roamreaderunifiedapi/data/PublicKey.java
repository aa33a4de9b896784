package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * CA public key.
 * <br/>
 * <br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;RID: This field indicates the Registered Application Provider Identifier (RID) for the Public Key.<br/>
 * <br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Public key Index: This field indicates the Public key Index for the Public Key.<br/>
 * <br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Public key modulus: N bytes depending on key size.<br/>
 * <br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Public key exponent.<br/>
 * <br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Public key checksum: 20 Bytes of Public key Checksum.<br/>
 */
public final class PublicKey implements Serializable {

    private String rid;
    private String caPublicKeyIndex;
    private String key;
    private String exponent;
    private String checksum;

    /**
     * Construct CA PublicKey object
     * @param rid
     *             This field indicates the Registered Application Provider Identifier (RID) for the Public Key.
     * @param caPublicKeyIndex
     *             This field indicates the Public key Index for the Public Key.
     * @param key
     *             Public key modulus.
     * @param exponent
     *             Public key exponent.
     * @param checksum
     *             Public Key Checksum.
     */
    public PublicKey(String rid,String caPublicKeyIndex,String key,String exponent,String checksum){
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.key = key;
        this.exponent = exponent;
        this.checksum = checksum;
    }

    /**
     * Construct CA PublicKey object
     * @param rid
     *             This field indicates the Registered Application Provider Identifier (RID) for the Public Key.
     * @param caPublicKeyIndex
     *             This field indicates the Public key Index for the Public Key.
     * @param key
     *             Public key modulus.
     * @param exponent
     *             Public key exponent.
     */
    public PublicKey(String rid,String caPublicKeyIndex,String key,String exponent){
       // A null checksum makes getFormattedString append the zero filler instead.
       this(rid,caPublicKeyIndex,key,exponent,null);
    }

    /**
     * Leaves every field null, so getFormattedString cannot take the key length until a key
     * exists.
     */
    public PublicKey() {}

    /**
     * Compares all five fields, nulls equal only to nulls; a subclass instance is never equal
     * because getClass must match.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        PublicKey other = (PublicKey) o;
        if (caPublicKeyIndex == null) {
            if (other.caPublicKeyIndex != null) {
                return false;
            }
        } else if (!caPublicKeyIndex.equals(other.caPublicKeyIndex)) {
            return false;
        }
        if (checksum == null) {
            if (other.checksum != null) {
                return false;
            }
        } else if (!checksum.equals(other.checksum)) {
            return false;
        }
        if (exponent == null) {
            if (other.exponent != null) {
                return false;
            }
        } else if (!exponent.equals(other.exponent)) {
            return false;
        }
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        if (rid == null) {
            if (other.rid != null) {
                return false;
            }
        } else if (!rid.equals(other.rid)) {
            return false;
        }
        return true;
    }

    public final String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final String getExponentOfPublicKey() {
        return exponent;
    }

    /**
     * RID, index, modulus length in bytes (hex), modulus, exponent and checksum
     * (all zeros when no checksum is set) concatenated.
     */
    public final String getFormattedString() {
        // The length field is the modulus hex length halved, as at least two uppercase hex digits:
        // a 256-character modulus gives "80" and a 352-character one gives "B0". Integer division
        // rounds an odd length down, and over 255 bytes the field grows to three digits, since
        // %02X sets only a minimum width. The key must be non-null. The zero filler is 40
        // characters, the hex width of a 20-byte checksum.
        return getRID() + getCAPublicKeyIndex() + String.format("%02X", getKey().length() / 2) + getKey() + getExponentOfPublicKey()
                + (!TextUtils.isEmpty(getChecksum()) ? getChecksum()
                : "0000000000000000000000000000000000000000");
    }

    public final String getKey() {
        return key;
    }

    public final String getRID() {
        return rid;
    }

    /**
     * Combines the same five fields as equals, so equal keys hash alike.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((caPublicKeyIndex == null) ? 0 : caPublicKeyIndex.hashCode());
        result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
        result = prime * result + ((exponent == null) ? 0 : exponent.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((rid == null) ? 0 : rid.hashCode());
        return result;
    }
}
