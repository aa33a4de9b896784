/*
 * Lazily creates a single shared manager for the MOBY3000 reader and returns it on every later
 * call. Most behaviour comes from LandiDeviceManagerBase. This class only fixes the device type
 * and the capability flags the base class queries: Bluetooth and USB are reported as supported,
 * while audio jack, NFC and RKI are not. The display and keypad accessors hand back the base's
 * not-supported controls, since this reader exposes neither.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public class MOBY3000DeviceManager extends LandiDeviceManagerBase implements TransactionManager {

    private static DeviceManager instance = null;

    private MOBY3000DeviceManager() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call, so
     * all callers share one manager's state.
     */
    public static DeviceManager getInstance() {
        if (MOBY3000DeviceManager.instance == null) {
            MOBY3000DeviceManager.instance = new MOBY3000DeviceManager();
        }

        return MOBY3000DeviceManager.instance;
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Callers still receive a control object rather than null.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY3000;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }
}
