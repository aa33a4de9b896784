package com.alnolix.mpos.sdk;

/**
 * The status codes that the SDK's callbacks report as their first argument. Progress codes
 * (1405 fetching and 1406 loading the secure card entry page) come through updateProgress.
 */
public final class TransactionResponseCode {
    public static final int SUCCESS = 0;
    /** The operation was cancelled by the user, also by leaving the secure card entry screen. */
    public static final int ERROR_USER_CANCEL_ONGOING_OPERATION = 4945;
    /** No answer came; the SDK's default before any result. */
    public static final int ERROR_NO_RESULT = 4999;
    /** The card reader refused the command, or gave no answer in time. */
    public static final int ERROR_CARD_READER = 4920;
    /** The operation is not available in this SDK. */
    public static final int ERROR_OPERATION_NOT_AVAILABLE = 4900;
    /** The SDK was not initialized with the gateway's URL, or no user is logged in. */
    public static final int ERROR_NOT_INITIALIZED = 4901;
    /** Wrong user name or password. */
    public static final int ERROR_INVALID_CREDENTIALS = 4902;
    /** The session is unknown or has expired: log in again. */
    public static final int ERROR_SESSION_EXPIRED = 4903;
    /** The gateway knows no such transaction or user. */
    public static final int ERROR_NOT_FOUND = 4904;
    /** The gateway refused the request's contents. */
    public static final int ERROR_INVALID_REQUEST = 4905;
    public static final int NETWORK_CONNECTIVITY_ISSUE = 4906;
    public static final int CHECK_NETWORK_STATUS_AND_TRY_AGAIN = 4907;
    public static final int ERROR_PENDING_REVERSAL_TRANSACTION = 4908;
    /** Progress: the transaction is on its way to the gateway, waiting for its decision. */
    public static final int PROGRESS_PROCESSING_ONLINE = 1401;
    /** Progress: the card reader's, named by the message (e.g. PleaseInsertCard, ApplicationSelectionStarted). */
    public static final int PROGRESS_CARD_READER = 1402;

    private TransactionResponseCode() {
    }
}
