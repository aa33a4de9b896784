package com.alnolix.mpos.sdk.data;

/**
 * The terminal's settings that come with the user's profile at login.
 */
public class Configuration {

    private final String currencyCode;
    private final boolean tipEnabled;

    public Configuration(String currencyCode, boolean tipEnabled) {
        this.currencyCode = currencyCode;
        this.tipEnabled = tipEnabled;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }
}
