/*
 * Manages the RP350x reader, which is reached only through the audio jack, as a single shared
 * instance. initialize swaps in the application context, calls raiseVolume, obtains the
 * AudioJackManager and registers the headset-plug receiver before handing off to LandiReader.
 * release undoes the registration. Each device command builds a hex command string, wraps it in a
 * CommandExecutor with mTimeout and a ResponseHandlerAdapter around the caller's handler, and runs
 * it. Device search does no scanning and reports one fixed audio jack device.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.Context;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;

public final class RP350XDeviceManager extends LandiReader implements TransactionManager {

    private static DeviceManager instance = null;

    /**
     * Runs once per singleton, so the library version is logged when the instance is first
     * created.
     */
    private RP350XDeviceManager() {

        LogUtils.write("RP350XDeviceManager", "RP350x API version::"
                + CommunicationManagerBase.getLibVersion());
    }

    public static DeviceManager getInstance() {
        if (RP350XDeviceManager.instance == null) {
            RP350XDeviceManager.instance = new RP350XDeviceManager();
        }

        return RP350XDeviceManager.instance;
    }

    /**
     * The reply reaches the caller only through the ResponseHandlerAdapter, so this method returns
     * before the device answers.
     */
    @Override
    public final void generateBeep(final DeviceResponseHandler deviceResponseHandler) {

        final String commandToExecute = getGenerateBeepCommand();
        final CommandExecutor commandExecutor = new CommandExecutor(
                Command.GenerateBeep, commandToExecute, mTimeout);

        // This value is passed as execute's first argument and is recomputed for each command.
        final boolean setupConnection = shouldSetupConnection();

        final ResponseHandlerAdapter responseHandler = new ResponseHandlerAdapter(
                deviceResponseHandler);
        commandExecutor.execute(setupConnection, this, responseHandler);
    }

    @Override
    public final void getDeviceCapabilities(
            final DeviceResponseHandler deviceResponseHandler) {

        final String commandToExecute = getReadCapabilitiesCommand();

        final CommandExecutor commandExecutor = new CommandExecutor(
                Command.ReadCapabilities, commandToExecute, mTimeout);

        final boolean setupConnection = shouldSetupConnection();

        final ResponseHandlerAdapter responseHandler = new ResponseHandlerAdapter(
                deviceResponseHandler);

        commandExecutor.execute(setupConnection, this, responseHandler);
    }

    @Override
    public final DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public final KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.RP350x;
    }

    @Override
    public final boolean initialize(final Context context,
                                    final DeviceStatusHandler deviceStatusHandler) {

        LogUtils.write("RP350XDeviceManager", "initialize");

        // A second initialize would otherwise leave the receiver registered on the old context and
        // then register it again on the new one.
        if (this.context != null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context,
                    mHeadsetPlugStateReceiver);
        }

        // Stores the application context, which outlives the caller's context, for the receiver
        // registration and the AudioJackManager.
        this.context = context.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;

        raiseVolume();

        mCommManager = AudioJackManager.getInstance(this.context);

        // Registration and the flag are set together, so release and later initialize calls know
        // they must unregister.
        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = true;

        // The base class receives the caller's original context, not the application context
        // stored above.
        return super.initialize(context, deviceStatusHandler);
    }

    @Override
    public final boolean release() {
        LogUtils.write("RP350XDeviceManager", "release");

        // Unregistering is skipped when nothing was registered.
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }

        // The flag is cleared even if nothing was registered, so repeated release calls never
        // unregister twice.
        isRegisteredForHeadsetPlugStateUpdates = false;

        return super.release();
    }

    @Override
    public final void searchDevices(final Context context,
                                    final SearchListener searchListener) {
        // Forwards to the three-argument overload.
        searchDevices(context, true, searchListener);
    }

    /**
     * The isBackground and context arguments are ignored. Both listener callbacks run
     * synchronously on the calling thread, with exactly one discovery before completion.
     */
    @Override
    public final void searchDevices(final Context context,
                                    final Boolean isBackground, final SearchListener searchListener) {
        // Report the audio jack reader as the only device
        final Device device = new Device(getType(),
                CommunicationType.AudioJack, "RP350x", "Audio Jack");
        searchListener.onDeviceDiscovered(device);
        searchListener.onDiscoveryComplete();
    }

    @Override
    public final void searchDevices(final Context context,
                                    final Boolean isBackground, final Long timeoutInMilliseconds,
                                    final SearchListener searchListener) {
        // The timeout and isBackground arguments are dropped, because no scan happens that could
        // time out.
        searchDevices(context, true, searchListener);
    }

    @Override
    public final void setUserInterfaceOptions(
            final Integer timeoutInSeconds, final LanguageCode languageCode,
            final Byte byte1, final Byte byte2,
            final DeviceResponseHandler deviceResponseHandler) {

        // The timeout in milliseconds must fit the four hex digits written below. For example, 65
        // seconds gives 65000 and passes, while 66 seconds gives 66000 and is rejected. byte2 must
        // be 0 or 1. byte1 is not checked.
        if ((timeoutInSeconds * 1000) > 65535
                || languageCode == null
                || !(byte2 == 0x00 || byte2 == 0x01)
                ) {

            final EnumMap<Parameter, Object> errorResponse = new EnumMap<>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

            // On invalid input the error is posted to the handler on the UI thread and no command
            // reaches the device.
            postResponseOnUiThread(deviceResponseHandler, errorResponse);

            return;
        }

        final StringBuilder commandToSend = new StringBuilder("FF810600");
        // Each value is written as hex. A 30-second timeout becomes 30000, written as 7530,
        // followed by the language code hex and then byte1 and byte2 as two digits each.
        final String firstPart = String.format("%04X%s%02X%02X", (timeoutInSeconds * 1000), languageCode.getISO689CodeInHex(), byte1, byte2);
        // Prefixes the payload with its byte count, which is half its hex length, as four hex
        // digits, then appends a trailing 00. For example, a 14-character firstPart gives the
        // length field 0007.
        commandToSend.append(String.format("%04X%s00", firstPart.length() / 2, firstPart));

        final CommandExecutor commandExecutor = new CommandExecutor(
                Command.ConfigureUserInterfaceOptions, commandToSend.toString(),
                mTimeout);

        final boolean setupConnection = shouldSetupConnection();

        final ResponseHandlerAdapter responseHandler = new ResponseHandlerAdapter(
                deviceResponseHandler);
        commandExecutor.execute(setupConnection, this, responseHandler);
    }

    @Override
    protected final boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected final boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected final boolean supportsNFC() {
        return false;
    }

    @Override
    protected final boolean supportsRKI() {
        return false;
    }

    @Override
    protected final boolean supportsUSBInterface() {
        return false;
    }
}
