/*
 * Manager for the RP750x reader. It is a single instance built on
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay, and it reports support for the audio jack,
 * Bluetooth, USB and NFC through the capability hooks below.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * The Class RP750XDeviceManager.
 * <h1>RP750XDeviceManager</h1>
 **/
public final class RP750XDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DeviceManager instance;

    private RP750XDeviceManager() {
        super();
    }

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP750XDeviceManager();
        }
        return instance;
    }

    public final DeviceType getType() {
        return DeviceType.RP750x;
    }

    protected final boolean supportsAudioJackInterface() {
        return true;
    }

    protected final boolean supportsBluetoothInterface() {
        return true;
    }


    protected final boolean supportsNFC() {
        return true;
    }

    protected final boolean supportsRKI() {
        // RKI is supported on every channel except the audio jack, even though the audio jack is a
        // supported interface.
        if (commChannel != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
            return true;
        } else {
            return false;
        }

    }

    protected final boolean supportsUSBInterface() {
        return true;
    }


}
