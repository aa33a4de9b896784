package com.alnolix.mpos.sdk.constants;

/**
 * How the card data of a transaction was entered.
 */
public enum POSEntryMode {
    /** Card number typed in, e.g. on the secure card entry page. */
    Keyed,
    /** Read by a card reader: the magnetic stripe, the chip, or a tap. */
    Swipe,
    Chip,
    Contactless,
    Unknown
}
