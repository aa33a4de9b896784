/*
 * Parses a reader's key-mapping response into two lists of key records and renders them back as
 * JSON. The constructor decodes the bytes to text and pulls out every bracketed entry. Each entry
 * that mentions ksn becomes a DUKPTKey filled from the KYN, KSN and CPD tags, and every other
 * entry becomes a ThreeDesKey filled from KYN and KCV. Entries in which no tag is found are
 * dropped. The lists are filled only in the constructor; toString writes them out as JSON, and
 * equals and hashCode compare both lists in order.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyMappingInfo {
    private final static String logTag = KeyMappingInfo.class.getSimpleName();

    /**
     * Base for both key kinds, holding the shared name. equals uses getClass, so a DUKPTKey and a
     * ThreeDesKey with the same name are never equal. As a non-static inner class, each instance
     * belongs to an enclosing KeyMappingInfo.
     */
    class NamedKey {
        String keyName;

        public NamedKey() {

        }

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            NamedKey other = (NamedKey) obj;
            if (keyName == null) {
                if (other.keyName != null) {
                    return false;
                }
            } else if (!keyName.equals(other.keyName)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return (keyName == null) ? 0 : keyName.hashCode();
        }

    }

    public class DUKPTKey extends NamedKey {
        String ksn;
        String encryptedValue;

        public DUKPTKey() {

        }

        public String getKsn() {
            return ksn;
        }

        public void setKsn(String ksn) {
            this.ksn = ksn;
        }

        public String getEncryptedValue() {
            return encryptedValue;
        }

        public void setEncryptedValue(String encryptedValue) {
            this.encryptedValue = encryptedValue;
        }

        /**
         * True only when no tag was found for any of the three fields, and addDukptKey then drops
         * the key; one field found is enough to keep it.
         */
        public boolean checkNull() {
            if (keyName == null && ksn == null && encryptedValue == null)
                return true;
            return false;
        }

        /**
         * Writes only the fields that are set, so a key with just a name becomes
         * {"key_name":"..."}. A JSONException is logged and whatever was already added is
         * returned.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (keyName != null)
                    jsonObject.put("key_name", keyName);
                if (ksn != null)
                    jsonObject.put("ksn", ksn);
                if (encryptedValue != null)
                    jsonObject.put("encrypted_value", encryptedValue);
            } catch (JSONException e) {
                LogUtils.write(logTag, e);
            }
            return jsonObject;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            DUKPTKey other = (DUKPTKey) obj;
            if (!super.equals(other))
                return false;

            if (ksn == null) {
                if (other.ksn != null) {
                    return false;
                }
            } else if (!ksn.equals(other.ksn)) {
                return false;
            }
            if (encryptedValue == null) {
                if (other.encryptedValue != null) {
                    return false;
                }

            } else if (!encryptedValue.equals(other.encryptedValue)) {
                return false;
            }
            return true;
        }

        /**
         * Extends the name hash with ksn and encryptedValue using 31 as multiplier, covering the
         * same fields equals compares; a key with all three null hashes to 0.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = result * prime + ((ksn == null) ? 0 : ksn.hashCode());
            return result * prime + ((encryptedValue == null) ? 0 : encryptedValue.hashCode());
        }
    }

    public class ThreeDesKey extends NamedKey {
        String kcv;

        public ThreeDesKey() {

        }

        public String getKcv() {
            return kcv;
        }

        public void setKcv(String kcv) {
            this.kcv = kcv;
        }

        /**
         * True only when neither a name nor a KCV was found, in which case addThreeDesKey drops
         * the key.
         */
        public boolean checkNull() {
            if (kcv == null && keyName == null)
                return true;

            return false;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (keyName != null)
                    jsonObject.put("key_name", keyName);
                if (kcv != null)
                    jsonObject.put("kcv", kcv);
            } catch (JSONException e) {
                LogUtils.write(logTag, e);
            }
            return jsonObject;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ThreeDesKey other = (ThreeDesKey) obj;
            if (!super.equals(other)) {
                return false;
            }

            if (kcv == null) {
                if (other.kcv != null) {
                    return false;
                }

            } else if (!kcv.equals(other.kcv)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            return result * prime + ((kcv == null) ? 0 : kcv.hashCode());
        }

    }

    /**
     * Non-greedy, so "[A;][B;]" yields the two entries "A;" and "B;" rather than one span;
     * brackets cannot nest.
     */
    private static final Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
    /**
     * Each tag pattern takes the shortest text after its tag up to the next ';', and the
     * lookbehind accepts the tag with or without a colon. A value with no closing semicolon is not
     * found. For "KYNK1;" the name is "K1". Matching runs on upper-cased text, so tags match in
     * any case and captured values come back upper-cased.
     */
    private static final Pattern keyNamePattern = Pattern.compile("(?<=KYN:?).*?(?=;)");
    private static final Pattern ksnPattern = Pattern.compile("(?<=KSN:?).*?(?=;)");
    private static final Pattern encryptedValuePattern = Pattern.compile("(?<=CPD:?).*?(?=;)");
    private static final Pattern kcvPattern = Pattern.compile("(?<=KCV:?).*?(?=;)");

    /**
     * Filled only by the constructor; the getters hand out these same list objects.
     */
    private List<DUKPTKey> dukptKeys;
    private List<ThreeDesKey> threeDesKeys;

    /**
     * new String(data) uses the platform default charset. Entries are added in the order they
     * appear, so list order follows the input, which equals depends on.
     */
    public KeyMappingInfo(byte[] data) {
        String dataStr = new String(data);
        dukptKeys = new ArrayList<>();
        threeDesKeys = new ArrayList<>();
        Matcher matcher = bracketPattern.matcher(dataStr);
        while (matcher.find()) {
            String keyData = matcher.group(1);
            // Everything without ksn is treated as 3DES, so an unrecognized entry goes through
            // addThreeDesKey and is dropped there if it has neither KYN nor KCV.
            if (isKsnEntry(keyData)) {
                addDukptKey(keyData);
            } else {
                addThreeDesKey(keyData);
            }
        }


    }

    private boolean isKsnEntry(String dataStr) {
        // Case-insensitive substring test anywhere in the entry, not only as a tag.
        return dataStr.toLowerCase().contains("ksn");
    }

    private void addDukptKey(String keyData) {
        DUKPTKey key = new DUKPTKey();
        // Only the first match of each tag is used; a repeated tag later in the same entry is
        // ignored.
        Matcher keyNamePatterMatcher = keyNamePattern.matcher(keyData.toUpperCase());
        if (keyNamePatterMatcher.find()) {
            key.setKeyName(keyNamePatterMatcher.group());
        }
        Matcher ksnMatcherPatternMatcher = ksnPattern.matcher(keyData.toUpperCase());
        if (ksnMatcherPatternMatcher.find()) {
            key.setKsn(ksnMatcherPatternMatcher.group());
        }
        Matcher encryptedValuePatternMatcher = encryptedValuePattern.matcher(keyData.toUpperCase());
        if (encryptedValuePatternMatcher.find()) {
            key.setEncryptedValue(encryptedValuePatternMatcher.group());
        }
        if (!key.checkNull()) {
            dukptKeys.add(key);
        }
    }

    private void addThreeDesKey(String keyData) {
        ThreeDesKey key = new ThreeDesKey();
        Matcher keyNamePatterMatcher = keyNamePattern.matcher(keyData.toUpperCase());
        if (keyNamePatterMatcher.find()) {
            key.setKeyName(keyNamePatterMatcher.group());
        }
        Matcher kcvPatternMatcher = kcvPattern.matcher(keyData.toUpperCase());
        if (kcvPatternMatcher.find()) {
            key.setKcv(kcvPatternMatcher.group());
        }
        if (!key.checkNull()) {
            threeDesKeys.add(key);
        }
    }

    public List<DUKPTKey> getDukptKeyList() {
        return dukptKeys;
    }

    public List<ThreeDesKey> getThreeDesKeyList() {
        return threeDesKeys;
    }

    /**
     * Each list is written only when non-empty, so an object with no keys gives "{}". The JSON is
     * also logged before it is returned.
     */
    @Override
    public String toString() {
        JSONObject rootObject = new JSONObject();
        JSONArray dukptList = new JSONArray();
        JSONArray threeDesList = new JSONArray();
        try {
            if (dukptKeys.size() > 0) {
                for (DUKPTKey key : dukptKeys) {
                    dukptList.put(key.toJson());
                }
                rootObject.put("dukpt_keys", dukptList);
            }

            if (threeDesKeys.size() > 0) {
                for (ThreeDesKey key : threeDesKeys) {
                    threeDesList.put(key.toJson());
                }
                rootObject.put("3des_keys", threeDesList);
            }
        } catch (JSONException e) {
            LogUtils.write(logTag, e);
        }
        LogUtils.write(logTag, rootObject.toString());
        return rootObject.toString();
    }

    /**
     * Uses instanceof, unlike the key classes, and compares lists with List.equals, so the same
     * keys in a different order are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof KeyMappingInfo))
            return false;
        KeyMappingInfo other = (KeyMappingInfo) obj;
        if (dukptKeys != null) {
            if (!dukptKeys.equals(other.dukptKeys))
                return false;
        } else if (other.dukptKeys != null) {
            return false;
        }

        if (threeDesKeys != null) {
            if (!threeDesKeys.equals(other.threeDesKeys))
                return false;
        } else if (other.threeDesKeys != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Two empty lists each hash to 1, giving 1 * 31 + 1 = 32.
        int result = dukptKeys != null ? dukptKeys.hashCode() : 0;

        return result * prime + (threeDesKeys != null ? threeDesKeys.hashCode() : 0);
    }


}
