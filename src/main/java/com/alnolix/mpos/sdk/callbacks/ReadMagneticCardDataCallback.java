package com.alnolix.mpos.sdk.callbacks;

import java.util.Map;

/**
 * The data read from a swiped card, by field name.
 */
public interface ReadMagneticCardDataCallback {
    void done(Integer statusCode, Map<String, String> cardData);
}
