/*
 * Parses one semicolon-separated certificate description into three immutable public strings and
 * prints them as a JSON object. The private constructor, reached through newInstance, walks the
 * text with indexOf. equals, hashCode and toString all treat each of the three values as possibly
 * null.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateInfo implements Serializable {
    public static final String COMMON_NAME = "common_name";
    public static final String DATE = "date";
    public static final String OID = "oid";
    private static final String TAG = CertificateInfo.class.getSimpleName();
    public final String commonName;
    public final String oid;
    public final String date;

    // Parses "commonName;oid;date", empty parts become null
    private CertificateInfo(final String data) {
        // The input must be non-null. Each part runs from startIndex to the next ; or to the end;
        // for abc;1.2.3;xyz the cuts fall at 3 and 9, giving abc, 1.2.3 and xyz, and anything
        // after a third ; is ignored.
        final int len = data.length();
        int startIndex = 0;
        int endIndex = data.indexOf(";");

        if (endIndex == -1) {
            endIndex = len;
        }

        if (endIndex > 0) {
            String commonNameValue = data.substring(startIndex, endIndex);
            commonName = commonNameValue.isEmpty() ? null : commonNameValue;
        } else {
            commonName = null;
        }

        // Steps past the separator. When no further ; exists, endIndex falls back to len, which is
        // not greater than startIndex, so the remaining parts become null: plain abc gives a null
        // oid and date, and an empty string gives all three null.
        startIndex = endIndex + 1;
        endIndex = data.indexOf(";", startIndex);
        if (endIndex == -1) {
            endIndex = len;
        }

        if (endIndex > startIndex) {
            String oidValue = data.substring(startIndex, endIndex);
            oid = oidValue.isEmpty() ? null : oidValue;
        } else {
            oid = null;
        }

        startIndex = endIndex + 1;
        endIndex = data.indexOf(";", startIndex);
        if (endIndex == -1) {
            endIndex = len;
        }

        if (endIndex > startIndex) {
            String dateValue = data.substring(startIndex, endIndex);
            date = dateValue.isEmpty() ? null : dateValue;
        } else {
            date = null;
        }
    }

    public static CertificateInfo newInstance(final String data) {
        return new CertificateInfo(data);
    }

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

        final CertificateInfo other = (CertificateInfo) obj;

        if (commonName != null) {
            if (!commonName.equals(other.commonName)) {
                return false;
            }
        } else if (other.commonName != null) {
            return false;
        }

        if (oid != null) {
            if (!oid.equals(other.oid)) {
                return false;
            }
        } else if (other.oid != null) {
            return false;
        }

        if (date != null) {
            if (!date.equals(other.date)) {
                return false;
            }
        } else if (other.date != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from 0 but folds the same three fields equals compares, counting null as 0, so
        // equal objects hash alike.
        int hashCode = 0;

        hashCode = prime * hashCode + ((commonName != null) ? commonName.hashCode() : 0);
        hashCode = prime * hashCode + ((oid != null) ? oid.hashCode() : 0);
        hashCode = prime * hashCode + ((date != null) ? date.hashCode() : 0);

        return hashCode;
    }

    @Override
    public String toString() {
        // Only non-null values become keys, so an all-null instance prints {}; a JSONException is
        // logged through LogUtils and whatever was already added is still returned.
        JSONObject certificateInfo = new JSONObject();

        try {
            if (commonName != null) {
                certificateInfo.put(COMMON_NAME, commonName);
            }

            if (oid != null) {
                certificateInfo.put(OID, oid);
            }

            if (date != null) {
                certificateInfo.put(DATE, date);
            }
        } catch (JSONException e) {
            LogUtils.write(TAG, e);
        }

        return certificateInfo.toString();
    }
}
