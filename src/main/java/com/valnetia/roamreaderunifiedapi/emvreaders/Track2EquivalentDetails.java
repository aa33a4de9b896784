package com.valnetia.roamreaderunifiedapi.emvreaders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track 2 equivalent data (EMV tag 57) in hex nibbles: PAN "D" YYMM service code ..., padded
 * with "F".
 */
final class Track2EquivalentDetails extends CardDetails {

    private static final Pattern TRACK2_EQUIVALENT = Pattern.compile("(\\d{1,19})[Dd](\\d{4})[0-9A-Fa-f]*");

    private Track2EquivalentDetails(String pan, String expiry) {
        super(pan, null, expiry);
    }

    static Track2EquivalentDetails parse(String hex) {
        if (hex == null) {
            return null;
        }
        Matcher matcher = TRACK2_EQUIVALENT.matcher(hex);
        if (!matcher.matches()) {
            return null;
        }
        return new Track2EquivalentDetails(matcher.group(1), matcher.group(2));
    }
}
