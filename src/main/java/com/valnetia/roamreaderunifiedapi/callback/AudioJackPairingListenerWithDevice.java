package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Pairing outcome callbacks that also name the Bluetooth device being paired.
 */
public interface AudioJackPairingListenerWithDevice {

    void onPairSucceeded(Device device);

    void onPairConfirmation(String payload, String passkey, Device device);

    void onPairFailed();

    void onPairNotSupported();
}
