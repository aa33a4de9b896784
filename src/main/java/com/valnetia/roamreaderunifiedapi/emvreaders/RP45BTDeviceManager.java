/*
 * Manager for the RP45BT reader. It is a single instance built on LandiDeviceManagerBase and has
 * no display or keypad control. It reports Bluetooth, USB and NFC support and no audio jack, so a
 * search uses BLUETOOTH_USB.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/*
 * <h1>RP45BTDeviceManager</h1>
 **/
public final class RP45BTDeviceManager extends LandiDeviceManagerBase {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DeviceManager instance;

    private RP45BTDeviceManager() {
        super();
    }

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP45BTDeviceManager();
        }
        return instance;
    }

    public final DisplayControl getDisplayControl() {
        // No display control; initialize stores null.
        return null;
    }

    public final KeyPadControl getKeypadControl() {
        return null;
    }

    public final DeviceType getType() {
        return DeviceType.RP45BT;
    }

    protected final boolean supportsAudioJackInterface() {
        return false;
    }

    protected final boolean supportsBluetoothInterface() {
        return true;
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
