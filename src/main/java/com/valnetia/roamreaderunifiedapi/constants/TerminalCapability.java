package com.valnetia.roamreaderunifiedapi.constants;

/**
 * This enum outlines all the possible caps.
 *
 */
public enum TerminalCapability {

    /**
     * offline PIN and signature attended
     */
    OfflinePINandSignatureAttended(14727368),
    /**
     * signature only attended
     */
    SignatureOnlyAttended (14690504),

    /**
     * offline PIN only unattended
     */
    OfflinePINonlyUnattended (6330568),

    /**
     * online PIN signature attended
     */
    OnlinePINSignatureAttended (14706888),

    /**
     *  offline PIN online PIN and signature attended
     */
    OfflinePINOnlinePINandSignatureAttended (14743752),

    /**
     * offline PIN and online PIN unattended
     */
    OfflinePINandOnlinePINunattended (6346952),

    /**
     * online PIN only attended
     */
    OnlinePINonlyattended (14696648),

    /**
     *  Invalid value for capabilities
     */
    Invalid(0xFFFFFF);

     private long value;
    TerminalCapability(long value) {
        this.value = value;
    }

    public final long getValue() {
        return value;
    }

    /**
     * Compares the int widened to long, so only exact matches hit. Returns null when nothing
     * matches; 0xFFFFFF matches Invalid rather than null.
     */
    public static TerminalCapability getEnum(int value){

        for (TerminalCapability caps : TerminalCapability.values()) {
            if (caps.getValue() == value) {
                return caps;

            }

        }
        return null;
    }
    /**
     * A null value returns null. The text is parsed as a decimal number, so a non-numeric string
     * throws NumberFormatException.
     */
    public static TerminalCapability getEnum(String value) {
        TerminalCapability caps = null;
        if(value != null) {
            Long objvalue = Long.parseLong(value);
            for (TerminalCapability capability : TerminalCapability.values()) {
                if (capability.getValue() == objvalue) {
                    caps = capability;
                    break;
                }
            }
        }
        return caps;
    }

}
