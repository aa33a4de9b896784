package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a command, the value of Parameter.ResponseCode.
 */
public enum ResponseCode {
    Success,
    Error
}
