/*
 * Describes named reader data elements, each optionally tied to a numeric tag, a minimum and
 * maximum value length, a ValueFormat and a proprietary flag. Constants declared with the
 * argument-less constructor carry only their name and keep tag 0, lengths 0, a null format and
 * proprietary false. The two getEnum lookups map a tag back to a constant: the string form parses
 * hexadecimal and hands the number to the numeric form. That numeric form scans in declaration
 * order, so where tags repeat the earlier constant is returned. getTagString and getDebugString
 * render the stored values as padded hex text and as a one-line definition.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Each constant's tag, lengths, format and flag are fixed by its constructor call below, and no
 * setter changes them afterwards, so the values read through the getters are the ones written in
 * this list.
 */
public enum Parameter {
    /**
     * Leading zeros in a tag literal such as 0x00FF7FL do not change its value, so getTagString
     * prints this tag as four digits, "FF7F", not six; the trailing true marks the element
     * proprietary, while four-argument constants keep the default false.
     */
    AcquirerExclusionList (0x00FF7FL, 3, 127, ValueFormat.BINARY, true),
    AcquirerIdentifier (0x009F01L, 6, 6, ValueFormat.NUMERIC),
    AdditionalTerminalCapabilities (0x009F40L, 5, 5, ValueFormat.BINARY),
    AlternateMessageForRemoveCardPrompt (0x00DF73L, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    AmexExpresspayPseudoTrack1Data (0x00DF45L, 62, 62, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    AmexExpresspayPseudoTrack2Data (0x00DF46L, 39, 39, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    /**
     * A minimum length of 0 is allowed here, so for this element an empty value lies within its
     * declared range; isVariableLength is true because 0 differs from 80.
     */
    DiscoverDPASPseudoTrack1Data (0x00DF56L, 0, 80, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    DiscoverDPASPseudoTrack2Data (0x00DF57L, 0, 50, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    AmexExpresspayUnpredictableNumberRange (0x00DF44L, 2, 2, ValueFormat.NUMERIC, true),
    AmountAuthorizedBinary (0x000081L, 4, 4, ValueFormat.BINARY),
    AmountAuthorizedNumeric (0x009F02L, 6, 6, ValueFormat.NUMERIC),
    AmountOfLasttransactionWithSameCard (0x00DF25L, 4, 4, ValueFormat.NUMERIC, true),
    AmountOtherBinary (0x009F04L, 4, 4, ValueFormat.BINARY),
    AmountOtherNumeric (0x009F03L, 6, 6, ValueFormat.NUMERIC),
    AmountReferenceCurrency (0x009F3AL, 4, 4, ValueFormat.BINARY),
    ApplicationCurrencyExponent (0x009F44L, 1, 1, ValueFormat.NUMERIC),
    ApplicationCurrencyCode (0x009F42L, 2, 2, ValueFormat.BINARY),
    ApplicationCryptogram (0x009F26L, 8, 8, ValueFormat.BINARY),
    ApplicationDiscretionaryData (0x009F05L, 1, 32, ValueFormat.BINARY),
    ApplicationEffectiveDate (0x005F25L, 3, 3, ValueFormat.NUMERIC),
    ApplicationExpirationDate (0x005F24L, 3, 3, ValueFormat.NUMERIC),
    ServiceCode (0x005F30L, 2, 2, ValueFormat.NUMERIC),
    ApplicationFileLocator (0x000094L, 1, 252, ValueFormat.BINARY),
    ApplicationIdentifier (0x00004FL, 5, 16, ValueFormat.BINARY),
    ApplicationInterchangeProfile (0x000082L, 2, 2, ValueFormat.BINARY),
    ApplicationLabel (0x000050L, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    ApplicationPreferredName (0x009F12L, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    ApplicationPriorityIndicator (0x000087L, 1, 1, ValueFormat.BINARY),
    ApplicationTemplate (0x000061L, 1, 252, ValueFormat.BINARY),
    ApplicationTransactionCounter (0x009F36L, 2, 2, ValueFormat.BINARY),
    ApplicationUsageControl (0x009F07L, 2, 2, ValueFormat.BINARY),
    ApplicationVersionNumber (0x009F08L, 2, 2, ValueFormat.BINARY),
    TerminalApplicationVersionNumber (0x009F09L, 2, 2, ValueFormat.BINARY),
    AuthorizationCode (0x000089L, 6, 6, ValueFormat.FORMAT_DEFINED_BY_PAYMENT_SYSTEMS),
    AuthorizationResponseCode (0x00008AL, 2, 2, ValueFormat.ALPHANUMERIC),
    AuthorizationResponseCodeList (0x00DF16L, 20, 20, ValueFormat.ALPHANUMERIC, true),
    BankIndentifierCode (0x005F54L, 8, 11, ValueFormat.BINARY),
    /**
     * The first constant built with the empty constructor, so its tag stays at the default 0;
     * getEnum(0) stops here and returns BatteryLevel, not any later tagless constant, since the
     * scan returns the first match.
     */
    BatteryLevel (),
    CanadianFlag (0xDF8222L, 32, 32, ValueFormat.NUMERIC, true),
    CardAdditionalProcesses (0x009F68L, 4, 4, ValueFormat.BINARY),
    CardExpDate (),
    CardholderLanguage (0x00DF12L, 2, 2, ValueFormat.ALPHANUMERIC, true),
    CardHolderName (0x005F20L, 2, 26, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    CardholderVerificationMethodList (0x00008EL, 1, 252, ValueFormat.BINARY),
    CardholderVerificationMethodResult (0x009F34L, 3, 3, ValueFormat.BINARY),
    CardIsInTheHotlist (0x00DF26L, 1, 1, ValueFormat.BINARY, true),
    CardRiskManagementDataObjectList1 (0x00008CL, 1, 252, ValueFormat.BINARY),
    CardRiskManagementDataObjectList2 (0x00008DL, 1, 252, ValueFormat.BINARY),
    CardType (),
    CertificationAuthorityPublicKeyIndex (0x00008FL, 1, 1, ValueFormat.BINARY),
    CertificationVerificationValue (0x00DF50L, 12, 12, ValueFormat.NUMERIC, true),
    Command (),

    ContactlessInformationOut (0x00DF6FL, 2, 2, ValueFormat.NUMERIC, true),
    ContactlessKernelIdentifier (0x00DF6CL, 2, 2, ValueFormat.NUMERIC, true),
    ContactlessSignatureCheckResult (0x00DF6EL, 1, 1, ValueFormat.NUMERIC, true),
    CryptogramInformationData (0x009F27L, 1, 1, ValueFormat.BINARY),
    CustomerExclusiveData (0x009F7CL, 1, 32, ValueFormat.BINARY),
    CVMOUTresult (0x00DF38L, 1, 2, ValueFormat.NUMERIC, true),
    DedicatedFileName (0x000084L, 5, 16, ValueFormat.BINARY),
    DefaultValueForDDOL (0x00DF15L, 1, 256, ValueFormat.BINARY, true),
    DefaultValueForTDOL (0x00DF18L, 1, 256, ValueFormat.BINARY, true),
    DirectoryDefinitionFile (0x00009DL, 5, 16, ValueFormat.BINARY),
    DirectoryDiscretionaryTemplate (0x000073L, 1, 252, ValueFormat.BINARY),
    DynamicDataAuthenticationDataObjectList (0x009F49L, 1, 252, ValueFormat.BINARY),
    PackedEncryptedTrack (),
    EMVTLVData (),
    EncryptedTrackDataMode (),
    ErrorCode (), // Last error code
    ErrorDetails (), //  Last error message
    ExtraProgressMessageFlag (0x00DF68L, 1, 1, ValueFormat.BINARY, true),
    FileControlInformationIssuerDiscretionaryData (0x00BF0CL, 1, 222, ValueFormat.BINARY),
    FileControlInformationTemplate (0x0000A5L, 1, 252, ValueFormat.BINARY),
    FDDAVersion (0x009F69L, 1, 32, ValueFormat.BINARY),
    FormatID (),
    FormFactorIndicator (0x009F6EL, 4, 4, ValueFormat.BINARY),
    GenerateACControl (0x00DF72L, 1, 1, ValueFormat.NUMERIC, true),
    HandOverCardFlag (0x00DF71L, 1, 1, ValueFormat.BINARY, true),
    ICCDynamicNumber (0x009F4CL, 2, 8, ValueFormat.BINARY),
    ICCPINEnciphermentPublicKeyCertificate (0x009F2DL, 1, 248, ValueFormat.BINARY),
    ICCPINEnciphermentPublicKeyExponent (0x009F2EL, 1, 3, ValueFormat.BINARY),
    ICCPINEnciphermentPublicKeyRemainder (0x009F2FL, 1, 42, ValueFormat.BINARY),
    ICCPublicKeyCertificate (0x009F46L, 1, 248, ValueFormat.BINARY),
    ICCPublicKeyExponent (0x009F47L, 1, 3, ValueFormat.BINARY),
    ICCPublicKeyRemainder (0x009F48L, 1, 42, ValueFormat.BINARY),
    InterfaceDeviceSerialNumber (0x009F1EL, 8, 8, ValueFormat.ALPHANUMERIC),
    InternationalBankAccountNumber (0x005F53L, 1, 34, ValueFormat.BINARY),
    IssuerApplicationData (0x009F10L, 1, 32, ValueFormat.BINARY),
    IssuerAuthenticationData (0x000091L, 8, 16, ValueFormat.BINARY),
    IssuerCountryCode (0x005F28L, 2, 2, ValueFormat.NUMERIC),
    IssuerCountryCodeAlpha2 (0x005F55L, 2, 2, ValueFormat.ALPHABETIC),
    IssuerCountryCodeAlpha3 (0x005F56L, 3, 3, ValueFormat.ALPHABETIC),
    IssuerIdentificationNumber (0x000042L, 3, 3, ValueFormat.NUMERIC),
    IssuerPublicKeyExponent (0x009F32L, 1, 3, ValueFormat.BINARY),
    IssuerPublicKeyRemainder (0x000092L, 1, 36, ValueFormat.BINARY),
    IssuerScript1 (0x000071L, 1, 256, ValueFormat.BINARY),
    IssuerScript2 (0x000072L, 1, 256, ValueFormat.BINARY),
    IssuerScriptCommand (0x000086L, 1, 261, ValueFormat.BINARY),
    IssuerScriptResults (0x00DF11L, 5, 160, ValueFormat.NUMERIC, true),
    /**
     * Passing false explicitly gives the same result as the four-argument constructor, which
     * leaves Proprietary at its default false.
     */
    IssuerScriptResultsForProcessor (0x009F5BL, 1, 5, ValueFormat.BINARY, false),
    KSN (0xDF8225L, 20, 20, ValueFormat.BINARY, true),
    EncryptedIsoPinBlock (),
    ListOfTransactionTypesUsedByTheApplication (0x00DF3AL, 5, 5, ValueFormat.NUMERIC, true),
    LanguagePreference (0x005F2DL, 2, 8, ValueFormat.ALPHANUMERIC),
    Last4PANDigits (),
    ListOfApplicationIdentifiers (),
    LogFormat (0x009F4FL, 1, 256, ValueFormat.BINARY),
    MACData (0xDF8205L, 16, 16, ValueFormat.NUMERIC, true),
    MACDOL (0xDF8204L, 16, 256, ValueFormat.BINARY, true),
    MACInitialisationVector (0xDF8206L, 8, 8, ValueFormat.NUMERIC, true),
    MasterSessionKeyLocator (0xDF8220L, 4, 4, ValueFormat.NUMERIC, true),
    Maximumtargetpercentage (0x00DF09L, 1, 1, ValueFormat.NUMERIC, true),
    MerchantCategoryCode (0x009F15L, 2, 2, ValueFormat.NUMERIC),
    MerchantIdentifier (0x009F16L, 15, 15, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    OnGuardModeStatus (),
    OnlinePINBlock (0x00DF4FL, 8, 8, ValueFormat.NUMERIC, true),
    OnlinePINBlockFormat (0xDF8202L, 1, 1, ValueFormat.NUMERIC, true),
    OnlinePINBlockKeyLocator (0xDF8200L, 4, 4, ValueFormat.NUMERIC, true),
    OnlinePINSMID (0x00DF4EL, 10, 10, ValueFormat.NUMERIC, true),
    OverallContactlessTransactionLimit (0x00DF65L, 4, 4, ValueFormat.NUMERIC, true),
    PAN (0x00005AL, 1, 10, ValueFormat.COMPRESSED_NUMERIC),
    PANSequenceNumber (0x005F34L, 1, 1, ValueFormat.NUMERIC),
    PartialTrackData (),
    /**
     * Declares the same tag value as FormFactorIndicator, which comes earlier in the list, so
     * getEnum(0x9F6EL) returns FormFactorIndicator and never this constant; the two also differ in
     * minimum length, 4 against 5.
     */
    PayPassThirdPartyData (0x009F6EL, 5, 32, ValueFormat.BINARY),
    PayPassTransactionOutcome (0x00DF6DL, 1, 1, ValueFormat.NUMERIC, true),
    PINEntryDisplayPromptString (0x00DF69L, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    POSEntryMode (0x009F39L, 1, 1, ValueFormat.NUMERIC),
    ProcessingOptionsDataObjectList (0x009F38L, 1, 256, ValueFormat.BINARY),
    ReaderRiskParameterRecord (0x00DF6BL, 1, 256,ValueFormat.NUMERIC, true),
    ReaderVersion (),
    ResponseCode (), // Last command response code
    ResponseMessageTemplateFormat1 (0x000080L, 1, 256, ValueFormat.BINARY),
    ResponseMessageTemplateFormat2 (0x000077L, 1, 256, ValueFormat.BINARY),
    ResponseType (),
    ResultofOnlineProcess (0x00DF39L, 1, 1, ValueFormat.NUMERIC, true),
    RetryConfigurationFlag (0x00DF74L, 1, 1, ValueFormat.BINARY, true),
    RoamEncryptedEMVdata (0xDF8223L, 1, 256, ValueFormat.BINARY, true), // same tag as EncryptedTrack
    /**
     * Because RoamEncryptedEMVdata is declared first with the same tag, a lookup through either
     * getEnum method by this tag yields RoamEncryptedEMVdata; EncryptedTrack is reachable only by
     * name.
     */
    EncryptedTrack (0xDF8223L, 1, 256, ValueFormat.BINARY, true),
    ManuallyEnteredPAN (0xDF8226L, 1, 10, ValueFormat.COMPRESSED_NUMERIC),
    ManuallyEnteredExpiryDate (0xDF8227L, 4, 4, ValueFormat.NUMERIC),
    RawResponse (), // Raw response of the last operation
    RawResponseWithResponseCode (), // Raw response of the last operation with the response code appended
    SignedDynamicApplicationData (0x009F4BL, 1, 248, ValueFormat.BINARY),
    SignedStaticApplicationData (0x000093L, 1, 248, ValueFormat.BINARY),
    StaticDataAuthenticationTagList (0x009F4AL, 1, 256, ValueFormat.BINARY),
    TargetPercentage (0x00DF08L, 1, 1, ValueFormat.NUMERIC, true),
    TerminalActionCodeDefault (0x00DF03L, 5, 5, ValueFormat.NUMERIC, true),
    TerminalActionCodeDenial (0x00DF04L, 5, 5, ValueFormat.NUMERIC, true),
    TerminalActionCodeOnline (0x00DF05L, 5, 5, ValueFormat.NUMERIC, true),
    TerminalApplicationIdentifier (0x009F06L, 5, 16, ValueFormat.BINARY),
    TerminalCapabilities (0x009F33L, 3, 3, ValueFormat.BINARY),
    @Deprecated TerminalConfiguration (0x00DF3DL, 1, 1, ValueFormat.NUMERIC, true),
    TerminalCountryCode (0x009F1AL, 2, 2, ValueFormat.NUMERIC),
    TerminalDecisionafterGenerateAC (0x00DF31L, 1, 1, ValueFormat.BINARY, true),
    TerminalFloorLimit (0x009F1BL, 4, 4, ValueFormat.BINARY),
    TerminalIdentification (0x009F1CL, 8, 8, ValueFormat.ALPHANUMERIC),
    TerminalOptions (0x00DF0BL, 1, 1, ValueFormat.BINARY, true),
    TerminalRiskManagementData (0x009F1DL, 1, 8, ValueFormat.BINARY),
    TerminalType (0x009F35L, 1, 1, ValueFormat.NUMERIC),
    ThresholdValue (0x00DF07L, 4, 4, ValueFormat.NUMERIC, true),
    Track1Data (0x000056L, 76, 76, ValueFormat.BINARY),
    Track2Data (),
    Track3Data (),
    Track1Status (),
    Track2Status (),
    Track3Status (),
    VirtualTrackData (),
    VirtualTrack5Data (),
    /**
     * Shares its tag with Track2DataContactless further down; as the earlier declaration, this is
     * the constant getEnum returns for that tag.
     */
    Track2DataMasterCard (0x009F6BL, 1, 19, ValueFormat.BINARY),
    Track2EquivalentData (0x000057L, 1, 19, ValueFormat.BINARY),
    TransactionCertificateDataObjectList (0x000097L, 1, 256, ValueFormat.BINARY),
    TransactionCertificateHashValue (0x000098L, 20, 20, ValueFormat.BINARY),
    TransactionClass (0x00DF4DL, 1, 1, ValueFormat.NUMERIC, true),
    TransactionCurrencyCode (0x005F2AL, 2, 2, ValueFormat.NUMERIC),
    TransactionCurrencyExponent (0x005F36L, 1, 1, ValueFormat.NUMERIC),
    TransactionDate (0x00009AL, 3, 3, ValueFormat.NUMERIC),
    TransactionForcedOnline (0x00DF1CL, 1, 1, ValueFormat.BINARY, true),
    TransactionPersonalIdentificationNumberData (0x000099L, 1, 256, ValueFormat.BINARY),
    TransactionReferenceCurrency (0x009F3CL, 2, 2, ValueFormat.NUMERIC),
    TransactionReferenceCurrencyExponent (0x009F3DL, 1, 1, ValueFormat.NUMERIC),
    TransactionSequenceCounter (0x009F41L, 2, 4, ValueFormat.NUMERIC),
    TransactionStatusInformation (0x00009BL, 2, 2, ValueFormat.BINARY),
    TransactionTime (0x009F21L, 3, 3, ValueFormat.NUMERIC),
    TransactionType (0x00009CL, 1, 1, ValueFormat.NUMERIC),
    TransactionTypeDescription (0x00DF70L, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    TerminalVerificationResults (0x000095L, 5, 5, ValueFormat.BINARY),
    UnpredictableNumber (0x009F37L, 4, 4, ValueFormat.BINARY),
    VerificationonlyTransactionFlag (0x00DF75L, 1, 1, ValueFormat.BINARY, true),
    TransactionCategoryCode(0x009F53L, 1, 1, ValueFormat.ALPHANUMERIC),
    VisaContactlessOfflineAvailableSpendingAmount (0x009F5DL, 6, 6, ValueFormat.NUMERIC),
    VisaDebitOptOut (0xDF8221L, 1, 1, ValueFormat.BINARY, true),
    VisaTerminalEntryCapability (0x00DF6AL, 1, 1, ValueFormat.NUMERIC, true),
    WrapperforIssuerScriptTagWithIncorrectLength (0x00DF0CL, 2, 256, ValueFormat.NUMERIC, true),
    ApplicationReferenceCurrency (0x009F3BL, 2, 8, ValueFormat.NUMERIC),
    ApplicationReferenceCurrencyExponent (0x009F43L, 1, 1, ValueFormat.NUMERIC, false),
    CardholderNameExtended (0x009F0BL, 27, 45, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    DataAuthenticationCode (0x009F45L, 2, 2, ValueFormat.BINARY),
    FCITemplate (0x00006FL, 0, 252, ValueFormat.BINARY),
    IssuerActionCodeDefault (0x009F0DL, 5, 5, ValueFormat.BINARY),
    IssuerActionCodeDenial (0x009F0EL, 5, 5, ValueFormat.BINARY),
    IssuerActionCodeOnline (0x009F0FL, 5, 5, ValueFormat.BINARY),
    IssuerCodeTableIndex (0x009F11L, 1, 1, ValueFormat.BINARY),
    IssuerPublicKeyCertificate (0x000090L, 64, 248, ValueFormat.BINARY),
    LowerConsecutiveOfflineLimit (0x009F14L, 1, 1, ValueFormat.BINARY),
    PersonalIdentificationNumberTryCounter (0x009F17L, 1, 1, ValueFormat.BINARY),
    ShortFileIndicator (0X000088L, 1, 1, ValueFormat.BINARY),
    Track1DiscretionaryData (0x009F1FL, 1, 255, ValueFormat.BINARY),
    Track2DiscretionaryData (0x009F20L, 1, 255, ValueFormat.BINARY),
    UpperConsecutiveOfflineLimit (0x009F23L, 1, 1, ValueFormat.BINARY),
    CVC3 (0x009F61L, 2, 2, ValueFormat.BINARY),
    PCVC3 (0x009F62L, 6, 6, ValueFormat.BINARY),
    LogEntry (0x009F4DL, 2, 2, ValueFormat.BINARY),
    IssuerURL (0x005F50L, 1, 255, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS),
    VLPAvailableFunds (0x009F79L, 1, 255, ValueFormat.BINARY),
    VLPFundsLimit (0x009F77L, 1, 255, ValueFormat.BINARY),
    VLPIssuerAuthorisationCode (0x009F74L, 6, 6, ValueFormat.ALPHABETIC),
    VLPSingleTransactionLimit (0x009F78L, 1, 255, ValueFormat.BINARY),
    TerminalCompatibilityIndicator (0x009F52L, 1, 1, ValueFormat.BINARY),
    VLPResetThreshold (0x009F6DL, 1, 6, ValueFormat.BINARY),
    VLPTerminalTransactionLimit (0x009F7BL, 1, 255, ValueFormat.BINARY),
    LastOnlineApplicationTransactionCounterRegister (0x009F13L, 2, 2, ValueFormat.BINARY),
    PUNATCTrack1 (0x009F63L, 6, 6, ValueFormat.BINARY),
    NATCTrack2 (0x009F67L, 1, 1, ValueFormat.BINARY),
    CVC3Track1 (0x009F60L, 2, 2, ValueFormat.BINARY),
    NATCTrack1 (0x009F64L, 1, 1, ValueFormat.BINARY),
    PCVC3Track2 (0x009F65L, 2, 2, ValueFormat.BINARY),
    /**
     * Unlike Track2DataMasterCard, which has the same tag, this entry allows a minimum length of
     * 0, but tag lookups never return it because the earlier constant matches first.
     */
    Track2DataContactless (0x009F6BL, 0, 19, ValueFormat.BINARY),
    CertificationAuthorityPKI (0x009F22L, 1, 1, ValueFormat.BINARY),
    IssuerScriptIdentifier (0x009F18L, 4, 4, ValueFormat.BINARY),
    MerchantNameLocation (0x009F4EL, 1, 255, ValueFormat.BINARY),
    VLPTerminalSupportIndicator (0x009F7AL, 1, 1, ValueFormat.NUMERIC),
    AccountType (0x005F57L, 1, 1, ValueFormat.NUMERIC),
    PUNATCTrack2 (0x009F66L, 2, 2, ValueFormat.BINARY),
    CardTransactionQualifiers (0x009F6CL, 2, 2, ValueFormat.BINARY),
    P2Field (),
    SystemCountPowerON (),
    SystemCountKeyHit (),
    SystemCountTotalSwipes (),
    SystemCountAudioJackInsertions (),
    SystemCountUSBEvent (),
    SystemCountBadSwipes (),
    SystemCountFallbackSwipes (),
    SystemCountChipInsertions (),
    SystemCountPowerOnFailForChipCards (),
    SystemCountAPDUFailForChipCards (),
    SystemCountRFWupa (),
    SystemCountClessActivateFail (),
    SystemCountClessAPDUFail (),
    SystemCountCharges (),
    SystemCountBluetoothConnectionsLost (),
    SystemCountOutOfBattery (),
    SystemCountCompleteCharge (),
    SystemCountCommands (),
    ReaderVersionInfo (),
    KeyMappingInfo (),
    CertificateFilesVersionInfo (),
    FirmwareVersion (),
    /**
     * Written without the leading zeros and without the L suffix; the int literal widens to the
     * long parameter with the same value, so getTagString still prints "9F5A".
     */
    ApplicationProgramIdentifier (0x9F5A, 1, 16, ValueFormat.BINARY),
    OutcomeParameterSet (0xDF8129, 8, 8, ValueFormat.BINARY),
    ForceOnlinePIN (0xDF8230, 1, 1, ValueFormat.BINARY, true),
    EnableContactlessPINBypass (0xDF8231, 1, 1, ValueFormat.BINARY, true),
    /**
     * Uses the four-argument form despite a tag starting DF, so isProprietary returns false for
     * it; the flag comes only from the explicit argument, not from the tag's digits.
     */
    POSCardholderInteractionInformation (0x00DF4B, 3, 3, ValueFormat.BINARY),
    RedactedCardNumber (),
    BluetoothDeviceRssi (),
    UsbDeviceInfo();

    /**
     * Tag number compared by getEnum and formatted by getTagString; 0 for constants made with the
     * empty constructor.
     */
    private long Tag;
    /**
     * Lower and upper bounds on the value length; isVariableLength compares them, and both stay 0
     * for tagless constants.
     */
    private int MinLength;
    private int MaxLength;
    /**
     * Null for constants built with the empty constructor, in which case getDebugString appends
     * the text null after "RUA".
     */
    private ValueFormat TagValueFormat;
    /**
     * Set only by the five-argument constructor; every other constant keeps the default false.
     */
    private boolean Proprietary;

    /**
     * Leaves every field at its Java default, giving tag 0, lengths 0, a null format and
     * proprietary false, for elements that have a name but no tag definition.
     */
    Parameter()
    {
    }

    /**
     * Stores the four tag attributes as given without checking that minLength does not exceed
     * maxLength or that the tag is positive.
     */
    Parameter(long tag, int minLength, int maxLength, ValueFormat valueFormat) {
        Tag = tag;
        MinLength = minLength;
        MaxLength = maxLength;
        TagValueFormat = valueFormat;
    }

    Parameter(long tag, int minLength, int maxLength, ValueFormat valueFormat, boolean proprietary)
    {
        // Delegates first so the shared fields are set in one place, then adds the flag that the
        // four-argument form leaves false.
        this(tag, minLength, maxLength, valueFormat);
        Proprietary  = proprietary;
    }

    public final long getTag() {
        return Tag;
    }

    public final int getMinLength() {
        return MinLength;
    }

    public final int getMaxLength() {
        return MaxLength;
    }

    public final ValueFormat getTagValueFormat() {
        return TagValueFormat;
    }

    /**
     * Reports only the value passed to the five-argument constructor, so it gives no information
     * about tagless constants beyond false.
     */
    public final boolean isProprietary() {
        return Proprietary;
    }

    /**
     * Linear search over values() in declaration order; each call walks the array until the first
     * tag equal to id, so it costs up to one comparison per constant.
     */
    public static Parameter getEnum(long id)
    {
        for (Parameter x : values()) {
            // Plain long equality, so 0x9F02L and 0x009F02L match the same constant while a tag
            // with extra high bytes does not.
            if (x.getTag() == id)
                return x;
        }
        // Reached when no constant carries the tag, so callers must handle a null result; an id of
        // 0 never reaches here because tagless constants match it.
        return null;
    }
    
    /**
     * Accepts the tag as hex text, for example "9F02" or "009F02", both parsing to 0x9F02 and
     * returning AmountAuthorizedNumeric; a null id returns null without parsing.
     */
    public static Parameter getEnum(String id)
    {
        Parameter p = null;
        if (id != null) {
            // Long.parseLong with radix 16 rejects a "0x" prefix or any non-hex character by
            // throwing NumberFormatException, which propagates to the caller instead of producing
            // null.
            p = Parameter.getEnum(Long.parseLong(id, 16));
        }
        return p;
    }
    
    /**
     * True when the bounds differ, for example 3 and 127 for AcquirerExclusionList; tagless
     * constants have both bounds 0 and so report fixed length.
     */
    public final boolean isVariableLength() {
        return MaxLength!= MinLength;
    }

    /**
     * Chooses a width from the tag's magnitude so the text has an even number of uppercase hex
     * digits without padding to a fixed size.
     */
    public final String getTagString()
    {
        String tagIdString;

        // Values above 0xFFFF need three bytes, so 0xDF8222L becomes "DF8222".
        if (Tag > 0xFFFF) {
            tagIdString = String.format("%06X", Tag);
        } else if (Tag > 0X00FF) {
            // Values from 0x0100 to 0xFFFF get four digits, so 0x009F02L becomes "9F02", dropping
            // the literal's leading zeros.
            tagIdString = String.format("%04X", Tag);
        } else {
            // Values up to 0xFF, and tag 0 of tagless constants, get two digits, so 0x00005AL
            // gives "5A" and a tagless constant gives "00".
            tagIdString = String.format("%02X", Tag);
        }
        return tagIdString;
    }

    /**
     * Builds a one-line tag definition for this parameter. Useful for documentation and templates.
     * @return a formatted string containing the tag, lengths, value format and proprietary flag.
     */
    public final String getDebugString() {
        // For PAN the result reads { RUAParameterPAN, then spaces up to the padded width, followed
        // by "5A", 1, 10, RUACOMPRESSED_NUMERIC, NO }, assuming ValueFormat prints its constant
        // name.
        StringBuilder parameterDescriptionBuilder = new StringBuilder();
        parameterDescriptionBuilder.append("{ RUAParameter");
        StringBuilder rowBuilder = new StringBuilder();
        // Parameter does not override toString, so this appends the constant's declared name.
        rowBuilder.append(this.toString());
        rowBuilder.append(",");
        // Left-justifies the name and its comma within 46 characters so the following columns line
        // up across constants; a longer name is not cut and simply pushes the rest of the row
        // right.
        parameterDescriptionBuilder.append(String.format("%1$-46s", rowBuilder.toString()));
        parameterDescriptionBuilder.append(" \"");
        // Uses getTagString, so the tag appears without leading zeros and with 2, 4 or 6 digits
        // depending on its value.
        parameterDescriptionBuilder.append(this.getTagString());
        parameterDescriptionBuilder.append("\", ");
        parameterDescriptionBuilder.append(this.getMinLength());
        parameterDescriptionBuilder.append(", ");
        parameterDescriptionBuilder.append(this.getMaxLength());
        parameterDescriptionBuilder.append(", RUA");
        // The format's string form is joined directly to "RUA"; for a tagless constant the null
        // format is appended as the text null.
        parameterDescriptionBuilder.append(this.getTagValueFormat());
        parameterDescriptionBuilder.append(", ");
        // Writes YES or NO rather than true or false, so only the five-argument constants with
        // true show YES.
        parameterDescriptionBuilder.append(this.isProprietary() ? "YES" : "NO");
        parameterDescriptionBuilder.append(" },");
        return parameterDescriptionBuilder.toString();
    }
}
