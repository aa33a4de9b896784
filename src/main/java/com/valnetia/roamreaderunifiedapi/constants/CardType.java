package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How the card was read, the value of Parameter.CardType.
 */
public enum CardType {
    MagneticStripe,
    ContactEMV,
    ContactlessEMV
}
