package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Pairing outcome callbacks. onPairConfirmation passes the serialId and product strings of the
 * reader being paired.
 */
public interface AudioJackPairingListener {
    /**
     * This method will be called if the pairing succeeded
     */
    void onPairSucceeded();

    /**
     * This method will be called when the pairing confirmation is requested
     */
    void onPairConfirmation(String serialId, String product);

    /**
     * This method will be called if the pairing failed
     */
    void onPairFailed();

    /**
     * This method will be called if the pairing is not supported
     */
    void onPairNotSupported();
}
