/*
 * Lists the reader commands the API can name, as plain enum constants with no fields, constructors
 * or methods, so each command is identified only by its name and its position in the declaration.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Enum of Supported Reader Commands
 */
public enum Command {
    /**
     * Declaration order fixes each constant's ordinal, so inserting a new command anywhere but
     * after the last entry shifts the ordinals of every command below it.
     */
    RetrieveKSN,
    ResetDevice,
    ReadVersion,
    ReadCapabilities,
    WaitForMagneticCardSwipe,
    StopWaitingForMagneticCardSwipe,
    GenerateBeep,
    CancelWait,
    EncryptedDataStatus,
    SubmitAIDsList,
    SubmitAIDsWithTLVDataList,
    SubmitContactlessAIDsList,
    ClearAIDsList,
    SubmitPublicKey,
    RevokePublicKey,
    ClearPublicKeys,
    ConfigureUserInterfaceOptions,
    ConfigureAmountDOLData,
    ConfigureOnlineDOLData,
    ConfigureResponseDOLData,
    EMVStartTransaction,
    EMVFinalApplicationSelection,
    EMVTransactionData,
    EMVCompleteTransaction,
    EMVTransactionStop,
    RawCommand,
    DisplayControl,
    DisplayText,
    KeyPadControl,
    ReadKeypad,
    LoadSessionKey,
    ConfigureContactlessOnlineDOLData,
    ConfigureContactlessResponseDOLData,
    UpdateFirmware,
    EnableFirmwareUpdateMode,
    ConfigureContactlessTransaction,
    BatteryInfo,
    DeviceStatistics,
    EnableContactless,
    DisableContactless,
    EnergySaverModeTime,
    CollectKeyedCardData,
    ShutDownModeTime,
    WaitForCardRemoval,
    ReadKeyMappingInfo,
    ReadCertificateFilesVersion,
    EnableRkiMode,
    TriggerRki,
    SetFirmwareVersion,
    GetFirmwareVersion,
    /**
     * The last constant needs no semicolon because the enum declares no body after its constants.
     */
    ConfigureBeep
}
