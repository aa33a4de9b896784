package com.valnetia.roamreaderunifiedapi.constants;

/**
 * What an EMV command's reply holds, the value of Parameter.ResponseType.
 */
public enum ResponseType {
    UNKNOWN,
    CONTACT_AMOUNT_DOL,
    CONTACT_RESPONSE_DOL,
    CONTACT_ONLINE_DOL,
    CONTACTLESS_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA
}
