package com.valnetia.roamreaderunifiedapi.emvreaders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track 2 given as the hex of its characters: ";" PAN "=" YYMM service code ... "?".
 */
final class Track2Details extends CardDetails {

    private static final Pattern TRACK2 = Pattern.compile(";?(\\d{1,19})=(\\d{4}).*", Pattern.DOTALL);

    private Track2Details(String pan, String expiry) {
        super(pan, null, expiry);
    }

    /**
     * Null for null input and for data that is not a clear track 2.
     */
    static Track2Details parse(String hex) {
        String text = hexToText(hex);
        if (text == null) {
            return null;
        }
        Matcher matcher = TRACK2.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return new Track2Details(matcher.group(1), matcher.group(2));
    }
}
