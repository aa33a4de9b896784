/*
 * Drives a card reader through the com.landicorp communication managers over audio jack, Bluetooth
 * or USB. Each public request is turned into a hex command string and run by a CommandExecutor,
 * and the reply bytes are turned into an EnumMap keyed by Parameter. A request builds its frame in
 * a private helper and executes it with shouldSetupConnection(), this reader and a
 * ResponseHandlerAdapter. That adapter parses the reply in its callbacks, may chain a follow-up
 * command (the next AID batch, an automatic AID selection or an encrypted-data-status request),
 * and drops its handler once it has posted a final response. Connection state lives in
 * mCommManager, commChannel and deviceStatus, which the open and close AsyncTasks change and
 * report through the registered DeviceStatusHandler. Cached version and capability replies, the
 * last KSN/track pair and the RP350x deferred start-transaction reply are shared across calls and
 * reset on status changes or release.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LandiReader extends BaseDeviceManager implements ConfigurationManager, TransactionManager {

	/**
	 * AIDs that an RP350x selects by itself when a card offers one of them; entries are compared
	 * by getAID only, so priority and label are left null.
	 */
	private static final Set<ApplicationIdentifier> KNOWN_AIDS;
	/**
	 * The one callback passed to every openDevice on mCommManager: its onError starts the close
	 * task with the error text, and its onReceive refreshes the last-interaction time.
	 */
	protected final ConnectionHandler connectionHandler;
	protected final HeadsetPlugReceiver mHeadsetPlugStateReceiver;
	/**
	 * Timeout handed to each CommandExecutor; waitForCardRemoval passes its own value instead, and
	 * setCommandTimeout replaces this one for later commands.
	 */
	protected int mTimeout = 10;
	protected Context context;
	/**
	 * Result of the last open attempt; only OPEN_DEVICE_SUCCESS makes isReady true, and
	 * CloseDeviceTask sets it back to OPEN_DEVICE_FAILED.
	 */
	protected OpenDeviceResult deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
	protected CommunicationManagerBase mCommManager;
	/**
	 * Channel that activateDevice picks and the open paths use to get a manager; release resets it
	 * to AUDIOJACK, and the RP450c USB path moves it from USB_HID to USB_TLV.
	 */
	protected CommunicationManagerBase.DeviceCommunicationChannel commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
	/**
	 * Becomes true only when EnableRkiMode succeeds; triggerRki refuses without it, and an
	 * EnableRkiMode error or timeout, or the end of an RKI task, clears it.
	 */
	protected boolean isRkiModeEnabled;
	/**
	 * Raised by cancelWait so that ResponseHandlerAdapter.onError drops one
	 * CommandCancelFailedUponReceiptOfACancelWaitCommand error; only that error lowers it again.
	 */
	protected boolean isCancellingLastCommand;

	protected boolean isUpdatingFirmwareViaUsb;
	protected boolean isRegisteredForHeadsetPlugStateUpdates;
	/**
	 * True only between sending a start transaction or swipe wait and the first card event or end
	 * of the command; cancelWait does nothing while it is false.
	 */
	protected boolean canCallCancelWait;

	protected CalibrationParameters calibrationParams;
	/**
	 * When set and the channel is USB_TLV or USB_HID, connection status goes to this handler
	 * directly on the calling thread instead of to the caller's handler.
	 */
	protected DeviceStatusHandler usbInternalDeviceStatusHandler;
	/**
	 * Set by registerDeviceStatusHandler and nulled by release; the open and close tasks report to
	 * it.
	 */
	protected DeviceStatusHandler currentDeviceStatusHandler;

	// Expected data object lists
	protected List<Parameter> amountDOL;
	/**
	 * The DOL lists give the order of the data objects in a reply, because parseFieldResponse
	 * reads values back to back without tags; the setExpected*DOL methods fill them.
	 */
	protected List<Parameter> responseDOL;
	protected List<Parameter> onlineDOL;
	protected List<Parameter> contactlessResponseDOL;
	protected List<Parameter> contactlessOnlineDOL;

	private static final String TAG = LandiReader.class.getSimpleName();
	private Device device;
	private OpenDeviceTask openDeviceTask;
	private CloseDeviceTask closeDeviceTask;
	private RkiTask rkiTask;
	/**
	 * System.nanoTime of the last reply, error or successful open; shouldSetupConnection measures
	 * the idle time from it.
	 */
	private long lastInteractionNanos = -1;
	// set while a known AID is being selected automatically
	private boolean awaitingAidSelection;
	private boolean headsetPlugged;
	/**
	 * AIDs of the current submit still to be sent; each submit call replaces the list and
	 * takeAidBatch removes entries from its front.
	 */
	private List<ApplicationIdentifier> pendingAids;
	/**
	 * KSN and encrypted track of the most recent reply that carried a KSN; handleEncryptedStatus
	 * reuses it for later transaction replies without one. EMVStartTransaction and release reset
	 * it.
	 */
	private KsnTrackPair lastKsnTrackPair;
	/**
	 * Called once from onCloseFinished after a release(handler) close completes, then cleared.
	 */
	private ReleaseHandler releaseHandler;

	/**
	 * Parsed ReadVersion and ReadCapabilities replies; while non-null, readVersion and
	 * getDeviceCapabilities answer from them without the device. clearCachedResponses empties both
	 * on every status post and on release.
	 */
	private EnumMap<Parameter, Object> cachedVersionMap;
	private EnumMap<Parameter, Object> cachedCapabilitiesMap;

	/**
	 * Status handler that release() saves before nulling currentDeviceStatusHandler, so the close
	 * task can still report the disconnection; cleared after that one use.
	 */
	private DeviceStatusHandler internalStatusHandler;
	/**
	 * Set by initialize and cleared by release; while false, responses and progress are dropped
	 * and a headset plug does not open the device.
	 */
	private boolean initialized;

	/**
	 * RP350x only: AID reported to the app as a one-entry list while its amount DOL reply waits in
	 * cachedRawResponse. An EMVFinalApplicationSelection naming this AID replays that reply
	 * without a device exchange; EMVTransactionStop clears both.
	 */
	private String pendingAid;
	private byte[] cachedRawResponse = null;
	/**
	 * Separate audio-jack manager used only by turnOnDeviceViaAudioJack, so powering the reader on
	 * leaves mCommManager untouched.
	 */
	private CommunicationManagerBase turnOnCommManager;
	/**
	 * Receives one turn-on result; postTurnOnDeviceStatus clears it after calling it, and later
	 * results are only logged.
	 */
	private TurnOnDeviceCallback turnOnCallback;

	static {
		// Filled once when the class loads and never changed afterwards.
		KNOWN_AIDS = new HashSet<ApplicationIdentifier>();
		KNOWN_AIDS.add(new ApplicationIdentifier("A0000001524010", null, null));
		KNOWN_AIDS.add(new ApplicationIdentifier("A0000000042203", null, null));
		KNOWN_AIDS.add(new ApplicationIdentifier("A0000000980840", null, null));
	}

	/**
	 * Only builds the helper objects; nothing is opened until a device is activated and an open
	 * task runs.
	 */
	public LandiReader() {
		mHeadsetPlugStateReceiver = new HeadsetPlugReceiver();
		connectionHandler = new ConnectionHandler();
	}

	/**
	 * Reads one track record at currIndex (id byte, two mask bytes, two-byte big-endian length,
	 * value) and returns the index of the next record. Example: 02 00 00 00 10 followed by 16
	 * bytes stores Track2Data as 32 hex chars and returns currIndex + 21. Any returned index at or
	 * past data.length, from an exception, an unknown id or track 5, ends the caller's loop.
	 */
	private int parseTlvTrack(final byte[] data, int currIndex, EnumMap<Parameter, Object> resultMap) {
		try {

			// a length mask of 00 00 marks an encrypted track
			boolean encrypted = (data[currIndex + 1] == 0 && data[currIndex + 2] == 0);
			// Unsigned big-endian length: bytes 01 2C give 1 * 256 + 44 = 300.
			int len = ((data[currIndex + 3] & 0xFF) * 256) + (data[currIndex + 4] & 0xFF);

			// The value is copied only if it lies wholly inside the buffer; otherwise the record
			// falls to the branches below.
			if (encrypted && len > 0 && (currIndex + 5 + len) <= data.length) {
				byte[] trackData = new byte[len];
				System.arraycopy(data, currIndex + 5, trackData, 0, len);
				switch (data[currIndex]) {
					case 0x01:
						// Track_1_Data;
						resultMap.put(Parameter.Track1Data, ByteUtils.toHexString(trackData));
						break;
					case 0x02:
						// Track_2_Data;
						resultMap.put(Parameter.Track2Data, ByteUtils.toHexString(trackData));
						break;
					case 0x03:
						// Track_3_Data;
						resultMap.put(Parameter.Track3Data, ByteUtils.toHexString(trackData));
						break;
					case 0x04:
						// Track 4 _Data;
						resultMap.put(Parameter.VirtualTrackData, ByteUtils.toHexString(trackData));
						break;

					case 0x05:
						// VirtualTrack5Data
						resultMap.put(Parameter.VirtualTrack5Data, ByteUtils.toHexString(trackData));
						// track 5 and unknown tracks end the parsing
					default:
						// data.length + len is never below data.length, which is what the loop in
						// parseEncryptedTrackResponse tests.
						return data.length + len;
				}

				// Step over the 5-byte header and the value to the next record.
				currIndex = currIndex + 5 + len;
			} else if (data[currIndex] > 0 && data[currIndex] <= 4) {
				// A track 1 to 4 record that is not copied advances by its 5-byte header only.
				currIndex = currIndex + 5;
			} else {
				// Any other id byte ends the walk.
				currIndex = data.length;
			}
		} catch (Exception ex) {
			LogUtils.write("Exception", ex.getMessage());
			currIndex = data.length;
		}
		return currIndex;
	}

	/**
	 * Plain search that returns the first start of oneSearch in src, or -1; when oneSearch is
	 * longer than src the loop never runs. Example: src 10 20 30 20 30 and search 20 30 give 1.
	 */
	private int indexOfBytes(byte[] src, byte oneSearch[]) {

		outer:
		for (int i = 0; i < src.length - oneSearch.length + 1; ++i) {
			for (int j = 0; j < oneSearch.length; ++j)
				if (src[i + j] != oneSearch[j]) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * One value byte up to 255, else two with length byte 02: 300 gives "FF88040002012C00" and 200
	 * gives "FF88040001C800". setEnergySaverModeTime limits the value to 0..1800, so two bytes
	 * always suffice.
	 */
	private String buildSetValueCommand(int energySaverModeTime) {
		StringBuilder builder = new StringBuilder();
		if (energySaverModeTime > 255) { // if value exceeds 1 byte, send it as 2 byte value
			builder.append(String.format("FF88040002%04X00", energySaverModeTime));
		} else {
			builder.append(String.format("FF88040001%02X00", energySaverModeTime));
		}
		return builder.toString();
	}

	/**
	 * Concatenates the hex key strings with the "00000000" filler after the EMV key and the PIN
	 * block; keyIndex 1 adds the PAN key before the CVV key. Example: keyIndex 0, 32-char keys and
	 * no CVV key give 32+8+32+8+32+8 = 120 chars, so the header is "FF8701" "00" "003C". Only
	 * keyIndex 0 or 1 is passed, as loadSessionKey checks.
	 */
	private String buildLoadSessionKeyCommand(int keyIndex, String EMVKey, String PINBlock, String MACKey, String PANKey, String CVVKey) {
		StringBuilder builder = new StringBuilder();
		builder.append("FF8701");
		String tagValues = null;
		String DUKPT = "00000000";
		// An empty CVV key is replaced by the filler so the field layout stays the same.
		if (TextUtils.isEmpty(CVVKey)) {
			CVVKey = DUKPT;
		}

		if (keyIndex == 0) {
			tagValues = String.format("%s%s%s%s%s%s", EMVKey, DUKPT, PINBlock, DUKPT, MACKey, CVVKey);

		} else if (keyIndex == 1)
			tagValues = String.format("%s%s%s%s%s%s%s", EMVKey, DUKPT, PINBlock, DUKPT, MACKey, PANKey, CVVKey);
		// Length field counts bytes, i.e. hex characters divided by two.
		builder.append(String.format("%02X%04X%s00", (keyIndex), tagValues.length() / 2, tagValues));
		return builder.toString();
	}

	/**
	 * Frame is header, list type (00 plain, 02 contactless, 03 with TLV data), two-byte length, a
	 * count byte, the formatted AIDs and 00. Example: two AIDs whose formatted strings total 40
	 * hex chars give a 42-char body, 21 bytes, so "0015". The count is two hex digits, which the
	 * batch sizes of takeAidBatch keep small.
	 */
	private String buildSubmitAidsCommand(Command command, List<ApplicationIdentifier> aids) {
		StringBuilder payloadBuilder = new StringBuilder();
		StringBuilder tlvBuilder = new StringBuilder();
		payloadBuilder.append("FF8100");
		if (command == Command.SubmitContactlessAIDsList)
			payloadBuilder.append("02");
		else if (command == Command.SubmitAIDsWithTLVDataList) {
			payloadBuilder.append("03");
		} else {
			payloadBuilder.append("00");
		}

		// number of AIDs
		tlvBuilder.append(String.format("%02X", aids.size()));
		for (ApplicationIdentifier aid : aids) {
			tlvBuilder.append(aid.getFormattedString());
		}

		payloadBuilder.append(String.format("%04X", tlvBuilder.length() / 2));
		payloadBuilder.append(tlvBuilder);
		payloadBuilder.append("00");

		return payloadBuilder.toString();
	}

	/**
	 * Component selectors here are 03..05, against 00..02 in buildSetFirmwareCommand; a component
	 * not listed adds no selector byte.
	 */
	private String buildGetFirmwareCommand(FirmwareComponentType componentType) {
		StringBuilder builder = new StringBuilder();
		builder.append("FF8809");

		switch (componentType) {
			case Overall:
				builder.append("03");
				break;
			case StaticSoftware:
				builder.append("04");
				break;
			case DynamicConfiguration:
				builder.append("05");
				break;
		}

		builder.append("00");
		return builder.toString();
	}

	/**
	 * Writes a fixed ten-byte field (length 0A): the version characters as hex, then "20" for each
	 * missing character. Example: "1.2" is three characters, so seven "20" pairs follow.
	 * setFirmwareVersion rejects more than ten characters, and parseFirmwareVersion strips the
	 * trailing spaces when reading back.
	 */
	private String buildSetFirmwareCommand(final FirmwareComponentType componentType, final String firmwareVersion) {

		StringBuilder builder = new StringBuilder();
		builder.append("FF8809");

		switch (componentType) {
			case Overall:
				builder.append("00");
				break;
			case StaticSoftware:
				builder.append("01");
				break;
			case DynamicConfiguration:
				builder.append("02");
				break;
		}

		// Field length of the padded version, ten bytes.
		builder.append("0A");

		String hexVersion = HexUtils.convertASCII2HexaDecimal(firmwareVersion);
		builder.append(hexVersion);

		int added = firmwareVersion.length();
		for (int i = 0; i < (10 - added); i++) {
			builder.append("20"); // space in hex
		}

		builder.append("00");
		return builder.toString();
	}

	/**
	 * Length field is the formatted key's hex length divided by two.
	 */
	private String buildSubmitPublicKeyCommand(PublicKey key) {
		StringBuilder payloadBuilder = new StringBuilder();
		String payLoadData = key.getFormattedString();
		payloadBuilder.append("FF810200");
		payloadBuilder.append(String.format("%04X", payLoadData.length() / 2));
		payloadBuilder.append(payLoadData);
		payloadBuilder.append("00");
		return payloadBuilder.toString();
	}

	/**
	 * Each true flag sets one bit: negative 0x08, positive 0x04, tap prompt 0x02. Example:
	 * negative and tap prompt disabled give 0x0A, so "FF880700010A00".
	 */
	private String buildConfigureBeepCommand(Boolean disableNegativeBeep, Boolean disablePositiveBeep, Boolean disableTapPromptSound) {
		int commandValue = 0;
		if (disableNegativeBeep) {
			commandValue |= 0x08;
		}
		if (disablePositiveBeep) {
			commandValue |= 0x04;
		}
		if (disableTapPromptSound) {
			commandValue |= 0x02;
		}

		return "FF88070001" + String.format("%02X", commandValue) + "00";
	}

	/**
	 * Drops every character above 0x7F, then trims; String.trim also removes control characters
	 * such as zero bytes at both ends, which clears padding in fixed-width fields. Null passes
	 * through as null.
	 */
	private String stripNonAscii(String value) {

		if (value == null)
			return null;

		value = value.replaceAll("[^\\x00-\\x7F]", "");

		// Remove leading and trailing whitespaces
		value = value.trim();

		return value;
	}

	/**
	 * Returns the AID string of the first entry, in aidList order, whose getAID equals one of
	 * KNOWN_AIDS, or null when none does or the list is empty.
	 */
	private String findKnownAid(List<ApplicationIdentifier> aidList) {
		String visaAid = null;

		outer:
		for (ApplicationIdentifier aid : aidList) {
			for (ApplicationIdentifier visaAppId : KNOWN_AIDS) {
				if (visaAppId.getAID().equals(aid.getAID())) {
					visaAid = visaAppId.getAID();
					break outer;
				}
			}
		}

		return visaAid;
	}

	/**
	 * The AID must be present in the map as a hex string; its byte count is chars / 2, so a
	 * 14-char AID gives "0007".
	 */
	private String buildSelectAidCommand(Map<Parameter, Object> parameters) {
		String aid = (String) parameters.get(Parameter.ApplicationIdentifier);
		StringBuilder builder = new StringBuilder();
		builder.append("FF811200");
		builder.append(String.format("%04X", aid.length() / 2));
		builder.append(aid);
		builder.append("00");
		return builder.toString();
	}

	/**
	 * Byte 0 of the reply selects how the rest is read, per command; values not listed leave
	 * ResponseType UNKNOWN and CardType at the ContactEMV default. Data replies also get FormatID
	 * "77". A null or empty reply, or any exception while parsing, adds ResponseCode Error, and
	 * the caller still decides what to post.
	 */
	private EnumMap<Parameter, Object> parseCommandResponse(Command command, List<Parameter> amountDOL, List<Parameter> responseDOL, List<Parameter> onlineDOL, List<Parameter> contactlessResponseDOL, List<Parameter> contactlessOnlineDOL, byte[] resp) {
		EnumMap<Parameter, Object> rspData = new EnumMap<Parameter, Object>(Parameter.class);

		ResponseType rspType = ResponseType.UNKNOWN;
		CardType cardType = CardType.ContactEMV;
		try {

			if (resp == null || resp.length <= 0) {
				LogUtils.write(TAG, "empty response");
				rspData.put(Parameter.ResponseCode, ResponseCode.Error);
				return rspData;
			}

			// Start transaction: 0 amount DOL as fixed fields, 1 candidate AID list, 2 encrypted
			// magnetic tracks, 3 and 4 contactless response or online DOL as TLV.
			switch (command) {
				case EMVStartTransaction:
					if (resp[0] == 0) {
						rspType = ResponseType.CONTACT_AMOUNT_DOL;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll(parseFixedFieldResponse(amountDOL, resp));
					} else if (resp[0] == 1) {
						rspType = ResponseType.LIST_OF_AIDS;
						rspData.put(Parameter.ListOfApplicationIdentifiers, parseAidList(resp));
					} else if (resp[0] == 2) {
						rspType = ResponseType.MAGNETIC_CARD_DATA;
						cardType = CardType.MagneticStripe;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll((parseEncryptedTrackResponse(resp)));
					} else if (resp[0] == 3) {
						rspType = ResponseType.CONTACTLESS_RESPONSE_DOL;
						cardType = CardType.ContactlessEMV;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll((parseTlvResponse(contactlessResponseDOL, resp)));
					} else if (resp[0] == 4) {
						rspType = ResponseType.CONTACTLESS_ONLINE_DOL;
						cardType = CardType.ContactlessEMV;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll((parseTlvResponse(contactlessOnlineDOL, resp)));
					}
					rspData.put(Parameter.ResponseType, rspType);
					rspData.put(Parameter.CardType, cardType);
					break;

				// Same as the first three start-transaction kinds; a final selection reply has no
				// contactless kind.
				case EMVFinalApplicationSelection:
					if (resp[0] == 0) {
						rspType = ResponseType.CONTACT_AMOUNT_DOL;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll(parseFixedFieldResponse(amountDOL, resp));
					} else if (resp[0] == 1) {
						rspType = ResponseType.LIST_OF_AIDS;
						rspData.put(Parameter.ListOfApplicationIdentifiers, parseAidList(resp));
					} else if (resp[0] == 2) {
						rspType = ResponseType.MAGNETIC_CARD_DATA;
						cardType = CardType.MagneticStripe;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll((parseEncryptedTrackResponse(resp)));
					}
					rspData.put(Parameter.ResponseType, rspType);
					rspData.put(Parameter.CardType, cardType);
					break;

				// Kinds 0 and 2 both read the response DOL; 1 reads the online DOL.
				case EMVTransactionData:
					if (resp[0] == 0) {
						rspType = ResponseType.CONTACT_RESPONSE_DOL;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll(parseFixedFieldResponse(responseDOL, resp));
					} else if (resp[0] == 1) {
						rspType = ResponseType.CONTACT_ONLINE_DOL;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll(parseFixedFieldResponse(onlineDOL, resp));
					} else if (resp[0] == 2) {
						rspType = ResponseType.CONTACT_RESPONSE_DOL;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll(parseFixedFieldResponse(responseDOL, resp));
					}
					rspData.put(Parameter.ResponseType, rspType);
					rspData.put(Parameter.CardType, cardType);
					break;

				// Kind 1 is a contactless reply read as TLV with CardType ContactlessEMV.
				case EMVCompleteTransaction:
					if (resp[0] == 0) {
						rspType = ResponseType.CONTACT_RESPONSE_DOL;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll(parseFixedFieldResponse(responseDOL, resp));
					} else if (resp[0] == 1) {
						cardType = CardType.ContactlessEMV;
						rspType = ResponseType.CONTACTLESS_RESPONSE_DOL;
						rspData.put(Parameter.FormatID, "77");
						rspData.putAll((parseTlvResponse(contactlessResponseDOL, resp)));
					}
					rspData.put(Parameter.ResponseType, rspType);
					rspData.put(Parameter.CardType, cardType);
					break;
			}

		} catch (Exception e) {
			LogUtils.write(TAG, e);
			rspData.put(Parameter.ResponseCode, ResponseCode.Error);
		}
		return rspData;
	}

	/**
	 * Every value in a TLV reply is preceded by its two-byte length.
	 */
	private EnumMap<Parameter, Object> parseTlvResponse(final List<Parameter> expectedData, final byte[] respData) {
		return parseFieldResponse(expectedData, respData, true);
	}

	/**
	 * Walks expectedData in order, each value stored under its Parameter (text formats decoded and
	 * stripped to ASCII, others as hex). Unless proprietary or rejected by isValidParameterValue,
	 * each value is also appended as tag, length and value to EMVTLVData. Example: a fixed object
	 * of max length 2 with bytes 12 34 stores "1234" and appends its tag, "02" and "1234".
	 */
	private EnumMap<Parameter, Object> parseFieldResponse(List<Parameter> expectedData, final byte[] respData, boolean tlvFormat) {
		EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
		// Byte 0 is the kind byte already read by parseCommandResponse.
		int currIndex = 1;
		int len = 0;
		StringBuilder builder = new StringBuilder();
		try {
			for (final Parameter parameter : expectedData) {
				LogUtils.write(LandiReader.class.getSimpleName(),"parsing param "+parameter.toString());
				boolean isVariableLengthDataObject = parameter.isProprietary() || (parameter.isVariableLength() && parameter.getTagValueFormat() == ValueFormat.BINARY);
				// Proprietary and variable-length binary objects carry a length even in
				// fixed-field replies.
				if (tlvFormat || isVariableLengthDataObject) {
					// the value is preceded by a two byte length
					len = respData[currIndex] << 8 | (respData[currIndex + 1] & 0xFF);
					currIndex += 2;
					// A length outside the parameter's min..max is only logged; the value is still
					// read with that length.
					if (len != 0 && (len < parameter.getMinLength() || len > parameter.getMaxLength())) {
						LogUtils.write(LandiReader.class.getSimpleName(), "param length is inconsistent");
					} else {
						LogUtils.write(LandiReader.class.getSimpleName(),"param variableLength:: "+len);
					}

				} else {
					// Fixed fields always take their maximum length, so the DOL must match the
					// reader's configuration exactly or every later value shifts.
					len = parameter.getMaxLength();
					LogUtils.write(LandiReader.class.getSimpleName(),"param isFixedLength:: "+len);
				}

				// A zero length stores an empty string and adds nothing to EMVTLVData.
				if (len > 0) {
					byte[] value = new byte[len];
					System.arraycopy(respData, currIndex, value, 0, len);
					final String formattedValue, hexValue;
					// Text formats are decoded; if decoding yields null the text is empty but the
					// raw hex is kept for the TLV.
					if (parameter.getTagValueFormat() ==
							ValueFormat.ALPHABETIC || parameter.getTagValueFormat() == ValueFormat.ALPHANUMERIC
							|| parameter.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
						final byte[] bcdValue = ByteUtils.decodeTextBytes(value);
						if (bcdValue != null) {
							formattedValue = stripNonAscii(new String(bcdValue, "UTF-8"));
							hexValue = ByteUtils.toHexString(bcdValue);
						}
						else {
							formattedValue = "";
							hexValue = ByteUtils.toHexString(value);
						}

					} else {
						hexValue = formattedValue = ByteUtils.toHexString(value);
					}

					LogUtils.write(LandiReader.class.getSimpleName(),"tag-"+parameter.toString()+"::length-"+len);
					// An all-F PAN is left out of the map here and out of the TLV below.
					if(isValidParameterValue(parameter, hexValue)) {

						responseData.put(parameter, formattedValue);
					}
					// The index advances even for a rejected value so later objects stay aligned.
					currIndex += len;

					if (parameter.isProprietary() || !isValidParameterValue(parameter, hexValue)) {
						continue;
					}

					// Values longer than 255 bytes get a two-byte length, shorter ones one byte;
					// the length written is that of hexValue.
					if (len > 255) {
						builder.append(String.format("%s%04X%s", parameter.getTagString(), hexValue.length() / 2, hexValue));
					} else {
						builder.append(String.format("%s%02X%s", parameter.getTagString(), hexValue.length() / 2, hexValue));
					}
				} else {
					responseData.put(parameter, "");

				}
			}
			// Only reached when the loop finishes, so a failed parse has no EMVTLVData.
			responseData.put(Parameter.EMVTLVData, builder.toString());
			LogUtils.write(LandiReader.class.getSimpleName(), "input length" + respData.length + " currIndex " + currIndex);

		} catch (Exception e) {
			// a failure is tolerated when only KSN and the encrypted track are missing
			if (!hasRequiredKsnAndTrack(expectedData, responseData)) {
				LogUtils.write(TAG, e);
				responseData.put(Parameter.ResponseCode, ResponseCode.Error);
				responseData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
			}
		}
		// Runs after failures too, so track data read before an error still fills PAN, name and
		// expiry.
		applyTrackData(responseData);
		return responseData;
	}

	/**
	 * Reads track records from index 1 with parseTlvTrack until the index passes the end. It then
	 * searches the whole reply for the bytes -33, -126, 37 to find the KSN object and, after it,
	 * the encrypted track. Failures add ResponseCode Error and keep whatever was parsed.
	 */
	private EnumMap<Parameter, Object> parseEncryptedTrackResponse(final byte[] respData) {
		EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
		int len = 0;

		try {
			int offset = 1;
			// Each call returns a larger index, so the loop ends.
			while (offset < respData.length) {
				offset = parseTlvTrack(respData, offset, responseData);
			}

			int index = indexOfBytes(respData, new byte[]{-33, -126, 37});
			if (-1 != index) {
				//parse ksn
				index += 3; //skip to the length value
				// One-byte KSN length; only the first 20 characters of the KSN are kept.
				len = respData[index];
				index++;
				byte[] value = new byte[len];
				System.arraycopy(respData, index, value, 0, len);
				responseData.put(Parameter.KSN, new String(value, "UTF-8").substring(0, 20));
				// Skips the KSN value and three more bytes to reach the length byte of the track
				// object.
				index = index + len + 3;
				len = respData[index];
				index++;
				// With the high bit set, the low seven bits count the length bytes that follow;
				// e.g. 0x82 means two length bytes, combined by HexUtils.byteArrayToInt, and the
				// index moves past them.
				if ((len & 0x80) > 0) {
					int temp = len & 0x7f;
					byte[] lenBytes = new byte[len & 0x7f];
					System.arraycopy(respData, index, lenBytes, 0, temp);
					len = HexUtils.byteArrayToInt(lenBytes);
					index = index + temp;
				}
				//parse track data
				value = new byte[len];
				System.arraycopy(respData, index, value, 0, len);
				responseData.put(Parameter.EncryptedTrack, ByteUtils.toHexString(value));
			}
			// Set whether or not a KSN was found.
			responseData.put(Parameter.CardType, CardType.MagneticStripe);
			applyTrackData(responseData);
		} catch (Exception e) {
			LogUtils.write(TAG, e);
			responseData.put(Parameter.ResponseCode, ResponseCode.Error);
		}

		return responseData;
	}

	/**
	 * Batches hold 25 plain AIDs, 10 with TLV data or 5 contactless. Example: 12 contactless AIDs
	 * go out as 5, 5 and 2, each later batch sent from onSuccess of the one before.
	 */
	private List<ApplicationIdentifier> takeAidBatch(Command command) {
		int batchSize = 25;
		if (command == Command.SubmitAIDsWithTLVDataList) {
			batchSize = 10;
		} else if (command == Command.SubmitContactlessAIDsList) {
			batchSize = 5;
		}
		List<ApplicationIdentifier> toReturn;
		//All remaining aids fit in one batch
		if (pendingAids.size() <= batchSize) {
			// Copy first, because clear() would empty a list that shares the same storage.
			toReturn = new ArrayList<ApplicationIdentifier>(pendingAids);
			pendingAids.clear();
		} else {
			//Take one batch of aids and keep the rest pending
			toReturn = new ArrayList<ApplicationIdentifier>(batchSize);

			for (int index = 0; index < batchSize; index++) {
				toReturn.add(pendingAids.remove(0));
			}
		}

		return toReturn;
	}

	/**
	 * Forces the next readVersion and getDeviceCapabilities to query the device.
	 */
	private void clearCachedResponses() {
		cachedVersionMap = null;
		cachedCapabilitiesMap = null;
	}

	/**
	 * Each batch gets a new adapter around the same handler, so its onSuccess can see pendingAids
	 * and chain the next batch.
	 */
	private void sendAidBatch(Command command, DeviceResponseHandler handler) {
		List<ApplicationIdentifier> tempAidList = takeAidBatch(command);
		String submitAidCommand = buildSubmitAidsCommand(command, tempAidList);
		CommandExecutor commandExecutor = new CommandExecutor(command, submitAidCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}


	/**
	 * The adapter remembers the original command and its parsed data, so the final response
	 * carries that command with the data plus the KSN and track from this status request.
	 */
	private void sendEncryptedDataStatus(Command command, EnumMap<Parameter, Object> pendingParams, DeviceResponseHandler handler) {

		String statusCommand = encryptedDataStatusCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.EncryptedDataStatus, statusCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(command, pendingParams, handler));
	}

	/**
	 * Fills a card field only when the map lacks it and the detail has a non-empty value, so the
	 * first source applied wins.
	 */
	private void putCardFields(final CardDetails detail, EnumMap<Parameter, Object> responseData) {
		if (!responseData.containsKey(Parameter.Last4PANDigits) && !TextUtils.isEmpty(detail.getLast4PanDigits())) {
			responseData.put(Parameter.Last4PANDigits, detail.getLast4PanDigits());
		}

		if (!responseData.containsKey(Parameter.PAN) && !TextUtils.isEmpty(detail.getPan())) {
			responseData.put(Parameter.PAN, detail.getPan());
		}

		if (!responseData.containsKey(Parameter.RedactedCardNumber) && !TextUtils.isEmpty(detail.getRedactedCardNumber())) {
			responseData.put(Parameter.RedactedCardNumber, detail.getRedactedCardNumber());
		}

		if (!responseData.containsKey(Parameter.CardHolderName) && !TextUtils.isEmpty(detail.getCardHolderName())) {
			responseData.put(Parameter.CardHolderName, detail.getCardHolderName());
		}

		if (!responseData.containsKey(Parameter.CardExpDate) && !TextUtils.isEmpty(detail.getExpiryDate())) {
			responseData.put(Parameter.CardExpDate, detail.getExpiryDate());
		}
	}

	/**
	 * Only PAN is checked: a value of F characters only is invalid, and since the pattern also
	 * matches "" an empty PAN is invalid too; every other parameter passes.
	 */
	private boolean isValidParameterValue(Parameter parameter, String parameterValue) {
		boolean isValidParameter = true;

		switch (parameter) {
			case PAN:
				final String expectedPAN = "^[F]*$";
				if (parameterValue.matches(expectedPAN))
					isValidParameter = false;
				break;
		}

		return isValidParameter;
	}

	private boolean hasKsn(EnumMap<Parameter, Object> responseData) {
		return responseData.containsKey(Parameter.KSN);
	}

	/**
	 * True only when both KSN and EncryptedTrack are expected and every other expected object was
	 * parsed. It lets parseFieldResponse accept a reply that breaks off where those two come last,
	 * as setExpectedResponseDOL and setExpectedOnlineDOL place them on RP350x.
	 */
	private boolean hasRequiredKsnAndTrack(final List<Parameter> expectedData, EnumMap<Parameter, Object> responseData) {
		boolean hasKsnAndTrack = false;
		if (expectedData.contains(Parameter.KSN) && expectedData.contains(Parameter.EncryptedTrack)) {
			for (final Parameter parameter : expectedData) {
				if (Parameter.KSN != parameter && Parameter.EncryptedTrack != parameter && !responseData.containsKey(parameter))
					return false;
			}
			hasKsnAndTrack = true;
		}
		return hasKsnAndTrack;
	}

	/**
	 * Either string may be null when the map lacks it.
	 */
	private KsnTrackPair makeKsnTrackPair(EnumMap<Parameter, Object> responseData) {
		return new KsnTrackPair((String) responseData.get(Parameter.KSN), (String) responseData.get(Parameter.EncryptedTrack));
	}

	/**
	 * One value byte; setShutDownModeTime limits it to 0..255, e.g. 60 gives "FF880401013C00".
	 */
	private String buildShutDownCommand(final int shutDownModeTime) {
		final String fmt = "FF88040101%02X00";
		return String.format(fmt, shutDownModeTime);
	}

	/**
	 * The RID and key index strings are sent as given, back to back; their hex length sets the
	 * length field.
	 */
	private String buildRevokeKeyCommand(final PublicKey key) {
		StringBuilder payloadBuilder = new StringBuilder();
		StringBuilder tlvBuilder = new StringBuilder();
		tlvBuilder.append(key.getRID());
		tlvBuilder.append(key.getCAPublicKeyIndex());
		String payLoadData = tlvBuilder.toString();
		payloadBuilder.append("FF810300");
		payloadBuilder.append(String.format("%04X", payLoadData.length() / 2));
		payloadBuilder.append(payLoadData);
		payloadBuilder.append("00");
		return payloadBuilder.toString();
	}

	/**
	 * Picks the header per command (only start transaction carries P2), then appends tag, length
	 * and value for each rule of the command that has a value in the map. Command, P2Field and
	 * null values are skipped, the order follows the rule set's iteration, and other commands
	 * return null. Example: a 12-char value "000000001000" is 6 bytes, so its length is "06".
	 */
	private String buildEmvTransactionCommand(Map<Parameter, Object> parameters) {
		StringBuilder payloadBuilder = new StringBuilder();
		StringBuilder tlvBuilder = new StringBuilder();
		Command command = (Command) parameters.get(Parameter.Command);
		Set<ParameterRule> rules = CommandParameterRules.getRules(command);
		String p2 = "00";
		// P2 defaults to "00" and is inserted as given, so it must be two hex characters.
		if (parameters.containsKey(Parameter.P2Field)) {
			if (parameters.get(Parameter.P2Field) != null) {
				p2 = parameters.get(Parameter.P2Field).toString();
			}
		}

		switch (command) {
			case EMVStartTransaction:
				payloadBuilder.append("FF8110");
				payloadBuilder.append(p2);
				break;
			case EMVCompleteTransaction:
				// RP350x only: these two adjustments write into the caller's map before it is
				// encoded.
				if (this.getType() == DeviceType.RP350x && parameters.containsKey(Parameter.ResultofOnlineProcess) && parameters.get(Parameter.ResultofOnlineProcess).equals("01")) {
					if (!parameters.containsKey(Parameter.AuthorizationCode)) {
						parameters.put(Parameter.AuthorizationCode, "123456");
					}
				}
				if (this.getType() == DeviceType.RP350x && parameters.containsKey(Parameter.AuthorizationResponseCode) && parameters.get(Parameter.AuthorizationResponseCode).equals("3130")) {
					parameters.put(Parameter.AuthorizationResponseCode, "3030");
				}
				payloadBuilder.append("FF811500");
				break;

			case EMVTransactionData:
				payloadBuilder.append("FF811300");
				break;
			default:
				return null;
		}

		// Parameters not named by the command's rules are ignored even if present in the map.
		for (ParameterRule rule : rules) {
			Parameter parameter = rule.getParameter();
			Object parameterValue = parameters.get(parameter);
			if (parameter == null || parameter == Parameter.Command || parameter == Parameter.P2Field || parameterValue == null)
				continue;

			tlvBuilder.append(parameter.getTagString());
			int parameterValueLength = parameterValue.toString().length() / 2;
			// Values over 255 bytes get a two-byte length.
			if (parameterValueLength > 255) {
				tlvBuilder.append(String.format("%04X", parameterValueLength));
			} else {
				tlvBuilder.append(String.format("%02X", parameterValueLength));
			}
			tlvBuilder.append(parameterValue);
		}

		// Overall length in bytes of all TLVs.
		payloadBuilder.append(String.format("%04X", tlvBuilder.length() / 2));
		payloadBuilder.append(tlvBuilder);
		payloadBuilder.append("00");
		LogUtils.write(TAG, "getTransactionCommand::" + command.toString() + "::" + payloadBuilder.toString());

		return payloadBuilder.toString();
	}

	/**
	 * Splits the hex reply: first 16 chars pin block, next 20 the KSN, anything after that MAC
	 * data. Example: 40 chars give 16 + 20 + 4. Fewer than 36 chars produce an error map.
	 */
	private EnumMap<Parameter, Object> parseEncryptedPin(final String inputPin) {
		EnumMap<Parameter, Object> pinData = new EnumMap<Parameter, Object>(Parameter.class);
		int len = inputPin.length();
		if (len < 36) {
			pinData.put(Parameter.ResponseCode, ResponseCode.Error);
			pinData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
		} else {
			pinData.put(Parameter.EncryptedIsoPinBlock, inputPin.substring(0, 16));
			pinData.put(Parameter.KSN, inputPin.substring(16, 36));
			if (len > 36)
				pinData.put(Parameter.MACData, inputPin.substring(36));
		}
		return pinData;
	}

	/**
	 * Fixed fields use each parameter's maximum length, except proprietary or variable-length
	 * binary objects.
	 */
	private EnumMap<Parameter, Object> parseFixedFieldResponse(final List<Parameter> expectedData, final byte[] respData) {
		return parseFieldResponse(expectedData, respData, false);
	}

	/**
	 * Reads records of a 3-byte tag, a 1-byte length and the value from index 0 while at least
	 * four header bytes remain. Only the encrypted EMV data, KSN, manual PAN and manual expiry
	 * tags are kept; other tags are skipped. FormatID "77" is set even for null or short input.
	 */
	private EnumMap<Parameter, Object> parseKeyedCardData(final byte[] respData) {
		EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
		responseData.put(Parameter.FormatID, "77");

		if (respData == null)
			return responseData;

		// maxIndex = length − 4 is the last position where a full tag and length still fit.
		int maxIndex = respData.length - 3 - 1;
		if (maxIndex < 0)
			return responseData;

		byte[] tag = new byte[4];
		byte[] len = new byte[4];
		int currIndex = 0;
		while (currIndex <= maxIndex) {
			// Tag bytes go into the last three of a 4-byte array whose first byte stays 0, so
			// BigInteger reads them as a positive number.
			System.arraycopy(respData, currIndex, tag, 1, 3);
			currIndex += 3;
			BigInteger tagVal = new BigInteger(tag);
			// The length byte goes into the last slot of a zeroed 4-byte array, giving 0..255
			// without sign extension.
			System.arraycopy(respData, currIndex, len, 3, 1);

			currIndex += 1;
			BigInteger lenVal = new BigInteger(len);
			byte[] value = new byte[lenVal.intValue()];
			System.arraycopy(respData, currIndex, value, 0, lenVal.intValue());
			currIndex += lenVal.intValue();

			try {
				Parameter parameterName = null;
				String formattedValue = null;

				if (Parameter.RoamEncryptedEMVdata.getTag() == tagVal.intValue()) {
					parameterName = Parameter.RoamEncryptedEMVdata;
					formattedValue = ByteUtils.toHexString(value);
				} else if (Parameter.KSN.getTag() == tagVal.intValue()) {
					parameterName = Parameter.KSN;
					formattedValue = new String(value, "UTF-8");
				} else if (Parameter.ManuallyEnteredPAN.getTag() == tagVal.intValue()) {
					parameterName = Parameter.ManuallyEnteredPAN;
					formattedValue = new String(value, "UTF-8");
				} else if (Parameter.ManuallyEnteredExpiryDate.getTag() == tagVal.intValue()) {
					parameterName = Parameter.ManuallyEnteredExpiryDate;
					formattedValue = new String(value, "UTF-8");
				}

				if (parameterName != null)
					responseData.put(parameterName, formattedValue);
			} catch (UnsupportedEncodingException e) {
				LogUtils.write(TAG, e);
			}
		}

		// A packed form is built only when encrypted EMV data came back.
		if (responseData.containsKey(Parameter.RoamEncryptedEMVdata)) {
			packEncryptedTrack(responseData);
		}

		return responseData;
	}

	/**
	 * Timeout in milliseconds in two bytes; 0 becomes 0xFFFF. Example: 30000 gives
	 * "FF01020002753000".
	 */
	private String buildWaitRemovalCommand(int waitTimeout) {
		String fmt = "FF01020002%04X00";
		String builtCommand;
		if (waitTimeout == 0)
			builtCommand = String.format(fmt, 0xFFFF);
		else
			builtCommand = String.format(fmt, waitTimeout);
		return builtCommand;
	}

	/**
	 * Like buildEmvTransactionCommand but without P2, and values longer than 127 bytes get a
	 * two-byte length. With no values the frame is "FF811600000000".
	 */
	private String buildEmvStopCommand(Map<Parameter, Object> parameters) {
		StringBuilder payloadBuilder = new StringBuilder();
		StringBuilder tlvBuilder = new StringBuilder();
		Command command = (Command) parameters.get(Parameter.Command);
		payloadBuilder.append("FF811600");

		Set<ParameterRule> rules = CommandParameterRules.getRules(command);
		for (ParameterRule rule : rules) {
			Parameter parameter = rule.getParameter();
			Object parameterValue = parameters.get(parameter);
			if (parameter == null || parameter == Parameter.Command || parameterValue == null)
				continue;

			tlvBuilder.append(parameter.getTagString());
			int parameterValueLength = parameterValue.toString().length() / 2;
			if (parameterValueLength > 127) {
				tlvBuilder.append(String.format("%04X", parameterValueLength));
			} else {
				tlvBuilder.append(String.format("%02X", parameterValueLength));
			}
			tlvBuilder.append(parameterValue);
		}

		payloadBuilder.append(String.format("%04X", tlvBuilder.length() / 2));
		// The two-byte zero length is still written when no TLVs follow.
		if (tlvBuilder.length() > 0)
			payloadBuilder.append(tlvBuilder);
		payloadBuilder.append("00");
		LogUtils.write(TAG, "getTransactionStopCommand::" + payloadBuilder.toString());
		return payloadBuilder.toString();
	}

	/**
	 * The whole hex string is the pin block; fewer than 16 chars gives an error map.
	 */
	private EnumMap<Parameter, Object> parseEncryptedPinBlock(final String inputPin) {
		EnumMap<Parameter, Object> pinData = new EnumMap<Parameter, Object>(Parameter.class);
		int len = inputPin.length();
		if (len < 16) {
			pinData.put(Parameter.ResponseCode, ResponseCode.Error);
			pinData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
		} else {
			pinData.put(Parameter.EncryptedIsoPinBlock, inputPin);
		}
		return pinData;
	}

	/**
	 * Byte 1 is the entry count; each entry is a length, the AID bytes, a label length, the UTF-8
	 * label and one priority byte. Example: 07, seven AID bytes, 04, "ABCD", 01 give a 14-char
	 * AID, label "ABCD" and priority "01". A failing entry stops the loop and keeps those already
	 * read.
	 */
	private List<ApplicationIdentifier> parseAidList(byte[] respData) {
		List<ApplicationIdentifier> aidList = new ArrayList<ApplicationIdentifier>();
		// A signed byte, so a count above 127 is negative and the loop does not run.
		byte numAids = respData[1];
		int currIndex = 2;
		for (int i = 0; i < numAids; i++) {
			int aidLength = respData[currIndex];
			currIndex++;
			try {
				byte[] adidValue = new byte[aidLength];
				System.arraycopy(respData, currIndex, adidValue, 0, aidLength);
				String aidValue = ByteUtils.toHexString(adidValue);
				currIndex = currIndex + aidLength;
				int aidInfoLength = respData[currIndex];
				byte[] aidLabelValue = new byte[aidInfoLength];
				currIndex++;
				System.arraycopy(respData, currIndex, aidLabelValue, 0, aidInfoLength);
				String aidLabelValueStr = new String(aidLabelValue, "UTF-8");
				currIndex = currIndex + aidInfoLength;
				// Priority as two uppercase hex digits, e.g. 0x81 becomes "81".
				int aidPrio = respData[currIndex] & 0xff;
				String aidPriorityValue = String.format("%02X", aidPrio);
				currIndex++;

				aidList.add(new ApplicationIdentifier(aidValue, aidPriorityValue, aidLabelValueStr));

			} catch (Exception e) {
				LogUtils.write(TAG, e);
				break;
			}
		}

		return aidList;
	}

	//adding all the track values to the Parameter.trackdata fields.
	private void applyTrackData(EnumMap<Parameter, Object> responseData) {
		// Track 2 is applied before track 1 and track-2-equivalent data, and putCardFields never
		// overwrites, so track 2 wins when several supply the same field. Virtual track 5 is used
		// only when no PAN results: its first 12 hex chars give the PAN, the next 6 the service
		// code and the rest the cardholder name, each converted from hex.
		String track1Data = responseData.get(Parameter.Track1Data) != null ? responseData.get(Parameter.Track1Data).toString() : null;
		Track1Details aTrack1 = Track1Details.parse(track1Data);
		String track2Data = responseData.get(Parameter.Track2Data) != null ? responseData.get(Parameter.Track2Data).toString() : null;
		Track2Details aTrack2 = Track2Details.parse(track2Data);
		String eqTrack2 = responseData.get(Parameter.Track2EquivalentData) != null ? responseData.get(Parameter.Track2EquivalentData).toString() : null;
		Track2EquivalentDetails equivalentData = Track2EquivalentDetails.parse(eqTrack2);
		String track5data = responseData.containsKey(Parameter.VirtualTrack5Data) ? responseData.get(Parameter.VirtualTrack5Data).toString() : null;

		if (aTrack2 != null) {
			putCardFields(aTrack2, responseData);
		}
		if (aTrack1 != null) {
			putCardFields(aTrack1, responseData);
		}

		if (equivalentData != null) {
			putCardFields(equivalentData, responseData);
		}

		if ((track5data != null) && (responseData.get(Parameter.PAN) == null || responseData.get(Parameter.PAN).toString().isEmpty())) {
			if (track5data.length() >= 12)
				responseData.put(Parameter.PAN, HexUtils.convertHexToString(track5data.substring(0, 12)));
			if (track5data.length() >= 18)
				responseData.put(Parameter.ServiceCode, HexUtils.convertHexToString(track5data.substring(12, 18)));
			if (track5data.length() > 18)
				responseData.put(Parameter.CardHolderName, HexUtils.convertHexToString(track5data.substring(18)));
		}
	}

	/**
	 * The reply text is a JSON object whose first key's value is itself JSON with a "name" field
	 * holding hex text. That text is converted and its trailing spaces, the padding written by
	 * buildSetFirmwareCommand, are removed. On a JSON error the version is reported as "".
	 */
	private EnumMap<Parameter, Object> parseFirmwareVersion(byte[] resp) {
		EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
		String firmwareVersion = "";
		try {
			try {
				String jsonString = ByteUtils.bytesToString(resp);
				JSONObject fulljsonObject = new JSONObject(jsonString);
				Iterator keys = fulljsonObject.keys();

				if (keys.hasNext()) {
					// Only the first key the iterator returns is read.
					Object key = keys.next();
					// get the value of the json key
					JSONObject jsonObject = new JSONObject(fulljsonObject.getString((String) key));
					String firmwareVersionHexString = jsonObject.getString("name");
					firmwareVersion = HexUtils.convertHexToString(firmwareVersionHexString);
					firmwareVersion = firmwareVersion.replaceAll(" +$", "");
				}
			} catch (JSONException e) {
				LogUtils.write(TAG, e);
			}
			response.put(Parameter.FirmwareVersion, firmwareVersion);
			response.put(Parameter.Command, Command.GetFirmwareVersion);
		} catch (Exception e) {
			LogUtils.write(TAG, e);
		}
		return response;
	}

	/**
	 * Produces "$<FormatID>$<Base64 of the bytes>", preferring EncryptedTrack over encrypted EMV
	 * data. Example: FormatID "77" and bytes 01 02 03 give "$77$AQID"; with neither key present
	 * nothing is added.
	 */
	private void packEncryptedTrack(EnumMap<Parameter, Object> responseData) {
		byte[] value = null;
		if (responseData.containsKey(Parameter.EncryptedTrack)) {
			value = HexUtils.convertHexToByteArray(responseData.get(Parameter.EncryptedTrack).toString());
		} else if (responseData.containsKey(Parameter.RoamEncryptedEMVdata)) {
			value = HexUtils.convertHexToByteArray(responseData.get(Parameter.RoamEncryptedEMVdata).toString());
		}

		if (value != null) {
			final String fmt = "$%s$%s";
			String formattedValue = String.format(fmt, responseData.get(Parameter.FormatID),
					Base64.encodeToString(value, Base64.NO_WRAP));
			responseData.put(Parameter.PackedEncryptedTrack, formattedValue);
		}
	}

	/**
	 * Looks at the character at index 21 (the char value 21 used as an index); strings of 21
	 * characters or fewer throw. parseReaderVersion uses it to sort 64-byte file version fields.
	 */
	private boolean isProprietaryKsn(String ksnHexValue) {
		final char SWP_BYTE = (char) 21;
		final char proprietaryKsnMarker = ksnHexValue.charAt(SWP_BYTE);
		return proprietaryKsnMarker == 'P' || proprietaryKsnMarker == 'p';
	}

	/**
	 * Stores the whole reply as hex under TerminalCapabilities and decodes the bytes from index 13
	 * (15 on RP750x) to the end as the serial number. onSuccess rejects replies under 31 bytes or
	 * missing either entry.
	 */
	private EnumMap<Parameter, Object> parseReaderCapabilities(byte[] resp) {
		EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
		try {
			int startIndex = 13;
			if (this.getType() == DeviceType.RP750x) startIndex = 15;
			int respLength = resp.length - startIndex;
			response.put(Parameter.TerminalCapabilities, ByteUtils.toHexString(resp));
			if (respLength > 0) {
				byte[] subboard = new byte[respLength];
				System.arraycopy(resp, startIndex, subboard, 0, respLength);
				byte[] value = ByteUtils.decodeTextBytes(subboard);
				response.put(Parameter.Command, Command.ReadCapabilities);
				response.put(Parameter.InterfaceDeviceSerialNumber, stripNonAscii(new String(value, "UTF-8")));

			} else {
				LogUtils.write("parseReaderCapabilities", "corrupt data");
			}
		} catch (Exception e) {
			LogUtils.write(TAG, e);
		}
		return response;
	}

	private CommunicationManagerBase.DeviceCommunicationChannel getCommChannel() {
		return commChannel;
	}

	/**
	 * Reads a fixed layout: 16-byte hardware type; boot, control and first user file versions of
	 * 48 bytes each, or 64 when the reply exceeds 190 bytes; then 10-byte kernel, key and PED
	 * versions. The short layout ends exactly at 16 + 3 * 48 + 30 = 190. A copy past the end is
	 * caught and leaves ReaderVersionInfo out, which onSuccess reports as an error.
	 */
	private EnumMap<Parameter, Object> parseReaderVersion(byte[] resp) {
		EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

		ReaderVersionInfo readerVersionInfo;
		List<String> userFileVersions = new ArrayList<>();
		List<String> parameterFileVersion = new ArrayList<>();

		try {

			boolean isRP450 = resp.length > 190;

			String readerVersionStr = new String(resp, "UTF-8");
			response.put(Parameter.ReaderVersion, readerVersionStr);
			ReaderVersionInfo.Builder builder = new ReaderVersionInfo.Builder(getStringFromByteArrayFromIndexWithLength(resp, 0, 16).trim());
			// Long layout: PED ends at 16 + 3 * 64 + 30 = 238, where the fixed offsets below
			// begin.
			int fileVersionLength = isRP450 ? 64 : 48;
			int offset = 16;
			builder = builder.bootFileVersion(getStringFromByteArrayFromIndexWithLength(resp, offset, fileVersionLength));
			offset += fileVersionLength;
			builder = builder.controlFileVersion(getStringFromByteArrayFromIndexWithLength(resp, offset, fileVersionLength));
			offset += fileVersionLength;
			userFileVersions.add(getStringFromByteArrayFromIndexWithLength(resp, offset, fileVersionLength));
			offset += fileVersionLength;
			builder = builder.emvKernelVersion(getStringFromByteArrayFromIndexWithLength(resp, offset, 10).trim());
			offset += 10;
			builder = builder.keyVersion(getStringFromByteArrayFromIndexWithLength(resp, offset, 10))
					.pedVersion(getStringFromByteArrayFromIndexWithLength(resp, offset + 10, 10));

			if (isRP450) {
				// Font file at 238, four 64-byte files at 302..557, a 32-byte serial at 558 and a
				// 19-byte MAC at 590, so 609 bytes are needed.
				builder = builder.fontFileVersion(getStringFromByteArrayFromIndexWithLength(resp, 238, 64));
				// A field with 'P' or 'p' at index 21 counts as a parameter file, otherwise as a
				// user file.
				String s1 = getStringFromByteArrayFromIndexWithLength(resp, 302, 64);
				if (isProprietaryKsn(s1))
					parameterFileVersion.add(s1);
				else
					userFileVersions.add(s1);
				String s2 = getStringFromByteArrayFromIndexWithLength(resp, 366, 64);
				if (isProprietaryKsn(s2))
					parameterFileVersion.add(s2);
				else
					userFileVersions.add(s2);
				String s3 = getStringFromByteArrayFromIndexWithLength(resp, 430, 64);
				if (isProprietaryKsn(s3))
					parameterFileVersion.add(s3);
				else
					userFileVersions.add(s3);
				String s4 = getStringFromByteArrayFromIndexWithLength(resp, 494, 64);
				if (isProprietaryKsn(s4))
					parameterFileVersion.add(s4);
				else
					userFileVersions.add(s4);
				builder = builder.productSerialNumber(stripNonAscii(getStringFromByteArrayFromIndexWithLength(resp, 558, 32))).bluetoothMacAddress(stripNonAscii(getStringFromByteArrayFromIndexWithLength(resp, 590, 19)));
			}

			builder = builder.userFileVersions(userFileVersions).parameterFileVersions(parameterFileVersion);
			readerVersionInfo = builder.build();
			response.put(Parameter.ReaderVersionInfo, readerVersionInfo);

		} catch (Exception e) {
			LogUtils.write(TAG, e);
		}
		return response;
	}

	/**
	 * Replies over 448 bytes are read as eleven 64-byte fields at offsets 0..640, up to byte 703;
	 * shorter ones give CertificateFilesVersionInfoNotAvailable. A copy past the end is caught and
	 * logged.
	 */
	private EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] resp) {

		EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);

		CertificateFilesVersionInfo certificateFilesVersionInfo;
		CertificateFilesVersionInfo.Builder builder = new CertificateFilesVersionInfo.Builder();
		try {
			boolean isRP450c = resp.length > 448;
			if (isRP450c) {
				builder = builder.flrcVersion(getStringFromByteArrayFromIndexWithLength(resp, 0, 64))
						.fsrcVersion(getStringFromByteArrayFromIndexWithLength(resp, 64, 64))
						.alrcVersion(getStringFromByteArrayFromIndexWithLength(resp, 128, 64))
						.asrcVersion(getStringFromByteArrayFromIndexWithLength(resp, 192, 64))
						.brcVersion(getStringFromByteArrayFromIndexWithLength(resp, 256, 64))
						.ercVersion(getStringFromByteArrayFromIndexWithLength(resp, 320, 64))
						.tarcVersion(getStringFromByteArrayFromIndexWithLength(resp, 384, 64))
						.imsRootCa(stripNonAscii(getStringFromByteArrayFromIndexWithLength(resp, 448, 64)))
						.rkmsSigningCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(resp, 512, 64)))
						.rkmsEncryptionCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(resp, 576, 64)))
						.customerCertificate(stripNonAscii(getStringFromByteArrayFromIndexWithLength(resp, 640, 64)));

				certificateFilesVersionInfo = builder.build();
				response.put(Parameter.CertificateFilesVersionInfo, certificateFilesVersionInfo);
			} else {
				response.put(Parameter.ResponseCode, ResponseCode.Error);
				response.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
			}
		} catch (Exception e) {
			LogUtils.write(TAG, e);
		}
		return response;
	}

	/**
	 * Casts to AudioJackManager, so it is called only when the channel is AUDIOJACK; the manager
	 * is dropped afterwards.
	 */
	private void closeAudioJackResource() {
		if (mCommManager != null) {
			try {
				((AudioJackManager) mCommManager).closeAudioResource();

			} catch (Exception e) {
				LogUtils.write(TAG, e);
			}
			mCommManager = null;
		}
	}

	private EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] resp) {

		EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
		response.put(Parameter.KeyMappingInfo, new KeyMappingInfo(resp));
		return response;
	}

	/**
	 * Runs on a background thread from CloseDeviceTask, before closeAudioJackResource.
	 */
	private void closeDeviceInternal() {
		LogUtils.write(TAG, "closeDevice");
		if (mCommManager != null) {
			mCommManager.closeDevice();
			// on the audio jack, closeAudioJackResource still needs the manager
			if (getCommChannel() != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
				mCommManager = null;
		}
	}

	/**
	 * Eighteen 4-byte counters at offsets 0, 4, …, 68, so 72 bytes are needed; a shorter reply
	 * throws, keeps the counters read so far and adds an error.
	 */
	private EnumMap<Parameter, Object> parseDeviceStatistics(byte[] data) {
		EnumMap<Parameter, Object> statistics = new EnumMap<Parameter, Object>(Parameter.class);
		byte[] countData = new byte[4];
		try {
			// countData is reused because every copy overwrites all four bytes.
			System.arraycopy(data, 0, countData, 0, 4);
			statistics.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 4, countData, 0, 4);
			statistics.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 8, countData, 0, 4);
			statistics.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 12, countData, 0, 4);
			statistics.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 16, countData, 0, 4);
			statistics.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 20, countData, 0, 4);
			statistics.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 24, countData, 0, 4);
			statistics.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 28, countData, 0, 4);
			statistics.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 32, countData, 0, 4);
			statistics.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 36, countData, 0, 4);
			statistics.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 40, countData, 0, 4);
			statistics.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 44, countData, 0, 4);
			statistics.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 48, countData, 0, 4);
			statistics.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 52, countData, 0, 4);
			statistics.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 56, countData, 0, 4);
			statistics.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 60, countData, 0, 4);
			statistics.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 64, countData, 0, 4);
			statistics.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(countData));

			System.arraycopy(data, 68, countData, 0, 4);
			statistics.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(countData));
		} catch (Exception e) {
			LogUtils.write("parseDeviceStatistics", e);
			statistics.put(Parameter.ResponseCode, ResponseCode.Error);
			statistics.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
		}
		return statistics;
	}

	private boolean hasPendingAids() {
		return (pendingAids != null && pendingAids.size() > 0);
	}

	/**
	 * Aborts the pending exchange only while canCallCancelWait is true and a manager exists; the
	 * cancelled command then reports through its adapter's onError.
	 */
	private void cancelWait() {
		LogUtils.write(TAG, "cancelWait");
		if (canCallCancelWait) {
			if (null != mCommManager) {
				mCommManager.cancelExchange();
				// Lets the adapter drop the cancel-failed error that may follow.
				isCancellingLastCommand = true;
			}
		} else {
			LogUtils.write(TAG, "Cannot cancel at this point");
		}
	}

	/**
	 * Fixed command frames below are sent unchanged.
	 */
	private String clearAidsCommand() {
		return "FF810100000000";
	}

	private String clearPublicKeysCommand() {
		return "FF810400000000";
	}

	private String encryptedDataStatusCommand() {
		return "FF84000000";
	}

	private String readVersionCommand() {
		return "FF00010000";
	}

	private String readKeyMappingInfoCommand() {
		return "FF870000000330303000";
	}

	private String readCertificateFilesVersionCommand() {
		return "FF88050000";
	}

	private String resetDeviceCommand() {
		return "FF00000000";
	}

	private String retrieveKsnCommand() {
		return "FF8500050008000000010000000000";
	}

	private String enableRkiModeCommand() {
		return "FF89000000";
	}

	// switch USB mode from HID to TLV mode.
	// sequence: HID close device ==> TLV open device
	private void switchHidToTlvMode() {

		mCommManager.closeDevice();
		LogUtils.write(TAG, "Close device in HID mode");
		commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
		mCommManager = CommunicationManagerBase.getInstance(commChannel, context);
		// A null listener makes onOpenFinished post the connection status, now for USB_TLV.
		OpenDeviceTask task = new OpenDeviceTask(null);
		task.execute();

	}

	/**
	 * Returns -1 when no manager is given; otherwise opens in duplex mode with the activated
	 * device's identifier, which may be null, and the calibration parameters only when present.
	 */
	int openDeviceWithParams(CommunicationManagerBase commManger, CommunicationCallBack callback, CalibrationParameters
									 calibrationParameters) {
		int result = -1;
		if (commManger != null) {

			if (calibrationParameters != null) {
				result = commManger.openDevice(getActivatedDeviceIdentifier(), calibrationParameters.getParams(), callback,
						CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
			} else {
				result = commManger.openDevice(getActivatedDeviceIdentifier(), callback,
						CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
			}
		}
		return result;
	}

	/**
	 * Dropped when the handler is null or the reader is not initialized; posted to the UI thread
	 * only when the API asks for it and the caller is elsewhere.
	 */
	void postProgressOnUiThread(final DeviceResponseHandler handler, final ProgressMessage message, final String additionalMessage) {
		if (handler == null)
			return;

		if (!initialized) {
			return;
		}


		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (handler != null) {
						handler.onProgress(message, additionalMessage);
					}
				}
			});
		} else {
			handler.onProgress(message, additionalMessage);
		}
	}

	/**
	 * False when no context or audio service is available.
	 */
	boolean isHeadsetConnected(Context context) {

		AudioManager audioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			return audioManager.isWiredHeadsetOn();
		}

		return false;

	}


	/**
	 * Only records the device and chooses the channel; no connection is opened here. Connection
	 * types not listed keep the previous channel.
	 */
	@Override
	public Boolean activateDevice(Device device) {
		Boolean success = true;
		LogUtils.write(TAG, "activateReader::" + device);
		this.device = device;

		switch (this.device.getConnectionType()) {
			case AudioJack:
				commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
				break;

			case Bluetooth:
				// Clearing the flag keeps CloseDeviceTask from attaching an error text after a
				// Bluetooth failure.
				if (headsetPlugged) {
					headsetPlugged = false;
				}
				commChannel = CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
				break;

			case Usb:
				// RP450c over USB starts in HID mode; OpenDeviceTask later reopens it in TLV mode.
				if (this.getType() == DeviceType.RP450c) {
					commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
				} else
					commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
				break;
		}

		return success;

	}

	/**
	 * Get communication manager
	 */
	CommunicationManagerBase getCommManager() {
		return mCommManager;
	}


	/**
	 * Opens with the shared connectionHandler and the calibration stored by initialize.
	 */
	int openDeviceOnCommManager() {
		return openDeviceWithParams(mCommManager, connectionHandler, calibrationParams);
	}

	/**
	 * No effect unless a start transaction or swipe wait is still cancellable.
	 */
	@Override
	public void cancelLastCommand() {
		cancelWait();
	}

	/**
	 * Left empty; no search runs on this reader.
	 */
	@Override
	public void cancelSearch() {
	}

	/**
	 * Empties the reader's AID list with one fixed frame.
	 */
	@Override
	public void clearAIDSList(DeviceResponseHandler handler) {
		String clearAidCommand = clearAidsCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.ClearAIDsList, clearAidCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));

	}

	@Override
	public void clearPublicKeys(DeviceResponseHandler handler) {
		String clearPublicKeysCommand = clearPublicKeysCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.ClearPublicKeys, clearPublicKeysCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	@Override
	public void configureBeep(Boolean disableNegativeBeep, Boolean disablePositiveBeep, Boolean disableTapPromptSound, DeviceResponseHandler handler) {
		String command = buildConfigureBeepCommand(disableNegativeBeep, disablePositiveBeep, disableTapPromptSound);
		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureBeep, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}


	/**
	 * Passes -1 for the interval, which omits it from the frame.
	 */
	@Override
	public void configureContactlessTransactionOptions(Boolean amexShowSuccessNoChallenge, Boolean amexShowErrorCondition,
	                                                   Boolean amexShowConsumerDevice, Boolean amexShowConditionalMessage,
	                                                   Boolean masterPassQwallet, Boolean visaWalletInApp,
	                                                   Boolean visaDigitalWallet, Boolean visaPlayfairSupport,
	                                                   Boolean visaContactlessSupport, DeviceResponseHandler handler) {
		this.configureContactlessTransactionOptions(amexShowSuccessNoChallenge, amexShowErrorCondition,
				amexShowConsumerDevice, amexShowConditionalMessage, masterPassQwallet, visaWalletInApp,
				visaDigitalWallet, visaPlayfairSupport, visaContactlessSupport, Integer.valueOf(-1), handler);
	}

	/**
	 * Rejects intervals above 0xFFFF, packs the flags into two bytes and sends a 2-byte payload,
	 * or 4 bytes with the interval. Example: only amexShowErrorCondition and
	 * visaContactlessSupport with timeInterval 500 give "FF8124000004040101F400".
	 */
	@Override
	public void configureContactlessTransactionOptions(Boolean amexShowSuccessNoChallenge, Boolean amexShowErrorCondition,
	                                                   Boolean amexShowConsumerDevice, Boolean amexShowConditionalMessage,
	                                                   Boolean masterPassQwallet, Boolean visaWalletInApp,
	                                                   Boolean visaDigitalWallet, Boolean visaPlayfairSupport,
	                                                   Boolean visaContactlessSupport, Boolean visaShowStartUpScreenMessage,
	                                                   Boolean visaEnableDecryption, Integer timeInterval, DeviceResponseHandler handler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, handler);
			return;
		} else {
			// An interval must fit in two bytes.
			if (timeInterval > 0xFFFF) {
				EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
				resultMap.put(Parameter.Command, Command.ConfigureContactlessTransaction);
				resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
				resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
				postResponseOnUiThread(handler, resultMap);
				return;
			}
		}
		// byte4 bits: 0x40, 0x10, 0x08, 0x04, 0x02 and 0x01 for the flags set below.
		byte byte4 = 0;
		byte4 = visaShowStartUpScreenMessage ? (byte) (byte4 | 0x10) : (byte) (byte4);
		byte4 = visaEnableDecryption ? (byte) (byte4 | 0x08) : (byte) (byte4);
		byte4 = amexShowSuccessNoChallenge ? (byte) (byte4 | 0x40) : (byte) (byte4);
		byte4 = amexShowErrorCondition ? (byte) (byte4 | 0x04) : (byte) (byte4);
		byte4 = amexShowConsumerDevice ? (byte) (byte4 | 0x02) : (byte) (byte4);
		byte4 = amexShowConditionalMessage ? (byte) (byte4 | 0x01) : (byte) (byte4);

		// byte5 bits: 0x80, 0x10, 0x08, 0x04 and 0x01.
		byte byte5 = 0;
		byte5 = masterPassQwallet ? (byte) (byte5 | 0x80) : (byte) (byte5);
		byte5 = visaWalletInApp ? (byte) (byte5 | 0x10) : (byte) (byte5);
		byte5 = visaDigitalWallet ? (byte) (byte5 | 0x08) : (byte) (byte5);
		byte5 = visaPlayfairSupport ? (byte) (byte5 | 0x04) : (byte) (byte5);
		byte5 = visaContactlessSupport ? (byte) (byte5 | 0x01) : (byte) (byte5);

		// Any negative interval omits the time field.
		boolean includeTimeInterval = -1 < timeInterval;
		String command;
		if (includeTimeInterval) {
			command = String.format("FF8124000004%02X" + "%02X" + "%04X" + "00",
					(byte4 & 0xFF), (byte5 & 0xFF), timeInterval);
		} else {
			command = String.format("FF8124000002%02X%02X00",
					(byte4 & 0xFF), (byte5 & 0xFF));
		}


		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureContactlessTransaction, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Passes false for the two flags this overload lacks.
	 */
	@Override
	public void configureContactlessTransactionOptions(Boolean amexShowSuccessNoChallenge, Boolean amexShowErrorCondition,
	                                                   Boolean amexShowConsumerDevice, Boolean amexShowConditionalMessage,
	                                                   Boolean masterPassQwallet, Boolean visaWalletInApp,
	                                                   Boolean visaDigitalWallet, Boolean visaPlayfairSupport,
	                                                   Boolean visaContactlessSupport, Integer timeInterval, DeviceResponseHandler handler) {
		this.configureContactlessTransactionOptions(amexShowSuccessNoChallenge, amexShowErrorCondition,
				amexShowConsumerDevice, amexShowConditionalMessage, masterPassQwallet, visaWalletInApp,
				visaDigitalWallet, visaPlayfairSupport, visaContactlessSupport, Boolean.valueOf(false),
				Boolean.valueOf(false), timeInterval, handler);
	}

	/**
	 * Left empty; requestPairing reports pairing as unsupported.
	 */
	@Override
	public void confirmPairing(Boolean pin) {
	}

	boolean isHeadsetPluggedIn() {
		return headsetPlugged;
	}

	/**
	 * Same frame as enableContactless with value 00 instead of 01.
	 */
	@Override
	public void disableContactless(DeviceResponseHandler handler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.DisableContactless, handler);
			return;
		}
		String command = getEnableContactlessCommand(false);
		CommandExecutor commandExecutor = new CommandExecutor(Command.DisableContactless, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));

	}

	@Override
	public void enableContactless(DeviceResponseHandler handler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.EnableContactless, handler);
			return;
		}
		String command = getEnableContactlessCommand(true);
		CommandExecutor commandExecutor = new CommandExecutor(Command.EnableContactless, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Answered at once through handler.onResponse, bypassing the initialized check and UI-thread
	 * posting.
	 */
	@Override
	public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
		EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
		responseData.put(Parameter.Command, Command.EnableFirmwareUpdateMode);
		responseData.put(Parameter.ResponseCode, ResponseCode.Error);
		responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
		handler.onResponse(responseData);
	}

	/**
	 * onSuccess sets isRkiModeEnabled; onError and a timeout clear it.
	 */
	@Override
	public void enableRkiMode(DeviceResponseHandler handler) {
		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.EnableRkiMode, handler);
			return;
		}
		String enableRkiModeCommand = enableRkiModeCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.EnableRkiMode, enableRkiModeCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	@Override
	public void generateBeep(DeviceResponseHandler handler) {
		String generateBeepCommand = getGenerateBeepCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.GenerateBeep, generateBeepCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}


	/**
	 * Returns the identifier of the activated {@link Device} if there is one,
	 * otherwise null.
	 */
	protected String getActivatedDeviceIdentifier() {
		if (device != null) {
			return device.getIdentifier();
		} else {
			return null;
		}
	}

	/**
	 * UNKNOWN unless the last open succeeded and the manager is a Bluetooth, audio-jack or USB TLV
	 * manager.
	 */
	@Override
	public CommunicationType getActiveCommunicationType() {
		if (getCommManager() != null && isReady()) {
			if (getCommManager() instanceof BluetoothManager) {
				return CommunicationType.Bluetooth;
			} else if (getCommManager() instanceof AudioJackManager) {
				return CommunicationType.AudioJack;
			} else if (getCommManager() instanceof UsbManager_TLV) {
				return CommunicationType.Usb;
			}
		}
		return CommunicationType.UNKNOWN;
	}

	/**
	 * Discovery is not done here; the list is always empty.
	 */
	@Override
	public List<Device> getAvailableDevices() {
		return new ArrayList<>();
	}

	@Override
	public void getBatteryStatus(DeviceResponseHandler handler) {
		String command = getBatteryStatusCommand();
		new CommandExecutor(Command.BatteryInfo, command, mTimeout).execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	protected String getBatteryStatusCommand() {
		return "FF88000000";
	}

	@Override
	public ConfigurationManager getConfigurationManager() {
		return this;
	}

	/**
	 * Each object becomes its tag followed by a one-byte maximum length, written as "FF" when the
	 * maximum exceeds 255. A DOL selector 00..04 is chosen per command, and any other command
	 * returns null. Example: two objects with 2-byte tags and maximums 6 and 2 make a 12-char
	 * payload, so the length is "0006".
	 */
	protected String getConfigureDOLListCommand(Command command, List<Parameter> tagsList) {
		StringBuilder builder = new StringBuilder();
		StringBuilder payloadBuilder = new StringBuilder();
		String dolTag = "";
		builder.append("FF8107");
		for (Parameter parameter : tagsList) {
			payloadBuilder.append(parameter.getTagString());
			payloadBuilder.append(parameter.getMaxLength() > 255 ? "FF" : String.format("%02X", parameter.getMaxLength()));
		}

		switch (command) {
			case ConfigureAmountDOLData:
				dolTag = "00";
				break;
			case ConfigureOnlineDOLData:
				dolTag = "01";
				break;
			case ConfigureResponseDOLData:
				dolTag = "02";
				break;
			case ConfigureContactlessResponseDOLData:
				dolTag = "03";
				break;
			case ConfigureContactlessOnlineDOLData:
				dolTag = "04";
				break;
			default:
				return null;
		}
		builder.append(dolTag);
		builder.append(String.format("%04X", payloadBuilder.length() / 2));
		builder.append(payloadBuilder);
		builder.append("00");
		LogUtils.write(TAG, "getConfigureDOLListCommand::" + builder.toString());
		return builder.toString();
	}

	/**
	 * The cached answer is rebuilt with Command and ResponseCode Success each time.
	 */
	@Override
	public void getDeviceCapabilities(DeviceResponseHandler handler) {
		if (cachedCapabilitiesMap != null) {
			EnumMap<Parameter, Object> cachedResponseData = new EnumMap<Parameter, Object>(Parameter.class);
			cachedResponseData.put(Parameter.Command, Command.ReadCapabilities);
			cachedResponseData.put(Parameter.ResponseCode, ResponseCode.Success);
			cachedResponseData.putAll(cachedCapabilitiesMap);
			postResponseOnUiThread(handler, cachedResponseData);
		} else {
			String command = getReadCapabilitiesCommand();
			new CommandExecutor(Command.ReadCapabilities, command, mTimeout).execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
		}
	}

	/**
	 * Answered at once through handler.onResponse with NOT_SUPPORTED_BY_READER; the device is not
	 * asked.
	 */
	@Override
	public void getDeviceStatistics(DeviceResponseHandler handler) {
		EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
		responseData.put(Parameter.Command, Command.DeviceStatistics);
		responseData.put(Parameter.ResponseCode, ResponseCode.Error);
		responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
		handler.onResponse(responseData);
	}

	protected String getDeviceStatisticsCommand() {
		return "FF88010000";
	}

	/**
	 * Value 01 enables and 00 disables contactless.
	 */
	protected String getEnableContactlessCommand(boolean enable) {
		StringBuilder builder = new StringBuilder();
		builder.append("FF8802");
		String commandValue = enable ? "01" : "00";
		builder.append(commandValue);
		builder.append("00");
		return builder.toString();
	}

	protected String getEnableFirmwareUpdateCommand() {
		return "FF89020000";
	}

	/**
	 * The component type picks the selector byte in buildGetFirmwareCommand.
	 */
	@Override
	public void getFirmwareVersion(FirmwareComponentType componentType, DeviceResponseHandler handler) {
		String command = buildGetFirmwareCommand(componentType);
		CommandExecutor commandExecutor = new CommandExecutor(Command.GetFirmwareVersion, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	protected String getGenerateBeepCommand() {
		return "FF0A000000";
	}

	protected String getReadCapabilitiesCommand() {
		return "FF00020000";
	}

	protected String getReadMagStripeCommand() {
		return "FF03020003FFFF0000";
	}

	/**
	 * Reports STATE_IDLE regardless of the connection.
	 */
	@Override
	public DeviceStatus getStatus() {
		return DeviceStatus.STATE_IDLE;
	}

	/**
	 * Copies exactly length bytes from startOffset; a range past the end throws
	 * ArrayIndexOutOfBoundsException, which every caller in this class catches.
	 */
	protected String getStringFromByteArrayFromIndexWithLength(byte[] data, int startOffset, int length) {
		String readerVersion = "";
		byte[] tempArray = new byte[length];
		System.arraycopy(data, startOffset, tempArray, 0, length);
		try {
			readerVersion = new String(tempArray, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			readerVersion = "";
		}
		return readerVersion;
	}

	@Override
	public TransactionManager getTransactionManager() {
		return this;
	}

	/**
	 * Only marks the reader initialized, which allows responses and progress to be posted and a
	 * headset plug to open the device.
	 */
	@Override
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
		initialized = true;
		return true;
	}

	/**
	 * Calibration is stored first so later opens use it.
	 */
	@Override
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParameters) {
		this.calibrationParams = calibrationParameters;
		return initialize(context, deviceStatusHandler);
	}

	/**
	 * Reflects only the last open or close result, not a live link check.
	 */
	@Override
	public boolean isReady() {
		if (deviceStatus == OpenDeviceResult.OPEN_DEVICE_SUCCESS)
			return true;
		else
			return false;
	}

	/**
	 * keyType must be 0 or 1, the EMV, PIN and MAC keys must be non-empty, and type 1 also needs a
	 * PAN key; otherwise InvalidParameters is posted and nothing is sent.
	 */
	@Override
	public void loadSessionKey(Integer keyType, String EMVKey, String PINKey, String MACKey, String PANKey, String CVVKey, DeviceResponseHandler handler) {
		String command;
		if (TextUtils.isEmpty(EMVKey) || (1 < keyType || keyType < 0) || TextUtils.isEmpty(PINKey) || TextUtils.isEmpty(MACKey) || 1 == keyType && TextUtils.isEmpty(PANKey)) {
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			resultMap.put(Parameter.Command, Command.LoadSessionKey);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
			resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(handler, resultMap);
			return;
		}
		command = buildLoadSessionKeyCommand(keyType, EMVKey, PINKey, MACKey, PANKey, CVVKey);
		CommandExecutor commandExecutor = new CommandExecutor(Command.LoadSessionKey, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));

	}

	// close the device in TLV mode and open it again in HID mode
	protected void openUsbInHidMode() {

		mCommManager.closeDevice();
		LogUtils.write(TAG, "Close device in TLV mode");
		commChannel = CommunicationManagerBase.DeviceCommunicationChannel.USB_HID;
		mCommManager = CommunicationManagerBase.getInstance(commChannel, context);
		// A null listener makes onOpenFinished post status; for RP450c in HID mode it then
		// switches back to TLV unless a USB firmware update is running.
		OpenDeviceTask task = new OpenDeviceTask(null);
		task.execute();

	}


	/**
	 * Byte 0 selects the layout: 2 means a 41-byte block from offset 2 whose first 20 characters
	 * are the KSN, followed by the track length at byte 46 and the track from byte 47; 1 means the
	 * block is only a KSN. The copy happens before the check, so replies under 43 bytes throw and
	 * return an empty map.
	 */
	protected EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(final byte[] data) {
		EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);

		try {
			byte[] value = new byte[41];
			System.arraycopy(data, 2, value, 0, 41);

			if (data[0] == 2) {

				resultMap.put(Parameter.KSN, new String(value, "UTF-8").substring(0, 20));

				int size = data[46];
				int index = 47;

				// Check if an extended length is being used
				if ((size & 0x80) > 0) {
					// With the high bit set, the low seven bits count the length bytes starting at
					// 47, and the track follows them.
					int lengthOfLength = size & 0x7f;
					byte[] lengthBytes = new byte[lengthOfLength];
					System.arraycopy(data, 47, lengthBytes, 0, lengthOfLength);
					size = HexUtils.byteArrayToInt(lengthBytes);
					index = 47 + lengthOfLength;
				}

				//parse track data
				value = new byte[size];
				System.arraycopy(data, index, value, 0, size);
				resultMap.put(Parameter.EncryptedTrack, ByteUtils.toHexString(value));

			} else if (data[0] == 1) {
				// KSN-only reply: the whole 41-byte block, stripped to ASCII.
				resultMap.put(Parameter.KSN, stripNonAscii(new String(value, "UTF-8")));
			}
		} catch (Exception e) {
			LogUtils.write(TAG, e);
		}

		return resultMap;
	}

	/**
	 * Byte 0 must be 0; then comes track 1 with a two-byte length and each following track
	 * preceded by a 0 status byte and its own two-byte length. A non-zero status ends the chain
	 * early. Example: 00 00 02 21 22 gives Track1Data "4142". FormatID "97" and CardType are set
	 * even on error.
	 */
	protected EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] payload) {

		EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);

		try {
			int length = payload.length;
			if (payload[0] == 0) {
				/*Track 1 Data*/
				int len = (payload[1] & 0xFF) * 256 + (payload[2] & 0xFF);
				byte[] track1Data = new byte[len];
				for (int i = 0; i < len; i++) {
					// Track 1 bytes are shifted by 32.
					track1Data[i] = (byte) (payload[i + 3] + 32);
				}
				resultMap.put(Parameter.Track1Data, ByteUtils.toHexString(track1Data));

				/*Track 2 Data*/
				int currentIndex = len + 3;
				if (currentIndex < length && payload[currentIndex] == 0) {
					currentIndex++;
					len = ((payload[currentIndex] & 0xFF) * 256 + (payload[currentIndex + 1] & 0xFF));
					currentIndex = currentIndex + 2;
					byte[] track2Data = new byte[len];
					for (int i = 0; i < len; i++) {
						// Track 2 and 3 bytes are shifted by 48.
						track2Data[i] = (byte) (payload[currentIndex + i] + 48);
					}
					resultMap.put(Parameter.Track2Data, ByteUtils.toHexString(track2Data));

					/*Track 3 Data*/
					currentIndex = currentIndex + len;
					if (currentIndex < length && payload[currentIndex] == 0) {
						currentIndex++;
						len = ((payload[currentIndex] & 0xFF) * 256 + (payload[currentIndex + 1] & 0xFF));
						currentIndex = currentIndex + 2;
						byte[] track3Data = new byte[len];
						for (int i = 0; i < len; i++) {
							track3Data[i] = (byte) (payload[currentIndex + i] + 48);
						}
						resultMap.put(Parameter.Track3Data, ByteUtils.toHexString(track3Data));

						/*Virtual Track Data*/
						currentIndex = currentIndex + len;
						if (currentIndex < length && payload[currentIndex] == 0) {
							currentIndex++;
							len = ((payload[currentIndex] & 0xFF) * 256 + (payload[currentIndex + 1] & 0xFF));
							currentIndex = currentIndex + 2;
							byte[] VTrackData = new byte[len];
							// Virtual track bytes are copied unshifted.
							System.arraycopy(payload, currentIndex, VTrackData, 0, len);
							resultMap.put(Parameter.VirtualTrackData, ByteUtils.toHexString(VTrackData));
						}
					}
				}
			} else {
				// A non-zero status byte means no tracks were read.
				resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
				resultMap.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
			}

			resultMap.put(Parameter.FormatID, "97");
			resultMap.put(Parameter.CardType, CardType.MagneticStripe);
			applyTrackData(resultMap);
		} catch (Exception e) {
			LogUtils.write(TAG, e);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
		}

		return resultMap;
	}

	/**
	 * Caches are cleared first so a reconnected reader is asked again; the error text, if any,
	 * follows the connected or disconnected call.
	 */
	protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler handler, boolean connected, String errorMessage) {
		clearCachedResponses();
		if (connected)
			handler.onConnected();
		else
			handler.onDisconnected();

		if (errorMessage != null)
			handler.onError(errorMessage);
	}

	/**
	 * On USB channels with an internal handler, status goes there directly and the caller's
	 * handler is skipped; otherwise it goes to the given handler, on the UI thread when the API
	 * requires it.
	 */
	protected void postDeviceStatusOnUiThread(final DeviceStatusHandler statusHandler, final boolean connected, final String errorMessage) {
		if ((commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV
				|| commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID)
				&& usbInternalDeviceStatusHandler != null) {
			postDeviceStatusOnStatusHandler(usbInternalDeviceStatusHandler, connected, errorMessage);
			return;
		}

		if (statusHandler == null) {
			LogUtils.write(TAG, "null status handler cannot post status::" + connected + "::error::" + errorMessage);
			return;
		}

		/*
		 * If the status has to be posted on the UI thread, post it from
		 * within a Runnable. Otherwise post it directly.
		 */
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {
				@Override
				public void run() {
					postDeviceStatusOnStatusHandler(statusHandler, connected, errorMessage);
				}
			});
		} else {
			postDeviceStatusOnStatusHandler(statusHandler, connected, errorMessage);
		}
	}

	/**
	 * Dropped when the handler is null or the reader is not initialized, so responses arriving
	 * after release() are lost.
	 */
	protected void postResponseOnUiThread(final DeviceResponseHandler handler, final EnumMap<Parameter, Object> data) {
		if (handler == null)
			return;

		if (!initialized) {
			return;
		}

		/*
		 * If the response has to be posted on the UI thread, post it from
		 * within a Runnable. Otherwise post it directly to the attached
		 * response handler.
		 */
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {
				@Override
				public void run() {
					handler.onResponse(data);
				}
			});
		} else {
			handler.onResponse(data);
		}
	}

	/**
	 * Calls exactly one of the three callbacks, then clears the callback so only the first result
	 * reaches it.
	 */
	protected void postTurnOnDeviceStatus(boolean supported, boolean isTurnedOn, String errorMessage) {
		if (!supported) {
			turnOnCallback.notSupported();
		} else if (isTurnedOn) {
			turnOnCallback.success();
		} else {
			turnOnCallback.failed(errorMessage);
		}

		turnOnCallback = null;
	}

	/**
	 * Logs and returns when the callback was already used or never set.
	 */
	protected void postTurnOnDeviceStatusOnUiThread(final boolean supported, final boolean isTurnedOn, final String errorMessage) {
		if (turnOnCallback == null) {
			LogUtils.write(TAG, "null turnOnDeviceCallback cannot post status::" + turnOnCallback + "::error::" + errorMessage);
			return;
		}

		/*
		 * If the status has to be posted on the UI thread, post it from
		 * within a Runnable. Otherwise post it directly.
		 */
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {
				@Override
				public void run() {
					postTurnOnDeviceStatus(supported, isTurnedOn, errorMessage);
				}
			});
		} else {
			postTurnOnDeviceStatus(supported, isTurnedOn, errorMessage);
		}
	}


	/**
	 * Raises the music stream one step per missing step, e.g. max 15 and volume 10 give five
	 * raises.
	 */
	protected void raiseVolume() {

		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int vol = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

		for (int i = 0; i < (max - vol); i++) {
			manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
		}
	}

	/**
	 * Needs RKI support; the reply is parsed by parseCertificateFilesVersion.
	 */
	@Override
	public void readCertificateFilesVersion(DeviceResponseHandler handler) {

		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, handler);
			return;
		}
		String command = readCertificateFilesVersionCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.ReadCertificateFilesVersion, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Needs RKI support; the reply bytes are wrapped in a KeyMappingInfo.
	 */
	@Override
	public void readKeyMappingInfo(DeviceResponseHandler handler) {
		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.ReadKeyMappingInfo, handler);
			return;
		}

		String readKeyMappingInfoCommand = readKeyMappingInfoCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.ReadKeyMappingInfo, readKeyMappingInfoCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * The cached answer is reused until the next status change or release.
	 */
	@Override
	public void readVersion(DeviceResponseHandler handler) {
		if (cachedVersionMap != null) {
			EnumMap<Parameter, Object> cachedResponseData = new EnumMap<Parameter, Object>(Parameter.class);
			cachedResponseData.put(Parameter.Command, Command.ReadVersion);
			cachedResponseData.put(Parameter.ResponseCode, ResponseCode.Success);
			cachedResponseData.putAll(cachedVersionMap);
			postResponseOnUiThread(handler, cachedResponseData);
		} else {
			String command = readVersionCommand();
			new CommandExecutor(Command.ReadVersion, command, mTimeout).execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
		}
	}

	@Override
	public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
		currentDeviceStatusHandler = deviceStatusHandler;
	}

	/**
	 * The handler is stored before release() so onCloseFinished can call it.
	 */
	@Override
	public void release(ReleaseHandler handler) {
		releaseHandler = handler;
		release();
	}

	/**
	 * Saves the status handler for the close task, starts the close and resets channel,
	 * calibration, KSN pair, initialized flag and caches. The close runs later, so this returns
	 * before the device is closed.
	 */
	@Override
	public boolean release() {
		LogUtils.write(TAG, "release::setting status handler to null");
		internalStatusHandler = currentDeviceStatusHandler;
		currentDeviceStatusHandler = null;
		// A close already running is reused, and no error text is passed.
		startCloseDeviceTask(null);

		commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
		calibrationParams = null;
		lastKsnTrackPair = null;
		initialized = false;
		clearCachedResponses();
		return true;
	}

	/**
	 * Pairing is reported as unsupported on this reader.
	 */
	@Override
	public void requestPairing(AudioJackPairingListener pairingListener) {
		pairingListener.onPairNotSupported();
	}

	@Override
	public void requestPairing(AudioJackPairingListenerWithDevice listener) {
		listener.onPairNotSupported();
	}


	/**
	 * Sends one fixed reset frame; nothing on this side is cleared.
	 */
	@Override
	public void resetDevice(DeviceResponseHandler handler) {
		String resetDeviceCommand = resetDeviceCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.ResetDevice, resetDeviceCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * The reply is stored as hex under KSN without further parsing.
	 */
	@Override
	public void retrieveKSN(DeviceResponseHandler handler) {
		String command = retrieveKsnCommand();
		CommandExecutor commandExecutor = new CommandExecutor(Command.RetrieveKSN, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * The key's RID and index identify which key to remove.
	 */
	@Override
	public void revokePublicKey(PublicKey key, DeviceResponseHandler handler) {
		String revokeKeyCommand = buildRevokeKeyCommand(key);
		CommandExecutor commandExecutor = new CommandExecutor(Command.RevokePublicKey, revokeKeyCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Missing mandatory parameters are reported without sending anything; otherwise the command
	 * picks its builder. Commands not handled in the switch send nothing and post nothing.
	 */
	@Override
	public void sendCommand(Map<Parameter, Object> parameterMap, DeviceResponseHandler handler) {
		LogUtils.write(TAG, "sendCommand");
		Parameter missingParameter = CommandParameterRules.findMissingParameter(parameterMap);
		Command command = (Command) parameterMap.get(Parameter.Command);
		EnumMap<Parameter, Object> responseData;
		if (missingParameter != null) {
			responseData = new EnumMap<Parameter, Object>(Parameter.class);
			responseData.put(Parameter.Command, command);
			responseData.put(Parameter.ResponseCode, ResponseCode.Error);
			responseData.put(Parameter.ErrorCode, ErrorCode.MISSING_MANDATORY_PARAMETERS);
			responseData.put(Parameter.ErrorDetails, "Missing mandatory paramerter " + missingParameter.toString());
			postResponseOnUiThread(handler, responseData);
		} else {
			String commandString;
			CommandExecutor commandExecutor;
			switch (command) {
				case EMVStartTransaction:
					// The new transaction can be cancelled until a card event arrives, and the
					// previous KSN pair must not be reused.
					canCallCancelWait = true;
					lastKsnTrackPair = null;

					commandString = buildEmvTransactionCommand(parameterMap);
					commandExecutor = new CommandExecutor(command, commandString, mTimeout);
					commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
					break;

				case EMVTransactionData:

					commandString = buildEmvTransactionCommand(parameterMap);
					commandExecutor = new CommandExecutor(command, commandString, mTimeout);
					commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
					break;

				case EMVCompleteTransaction:

					commandString = buildEmvTransactionCommand(parameterMap);
					commandExecutor = new CommandExecutor(command, commandString, mTimeout);
					commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
					break;

				case EMVTransactionStop:
					// Stopping drops any deferred RP350x reply so it cannot be replayed.
					if (this.getType() == DeviceType.RP350x && cachedRawResponse != null) {
						cachedRawResponse = null;
						pendingAid = null; //We will reset the state of emv on stop transaction.
					}
					commandString = buildEmvStopCommand(parameterMap);
					commandExecutor = new CommandExecutor(command, commandString, mTimeout);
					commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
					break;

				case EMVFinalApplicationSelection:
					// Replays the held start-transaction reply as the result of selecting the
					// pending AID; the reader is not asked.
					if (this.getType() == DeviceType.RP350x && cachedRawResponse != null) {
						if (parameterMap.containsKey(Parameter.ApplicationIdentifier)) {
							// the pending AID was selected: replay the cached response
							if (parameterMap.get(Parameter.ApplicationIdentifier).toString().equals(pendingAid)) {
								// The replay goes through a fresh adapter, so the usual progress
								// and response callbacks fire in order.
								ResponseHandlerAdapter handlerAdapter = new ResponseHandlerAdapter(handler);
								handlerAdapter.onCaseSent(command, (String) null);
								handlerAdapter.onProgress(Command.EMVFinalApplicationSelection,
										ProgressMessage.ApplicationSelectionCompleted,
										"C002");
								handlerAdapter.onSuccess(Command.EMVFinalApplicationSelection, cachedRawResponse);
								cachedRawResponse = null;
								pendingAid = null;
								break;
							}
						}
					}
					// Any other AID, or no deferred reply, goes to the reader as a select command.
					commandString = buildSelectAidCommand(parameterMap);
					commandExecutor = new CommandExecutor(command, commandString, mTimeout);
					commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
					break;

			}
		}
	}


	/**
	 * The reply is returned as hex, with a status suffix added by the adapter.
	 */
	@Override
	public void sendRawcommand(String command, DeviceResponseHandler handler) {
		CommandExecutor commandExecutor = new CommandExecutor(Command.RawCommand, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * The expected list is set first; it is the same list object that is then encoded, so the
	 * entries it removes are not sent either.
	 */
	@Override
	public void setAmountDOL(List<Parameter> amountDOL, DeviceResponseHandler handler) {
		setExpectedAmountDOL(amountDOL);
		String command = getConfigureDOLListCommand(Command.ConfigureAmountDOLData, amountDOL);
		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureAmountDOLData, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Applies to commands created after the call.
	 */
	@Override
	public void setCommandTimeout(Integer timeout) {
		this.mTimeout = timeout;
	}

	/**
	 * Needs NFC support; the list also becomes the parsing order for contactless online replies.
	 */
	@Override
	public void setContactlessOnlineDOL(List<Parameter> contactlessOnlineDOLData, DeviceResponseHandler handler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, handler);
			return;
		}
		setExpectedContactlessOnlineDOL(contactlessOnlineDOLData);
		String command = getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, contactlessOnlineDOLData);
		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureContactlessOnlineDOLData, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	@Override
	public void setContactlessResponseDOL(List<Parameter> contactlessResponseDOLData, DeviceResponseHandler handler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, handler);
			return;
		}
		setExpectedContactlessResponseDOL(contactlessResponseDOLData);
		String command = getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, contactlessResponseDOLData);
		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureContactlessResponseDOLData, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Accepts 0..1800 only; values above 255 go out as two bytes.
	 */
	@Override
	public void setEnergySaverModeTime(Integer energySaverModeTime, DeviceResponseHandler handler) {

		if (energySaverModeTime < 0 || energySaverModeTime > 1800) {
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			resultMap.put(Parameter.Command, Command.EnergySaverModeTime);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
			resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(handler, resultMap);
			return;
		}

		String command = buildSetValueCommand(energySaverModeTime);
		CommandExecutor commandExecutor = new CommandExecutor(Command.EnergySaverModeTime, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Keeps the caller's list itself and removes KSN and EncryptedTrack from it in place.
	 */
	@Override
	public void setExpectedAmountDOL(List<Parameter> expectedAmountDOL) {
		this.amountDOL = expectedAmountDOL;
		amountDOL.remove(Parameter.KSN);
		amountDOL.remove(Parameter.EncryptedTrack);
	}

	@Override
	public void setExpectedContactlessOnlineDOL(List<Parameter> expectedContactlessOnlineDOL) {
		this.contactlessOnlineDOL = expectedContactlessOnlineDOL;
		contactlessOnlineDOL.remove(Parameter.KSN);
		contactlessOnlineDOL.remove(Parameter.EncryptedTrack);
	}

	@Override
	public void setExpectedContactlessResponseDOL(List<Parameter> expectedContactlessResponseDOL) {

		this.contactlessResponseDOL = expectedContactlessResponseDOL;
		contactlessResponseDOL.remove(Parameter.KSN);
		contactlessResponseDOL.remove(Parameter.EncryptedTrack);
	}

	/**
	 * On RP350x KSN and EncryptedTrack end up last exactly once, matching the reply layout that
	 * hasRequiredKsnAndTrack tolerates when it breaks off.
	 */
	@Override
	public void setExpectedOnlineDOL(List<Parameter> expectedOnlineDOL) {
		this.onlineDOL = expectedOnlineDOL;
		onlineDOL.remove(Parameter.KSN);
		onlineDOL.remove(Parameter.EncryptedTrack);
		// RP350x always expects KSN and EncryptedTrack at the end of the list
		if (DeviceType.RP350x == this.getType()) {
			onlineDOL.add(Parameter.KSN);
			onlineDOL.add(Parameter.EncryptedTrack);
		}
	}

	/**
	 * Same handling as setExpectedOnlineDOL for the response DOL.
	 */
	@Override
	public void setExpectedResponseDOL(List<Parameter> expectedResponseDOL) {
		this.responseDOL = expectedResponseDOL;
		responseDOL.remove(Parameter.KSN);
		responseDOL.remove(Parameter.EncryptedTrack);

		if (DeviceType.RP350x == this.getType()) {
			responseDOL.add(Parameter.KSN);
			responseDOL.add(Parameter.EncryptedTrack);
		}
	}

	/**
	 * A version over ten characters is rejected because the frame has a fixed ten-byte field.
	 */
	@Override
	public void setFirmwareVersion(FirmwareComponentType componentType, String firmwareVersion, DeviceResponseHandler handler) {

		if (firmwareVersion != null && firmwareVersion.length() > 10) {
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			resultMap.put(Parameter.Command, Command.SetFirmwareVersion);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
			resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(handler, resultMap);
			return;
		}
		String command = buildSetFirmwareCommand(componentType, firmwareVersion);
		CommandExecutor commandExecutor = new CommandExecutor(Command.SetFirmwareVersion, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	protected void setLastSuccessfulInteractionTimestamp() {
		lastInteractionNanos = System.nanoTime();
	}

	/**
	 * Because setExpectedOnlineDOL edits this same list, on RP350x the frame sent also lists KSN
	 * and EncryptedTrack last.
	 */
	@Override
	public void setOnlineDOL(List<Parameter> onlineDOLData, DeviceResponseHandler handler) {
		setExpectedOnlineDOL(onlineDOLData);
		String command = getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, onlineDOLData);
		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureOnlineDOLData, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	@Override
	public void setResponseDOL(List<Parameter> responseDOLData, DeviceResponseHandler handler) {
		setExpectedResponseDOL(responseDOLData);
		String command = getConfigureDOLListCommand(Command.ConfigureResponseDOLData, responseDOLData);
		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureResponseDOLData, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Only 0..255 fits the one-byte value.
	 */
	@Override
	public void setShutDownModeTime(Integer shutDownModeTime, DeviceResponseHandler handler) {

		if (shutDownModeTime < 0 || shutDownModeTime > 255) {
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			resultMap.put(Parameter.Command, Command.ShutDownModeTime);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
			resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(handler, resultMap);
			return;
		}
		String command = buildShutDownCommand(shutDownModeTime);
		CommandExecutor commandExecutor = new CommandExecutor(Command.ShutDownModeTime, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Sends a fixed option frame with no parameters from the caller.
	 */
	@Override
	public void setUserInterfaceOptions(DeviceResponseHandler handler) {
		String command = "FF81060000063A980000000100";
		CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureUserInterfaceOptions, command, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * The idle time is given in seconds and sent in milliseconds in two bytes, so at most 65 s.
	 * userSelection must be 0 or 1, and a language code is required. Example: 30 s, card entry
	 * mode 07 and selection 01 give "7530", the language hex, "07" and "01".
	 */
	@Override
	public void setUserInterfaceOptions(Integer idleTimeInterval, LanguageCode languageCode, Byte cardEntryMode, Byte userSelection, DeviceResponseHandler handler) {

		boolean isInvalidRequest = idleTimeInterval * 1000 > 65535 || languageCode == null || (userSelection != 0x00 && userSelection != 0x01);

		if (isInvalidRequest) {
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			resultMap.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
			resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(handler, resultMap);
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("FF810600");
			String payLoadData = String.format("%04X%s%02X%02X", idleTimeInterval * 1000,
					languageCode.getISO689CodeInHex(), cardEntryMode, userSelection);
			builder.append(String.format("%04X%s00", payLoadData.length() / 2, payLoadData));

			CommandExecutor commandExecutor = new CommandExecutor(Command.ConfigureUserInterfaceOptions, builder.toString(), mTimeout);
			commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
		}
	}

	/**
	 * The limit is 170 000 000 000 ns; every reply, error and successful open refreshes the
	 * timestamp, so only a longer idle spell makes the executor set the connection up again.
	 */
	protected boolean shouldSetupConnection() {
		// set the connection up again once 170 seconds have passed since the last interaction
		return (System.nanoTime() - lastInteractionNanos) > 170000000000L;
	}

	/**
	 * Calibration uses its own audio-jack manager, and the listener gets results mapped by
	 * CalibrationCallbackAdapter.
	 */
	@Override
	public void startCalibration(Context context, CalibrationListener listener) {
		CommunicationManagerBase audioJackManager = CommunicationManagerBase
				.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context.getApplicationContext());
		audioJackManager.calibrateCommParameter("", new CalibrationCallbackAdapter(listener));
	}

	/**
	 * An AsyncTask runs only once, so a new task is made when none exists or the last one
	 * finished; while one is running the call does nothing and its message is dropped.
	 */
	protected void startCloseDeviceTask(final String message) {
		if (closeDeviceTask == null || closeDeviceTask.getStatus() == AsyncTask.Status.FINISHED)
			closeDeviceTask = new CloseDeviceTask(message);

		if (closeDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
			LogUtils.write(TAG, "CloseDeviceTask started");
			closeDeviceTask.execute();
		} else {
			LogUtils.write(TAG, "CloseDeviceTask is already running");
		}
	}

	/**
	 * Same reuse rule as startCloseDeviceTask; a running open keeps its original listener.
	 */
	protected void startOpenDeviceTask(final OpenResultListener listener) {
		if (openDeviceTask == null || openDeviceTask.getStatus() == AsyncTask.Status.FINISHED)
			openDeviceTask = new OpenDeviceTask(listener);

		if (openDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
			LogUtils.write(TAG, "OpenDeviceTask started");
			openDeviceTask.execute();
		} else {
			LogUtils.write(TAG, "OpenDeviceTask is already running");
		}
	}

	/**
	 * Same reuse rule; while an injection runs, a second request is ignored and its handler never
	 * answered.
	 */
	protected void startTriggerRkiTask(String rkiKeys, final DeviceResponseHandler handler) {
		if (rkiTask == null || rkiTask.getStatus() == AsyncTask.Status.FINISHED)
			rkiTask = new RkiTask(rkiKeys, handler);

		if (rkiTask.getStatus() == AsyncTask.Status.PENDING) {
			LogUtils.write(TAG, "CloseDeviceTask started");
			rkiTask.execute();
		} else {
			LogUtils.write(TAG, "CloseDeviceTask is already running");
		}
	}

	/**
	 * Stops calibration on the audio-jack manager.
	 */
	@Override
	public void stopCalibration(Context context) {
		CommunicationManagerBase audioJackManager = CommunicationManagerBase
				.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context.getApplicationContext());
		audioJackManager.stopCalibrate();
	}

	/**
	 * Same as cancelLastCommand.
	 */
	@Override
	public void stopWaitingForMagneticCardSwipe() {
		cancelWait();
	}

	/**
	 * The set is copied into a list in its iteration order; the first batch goes now and the rest
	 * from onSuccess.
	 */
	@Override
	public void submitAIDList(final Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
		pendingAids = new ArrayList<ApplicationIdentifier>(aids);
		sendAidBatch(Command.SubmitAIDsList, handler);
	}

	/**
	 * TLV AIDs go out ten per command.
	 */
	@Override
	public void submitAIDWithTLVDataList(final Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
		pendingAids = new ArrayList<ApplicationIdentifier>(aids);
		sendAidBatch(Command.SubmitAIDsWithTLVDataList, handler);
	}

	/**
	 * Contactless AIDs go out five per command.
	 */
	@Override
	public void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
		pendingAids = new ArrayList<ApplicationIdentifier>(aids);
		sendAidBatch(Command.SubmitContactlessAIDsList, handler);
	}

	/**
	 * The key's formatted string is sent as the payload.
	 */
	@Override
	public void submitPublicKey(PublicKey key, DeviceResponseHandler handler) {
		String submitPublicKeyCommand = buildSubmitPublicKeyCommand(key);
		CommandExecutor commandExecutor = new CommandExecutor(Command.SubmitPublicKey, submitPublicKeyCommand, mTimeout);
		commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * Subclasses declare which interfaces and features their model has; the NFC and RKI checks
	 * gate requests in this class.
	 */
	protected abstract boolean supportsAudioJackInterface();

	protected abstract boolean supportsBluetoothInterface();

	protected abstract boolean supportsNFC();

	protected abstract boolean supportsRKI();

	protected abstract boolean supportsUSBInterface();

	/**
	 * Needs RKI support and a prior successful enableRkiMode; the injection then runs in RkiTask
	 * on mCommManager.
	 */
	@Override
	public void triggerRki(String rkiKeys, DeviceResponseHandler handler) {
		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.TriggerRki, handler);
			return;
		}
		if (isRkiModeEnabled)
			startTriggerRkiTask(rkiKeys, handler);
		else {
			EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
			responseData.put(Parameter.Command, Command.TriggerRki);
			responseData.put(Parameter.ResponseCode, ResponseCode.Error);
			responseData.put(Parameter.ErrorCode, ErrorCode.RkiModeNotEnabled);
			postResponseOnUiThread(handler, responseData);
		}
	}

	/**
	 * Only RP450c is supported, and only with a wired headset present; the open runs on its own
	 * manager and reports through TurnOnCallback and TurnOnTask.
	 */
	@Override
	public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback callback) {
		this.turnOnCallback = callback;
		DeviceType deviceType = getType();
		if (DeviceType.RP450c != deviceType) {
			postTurnOnDeviceStatusOnUiThread(false, false, null);
			return;
		}

		// The headset check uses the AudioManager, not the headsetPlugged flag.
		boolean headsetConnected = isHeadsetConnected(context);
		if (!headsetConnected) {
			postTurnOnDeviceStatusOnUiThread(true, false, "No audiojack device detected");
			return;
		}

		turnOnCommManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
		TurnOnCallback turnOn = new TurnOnCallback();
		new TurnOnTask(turnOnCommManager, turnOn).execute();
	}

	/**
	 * Answered at once through handler.onResponse with NOT_SUPPORTED_BY_READER.
	 */
	@Override
	public void updateFirmware(String firmwareZipPath, DeviceResponseHandler handler) {
		EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
		responseData.put(Parameter.Command, Command.UpdateFirmware);
		responseData.put(Parameter.ResponseCode, ResponseCode.Error);
		responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
		handler.onResponse(responseData);
	}

	/**
	 * Null or more than 65 s, the most that fits in two bytes of milliseconds, is rejected.
	 * Example: 30 becomes 30000 and "FF01020002753000".
	 */
	@Override
	public void waitForCardRemoval(Integer waitTimeout, DeviceResponseHandler handler) {
		if (waitTimeout == null || waitTimeout * 1000 > 65535) {
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			resultMap.put(Parameter.Command, Command.WaitForCardRemoval);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
			resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(handler, resultMap);
		} else {
			String command = buildWaitRemovalCommand(waitTimeout * 1000);
			// This executor gets waitTimeout instead of mTimeout.
			CommandExecutor commandExecutor = new CommandExecutor(Command.WaitForCardRemoval, command, waitTimeout);
			commandExecutor.execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
		}
	}

	/**
	 * Allows cancelWait until a swipe is detected; the reply is parsed as tracks and followed by
	 * an encrypted-data-status request.
	 */
	@Override
	public void waitForMagneticCardSwipe(DeviceResponseHandler handler) {
		LogUtils.write(TAG, "startMagStripeTransaction");
		canCallCancelWait = true;
		String command = getReadMagStripeCommand();
		new CommandExecutor(Command.WaitForMagneticCardSwipe, command, mTimeout).execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
	}

	/**
	 * When given to OpenDeviceTask, receives the open result instead of the status handler being
	 * notified.
	 */
	interface OpenResultListener {
		void onResult(OpenDeviceResult result);
	}

	/**
	 * Forwards calibration progress and information unchanged.
	 */
	private static class CalibrationCallbackAdapter implements CalibrateParamCallback {

		private final CalibrationListener listener;

		CalibrationCallbackAdapter(final CalibrationListener listener) {
			this.listener = listener;
		}

		/**
		 * -2 maps to Interrupted, 0 to Succeeded, and -1 or any other code to Failed.
		 */
		private CalibrationResult mapResult(int result) {
			switch (result) {
				case -2:
					return CalibrationResult.Interrupted;
				case -1:
					return CalibrationResult.Failed;
				case 0:
					return CalibrationResult.Succeeded;
			}
			return CalibrationResult.Failed;
		}

		@Override
		public void onComplete(int result, CommParameter commParameter) {
			listener.onComplete(mapResult(result), new CalibrationParameters(commParameter));
		}

		@Override
		public void onInformation(String info) {
			listener.onInformation(info);
		}

		@Override
		public void onProgress(double progress) {
			listener.onProgress(progress);
		}
	}

	/**
	 * Closes on a background thread, then reports the disconnection on the main thread and
	 * finishes any pending release.
	 */
	private class CloseDeviceTask extends AsyncTask<Void, Void, Boolean> {
		private String closeReason = null;

		private CloseDeviceTask(final String message) {
			closeReason = message;
		}

		protected Boolean closeDeviceInBackground(Void... voids) {
			closeDeviceInternal();

			// On the audio jack, closeDeviceInternal kept the manager so the audio resource can be
			// released here.
			if (getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
				closeAudioJackResource();

			}
			// Marks the reader not ready, whatever happened during the close.
			deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
			LogUtils.write(TAG, "CloseDeviceTask::doInBackground::deviceStatus::" + deviceStatus);

			return true;
		}

		@SuppressLint("NewApi")
		public void execute() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		/**
		 * Prefers the registered handler, else the one saved by release(). The error text is
		 * passed only while headsetPlugged is true.
		 */
		protected void onCloseFinished(Boolean result) {
			LogUtils.write(TAG, "CloseDeviceTask::onPostExecute::isHeadsetPluggedIn::" + headsetPlugged);

			if (currentDeviceStatusHandler != null) {
				postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, headsetPlugged ? closeReason : null);

				// After an error close on the audio jack the reader is marked initialized again,
				// so a later plug event can reopen it.
				if (closeReason != null && getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
					initialize(context, currentDeviceStatusHandler);
			} else if (internalStatusHandler != null) {

				LogUtils.write(TAG, "CloseDeviceTask::onPostExecute::posting status on internal release handler");
				postDeviceStatusOnUiThread(internalStatusHandler, false, headsetPlugged ? closeReason : null);

				internalStatusHandler = null;
			}

			// Signals the end of release(handler) after status was posted.
			if (releaseHandler != null) {
				releaseHandler.done();
				releaseHandler = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return closeDeviceInBackground(voids);
		}

		@Override
		protected void onPostExecute(Boolean bool) {
			onCloseFinished(bool);
		}
	}

	/**
	 * Listens on the main connection; only errors change state, by closing the device.
	 */
	private class ConnectionHandler implements CommunicationCallBack {
		@Override
		public void onError(int errorCode, String message) {
			// Every reported error starts the close task with its message.
			LogUtils.write(TAG, "LandiReaderConnectionHandler::onError::" + ErrorCode.getEnum(errorCode) + "::message::" + message);
			startCloseDeviceTask(message);
		}

		@Override
		public void onProgress(byte[] message) {
			String hexString = ByteUtils.toHexString(message);
			LogUtils.write(TAG, "LandiReaderConnectionHandler::onProgress::" + hexString);
		}

		/**
		 * Any received frame counts as an interaction for shouldSetupConnection.
		 */
		@Override
		public void onReceive(byte[] message) {
			LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::");
			setLastSuccessfulInteractionTimestamp();
			try {
				ReceivedFrame frame = new ReceivedFrame(message);
				if (frame.isSuccess()) {
					LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + frame.getResponse());
				} else {
					LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + frame.getErrorMessage());
				}
			} catch (Exception e) {
				LogUtils.write(TAG, e);
			}
		}

		@Override
		public void onSendOK() {
			LogUtils.write(TAG, "LandiReaderConnectionHandler::onSendOK::");
		}

		@Override
		public void onTimeout() {
			LogUtils.write(TAG, "LandiReaderConnectionHandler::onTimeout::");
		}
	}

	/**
	 * Opens mCommManager in the background, then either calls the listener or posts status,
	 * applying the RP450c HID-to-TLV step.
	 */
	private class OpenDeviceTask extends AsyncTask<Void, Void, Integer> {

		private final OpenResultListener listener;

		private OpenDeviceTask(OpenResultListener listener) {
			this.listener = listener;
		}

		protected Integer openInBackground(Void... voids) {
			return openDeviceOnCommManager();
		}

		@SuppressLint("NewApi")
		public void execute() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		/**
		 * With a listener, only deviceStatus is updated and no status is posted.
		 */
		protected void onOpenFinished(Integer result) {
			deviceStatus = OpenDeviceResult.fromCode(result);
			LogUtils.write(TAG, "OpenDeviceTask:onPostExecute::deviceStatus::" + deviceStatus.toString());
			if (listener != null) {
				listener.onResult(deviceStatus);
				return;
			}

			boolean isConnected = false;
			String errorText = null;

			switch (deviceStatus) {
				case OPEN_DEVICE_SUCCESS:
					setLastSuccessfulInteractionTimestamp();
					isConnected = true;

					//if device is RP450c & conn type is USB_HID open again in USB_TLV mode
					if (LandiReader.this.getType() == DeviceType.RP450c && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
						LogUtils.write(TAG, "Open device in HID mode::success");
						if (!isUpdatingFirmwareViaUsb) {
							// A fixed frame sent once after opening in HID mode, skipped during a
							// USB firmware update.
							List<Byte> list = ByteUtils.hexToByteList("F6000A8044DD5AA500FF0000001903");
							mCommManager.exchangeData(list, 10 * 1000);
							LogUtils.write(TAG, "Sent boot command to force the reader to enter the user mode");
						}

					} else if (LandiReader.this.getType() == DeviceType.RP450c && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV)
						LogUtils.write(TAG, "Open device in TLV mode::success");

					break;
				default:
					errorText = "Landi OpenDevice Error::" + deviceStatus.toString();

			}

			// After an RP450c HID open, status is not posted; the TLV reopen that follows reports
			// it.
			if (LandiReader.this.getType() == DeviceType.RP450c && commChannel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID && !isUpdatingFirmwareViaUsb) {
				switchHidToTlvMode();
			} else {
				postDeviceStatusOnUiThread(currentDeviceStatusHandler, isConnected, errorText);
			}

		}

		@Override
		protected Integer doInBackground(Void... voids) {
			return openInBackground(voids);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onOpenFinished(result);
		}
	}

	/**
	 * Bridges CommandExecutor callbacks to the app's handler for one command. It may chain
	 * follow-ups through new adapters and sets handler to null after its final post.
	 */
	class ResponseHandlerAdapter implements ResponseCallback {
		private final Command command;
		private DeviceResponseHandler handler;
		/**
		 * Set only for an EncryptedDataStatus follow-up: the original command's parsed data,
		 * merged into the final response.
		 */
		private EnumMap<Parameter, Object> pendingParams = null;

		ResponseHandlerAdapter(DeviceResponseHandler handler) {
			this(null, null, handler);
		}

		private ResponseHandlerAdapter(Command command, EnumMap<Parameter, Object> pendingParams, DeviceResponseHandler handler) {
			this.handler = handler;
			this.command = command;
			this.pendingParams = pendingParams;
		}

		/**
		 * A reply with a KSN is cached and posted. Without one, the last cached pair is added, or,
		 * if there is none yet, an EncryptedDataStatus request is chained to fetch it.
		 */
		private void handleEncryptedStatus(Command command, EnumMap<Parameter, Object> resultMap) {
			if (hasKsn(resultMap)) {
				lastKsnTrackPair = makeKsnTrackPair(resultMap);
				if (lastKsnTrackPair.hasEncryptedTrack()) {
					packEncryptedTrack(resultMap);
				}

				postResponseOnUiThread(handler, resultMap);
				handler = null;
			} else if (lastKsnTrackPair != null) {
				resultMap.put(Parameter.KSN, lastKsnTrackPair.getKsn());

				if (lastKsnTrackPair.hasEncryptedTrack()) {
					resultMap.put(Parameter.EncryptedTrack, lastKsnTrackPair.getEncryptedTrack());
					packEncryptedTrack(resultMap);
				}

				postResponseOnUiThread(handler, resultMap);
				handler = null;
			} else {
				// This adapter keeps its handler; the follow-up adapter posts the response.
				sendEncryptedDataStatus(command, resultMap, handler);
			}
		}

		/**
		 * Cancelled commands are posted as they are; other errors still fetch the encrypted status
		 * so the response can carry a KSN.
		 */
		private void handleErrorRetry(EnumMap<Parameter, Object> resultMap, ErrorCode errorCode, String message, Command command) {
			// a command cancelled by cancelWait is reported without a retry
			if (errorCode == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand) {
				postResponseOnUiThread(handler, resultMap);
				handler = null;
			} else {
				sendEncryptedDataStatus(command, resultMap, handler);
			}
		}

		/**
		 * Builds an error map, then branches on the command: some errors post at once, and EMV and
		 * swipe errors still parse the data and may chain the encrypted status.
		 */
		@Override
		public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
			// Only the expected cancel-failed error is dropped; any other error is handled
			// normally.
			if (isCancellingLastCommand) {
				if (errorCode == ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand) {
					isCancellingLastCommand = false;
					LogUtils.write(TAG, "Ignoring cancelWait error::" + errorCode);
					return;
				}
			}

			if (LogUtils.isEnabled()) {
				if (data != null && data.length > 0) {
					LogUtils.write(TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::"
							+ errorCode + "::message::" + message + "::response::" + ByteUtils.toHexString(data));
				} else {
					LogUtils.write(TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::"
							+ errorCode + "::message::" + message);
				}
			}
			// Any error ends cancellability and any automatic AID selection.
			canCallCancelWait = false;
			if (command == Command.EMVFinalApplicationSelection)
				awaitingAidSelection = false;
			setLastSuccessfulInteractionTimestamp();


            /*
             * We use the same handler for kicking off command execution and
             * also for posting responses back. If this setup seems confusing,
             * take a look at the method handleEncryptedStatus to see why
             * this was done.
             */
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			// An error on the follow-up keeps the original command and its data, without an error
			// code, and reaches the generic post below.
			if (Command.EncryptedDataStatus == command && pendingParams != null) {
				// Its possible that we are getting error on
				//encrypted data status on a pending command.
				// Lets deal with it
				resultMap.put(Parameter.Command, this.command);
				resultMap.putAll(pendingParams);
			}
			// Error fields are added only for the original command.
			if (Command.EncryptedDataStatus != command) {  // Lets respect previous response if there are any while sending encrypted data status command
				resultMap.put(Parameter.Command, command);
				resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
				resultMap.put(Parameter.ErrorCode, errorCode);
			}

			// A lost reader gets the response first, then the device is closed.
			if (ErrorCode.CardReaderNotConnected == errorCode) {
				postResponseOnUiThread(handler, resultMap);
				handler = null;
				startCloseDeviceTask(message);
				return;
			} else if (command == Command.EnableRkiMode) {
				isRkiModeEnabled = false;
				postResponseOnUiThread(handler, resultMap);
				handler = null;
				return;
			} else if (command == Command.WaitForMagneticCardSwipe) {
				resultMap.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
				resultMap.putAll(parseReadMagneticCardDataCommandResponse(data));
				handleErrorRetry(resultMap, errorCode, message, command);
				return;
			} else if (command == Command.RawCommand) {
				if (null != data && 0 < data.length) {

					resultMap.put(Parameter.RawResponse, ByteUtils.toHexString(data));
					resultMap.put(Parameter.RawResponseWithResponseCode,
							ByteUtils.toHexString(data) + errorCode.getValue());
				}
				postResponseOnUiThread(handler, resultMap);
				handler = null;
				return;
			} else if (!(command == Command.EMVStartTransaction ||
					command == Command.EMVTransactionData ||
					command == Command.EMVCompleteTransaction ||
					command == Command.EMVFinalApplicationSelection)) {
				// Commands that are not EMV steps get the error map only.
				postResponseOnUiThread(handler, resultMap);
				handler = null;
				return;
			}
			// EMV errors still parse any reply data; a parse failure is logged and the error map
			// kept.
			try {
				resultMap.putAll(parseCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, data));
			} catch (Exception e) {
				LogUtils.write(TAG, e);
			}
			// Unless cancelled, the error is merged with the encrypted status reply later.
			handleErrorRetry(resultMap, errorCode, message, command);
		}

		/**
		 * Once a card is swiped, inserted or tapped, the command can no longer be cancelled.
		 */
		@Override
		public void onProgress(Command command, ProgressMessage progressMessage, String message) {
			if (progressMessage == ProgressMessage.SwipeDetected ||
					progressMessage == ProgressMessage.CardInserted ||
					progressMessage == ProgressMessage.TapDetected)
				canCallCancelWait = false;

			LogUtils.write(TAG, "LandiCommandHandler::onProgress::Command::" + command.toString() + "::message::" + message);
			postProgressOnUiThread(handler, progressMessage, message);
		}

		/**
		 * Posts a prompt that fits the command; during automatic AID selection the sent notice is
		 * suppressed so the app sees a single start-transaction flow.
		 */
		@Override
		public void onCaseSent(Command command, String message) {
			LogUtils.write(TAG, "LandiCommandHandler::onCaseSent::Command::" + command.toString() + "::message::" + message);

			if (handler != null) {
				switch (command) {

					case EMVStartTransaction:
						postProgressOnUiThread(handler, ProgressMessage.PleaseInsertCard, " Command " + command.toString() + " sent. Please Insert Card after beep.");
						break;
					case WaitForCardRemoval:
						postProgressOnUiThread(handler, ProgressMessage.PleaseRemoveCard, " Command " + command.toString() + " sent. Please remove Card after beep.");
						break;
					case WaitForMagneticCardSwipe:
						postProgressOnUiThread(handler, ProgressMessage.WaitingforCardSwipe, " Command " + command.toString() + " sent. Please swipe the card.");
						break;
					case EMVFinalApplicationSelection:
						if (awaitingAidSelection) {
							return;
						}
						//else falls through
					default:
						postProgressOnUiThread(handler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
						break;
				}
			}
		}

		/**
		 * Starts from ResponseCode Success; parsed maps may overwrite it with Error. Cases that
		 * return post or chain themselves, and the rest fall through to the common post at the
		 * end.
		 */
		@Override
		public void onSuccess(Command command, byte[] data) {
			if (LogUtils.isEnabled()) {
				if (data != null && data.length > 0)
					LogUtils.write(TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString() + "::message::" + ByteUtils.toHexString(data));
				else
					LogUtils.write(TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString());
			}

			// A completed command cannot be cancelled.
			canCallCancelWait = false;
			setLastSuccessfulInteractionTimestamp();

            /*
             * We use the same handler for kicking off command execution and
             * also for posting responses back. If this setup seems confusing,
             * take a look at the method handleEncryptedStatus to see why
             * this was done.
             */
			EnumMap<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
			resultMap.put(Parameter.Command, command);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Success);
			switch (command) {
				case SubmitAIDsList:
				case SubmitAIDsWithTLVDataList:
				case SubmitContactlessAIDsList:
					// More AIDs pending: the next batch goes out and the response waits for the
					// last one.
					if (hasPendingAids()) {
						// Send next batch
						sendAidBatch(command, handler);
					} else {
						postResponseOnUiThread(handler, resultMap);
						handler = null;
					}
					return;

				// Tracks are parsed first, then the encrypted status is fetched and merged.
				case WaitForMagneticCardSwipe:
					resultMap.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
					resultMap.putAll(parseReadMagneticCardDataCommandResponse(data));
					postProgressOnUiThread(handler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
					sendEncryptedDataStatus(command, resultMap, handler);
					return;

				case EMVStartTransaction:
				case EMVFinalApplicationSelection:

					// The reply kind decides between finishing, fetching the KSN, or continuing
					// the AID selection.
					resultMap.putAll(parseCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, data));
					if (resultMap.containsKey(Parameter.ResponseType)) {
						switch ((ResponseType) resultMap.get(Parameter.ResponseType)) {

							case CONTACTLESS_ONLINE_DOL:
							case CONTACTLESS_RESPONSE_DOL:
								//finish Tap
								postProgressOnUiThread(handler, ProgressMessage.TapDetected, null);
								handleEncryptedStatus(command, resultMap);
								return;

							case CONTACT_ONLINE_DOL:
							case CONTACT_RESPONSE_DOL:
								//finish insert
								handleEncryptedStatus(command, resultMap);
								return;

							case MAGNETIC_CARD_DATA:
								postProgressOnUiThread(handler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
								handleEncryptedStatus(command, resultMap);
								return;

							case LIST_OF_AIDS:

								// The list stored by parseCommandResponse.
								List aidList = (List) resultMap.get(Parameter.ListOfApplicationIdentifiers);
								String visaAid = findKnownAid(aidList);


								// RP350x with a known AID: it is selected at once with the same
								// handler, and the reply is later relabelled as a start
								// transaction.
								if (LandiReader.this.getType() == DeviceType.RP350x && visaAid != null) {
									// select the known AID directly; its amount DOL response is reported as a start transaction response
									awaitingAidSelection = true;
									Map<Parameter, Object> selectVisaAid = new HashMap<Parameter, Object>();
									selectVisaAid.put(Parameter.Command, Command.EMVFinalApplicationSelection);
									selectVisaAid.put(Parameter.ApplicationIdentifier, visaAid);
									sendCommand(selectVisaAid, handler);
									return;
								} else {
									postResponseOnUiThread(handler, resultMap);
									handler = null;
								}

								return;

							// RP350x may hold the reply back or relabel it; other readers post it
							// unchanged.
							case CONTACT_AMOUNT_DOL:
								if (LandiReader.this.getType() == DeviceType.RP350x) {
									if (command == Command.EMVStartTransaction) {
										if (resultMap.containsKey(Parameter.ApplicationIdentifier) &&
												resultMap.containsKey(Parameter.ApplicationLabel) &&
												resultMap.containsKey(Parameter.ApplicationPriorityIndicator)) {
											// Bytes of the priority indicator; bit 0x80 of the
											// first byte is tested below.
											byte[] API = HexUtils.convertHexToByteArray(resultMap.get(Parameter.ApplicationPriorityIndicator).toString());
											//override the command and response type
											List<ApplicationIdentifier> aidList2 = new ArrayList<ApplicationIdentifier>();
											aidList2.add(new ApplicationIdentifier(resultMap.get(Parameter.ApplicationIdentifier).toString(),
													resultMap.get(Parameter.ApplicationPriorityIndicator).toString(), resultMap.get(Parameter.ApplicationLabel).toString()));
											// Example: priority "81" has 0x81 & 0x80 set, so an
											// unknown AID is shown to the app as a one-entry list
											// and the raw reply is kept for replay in sendCommand.
											if (((API[0] & 0x80) > 0) && (findKnownAid(aidList2) == null)) {
												// report the AID as a list of aids and keep the response
												// until the final application selection arrives
												pendingAid = resultMap.get(Parameter.ApplicationIdentifier).toString();
												cachedRawResponse = data;
												resultMap.clear();
												resultMap.put(Parameter.Command, Command.EMVStartTransaction);
												resultMap.put(Parameter.ResponseCode, ResponseCode.Success);
												resultMap.put(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
												resultMap.put(Parameter.CardType, CardType.ContactEMV);
												resultMap.put(Parameter.ListOfApplicationIdentifiers, aidList2);
												onProgress(Command.EMVStartTransaction, ProgressMessage.ApplicationSelectionStarted, "C001");
											}
										}
									} else if (command == Command.EMVFinalApplicationSelection && awaitingAidSelection) {
										// The auto-selected reply is reported as the start
										// transaction's result.
										resultMap.put(Parameter.Command, Command.EMVStartTransaction);
										awaitingAidSelection = false;
									}
								}
								postResponseOnUiThread(handler, resultMap);
								handler = null;
								return;

							default:
								postResponseOnUiThread(handler, resultMap);
								handler = null;
								return;
						}
					} else {
						postResponseOnUiThread(handler, resultMap);
						handler = null;
					}
					return;

				// Both are parsed, then completed with the KSN through handleEncryptedStatus.
				case EMVTransactionData:
				case EMVCompleteTransaction:
					resultMap.putAll(parseCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, data));
					handleEncryptedStatus(command, resultMap);
					return;

				case RawCommand:
					if (data != null && data.length > 0) {
						resultMap.put(Parameter.RawResponse, ByteUtils.toHexString(data));
						resultMap.put(Parameter.RawResponseWithResponseCode, ByteUtils.toHexString(data) + "9000");
					}
					postResponseOnUiThread(handler, resultMap);
					handler = null;
					return;

				// Merges the original command's data, then the KSN and track from this reply.
				// pendingParams are merged after Success was set, so an earlier error code
				// survives.
				case EncryptedDataStatus:
					resultMap.put(Parameter.Command, this.command);
					if (pendingParams != null) {
						resultMap.putAll(pendingParams);
					}
					resultMap.putAll(parseEncryptedDataStatusCommandResponse(data));
					// The new pair replaces the cached one for later replies of the transaction.
					lastKsnTrackPair = makeKsnTrackPair(resultMap);
					if (lastKsnTrackPair.hasEncryptedTrack()) {
						packEncryptedTrack(resultMap);
					}
					postResponseOnUiThread(handler, resultMap);
					handler = null;
					return;

				case BatteryInfo:
					// The whole reply is read as one integer.
					resultMap.put(Parameter.BatteryLevel, HexUtils.byteArrayToInt(data));
					break;

				case GetFirmwareVersion:
					resultMap.putAll(parseFirmwareVersion(data));
					break;

				// The PIN type set on the keypad control picks the parser; an empty reply means
				// the PIN was bypassed.
				case KeyPadControl:
					if (data != null && data.length != 0) {
						if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN)
							resultMap.putAll(parseEncryptedPin(ByteUtils.toHexString(data)));
						if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN)
							resultMap.putAll(parseEncryptedPinBlock(ByteUtils.toHexString(data)));
					} else {
						resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
						resultMap.put(Parameter.ErrorCode, ErrorCode.PIN_BY_PASS);
					}
					postResponseOnUiThread(handler, resultMap);
					handler = null;
					return;

				case CollectKeyedCardData:
					resultMap.putAll(parseKeyedCardData(data));

					break;

				case RetrieveKSN:
					resultMap.put(Parameter.KSN, ByteUtils.toHexString(data));

					break;
				case ReadCapabilities:
					// The map is cached first and discarded if the reply is under 31 bytes or
					// lacks the serial number or capabilities.
					cachedCapabilitiesMap = parseReaderCapabilities(data);
					// a short response or missing fields are reported as an error
					if (data.length < 31 || !cachedCapabilitiesMap.containsKey(Parameter.InterfaceDeviceSerialNumber) || !cachedCapabilitiesMap.containsKey(Parameter.TerminalCapabilities)) {
						cachedCapabilitiesMap = null;
						resultMap = createErrorResponseMap(Command.ReadCapabilities, ErrorCode.UnknownError);
					} else
						resultMap.putAll(cachedCapabilitiesMap);
					postResponseOnUiThread(handler, resultMap);
					handler = null;
					return;

				case ReadVersion:
					// The map is cached first and discarded if the reply is under 190 bytes or
					// lacks a hardware type.
					cachedVersionMap = parseReaderVersion(data);
					ReaderVersionInfo val = (ReaderVersionInfo) cachedVersionMap.get(Parameter.ReaderVersionInfo);
					if (data.length < 190 || (val == null) || TextUtils.isEmpty(val.getHardwareType())) {
						cachedVersionMap = null;
						resultMap = createErrorResponseMap(Command.ReadVersion, ErrorCode.UnknownError);
					} else
						resultMap.putAll(cachedVersionMap);
					postResponseOnUiThread(handler, resultMap);
					handler = null;
					return;

				case ReadKeyMappingInfo:
					EnumMap<Parameter, Object> keyMappingInfo = parseKeyMappingInfo(data);
					resultMap.putAll(keyMappingInfo);
					break;
				case ReadCertificateFilesVersion:
					EnumMap<Parameter, Object> certificateFilesVersionMap = parseCertificateFilesVersion(data);
					resultMap.putAll(certificateFilesVersionMap);
					break;
				case DeviceStatistics:
					EnumMap<Parameter, Object> deviceStatistics = parseDeviceStatistics(data);
					resultMap.putAll(deviceStatistics);
					break;
				case EnableRkiMode:
					isRkiModeEnabled = true;
					break;
				default:
					break;

			}

			postResponseOnUiThread(handler, resultMap);
			handler = null;
		}

		/**
		 * A timeout ends cancellability and any automatic AID selection, clears RKI mode for
		 * EnableRkiMode and posts ReaderTimeout.
		 */
		@Override
		public void onCaseTimeout(Command command, String message) {
			LogUtils.write(TAG, "LandiCommandHandler::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
			if (command.equals(Command.EnableRkiMode)) {
				isRkiModeEnabled = false;
			}
			canCallCancelWait = false;
			if (command == Command.EMVFinalApplicationSelection)
				awaitingAidSelection = false;
			EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
			resultMap.put(Parameter.Command, command);
			resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
			resultMap.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
			postResponseOnUiThread(handler, resultMap);
			handler = null;
		}
	}

	/**
	 * Tracks wired headset plug events; a plug opens the device when the reader is initialized.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// Missing state gives -1, which matches neither case and is ignored.
				int headset = intent.getIntExtra("state", -1);

				switch (headset) {
					case 0:
						// Headset is unplugged
						LogUtils.write(TAG, "Headset is unplugged");
						headsetPlugged = false;
						break;

					case 1:
						// Headset is plugged
						LogUtils.write(TAG, "Headset is plugged");
						// The flag also decides whether CloseDeviceTask passes its error text.
						headsetPlugged = true;
						if (initialized)
							startOpenDeviceTask(null);
						break;
				}
			}
		}
	}

	/**
	 * Runs the key injection on mCommManager in the background and answers the handler directly,
	 * not through postResponseOnUiThread.
	 */
	private class RkiTask extends AsyncTask<Void, Void, Byte> {

		RKMSInjection injector = new RKMSInjection();
		DeviceResponseHandler handler;
		String command;

		RkiTask(final String rkiKeys, final DeviceResponseHandler handler) {
			this.handler = handler;
			this.command = rkiKeys;
		}

		/**
		 * Returns the injector's status byte, 0 on success.
		 */
		protected Byte injectInBackground(Void... voids) {
			return injector.InjectionJob(mCommManager, command, null);
		}

		@SuppressLint("NewApi")
		public void execute() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		protected void onRkiFinished(Byte success) {
			EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
			responseData.put(Parameter.Command, Command.TriggerRki);
			// A non-zero status goes into ErrorDetails, e.g. 5 becomes "0x05 ".
			if (success.byteValue() == 0) {
				responseData.put(Parameter.ResponseCode, ResponseCode.Success);
			} else {
				responseData.put(Parameter.ResponseCode, ResponseCode.Error);
				responseData.put(Parameter.ErrorCode, ErrorCode.TriggerRkiFailed);
				responseData.put(Parameter.ErrorDetails, String.format("0x%02X ", success));
				LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", success));
			}

			// RKI mode is left after every attempt, so the next injection needs enableRkiMode
			// again.
			isRkiModeEnabled = false;
			handler.onResponse(responseData);
		}

		@Override
		protected Byte doInBackground(Void... voids) {
			return injectInBackground(voids);
		}

		@Override
		protected void onPostExecute(Byte bool) {
			onRkiFinished(bool);
		}
	}

	/**
	 * Turns the first frame or error on the turn-on channel into a turn-on result.
	 */
	private class TurnOnCallback implements CommunicationCallBack {
		@Override
		public void onError(int errorCode, String message) {
			LogUtils.write(TAG, "TurnOnDeviceCommunicationCallback::onError::" + ErrorCode.getEnum(errorCode) + "::message::" + message);
			postTurnOnDeviceStatusOnUiThread(true, false, message);
		}

		@Override
		public void onProgress(byte[] message) {
			String hexString = ByteUtils.toHexString(message);
			LogUtils.write(TAG, "TurnOnDeviceCommunicationCallback::onProgress::" + hexString);
		}

		/**
		 * A successful frame counts as turned on; a failed frame reports its error text.
		 */
		@Override
		public void onReceive(byte[] message) {
			LogUtils.write(TAG, "TurnOnDeviceCommunicationCallback::onReceive::");
			try {
				ReceivedFrame frame = new ReceivedFrame(message);
				if (frame.isSuccess()) {
					postTurnOnDeviceStatusOnUiThread(true, true, null);
					LogUtils.write(TAG, "TurnOnDeviceCommunicationCallback::onReceive::" + frame.getResponse());
				} else {
					postTurnOnDeviceStatusOnUiThread(true, false, frame.getErrorMessage());
					LogUtils.write(TAG, "TurnOnDeviceCommunicationCallback::onReceive::" + frame.getErrorMessage());
				}
			} catch (Exception e) {
				LogUtils.write(TAG, e);
			}
		}


		@Override
		public void onSendOK() {
			LogUtils.write(TAG, "TurnOnDeviceCommunicationCallback::onSendOK::");
		}

		@Override
		public void onTimeout() {
			LogUtils.write(TAG, "TurnOnDeviceCommunicationCallback::onTimeout::");
		}
	}

	/**
	 * Opens the turn-on manager without calibration and reports the open result.
	 */
	private class TurnOnTask extends AsyncTask<Void, Void, Integer> {
		final CommunicationManagerBase commManager;
		final CommunicationCallBack callback;

		public TurnOnTask(CommunicationManagerBase commManager, CommunicationCallBack callback) {
			this.commManager = commManager;
			this.callback = callback;
		}

		protected Integer connectInBackground(Void... voids) {
			return openDeviceWithParams(turnOnCommManager, callback, null);
		}

		@SuppressLint("NewApi")
		public void execute() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		/**
		 * A failed open reports its status text; a success reports the reader as turned on.
		 */
		protected void onTurnOnFinished(Integer result) {
			OpenDeviceResult deviceStatus = OpenDeviceResult.fromCode(result);
			LogUtils.write(TAG, "OpenDeviceTask:onPostExecute::deviceStatus::" + deviceStatus.toString());

			boolean isConnected = false;
			String errorText = null;

			switch (deviceStatus) {
				case OPEN_DEVICE_SUCCESS:
					isConnected = true;
					break;
				default:
					errorText = "Landi OpenDevice Error::" + deviceStatus.toString();
			}

			postTurnOnDeviceStatusOnUiThread(true, isConnected, errorText);
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			return connectInBackground(voids);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onTurnOnFinished(result);
		}
	}
}
