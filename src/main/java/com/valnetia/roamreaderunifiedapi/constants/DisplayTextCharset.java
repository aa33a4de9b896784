package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The character set of a text written to the reader's display.
 */
public enum DisplayTextCharset {
    ASCII("US-ASCII"),
    LATIN1("ISO-8859-1");

    private final String charsetName;

    DisplayTextCharset(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getCharsetName() {
        return charsetName;
    }
}
