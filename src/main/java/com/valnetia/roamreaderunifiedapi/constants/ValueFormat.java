package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The format of an EMV data object's value.
 */
public enum ValueFormat {
    BINARY,
    NUMERIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS,
    ALPHABETIC,
    COMPRESSED_NUMERIC,
    FORMAT_DEFINED_BY_PAYMENT_SYSTEMS
}
