package com.valnetia.roamreaderunifiedapi.constants;

import java.util.Locale;

/**
 * Enum of supported reader models
 */
public enum DeviceType {
    /**
     * G4X Reader model
     */
    G4x("G4x/G5x"),
    /**
     * RP350X model
     */
    RP350x("RP3xx", "RP35"),
    /**
     * RP750X reader model
     */
    RP750x("RP7xx", "RP75"),
    /**
     * UNKNOWN device
     */
    UNKNOWN("Unknown"),
    /**
     * RP450C reader model
     */
    RP450c("RP4xx", "RP45"),
    /**
     * MOBY3000 reader model
     */
    MOBY3000("MOBY3000", "MOBY-3000"),
    /**
     * RP45BT reader model
     */
    RP45BT("RP45BT"),
    /**
     * MOBY8500 reader model
     */
    MOBY8500("MOBY8500", "MOBY-8500"),
    /**
     * RP45USB model
     */
    RP45USB("RP45USB");

    private String displayName;
    private String[] hardwareTypes;

    /**
     * Hardware strings are stored upper-cased with Locale.US, so matching ignores case and does
     * not depend on the default locale. A type given no hardware strings, such as G4x or UNKNOWN,
     * never matches.
     */
    DeviceType(String displayName, String... hardwareTypes) {
        this.displayName = displayName;
        this.hardwareTypes = new String[hardwareTypes.length];
        for (int i = hardwareTypes.length - 1; i >= 0; --i) {
            this.hardwareTypes[i] = hardwareTypes[i].toUpperCase(Locale.US);
        }
    }

    /**
     * Returns the device type for the specified string passed in.
     * If the name is null or does not match any type then UNKNOWN is returned.
     */
    public static DeviceType getEnum(String name) {
        // Exact, case-sensitive name: "g4x" gives UNKNOWN, not G4x.
        try {
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    public final String getDisplayName() {
        return displayName;
    }

    /**
     * This is a substring match. "RP45BT" and "RP45USB" both contain "RP45", so RP450c matches
     * them too, while RP45BT and RP45USB themselves match nothing.
     */
    public final boolean matchesHardwareType(String hardwareType) {
        if (hardwareType != null) {
            hardwareType = hardwareType.toUpperCase(Locale.US);
            if (hardwareType != null) {
                for (String hardware : this.hardwareTypes) {
                    if (hardwareType.contains(hardware)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
