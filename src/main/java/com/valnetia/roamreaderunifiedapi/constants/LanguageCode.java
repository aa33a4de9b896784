package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The language of the reader's prompts, by its ISO 639-1 code.
 */
public enum LanguageCode {
    ENGLISH("en"),
    FRENCH("fr"),
    SPANISH("es");

    private final String isoCode;

    LanguageCode(String isoCode) {
        this.isoCode = isoCode;
    }

    /**
     * The two code letters as four hex digits: "en" gives 656E.
     */
    public String getISO689CodeInHex() {
        return String.format("%02X%02X", (int) isoCode.charAt(0), (int) isoCode.charAt(1));
    }
}
