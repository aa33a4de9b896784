/*
 * Collects seven FileVersionInfo entries and four CertificateInfo entries built from text, and
 * renders them as one JSON object. Builder owns a private empty instance. Each builder method
 * parses one string through FileVersionInfo.newInstance or CertificateInfo.newInstance and stores
 * the result on that instance, and build() copies all eleven references into a new object. The
 * built object can still be changed through its public setters. equals and hashCode cover the same
 * eleven fields, and toString writes each non-null field under its matching key constant.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateFilesVersionInfo implements Serializable {
    /**
     * JSON keys used by toString; each constant pairs with one of the eleven fields below.
     */
    public static final String ALRC_VERSION = "alrc_version";
    public static final String ASRC_VERSION = "asrc_version";
    public static final String BRC_VERSION = "brc_version";
    public static final String CUSTOMER_CERTIFICATE = "customer_certificate";
    public static final String ERC_VERSION = "erc_version";
    public static final String FLRC_VERSION = "flrc_version";
    public static final String FSRC_VERSION = "fsrc_version";
    public static final String IMS_ROOT_CA = "ims_root_ca";
    public static final String RKMS_ENCRYPTION_CERTIFICATE = "rkms_encryption_certificate";
    public static final String RKMS_SIGNING_CERTIFICATE = "rkms_signing_certificate";
    public static final String TARC_VERSION = "tarc_version";
    /**
     * Version fields start null and stay null unless a setter or builder method fills them.
     */
    private FileVersionInfo flrcVersion;
    private FileVersionInfo fsrcVersion;
    private FileVersionInfo alrcVersion;
    private FileVersionInfo asrcVersion;
    private FileVersionInfo brcVersion;
    private FileVersionInfo ercVersion;
    private FileVersionInfo tarcVersion;
    /**
     * Certificate fields hold parsed commonName, oid and date values from semicolon-separated
     * text.
     */
    private CertificateInfo imsRootCa;
    private CertificateInfo rkmsSigningCertificate;
    private CertificateInfo rkmsEncryptionCertificate;
    private CertificateInfo customerCertificate;

    /**
     * Used only by Builder to get an empty working instance that its setters then fill.
     */
    private CertificateFilesVersionInfo() { }

    /**
     * Copies references, not contents, from the builder's working instance. Later builder calls
     * only replace references on that working instance and leave objects already built untouched,
     * so each build() call yields a separate object holding the same references.
     */
    private CertificateFilesVersionInfo(final Builder builder) {
        this.flrcVersion = builder.info.getFlrcVersion();
        this.fsrcVersion = builder.info.getFsrcVersion();
        this.alrcVersion = builder.info.getAlrcVersion();
        this.asrcVersion = builder.info.getAsrcVersion();
        this.brcVersion = builder.info.getBrcVersion();
        this.ercVersion = builder.info.getErcVersion();
        this.tarcVersion = builder.info.getTarcVersion();
        this.imsRootCa = builder.info.getImsRootCa();
        this.rkmsSigningCertificate = builder.info.getRkmsSigningCertificate();
        this.rkmsEncryptionCertificate = builder.info.getRkmsEncryptionCertificate();
        this.customerCertificate = builder.info.getCustomerCertificate();
    }

    /**
     * Getters return the stored reference, or null when the field was never set.
     */
    public FileVersionInfo getFlrcVersion() {
        return flrcVersion;
    }

    public FileVersionInfo getFsrcVersion() {
        return fsrcVersion;
    }

    public FileVersionInfo getAlrcVersion() {
        return alrcVersion;
    }

    public FileVersionInfo getAsrcVersion() {
        return asrcVersion;
    }

    public FileVersionInfo getBrcVersion() {
        return brcVersion;
    }

    /**
     * @return the erc version
     */
    public FileVersionInfo getErcVersion() {
        return ercVersion;
    }

    /**
     * @return the tarc version
     */
    public FileVersionInfo getTarcVersion() {
        return tarcVersion;
    }

    /**
     * Returns the IMS root CA certificate.
     *
     * @return the ims root ca
     */
    public CertificateInfo getImsRootCa() {
        return imsRootCa;
    }

    /**
     * Returns the RKMS signing certificate.
     *
     * @return the rkms signing certificate
     */
    public CertificateInfo getRkmsSigningCertificate() {
        return rkmsSigningCertificate;
    }

    /**
     * Returns the RKMS encryption certificate.
     * @return the rkms encryption certificate
     */
    public CertificateInfo getRkmsEncryptionCertificate() {
        return rkmsEncryptionCertificate;
    }

    /**
     * Returns the customer certificate.
     * @return the customer certificate
     */
    public CertificateInfo getCustomerCertificate() {
        return customerCertificate;
    }

    /**
     * Setters replace one field with no checks; the builder relies on them to fill its working
     * instance.
     */
    public void setFlrcVersion(final FileVersionInfo flrcVersion) {
        this.flrcVersion = flrcVersion;
    }

    public void setFsrcVersion(final FileVersionInfo fsrcVersion) {
        this.fsrcVersion = fsrcVersion;
    }

    public void setAlrcVersion(final FileVersionInfo alrcVersion) {
        this.alrcVersion = alrcVersion;
    }

    public void setAsrcVersion(final FileVersionInfo asrcVersion) {
        this.asrcVersion = asrcVersion;
    }

    public void setBrcVersion(final FileVersionInfo brcVersion) {
        this.brcVersion = brcVersion;
    }

    public void setErcVersion(final FileVersionInfo ercVersion) {
        this.ercVersion = ercVersion;
    }

    public void setTarcVersion(final FileVersionInfo tarcVersion) {
        this.tarcVersion = tarcVersion;
    }

    public void setImsRootCa(final CertificateInfo imsRootCa) {
        this.imsRootCa = imsRootCa;
    }

    public void setRkmsSigningCertificate(final CertificateInfo rkmsSigningCertificate) {
        this.rkmsSigningCertificate = rkmsSigningCertificate;
    }

    public void setRkmsEncryptionCertificate(final CertificateInfo rkmsEncryptionCertificate) {
        this.rkmsEncryptionCertificate = rkmsEncryptionCertificate;
    }

    public void setCustomerCertificate(final CertificateInfo customerCertificate) {
        this.customerCertificate = customerCertificate;
    }

    /**
     * Fluent builder: methods may be called in any order and more than once, the last call for a
     * field wins, and fields never set stay null in the built object.
     */
    public static class Builder {
        /**
         * Working instance filled by the methods below; it is never handed out, only copied by
         * build().
         */
        private CertificateFilesVersionInfo info = new CertificateFilesVersionInfo();

        public CertificateFilesVersionInfo build() {
            return new CertificateFilesVersionInfo(this);
        }

        /**
         * Each version method passes the raw string to FileVersionInfo.newInstance and keeps
         * whatever that returns.
         */
        public Builder flrcVersion(final String flrcVersion) {
            this.info.setFlrcVersion(FileVersionInfo.newInstance(flrcVersion));
            return this;
        }

        public Builder fsrcVersion(final String fsrcVersion) {
            this.info.setFsrcVersion(FileVersionInfo.newInstance(fsrcVersion));
            return this;
        }

        public Builder alrcVersion(final String alrcVersion) {
            this.info.setAlrcVersion(FileVersionInfo.newInstance(alrcVersion));
            return this;
        }

        public Builder asrcVersion(final String asrcVersion) {
            this.info.setAsrcVersion(FileVersionInfo.newInstance(asrcVersion));
            return this;
        }

        public Builder brcVersion(final String brcVersion) {
            this.info.setBrcVersion(FileVersionInfo.newInstance(brcVersion));
            return this;
        }

        /**
         * @param ercVersion the erc version
         * @return Builder
         */
        public Builder ercVersion(final String ercVersion) {
            this.info.setErcVersion(FileVersionInfo.newInstance(ercVersion));
            return this;
        }

        public Builder tarcVersion(final String tarcVersion) {
            this.info.setTarcVersion(FileVersionInfo.newInstance(tarcVersion));
            return this;
        }

        /**
         * Each certificate method parses its string with CertificateInfo.newInstance, which reads
         * the string's length, so the argument must be non-null; abc;1.2.3;xyz yields commonName
         * abc, oid 1.2.3 and date xyz.
         */
        public Builder imsRootCa(final String imsRootCa) {
            this.info.setImsRootCa(CertificateInfo.newInstance(imsRootCa));
            return this;
        }

        /**
         * @param rkmsSigningCertificate the rkms signing certificate
         * @return Builder
         */
        public Builder rkmsSigningCertificate(final String rkmsSigningCertificate) {
            this.info.setRkmsSigningCertificate(CertificateInfo.newInstance(rkmsSigningCertificate));
            return this;
        }

        /**
         * @param rkmsEncryptionCertificate the rkms encryption certificate
         * @return Builder
         */
        public Builder rkmsEncryptionCertificate(final String rkmsEncryptionCertificate) {
            this.info.setRkmsEncryptionCertificate(CertificateInfo.newInstance(
                              rkmsEncryptionCertificate));
            return this;
        }

        /**
         * @param customerCertificate the customer certificate
         * @return Builder
         */
        public Builder customerCertificate(final String customerCertificate) {
            this.info.setCustomerCertificate(CertificateInfo.newInstance(customerCertificate));
            return this;
        }
    }

    /**
     * Checks for the same runtime class first, then compares all eleven fields null-safely in
     * declaration order, returning false at the first difference.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final CertificateFilesVersionInfo other = (CertificateFilesVersionInfo) obj;

        if (flrcVersion == null) {
            if (other.flrcVersion != null) {
                return false;
            }
        } else if (!flrcVersion.equals(other.flrcVersion)) {
            return false;
        }
        if (fsrcVersion == null) {
            if (other.fsrcVersion != null) {
                return false;
            }
        } else if (!fsrcVersion.equals(other.fsrcVersion)) {
            return false;
        }
        if (alrcVersion == null) {
            if (other.alrcVersion != null) {
                return false;
            }
        } else if (!alrcVersion.equals(other.alrcVersion)) {
            return false;
        }
        if (asrcVersion == null) {
            if (other.asrcVersion != null) {
                return false;
            }
        } else if (!asrcVersion.equals(other.asrcVersion)) {
            return false;
        }
        if (brcVersion == null) {
            if (other.brcVersion != null) {
                return false;
            }
        } else if (!brcVersion.equals(other.brcVersion)) {
            return false;
        }
        if (ercVersion == null) {
            if (other.ercVersion != null) {
                return false;
            }
        } else if (!ercVersion.equals(other.ercVersion)) {
            return false;
        }
        if (tarcVersion == null) {
            if (other.tarcVersion != null) {
                return false;
            }
        } else if (!tarcVersion.equals(other.tarcVersion)) {
            return false;
        }
        if (imsRootCa == null) {
            if (other.imsRootCa != null) {
                return false;
            }
        } else if (!imsRootCa.equals(other.imsRootCa)) {
            return false;
        }
        if (rkmsSigningCertificate == null) {
            if (other.rkmsSigningCertificate != null) {
                return false;
            }
        } else if (!rkmsSigningCertificate.equals(other.rkmsSigningCertificate)) {
            return false;
        }
        if (rkmsEncryptionCertificate == null) {
            if (other.rkmsEncryptionCertificate != null) {
                return false;
            }
        } else if (!rkmsEncryptionCertificate.equals(other.rkmsEncryptionCertificate)) {
            return false;
        }
        if (customerCertificate == null) {
            if (other.customerCertificate != null) {
                return false;
            }
        } else if (!customerCertificate.equals(other.customerCertificate)) {
            return false;
        }

        return true;
    }

    /**
     * Seeds with 1 and folds each field with 31, counting null as 0, over the same eleven fields
     * equals compares, so equal objects hash the same.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        hashCode = prime * hashCode + ((flrcVersion == null) ? 0 : flrcVersion.hashCode());
        hashCode = prime * hashCode + ((fsrcVersion == null) ? 0 : fsrcVersion.hashCode());
        hashCode = prime * hashCode + ((alrcVersion == null) ? 0 : alrcVersion.hashCode());
        hashCode = prime * hashCode + ((asrcVersion == null) ? 0 : asrcVersion.hashCode());
        hashCode = prime * hashCode + ((brcVersion == null) ? 0 : brcVersion.hashCode());
        hashCode = prime * hashCode + ((ercVersion == null) ? 0 : ercVersion.hashCode());
        hashCode = prime * hashCode + ((tarcVersion == null) ? 0 : tarcVersion.hashCode());
        hashCode = prime * hashCode + ((imsRootCa == null) ? 0 : imsRootCa.hashCode());
        hashCode = prime *
                   hashCode +
                   ((rkmsSigningCertificate == null) ? 0 : rkmsSigningCertificate.hashCode());
        hashCode = prime *
                   hashCode +
                   ((rkmsEncryptionCertificate == null) ? 0 : rkmsEncryptionCertificate.hashCode());
        hashCode = prime * hashCode + ((customerCertificate == null) ? 0 : customerCertificate.hashCode());

        return hashCode;
    }

    /**
     * Each non-null field's toString() is parsed back into a JSONObject so that it nests as an
     * object rather than a quoted string; that text must therefore be a JSON object. Null fields
     * are left out, so an empty instance prints {}.
     */
    @Override
    public String toString() {
        JSONObject fileVersions = new JSONObject();

        try {
            if (this.flrcVersion != null) {
                fileVersions.put(FLRC_VERSION, new JSONObject(this.flrcVersion.toString()));
            }
            if (this.fsrcVersion != null) {
                fileVersions.put(FSRC_VERSION, new JSONObject(this.fsrcVersion.toString()));
            }
            if (this.alrcVersion != null) {
                fileVersions.put(ALRC_VERSION, new JSONObject(this.alrcVersion.toString()));
            }
            if (this.asrcVersion != null) {
                fileVersions.put(ASRC_VERSION, new JSONObject(this.asrcVersion.toString()));
            }
            if (this.brcVersion != null) {
                fileVersions.put(BRC_VERSION, new JSONObject(this.brcVersion.toString()));
            }
            if (this.ercVersion != null) {
                fileVersions.put(ERC_VERSION, new JSONObject(this.ercVersion.toString()));
            }
            if (this.tarcVersion != null) {
                fileVersions.put(TARC_VERSION, new JSONObject(this.tarcVersion.toString()));
            }
            if (this.imsRootCa != null) {
                fileVersions.put(IMS_ROOT_CA, new JSONObject(this.imsRootCa.toString()));
            }
            if (this.rkmsSigningCertificate != null) {
                // Certificate entries nest as objects carrying only their non-null common_name,
                // oid and date keys, as CertificateInfo.toString produces them.
                fileVersions.put(RKMS_SIGNING_CERTIFICATE,
                                 new JSONObject(this.rkmsSigningCertificate.toString()));
            }
            if (this.rkmsEncryptionCertificate != null) {
                fileVersions.put(RKMS_ENCRYPTION_CERTIFICATE,
                                 new JSONObject(this.rkmsEncryptionCertificate.toString()));
            }
            if (this.customerCertificate != null) {
                fileVersions.put(CUSTOMER_CERTIFICATE,
                                 new JSONObject(this.customerCertificate.toString()));
            }
        } catch (JSONException e) {
            // A JSONException from any parse or put is printed and execution continues, so the
            // result holds the keys added before the failure.
            e.printStackTrace();
        }

        // org.json can write forward slashes as \/; this turns those pairs back into a plain / in
        // the returned text.
        String result = fileVersions.toString().replace("\\/", "/");
        return result;
    }
}
