package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

/**
 * Reader configuration commands. Most report through a DeviceResponseHandler as a Parameter-keyed
 * map, and failures carry ResponseCode.Error plus an ErrorCode. AutoDetectDeviceManager returns
 * null for this manager while no reader is current, so callers must check for null.
 */
public interface ConfigurationManager
{
	/**
	 * Activates the device, for readers that require activation.
	 *
	 * @param device This is the device object that was listed when the search results were returned from the Search Handler.
	 * @return <code>true</code> if device activated successfully, <code>false</code> if not.
	 */
	Boolean activateDevice(Device device);

	/**
	 * Disables the contactless feature of the device.
	 *
	 * @param responseHandler Response handler where the response is returned
	 */
	void disableContactless(DeviceResponseHandler responseHandler);

	/**
	 * Enables the contactless feature of the device.
	 *
	 * @param responseHandler Response handler where the response is returned
	 */
	void enableContactless(DeviceResponseHandler responseHandler);

	/**
	 * Sets the timeout value for the device to respond to an API command request.
	 *
	 * @param timeout The timeout value
	 */
	void setCommandTimeout(Integer timeout);

	/**
	 * This method sets the transaction tags that the user wants in the DeviceResponse parameter of the transaction payload response map.
	 * 
	 * @param dataObjectList List of the tags to send to the device, as a Parameter object
	 */
	void setResponseDOL(List<Parameter> dataObjectList, DeviceResponseHandler responseDataListener);

	/**
	 * Same as setResponseDOL but for the online tag list; the result comes back through the
	 * handler.
	 */
	void setOnlineDOL(List<Parameter> dataObjectList, DeviceResponseHandler responseDataListener);

	/**
	 * Contactless counterpart of setResponseDOL.
	 */
	void setContactlessResponseDOL(List<Parameter> dataObjectList, DeviceResponseHandler responseDataListener);

	/**
	 * Contactless counterpart of setOnlineDOL.
	 */
	void setContactlessOnlineDOL(List<Parameter> dataObjectList, DeviceResponseHandler responseDataListener);

	/**
	 * This method sets the transaction tags that are expected in the DeviceResponse parameter of the transaction payload response map.
	 * 
	 * @param dataObjectList List of the expected tags, as a Parameter object
	 */
	void setExpectedResponseDOL(List<Parameter> dataObjectList);

	/**
	 * Unlike the setters above, the expected-tag methods take no handler, so nothing is reported
	 * back. They record which tags to expect.
	 */
	void setExpectedOnlineDOL(List<Parameter> dataObjectList);

	void setExpectedContactlessResponseDOL(List<Parameter> dataObjectList);

	void setExpectedContactlessOnlineDOL(List<Parameter> dataObjectList);

	/**
	 * Expected-tag counterpart of setAmountDOL.
	 */
	void setExpectedAmountDOL(List<Parameter> dataObjectList);

	/**
	 * Java picks among the three overloads by arity: 10, 13 and 11 parameters counting the
	 * handler. The fifth flag means checkCombinationsRequired here but cardHolderErrorDisplay in
	 * the other two, so every argument must be rechecked when a call moves between overloads.
	 */
	void configureContactlessTransactionOptions(Boolean sendFullData, Boolean ignorePublicKeyExistance, Boolean ignoreCaPublicKeyExistance,
			Boolean blockDuplicateCards, Boolean checkCombinationsRequired, Boolean readerDrivenTwoTap, Boolean displaySupported, Boolean mobileSupported,
			Boolean mobileCvmRequired, DeviceResponseHandler deviceResponseHandler);

	void configureContactlessTransactionOptions(Boolean sendFullData, Boolean ignorePublicKeyExistance, Boolean ignoreCaPublicKeyExistance,
			Boolean blockDuplicateCards, Boolean cardHolderErrorDisplay, Boolean readerDrivenTwoTap, Boolean mobileIgnorePresence, Boolean mobileSkipCvm,
			Boolean mobileOnDeviceSupported, Boolean mobileOnDeviceRequiredOnFail, Boolean appSelectionRequired, Integer mobileAntiTearing,
			DeviceResponseHandler deviceResponseHandler);

