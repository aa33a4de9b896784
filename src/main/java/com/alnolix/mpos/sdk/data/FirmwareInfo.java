/*
 * Holds the firmware details reported for a processor profile: the profile's name and version plus
 * the firmware's version, description and file size. Values are set once in the constructor and
 * only read back through the getters or toString. Nothing is validated or parsed, so any field may
 * be null.
 */
package com.alnolix.mpos.sdk.data;

public class FirmwareInfo {

    private String processorProfileName;
    private String processorProfileVersion;
    private String firmwareVersion;
    private String firmwareDescription;
    /**
     * Boxed Long rather than long, so the size can be null; getFirmwareFileSize hands it back
     * without unboxing.
     */
    private Long firmwareFileSize;

    public FirmwareInfo(String processorProfileName, String processorProfileVersion, String firmwareVersion, String firmwareDescription, Long firmwareFileSize) {
        this.processorProfileName = processorProfileName;
        this.processorProfileVersion = processorProfileVersion;
        this.firmwareVersion = firmwareVersion;
        this.firmwareDescription = firmwareDescription;
        this.firmwareFileSize = firmwareFileSize;
    }

    public String getFirmwareDescription() {
        return firmwareDescription;
    }

    public Long getFirmwareFileSize() {
        return firmwareFileSize;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getProcessorProfileName() {
        return processorProfileName;
    }

    public String getProcessorProfileVersion() {
        return processorProfileVersion;
    }

    @Override
    public String toString() {
        // Each value follows its label, and a null field prints as "null" because
        // StringBuilder.append renders a null reference that way.
        final StringBuilder sb = new StringBuilder("FirmwareInfo{");
        sb.append("'processorProfileName='").append(processorProfileName).append('\'');
        sb.append(", processorProfileVersion=").append(processorProfileVersion).append('\'');
        sb.append(", firmwareVersion=").append(firmwareVersion).append('\'');
        sb.append(", firmwareDescription='").append(firmwareDescription).append('\'');
        sb.append(", firmwareFileSize=").append(firmwareFileSize).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
