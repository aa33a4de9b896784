/*
 * Lazily creates a single shared manager for the MOBY8500 reader. The keypad, display and
 * Bluetooth behaviour comes from BaseBluetoothDeviceManagerWithKeypadAndDisplay, and this class
 * fixes only the device type and the capability flags. Apart from RKI, every flag is a constant.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public final class MOBY8500DeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    private static DeviceManager instance;

    private MOBY8500DeviceManager()  {
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards.
     */
    public static DeviceManager getInstance() {

        if (MOBY8500DeviceManager.instance == null) {
            MOBY8500DeviceManager.instance = new MOBY8500DeviceManager();
        }

        return MOBY8500DeviceManager.instance;
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.MOBY8500;
    }

    @Override
    protected final boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected final boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected final boolean supportsNFC() {
        return true;
    }

    /**
     * Unlike the other flags, this answer depends on commChannel at the moment of the call. It is
     * false only while the channel is AUDIOJACK, and true for every other channel, including when
     * commChannel is still null.
     */
    @Override
    protected final boolean supportsRKI() {
        return commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    protected final boolean supportsUSBInterface() {
        return true;
    }
}
