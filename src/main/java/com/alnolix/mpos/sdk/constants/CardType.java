package com.alnolix.mpos.sdk.constants;

/**
 * The brand of the payment card, told by the gateway from the card number.
 */
public enum CardType {
    Visa,
    MasterCard,
    AMEX,
    Discover,
    Unknown
}