	/**
	 * Same as the previous overload without mobileOnDeviceRequiredOnFail and appSelectionRequired;
	 * mobileAntiTearing moves up to tenth place.
	 */
	void configureContactlessTransactionOptions(Boolean sendFullData, Boolean ignorePublicKeyExistance, Boolean ignoreCaPublicKeyExistance,
			Boolean blockDuplicateCards, Boolean cardHolderErrorDisplay, Boolean readerDrivenTwoTap, Boolean mobileIgnorePresence, Boolean mobileSkipCvm,
			Boolean mobileOnDeviceSupported, Integer mobileAntiTearing, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Sets the time before the device enters energy saver mode.
	 * 
	 * @param energySaverModeTime Value to set
	 */
	void setEnergySaverModeTime(Integer energySaverModeTime, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Sets the time before the device shuts down.
	 * 
	 * @param shutDownModeTime Value to set
	 */
	void setShutDownModeTime(Integer shutDownModeTime, DeviceResponseHandler deviceResponseHandler);

	/**
	 * This commands gets the certificate files versions.
	 */
	void readCertificateFilesVersion(DeviceResponseHandler deviceResponseHandler);

	/**
	 * Requests key mapping information from the device.
	 *
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void readKeyMappingInfo(DeviceResponseHandler deviceResponseHandler);

	/**
	 * Returns the available devices.
	 */
	List<Device> getAvailableDevices();

	/**
	 * Readers with no display can return BaseDeviceManager's not-supported control, which answers
	 * every call with NOT_SUPPORTED_BY_READER.
	 */
	DisplayControl getDisplayControl();

	/**
	 * The same applies to readers with no keypad, through the not-supported keypad control.
	 */
	KeyPadControl getKeypadControl();

	/**
	 * This method sets the user interface options of the device.
	 */
	void setUserInterfaceOptions(DeviceResponseHandler deviceResponseHandler);

	/**
	 * This method sets the user interface options of the device.
	 */
	void setUserInterfaceOptions(Integer iconSelection, LanguageCode primaryLanguageCode, Byte cardholderVerificationMode, Byte deviceLockMode,
			DeviceResponseHandler deviceResponseHandler);

	/**
	 * Obtains the key serial number stored on the device.
	 *
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void retrieveKSN(DeviceResponseHandler deviceResponseHandler);

	/**
	 * Triggers RKI on devices that support RKI.
	 *
	 * @param deliveryData Initialization data/delivery data as a HEX string
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void triggerRki(String deliveryData, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Enables RKI mode, if supported on the device.
	 */
	void enableRkiMode(DeviceResponseHandler deviceResponseHandler);

	/**
	 * Asks the device to load in a PIN session key.
	 *
	 * @param keyIndex the index of the PIN session key
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void loadSessionKey(Integer keyIndex, String keyEncryptionKeyClear, String keyCheckValue, String initializationVector, String encryptedKey,
			String rkiKSN, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Requests information about the reader's versioning, this triggers the {@link Parameter#ReaderVersionInfo}
	 * param in the response map.
	 *
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void readVersion(DeviceResponseHandler deviceResponseHandler);

	/**
	 * Resets the device.
	 *
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void resetDevice(DeviceResponseHandler deviceResponseHandler);

	/**
	 * This will attempt to signal the device to issue a beep.
	 *
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void generateBeep(DeviceResponseHandler deviceResponseHandler);

	/**
	 * This sets the device with output operation beep, key pad beep, and card verification beep enabled or disabled.
	 *
	 * @param outputOperationBeep set true to enable this
	 * @param keyPadBeep set true to enable this
	 * @param cardVerificationBeep set true to enable this
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void configureBeep(Boolean outputOperationBeep, Boolean keyPadBeep, Boolean cardVerificationBeep, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Sets the firmware version of a component on the device.
	 *
	 * @param componentType the component being set
	 * @param version the version as a String
	 * @param deviceResponseHandler Response handler, where the status of the operation is return and where the progress is being reported.
	 */
	void setFirmwareVersion(FirmwareComponentType componentType, String version, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Gets the firmware version of a target device component.
	 *
	 * @param componentType the component being queried
	 * @param deviceResponseHandler Response handler, where the status of the operation is returned and where the progress is being reported.
	 */
	void getFirmwareVersion(FirmwareComponentType componentType, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Retrieves the device capabilities.
	 *
	 * @param deviceResponseHandler Response handler, where the status of the operation is returned and where the progress is being reported.
	 */
	void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler);

	/**
	 * This method submits the AID list, application identifiers, to the device.
	 * 
	 * @param aidList List of the AIDs to send to the device, as a
	 *            {@link ApplicationIdentifier} object
	 */
	void submitAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler responseDataListener);

	/**
	 * This method submits the contactless specific AID list, application identifiers, to the device.
	 *
	 * @param aidList list of the AIDs to send to the device, as a {@link ApplicationIdentifier} object
	 * @param responseDataListener the response listener which returns the response data (payload) from the terminal device
	 */
	void submitContactlessAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler responseDataListener);

	/**
	 * Sets the tags used for the amount.
	 *
	 * @param amountTagList
	 * @param responseHandler
	 */
	void setAmountDOL(List<Parameter> amountTagList, DeviceResponseHandler responseHandler);

	/**
	 * Takes a Set, so entries equal under ApplicationIdentifier.equals are sent once.
	 */
	void submitAIDWithTLVDataList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler responseDataListener);

	/**
	 * Public key changes report through the handler. Clear affects every key, while submit and
	 * revoke act on one.
	 */
	void clearPublicKeys(DeviceResponseHandler deviceResponseHandler);

	void submitPublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler);

	void revokePublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Clears the AID list that the submit calls fill.
	 */
	void clearAIDSList(DeviceResponseHandler responseDataListener);

	/**
	 * The lowercase c in the name is part of the contract, and implementers must match it exactly.
	 */
	void sendRawcommand(String command, DeviceResponseHandler deviceResponseHandler);
}
