package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * The card fields that a track gives: PAN, cardholder name and expiry date (YYMM).
 */
abstract class CardDetails {

    private final String pan;
    private final String cardHolderName;
    private final String expiryDate;

    CardDetails(String pan, String cardHolderName, String expiryDate) {
        this.pan = pan;
        this.cardHolderName = cardHolderName;
        this.expiryDate = expiryDate;
    }

    /**
     * The hex of a track's characters as text, or null when it is not hex.
     */
    static String hexToText(String hex) {
        if (hex == null || hex.isEmpty() || (hex.length() % 2) != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        return new String(ByteUtils.hexToBytes(hex), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    String getPan() {
        return pan;
    }

    String getLast4PanDigits() {
        return pan == null || pan.length() < 4 ? null : pan.substring(pan.length() - 4);
    }

    /**
     * Every PAN digit but the first six and the last four is shown as '*'.
     */
    String getRedactedCardNumber() {
        if (pan == null || pan.length() <= 10) {
            return null;
        }
        StringBuilder builder = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            builder.append('*');
        }
        return builder.append(pan.substring(pan.length() - 4)).toString();
    }

    String getCardHolderName() {
        return cardHolderName;
    }

    String getExpiryDate() {
        return expiryDate;
    }
}
