package com.valnetia.roamreaderunifiedapi.constants;

/**
 * This enum outlines all the possible progress messages that can be received through the
 * <code>onProgress</code> method of RoamReaderUnifiedApi.
 *
 */
public enum ProgressMessage {
    /**
     * The application selection process for a contactless card is completed.
     */
    ApplicationSelectionCompleted,

    /**
     * The application selection process for a contactless card has started.
     */
    ApplicationSelectionStarted,

    /**
     * User has pressed the cancel button during the PIN entry process. Returned in the onProgress
     * method.
     */
    CardHolderPressedCancelKey,

    /**
     * A card has been inserted into the reader. Returned in the onProgress method.
     */
    CardInserted,

    /**
     * After being notified that the contactless interface failed on a contactless card, the card has
     * been inserted into the reader. Returned in the onProgress method.
     */
    ContactlessTransactionRevertedToContact,

    /**
     * The command has been sent to the cm reader.
     */
    CommandSent,

    /**
     * The device is busy. Please try again.
     */
    DeviceBusy,

    /**
     * The device has started to decode the track data for the user to then swipe their
     * card.
     */
    DecodingStarted,

    /**
     * User needs to enter pin
     */
    FirstPinEntryPrompt,

    /**
     * A generic error message for when an error occurs while the card is being read. This could be a
     * result of the user removing the card from the field or holding it in place for too long.
     */
    ErrorReadingContactlessCard,

    /**
     * This is displayed when the user swipes a card when an ICC card is expected.
     */
    ICCErrorSwipeCard,

    /**
     * This is returned if the user's card is about to be blocked after this attempt of PIN entry.
     */
    LasttPinEntryPrompt,

    /**
     * More than one contactless card was detected in the field. User must place one card in the field
     * for the device to read it.
     */
    MultipleContactlessCardsDetected,

    /**
     * The PIN entry process has failed.
     */
    PinEntryFailed,

    /**
     * The PIN entry process is in progress, the user should not remove the card from the device.
     */
    PinEntryInProgress,

    /**
     * The PIN entry process has completed successfully. This could be for previous card holder and the
     * new card holder should attempt PIN entry.
     */
    PinEntrySuccessful,

    /**
     * This is displayed when the user chip card is required to be inserted into a device for
     * processing.
     */
    PleaseInsertCard,

    /**
     * The contactless card has to be removed if a contact transaction is required. Returned in the
     * onProgress method.
     */
    PleaseRemoveCard,

    /**
     * Similar to FIRST_PIN_ENTRY_PROMPT, the card holder is required to enter the PIN.
     */
    RetrytPinEntryPrompt,

    /**
     * The card has been successfully swiped.
     */
    SwipeDetected,

    /**
     * This is displayed when the user tries inserting an ICC Card after the swiping the Mag
     * Stripe.
     */
    SwipeErrorReswipeMagStripe,

    /**
     * Tap detected. This is used to prompt the cardholder to ensure the mobile device is in close
     * proximity with the card. Notifies you that a tap gesture was detected.
     */
    TapDetected,

    /**
     * This is displayed while the device is waiting for the card to be swiped.
     */
    WaitingforCardSwipe,

    /**
     * This is displayed when the device is busy. It returns under the onProgress method.
     */
    WaitingforDevice,

    /**
     * This is displayed when the device is updating its firmware.
     */
    UpdatingFirmware,

    /**
     * There is a contactless card still present in the field.
     */
    ContactlessCardStillInField,

    /**
     * Please refer to the mobile device for more information. This is displayed when the user needs
     * to take action while the application is in the background.
     */
    PleaseSeePhone,

    /**
     * Prompts the user to enter the first PIN value during a PIN change process.
     */
    FirstEnterNewPINPrompt,

    /**
     * Prompts the user for the second entry of a PIN during a PIN change process.
     */
    ValidateNewPINPrompt,

    /**
     * This is returned when the verification of the card holder's new PIN entry fails, and they neeed
     * to enter the PIN again.
     */
    RetryEnterNewPINPrompt,

    /**
     * The PIN change process has failed.
     */
    PINChangeFailed,

    /**
     * The PIN values do not match and the PIN change process cannot not continue.
     */
    PINChangeEnded,

    /**
     * Represents the signal that the contactless card must be re-presented to the reader in order to
     * submit the PIN.
     */
    PresentCardAgain,

    /**
     * Represents the event where the card has been successfully removed from the reader.
     */
    CardRemoved,

    /**
     * Represents the event where the contactless interface of the specified card has failed and the
     * inserted card should be inserted into the contact interface.
     */
    ContactlessInterfaceFailedTryContact,

    /**
     * Represents an unknown return type that the API cannot distinguish the type of response.
     */
    Unknown;
}
