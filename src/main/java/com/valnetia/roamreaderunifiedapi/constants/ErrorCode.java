/*
 * Maps numeric reader, library and API error codes to enum constants and back. Each constant keeps
 * its code as a long. getValue renders that code as hexadecimal text. The two getEnum lookups turn
 * a number or a hex string into a constant by scanning values() in declaration order, and return a
 * fixed default constant when nothing matches.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public enum ErrorCode {
    FailedToDecodeAudioWaveform(3),
    NotEnoughMemory(4),
    ReaderTimeout(5),
    ByteFormatError(6),
    FrameFormatError(7),
    UnknownError(8),
    AudioTrackWriteDataError(9),
    AudioRecordReadDataError(10),
    ExchangeStateError(11),
    InvalidCommandResponse(0x12),
    CommandCancelFailedUponReceiptOfACancelWaitCommand(0x0D),

    // API Layer Errors
    NOT_SUPPORTED_BY_READER(0x9901),
    MISSING_MANDATORY_PARAMETERS(0x9902),
    ERROR_READING_KSN(0x9903),
    ERROR_READING_VERSION(0x9904),


    // G4X Layer Errors
    G4X_FAILED_TO_GET_KSN(0x9910),
    G4X_DECODE_SWIPE_FAIL(0x9911),
    G4X_DECODE_TAP_FAIL(0x9912),
    G4X_DECODE_CRC_ERROR(0x9913),
    G4X_DECODE_COMM_ERROR(0x9914),
    G4X_DECODE_CARD_NOT_SUPPORTED(0x9915),
    G4x_DECODE_UNKNOWN_ERROR(0x9916),
    /**
     * The reader operation has been interrupted
     */
    ReaderInterrupted(0x9917),
    /**
     * The reader operation could not be completed due to an unknown error
     */
    ReaderGeneralError(0x9918),
    /**
     * Reader has not been initialized
     */
    ReaderNotInitialized(0x9921),


    // General HID Errors
    CardReaderNotConnected(0x9919),
    InvalidTransmittedDataLength(0x8E02),
    InstructionNotSupportedByThisReader(0x8E04),
    InvalidParameters(0x8E05),
    CommandNotValidAtThisPoint(0x8E09),
    TimeoutExpired(0x8E0A),
    /**
     * Shares 0x8E0B with PIN_ENTRY_CANCELLED; because this constant is declared first, both
     * getEnum lookups return it for that value.
     */
    CommandCancelledUponReceiptOfACancelWaitCommand(0x8E0B),
    CardReaderGeneralError(0x8E81),
    CardInterfaceGeneralError(0x8E86),
    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued(0x8E0C),
    NoBackgroundMagneticCardDataAvailable(0x8E0D),

    // Unified Errors
    MandatoryEMVTLVDataMissing(0xC100),
    StorageFull(0xC101),
    NonEMVCardOrCardError(0xC102),
    NoMutuallySupportedAIDs(0xC103),
    AIDNotInListOfMutuallySupportedAIDs(0xC104),
    DOLNotConfigured(0xC105),
    RSAKeyNotFound(0xC106),
    NoRSAKeysAvailable(0xC107),
    DuplicateRSAKey(0xC108),
    DuplicateAID(0xC109),
    ApplicationBlocked(0xC10A),
    CardBlocked(0xC10B),
    ExceededAllowedCardInsertions(0xC10C),
    NonCertifiedEMVKernelConfiguration(0xC10D),


    // Contactless errors
    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface(0xC184),
    ICCHasBeenInsertedButInsertionWasDisabled(0xC185),
    ContactlessNotPermitted(0xC186),
    ContactlessApplicationError(0xC187),
    ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing(0xC188),
    ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B(0xC189),
    RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled(0xc18a),

    // HID Battery errors
    BatteryTooLowError(0xc1a0),


    // MAG Errors
    CardExpired(0x8E90),
    CardNotYetValid(0x8E91),
    InvalidTrackData(0x8E92),
    CommandNotValidAtThisPointE2E(0x8E93),

    // PIN and key errors
    FleetCardPINVerificationFailed(0x8F01),
    FleetCardEncryptionKeyNotAvailable(0x8F02),
    TDESDUKPTKeyNotFound(0x8F03),
    TDESDUKPTPINEncryptionORMACCalculationFailed(0x8F04),
    TDESDUKPTKeyInjectionFailed(0x8F05),
    TDESDUKPTPINChangeFailedToCompleteSuccessfully(0x8F06),
    SecureAreaAlreadyExists(0x8F07),
    MasterOrSessionKeyNotFound(0x8F0A),
    MasterOrSessionPINEncryptionFailed(0x8F0B),
    MasterOrSessionKCVDoesnotMatch(0x8F0C),
    SHA1ChecksumDoesnotMatch(0x8F0D),
    SHA1CalculationFailed(0x8F0E),
    PANDecryptionFailed(0x8F10),
    TRACK_READ_ERROR(0x9920),
    PIN_PAD_FAILURE(0x8E00),
    PIN_ENTRY_ABORTED(0xFFFF),
    NO_SSAHANDLE(0xC181),
    TIMEOUT_SSAHANDLE(0xC180),
    PIN_VERIFICATION_FAILED(0x63cf),
    PIN_TRY_LIMIT_EXCEEDED1(0x6983),
    PIN_TRY_LIMIT_EXCEEDED2(0x6984),
    /**
     * A lookup of 0x8E0B stops at CommandCancelledUponReceiptOfACancelWaitCommand first, so this
     * constant is reached only by direct reference.
     */
    PIN_ENTRY_CANCELLED(0x8E0B),

    StopContactlessInterface(0x6986),
    P2PEncryptionError(0x8EA2),


    //Firmware update error
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(-1),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(-2),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(-3),
    DOWNLOAD_ERROR_FILEPATH_WRONG(-4),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(-5),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(-6),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(-7),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(-8),
    DOWNLOAD_ERROR_WRONG_FRAM(-9),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(-10),

    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(-11),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(-12),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(-13),
    DOWNLOAD_ERROR_SUSPEND_OK(-14),
    DOWNLOAD_ERROR_SUSPEND_FAILED(-15),
    DOWNLOAD_ERROR_UNKNOWN_ERROR(-100),


    //RKI Error
    RkiModeNotEnabled(-200),
    TriggerRkiFailed(-201),
    CertificateFilesVersionInfoNotAvailable(-202),
    PIN_BY_PASS(-203),


    //card reader busy
    CardReaderBusy(-208);

    /**
     * Held as a long although the constructor takes an int; the widening keeps negative codes
     * negative.
     */
    private long errorCodeValue;

    /**
     * Constructor
     *
     * @param errorCodeValue - numeric value of the error code
     */
    ErrorCode(int errorCodeValue) {
        this.errorCodeValue = errorCodeValue;
    }


    /**
     * Method to retrieve the Error Code value
     *
     * @return long - Error Code value
     */
    public final long getErrorCodeValue() {
        return errorCodeValue;
    }

    /**
     * Method to retrieve the Error Code value as a hexadecimal string
     *
     * @return String - Error Code value
     */
    public final String getValue() {
        // (2 << 7) - 1 is 255, so codes above one byte get four hex digits and the rest at least
        // two: ReaderTimeout (5) gives 05, and NOT_SUPPORTED_BY_READER (0x9901) gives 9901.
        return errorCodeValue > ((2 << 7) - 1) ? String.format("%04X", errorCodeValue) : String.format
                ("%02X", errorCodeValue);
    }


    /**
     * Returns the error code for the specified value passed in.
     */
    public static ErrorCode getEnum(long value) {
        // Linear scan in declaration order; the first constant with an equal value wins.
        for (ErrorCode errorCode : values()) {
            if (errorCode.getErrorCodeValue() == value) {
                return errorCode;
            }
        }
        // An unmatched number is logged and reported as CardReaderGeneralError, so this lookup
        // never returns null.
        LogUtils.write(ErrorCode.class.getSimpleName(), "ErrorCode not found for value::" + value);
        return CardReaderGeneralError;
    }


    /**
     * Returns the error code for the specified hexadecimal value passed in valueString.
     */
    public static ErrorCode getEnum(String valueString) {
        // A null string skips the scan and yields UnknownError.
        if (valueString != null) {
            // Parses base-16 text: "9901" gives NOT_SUPPORTED_BY_READER, "FFFF" gives 65535
            // (PIN_ENTRY_ABORTED), and "-1" gives -1 (DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE). Text
            // that is not hex throws NumberFormatException, which this method does not catch.
            long value = Long.parseLong(valueString, 16);
            for (ErrorCode errorCode : values()) {
                if (errorCode.getErrorCodeValue() == value) {
                    return errorCode;
                }
            }
        }

        // Unlike the numeric lookup, a miss here returns UnknownError and logs nothing.
        return ErrorCode.UnknownError;


    }


}
