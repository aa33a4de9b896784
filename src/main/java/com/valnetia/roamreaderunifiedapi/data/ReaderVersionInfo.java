/*
 * Holds version and identity details reported by a card reader, and is created only through its
 * Builder. The Builder fills a private scratch instance through the private setters, turning raw
 * version strings into FileVersionInfo objects. build copies every field into a fresh instance, so
 * objects already built keep their fields when the builder is used again. equals and hashCode
 * treat the user and parameter file lists as sets. getFileVersionInfoFor looks up a stored file by
 * name, and toString renders the set fields as a JSON object.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderVersionInfo implements Serializable {
   
    /**
     * Used only by the Builder for its scratch instance, so outside code cannot create an empty
     * object directly.
     */
    private ReaderVersionInfo() {}
    
    /**
     * Copies each field from the builder's scratch instance through the setters. The lists are
     * assigned by reference, so the built object and the scratch instance share them until a later
     * builder call installs a new list.
     */
    private ReaderVersionInfo(Builder in_builder) 
    {
        setHardwareType(in_builder.m_ReaderVersionInfo.getHardwareType());
        setBootFileVersion(in_builder.m_ReaderVersionInfo.getBootFileVersion());
        setControlFileVersion(in_builder.m_ReaderVersionInfo.getControlFileVersion());
        setUserFileVersions(in_builder.m_ReaderVersionInfo.getUserFileVersions());
        setParameterFileVersions(in_builder.m_ReaderVersionInfo.getParameterFileVersions());
        setKeyVersion(in_builder.m_ReaderVersionInfo.getKeyVersion());
        setPedVersion(in_builder.m_ReaderVersionInfo.getPedVersion());
        setFontFileVersion(in_builder.m_ReaderVersionInfo.getFontFileVersion());
        setProductSerialNumber(in_builder.m_ReaderVersionInfo.getProductSerialNumber());
        setBluetoothMacAddress(in_builder.m_ReaderVersionInfo.getBluetoothMacAddress());
        setEmvKernelVersion(in_builder.m_ReaderVersionInfo.getEmvKernelVersion());
    }
    
    /**
     * The setters are private, so only this class and its nested Builder can reach them; a built
     * object offers no setter.
     */
    private void setHardwareType(String hardwareType)
    {
        this.hardwareType = hardwareType;
    }
    
    private void setBootFileVersion(FileVersionInfo bootFileVersion)
    {
        this.bootFileVersion = bootFileVersion;
    }
    
    private void setControlFileVersion(FileVersionInfo controlFileVersion)
    {
        this.controlFileVersion = controlFileVersion;
    }
    
    private void setUserFileVersions(List<FileVersionInfo> userFileVersions)
    {
        this.userFileVersions = userFileVersions;
    }
    
    private void setParameterFileVersions(List<FileVersionInfo> parameterFileVersions)
    {
        this.parameterFileVersions = parameterFileVersions;
    }
    
    private void setKeyVersion(String keyVersion)
    {
        this.keyVersion = keyVersion;
    }
    
    private void setPedVersion(String pedVersion)
    {
        this.pedVersion = pedVersion;
    }
    
    private void setFontFileVersion(String fontFileVersion)
    {
        this.fontFileVersion = fontFileVersion;
    }
    
    private void setProductSerialNumber(String productSerialNumber)
    {
        this.productSerialNumber = productSerialNumber;
    }
    
    private void setBluetoothMacAddress(String bluetoothMacAddress)
    {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }
    
    private void setEmvKernelVersion(String emvKernelVersion)
    {
        this.emvKernelVersion = emvKernelVersion;
    }

    /**
     * The getClass check means only exact ReaderVersionInfo instances compare equal; string and
     * single-file fields use null-safe equals.
     */
    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        ReaderVersionInfo other = (ReaderVersionInfo) o;
        if (bluetoothMacAddress == null)
        {
            if (other.bluetoothMacAddress != null) return false;
        }
        else if (!bluetoothMacAddress.equals(other.bluetoothMacAddress)) return false;
        if (bootFileVersion == null)
        {
            if (other.bootFileVersion != null) return false;
        }
        else if (!bootFileVersion.equals(other.bootFileVersion)) return false;
        if (controlFileVersion == null)
        {
            if (other.controlFileVersion != null) return false;
        }
        else if (!controlFileVersion.equals(other.controlFileVersion)) return false;
        if (emvKernelVersion == null)
        {
            if (other.emvKernelVersion != null) return false;
        }
        else if (!emvKernelVersion.equals(other.emvKernelVersion)) return false;
        if (fontFileVersion == null)
        {
            if (other.fontFileVersion != null) return false;
        }
        else if (!fontFileVersion.equals(other.fontFileVersion)) return false;
        if (hardwareType == null)
        {
            if (other.hardwareType != null) return false;
        }
        else if (!hardwareType.equals(other.hardwareType)) return false;
        if (keyVersion == null)
        {
            if (other.keyVersion != null) return false;
        }
        else if (!keyVersion.equals(other.keyVersion)) return false;
        // file version lists are compared regardless of order
        if (parameterFileVersions == null)
        {
            if (other.parameterFileVersions != null) return false;
        }
        else if (other.parameterFileVersions == null) return false;
        else if (!parameterFileVersions
                .containsAll(other.parameterFileVersions)) return false;
        else if (!other.parameterFileVersions
                .containsAll(parameterFileVersions)) return false;
        if (pedVersion == null)
        {
            if (other.pedVersion != null) return false;
        }
        else if (!pedVersion.equals(other.pedVersion)) return false;
        if (productSerialNumber == null)
        {
            if (other.productSerialNumber != null) return false;
        }
        else if (!productSerialNumber.equals(other.productSerialNumber)) return false;
        // Same set-style test as the parameter list. Mutual containsAll also ignores duplicates,
        // so [A, A, B] equals [B, A]. A null list equals only null, and an empty list does not
        // equal null.
        if (userFileVersions == null)
        {
            if (other.userFileVersions != null) return false;
        }
        else if (other.userFileVersions == null) return false;
        else if (!userFileVersions.containsAll(other.userFileVersions)) return false;
        else if (!other.userFileVersions.containsAll(userFileVersions)) return false;
        return true;
    }
    
    public final String getBluetoothMacAddress()
    {
        return bluetoothMacAddress;
    }

    public final FileVersionInfo getBootFileVersion()
    {
        return bootFileVersion;
    }
    
    public final FileVersionInfo getControlFileVersion()
    {
        return controlFileVersion;
    }
    
    public final String getEmvKernelVersion()
    {
        return emvKernelVersion;
    }
    
    /**
     * Searches boot, then control, then user files, then parameter files, and returns the first
     * stored entry for which namePortionMatches on the argument returns true, or null when none
     * does. The argument must be non-null. Both lists must be set, since iterating a null list
     * throws NullPointerException; with the Builder, that means userFileVersions and
     * parameterFileVersions were both called before build.
     */
    public final FileVersionInfo getFileVersionInfoFor(FileVersionInfo in_fileVersionInfo)
    {
        if (in_fileVersionInfo.namePortionMatches(bootFileVersion))
        {
            return bootFileVersion;
        }
        if (in_fileVersionInfo.namePortionMatches(controlFileVersion))
        {
            return controlFileVersion;
        }
        // Lists are scanned in stored order, so when two entries match, the earlier one is
        // returned.
        for (FileVersionInfo uff : userFileVersions)
        {
            if (in_fileVersionInfo.namePortionMatches(uff))
            {
                return uff;
            }
        }
        for (FileVersionInfo pff : parameterFileVersions)
        {
            if (in_fileVersionInfo.namePortionMatches(pff))
            {
                return pff;
            }
        }
        return null;
    }
    
    public final String getFontFileVersion()
    {
        return fontFileVersion;
    }
    
    /**
     * Gets hardware type
     * @return String representing the hardware type
     */
    public final String getHardwareType() {
        return hardwareType;
    }
    
    /**
     * Gets Reader PED Key Version
     * @return String representing the Reader PED Key Version
     */
    public final String getKeyVersion()
    {
        return keyVersion;
    }
    
    
    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object's
     * equals, hashCode and toString.
     */
    public final List<FileVersionInfo> getParameterFileVersions()
    {
        return parameterFileVersions;
    }
    
    public final String getPedVersion()
    {
        return pedVersion;
    }
    
    public final String getProductSerialNumber()
    {
        return productSerialNumber;
    }
    
    public final List<FileVersionInfo> getUserFileVersions()
    {
        return userFileVersions;
    }

    /**
     * Folds each field in with multiplier 31, starting from 1, over the same fields equals
     * compares, and a null field contributes 0.
     */
    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((bluetoothMacAddress == null) ? 0 : bluetoothMacAddress.hashCode());
        result = prime * result + ((bootFileVersion == null) ? 0 : bootFileVersion.hashCode());
        result = prime * result + ((controlFileVersion == null) ? 0 : controlFileVersion.hashCode());
        result = prime * result + ((emvKernelVersion == null) ? 0 : emvKernelVersion.hashCode());
        result = prime * result + ((fontFileVersion == null) ? 0 : fontFileVersion.hashCode());
        result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
        result = prime * result + ((keyVersion == null) ? 0 : keyVersion.hashCode());
        // The file lists are hashed as HashSets so that lists equal under the order- and
        // duplicate-insensitive equals also hash alike; hashing the list directly would depend on
        // order.
        result = prime * result + ((parameterFileVersions == null) ? 0 : new HashSet<FileVersionInfo>(parameterFileVersions).hashCode());
        result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
        result = prime * result + ((productSerialNumber == null) ? 0 : productSerialNumber.hashCode());
        result = prime * result + ((userFileVersions == null) ? 0 : new HashSet<FileVersionInfo>(userFileVersions).hashCode());
        return result;
    }
    
    /**
     * Builds the JSON in this order: kernel, hardware, PED, key, font, serial and Bluetooth
     * strings, then boot and control files, then the two file arrays. Null fields are left out.
     */
    @Override
    public final String toString()
    {
        JSONObject jsonObject = new JSONObject();
        
        try {
            if(getEmvKernelVersion() != null)
                jsonObject.put("emv_kernel_version", getEmvKernelVersion());
            
            if(getHardwareType() != null)
                jsonObject.put("hardware_type", getHardwareType());
            
            if(getPedVersion() != null)
                jsonObject.put("ped_version", getPedVersion());
            
            if(getKeyVersion() != null)
                jsonObject.put("key_version", getKeyVersion());
            
            if(getFontFileVersion() != null)
                jsonObject.put("font_file_version", getFontFileVersion());
            
            if(getProductSerialNumber() != null)
                jsonObject.put("product_serial_number", getProductSerialNumber());
            
            if(getBluetoothMacAddress() != null)
                jsonObject.put("bluetooth_mac_address", getBluetoothMacAddress());
            
            // Each FileVersionInfo's toString is parsed back into a JSONObject, so it must yield
            // JSON text; the file then appears as a nested object rather than a string.
            if(getBootFileVersion() != null)
                jsonObject.put("boot_file_version", new JSONObject(getBootFileVersion().toString()));
            
            if(getControlFileVersion() != null)
                jsonObject.put("control_file_version", new JSONObject(getControlFileVersion().toString()));
            
            // Null entries are skipped, and the key is added only if at least one entry remains,
            // so a list holding only nulls produces no key.
            if(getUserFileVersions() != null && getUserFileVersions().size() != 0)
            {
                JSONArray jsonArray = new JSONArray();
                for(FileVersionInfo fileVersionInfo : getUserFileVersions())
                    if(fileVersionInfo != null)
                        jsonArray.put(new JSONObject(fileVersionInfo.toString()));

                if(jsonArray.length() != 0)
                    jsonObject.put("user_file_version", jsonArray);
            }
            
            if(getParameterFileVersions() != null && getParameterFileVersions().size() != 0)
            {
                JSONArray jsonArray = new JSONArray();
                for(FileVersionInfo fileVersionInfo : getParameterFileVersions())
                    if(fileVersionInfo != null)
                        jsonArray.put(new JSONObject(fileVersionInfo.toString()));
                
                if(jsonArray.length() != 0)
                    jsonObject.put("parameter_file_version", jsonArray);
            }
        } catch (JSONException e) {
            // A JSONException, for example from FileVersionInfo text that is not JSON, is printed
            // and stops the filling early; the fields added before it are still returned.
            e.printStackTrace();
        }
        
        return jsonObject.toString();
    }

    /**
     * Each field defaults to null and is set only through the Builder; the Builder constructor
     * always assigns hardwareType, even if the argument is null.
     */
    private String hardwareType;
    private FileVersionInfo bootFileVersion;
    private FileVersionInfo controlFileVersion;
    private List<FileVersionInfo> userFileVersions;
    private List<FileVersionInfo> parameterFileVersions;
    private String keyVersion;
    private String pedVersion;
    private String fontFileVersion;
    private String productSerialNumber;
    private String bluetoothMacAddress;
    private String emvKernelVersion;
    
    /**
     * Each option method stores into the scratch instance and returns the Builder for chaining.
     * build may be called more than once, each call producing a separate copy.
     */
    public static class Builder
    {
        
        /**
         * Represents Hardware Type
         * @param in_hardwareType
         *               hardware type
         */
        public Builder(String in_hardwareType) 
        {
            // The scratch field below is already initialized here, because Java runs instance
            // field initializers before the constructor body regardless of where they appear in
            // the class.
            m_ReaderVersionInfo.setHardwareType(in_hardwareType);
        }

        private ReaderVersionInfo m_ReaderVersionInfo = new ReaderVersionInfo();
        
        /**
         * @param in_bluetoothMacAddress
         *               bluetooth MAC Address
         */
        public Builder bluetoothMacAddress(String in_bluetoothMacAddress) {
            m_ReaderVersionInfo.setBluetoothMacAddress(in_bluetoothMacAddress);
            return this;
        }

        /**
         * @param in_bootFileVersion
         *               file version to be set
         */
        public Builder bootFileVersion(String in_bootFileVersion) {
            // The raw string is converted by FileVersionInfo.newInstance at the time of this call,
            // not at build.
            m_ReaderVersionInfo.setBootFileVersion(
                    FileVersionInfo.newInstance(in_bootFileVersion));
            return this;
        }
        
        public ReaderVersionInfo build()
        {
            return new ReaderVersionInfo(this);
        }

        /**
         * @param in_controlFileVersion
         *               control file version to be set
         */
        public Builder controlFileVersion(String in_controlFileVersion) {
            m_ReaderVersionInfo.setControlFileVersion(
                    FileVersionInfo.newInstance(in_controlFileVersion));
            return this;
        }
        
        /**
         * @param in_emvKernelVersion
         *               EMV Kernel version to be set
         */
        public Builder emvKernelVersion(String in_emvKernelVersion)
        {
            m_ReaderVersionInfo.setEmvKernelVersion(in_emvKernelVersion);
            return this;
        }

        /**
         * @param in_fontFileVersion
         *               font file version to be set
         */
        public Builder fontFileVersion(String in_fontFileVersion) {
            m_ReaderVersionInfo.setFontFileVersion(in_fontFileVersion);
            return this;
        }

        /**
         * @param in_keyVersion
         *               PED Key version to be set
         */
        public Builder keyVersion(String in_keyVersion)
        {
            m_ReaderVersionInfo.setKeyVersion(in_keyVersion);
            return this;
        }

        /**
         * Converts each string, in order, through FileVersionInfo.newInstance into a new list
         * sized to the input. A null input list throws NullPointerException at size().
         */
        private ArrayList<FileVersionInfo> toFileVersionInfos(List<String> in_fileVersionInfos)
        {
            ArrayList<FileVersionInfo> list = new ArrayList<FileVersionInfo>(in_fileVersionInfos.size());
            for (String s : in_fileVersionInfos)
            {
                list.add(FileVersionInfo.newInstance(s));
            }
            return list;
        }
        
        /**
         * @param in_parameterFileVersions
         *               version parameter files to be set
         */
        public Builder parameterFileVersions(List<String> in_parameterFileVersions) {
            // Each call replaces any earlier parameter list rather than adding to it.
            m_ReaderVersionInfo.setParameterFileVersions(toFileVersionInfos(in_parameterFileVersions));
            return this;
        }
        
        
        /**
         * @param in_ped
         *               PED version to be set
         */
        public Builder pedVersion(String in_ped){
            m_ReaderVersionInfo.setPedVersion(in_ped);
            return this;
        }
        
        /**
         * @param in_serialNumber
         *               device serial number
         */
        public Builder productSerialNumber(String in_serialNumber) {
            m_ReaderVersionInfo.setProductSerialNumber(in_serialNumber);;
            return this;
        }

        /**
         * @param in_userfileVersions
         *               list of user file versions to be set
         */
        public Builder userFileVersions(List<String> in_userfileVersions) {
            // Like parameterFileVersions, replaces the user list with a freshly converted one, and
            // the caller's string list is not kept.
            m_ReaderVersionInfo.setUserFileVersions(toFileVersionInfos(in_userfileVersions));
            return this;
        }
        
    }
    
}
