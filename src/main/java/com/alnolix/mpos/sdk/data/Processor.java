/*
 * Names a processor together with its processor profile and the profile's last-modified value. All
 * three are final strings set once in the constructor and returned unchanged. The last-modified
 * value is kept as text rather than parsed.
 */
package com.alnolix.mpos.sdk.data;

public class Processor {

    private final String name;
    private final String processorProfile;
    private final String processorProfileLastModified;

    public Processor(String name, String processorProfile, String processorProfileLastModified) {
        this.name = name;
        this.processorProfile = processorProfile;
        this.processorProfileLastModified = processorProfileLastModified;
    }

    public String getName() {
        return name;
    }

    public String getProcessorProfile() {
        return processorProfile;
    }

    public String getProcessorProfileLastModified() {
        return processorProfileLastModified;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so an empty string shows as '' and can be told
        // apart from a null, which appears as 'null'.
        final StringBuilder sb = new StringBuilder("Processor{");
        sb.append("name='").append(name).append('\'');
        sb.append(", processorProfile='").append(processorProfile).append('\'');
        sb.append(", processorProfileLastModified='").append(processorProfileLastModified).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
