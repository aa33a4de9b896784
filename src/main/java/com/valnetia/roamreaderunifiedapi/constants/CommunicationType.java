package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Enumeration for communication types
 */
public enum CommunicationType {
    // the communication type of a bluetooth reader
    Bluetooth,
    // the communication type of an audio jack reader
    AudioJack,
    // the communication type of an USB reader
    Usb,
    // the communication type is unknown
    UNKNOWN;

    /**
     * Returns the communication type for the specified string passed in.
     * If the name is null or does not match any type then UNKNOWN is returned.
     */
    public static CommunicationType getEnum(String name) {
        // valueOf is case-sensitive and throws on null or on an unmatched name. Both cases are
        // caught here, so callers only ever see UNKNOWN.
        try {
            return valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
}
