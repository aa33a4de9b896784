package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The firmware part whose version is set or read.
 */
public enum FirmwareComponentType {
    Overall,
    StaticSoftware,
    DynamicConfiguration
}
