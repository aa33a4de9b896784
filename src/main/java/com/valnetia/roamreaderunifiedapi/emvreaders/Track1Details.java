package com.valnetia.roamreaderunifiedapi.emvreaders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track 1 given as the hex of its characters: "%B" PAN "^" NAME "^" YYMM service code ... "?".
 */
final class Track1Details extends CardDetails {

    private static final Pattern TRACK1 = Pattern.compile("%?B(\\d{1,19})\\^([^^]*)\\^(\\d{4}).*", Pattern.DOTALL);

    private Track1Details(String pan, String name, String expiry) {
        super(pan, name, expiry);
    }

    /**
     * Null for null input and for data that is not a clear track 1, such as an encrypted track.
     */
    static Track1Details parse(String hex) {
        String text = hexToText(hex);
        if (text == null) {
            return null;
        }
        Matcher matcher = TRACK1.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return new Track1Details(matcher.group(1), matcher.group(2).trim(), matcher.group(3));
    }
}
