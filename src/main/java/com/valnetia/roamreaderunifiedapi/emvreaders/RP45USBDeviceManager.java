/*
 * Manager for the RP45USB reader. It is a single instance built on LandiDeviceManagerBase and has
 * no display or keypad control. It reports only USB as a connection interface, so a search uses
 * SearchMode.USB and initialize opens the device directly on a USB channel.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/*
 * <h1>RP45USBDeviceManager</h1>
 **/
public final class RP45USBDeviceManager extends LandiDeviceManagerBase {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DeviceManager instance;

    private RP45USBDeviceManager() {
        super();
    }

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP45USBDeviceManager();
        }
        return instance;
    }

    public final DisplayControl getDisplayControl() {
        return null;
    }

    public final KeyPadControl getKeypadControl() {
        // No keypad control; initialize stores null.
        return null;
    }

    public final DeviceType getType() {
        return DeviceType.RP45USB;
    }

    protected final boolean supportsAudioJackInterface() {
        return false;
    }

    protected final boolean supportsBluetoothInterface() {
        return false;
    }

    protected final boolean supportsNFC() {
        return true;
    }

    protected final boolean supportsRKI() {
        // RKI is supported on every channel except the audio jack.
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
