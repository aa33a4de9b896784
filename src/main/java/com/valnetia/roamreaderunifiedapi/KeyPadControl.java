package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * Base for keypad readers. Subclasses supply the two PIN prompts and keyed card entry. This class
 * only records which PIN scheme is in use.
 */
public abstract class KeyPadControl {
    // variable to store the PIN type
    protected PIN_TYPE pinType = PIN_TYPE.UNKNOWN;

    /**
     * UNKNOWN is the starting value of pinType and stays until setPinType is called with something
     * else.
     */
    public enum PIN_TYPE {
        TDES_BLOCK_PIN, MASTER_SESSION_PIN, UNKNOWN
    }

    public PIN_TYPE getPinType() {
        return pinType;
    }

    /**
     * No check is made on the value, so after setPinType(null) getPinType returns null rather than
     * UNKNOWN.
     */
    public void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    /**
     * method to prompt a Triple DES block encrypted personal identification number
     *
     * @param locale               a LanguageCode
     * @param encryptedCardData    String
     * @param variableOffsetAmount String
     * @param desBlockPinSessionID String
     * @param additionalInfo       String
     * @param promptASTERISK       Boolean
     * @param pinTimeout           Integer
     * @param listener             DeviceResponseHandler
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode locale,
                                                            String encryptedCardData,
                                                            String variableOffsetAmount,
                                                            String desBlockPinSessionID, String additionalInfo,
                                                            Boolean promptASTERISK,
                                                            Integer pinTimeout,
                                                            DeviceResponseHandler listener);

    /**
     * method to prompt a Master Session Key encrypted personal identification number
     *
     * @param locale           a LanguageCode
     * @param encryptedMSR     String
     * @param encryptedTSR     String
     * @param encryptedExtDev  String
     * @param promptASTERISK   Boolean
     * @param pinTimeout       Integer
     * @param listener         DeviceResponseHandler
     */
    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode locale,
                                                                   String encryptedMSR,
                                                                   String encryptedTSR, String encryptedExtDev,
                                                                   Boolean promptASTERISK,
                                                                   Integer pinTimeout,
                                                                   DeviceResponseHandler listener);

    /**
     * Start the process of collecting keyed card data.
     *
     * @param listener               DeviceResponseHandler to be called with the response data
     */
    abstract public void collectKeyedCardData(DeviceResponseHandler listener);

}
