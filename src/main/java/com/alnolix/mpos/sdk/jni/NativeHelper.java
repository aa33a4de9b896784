/*
 * Connects app calls to three back ends: the payment gateway through call(), the card reader
 * through the reader API's DeviceManager, and local files plus an SQLite database for offline
 * work. call() posts JSON on a single daemon network thread and hands the status and body to a
 * Reply on the main thread. Payments pass through transact(), which marks the callback as the
 * ongoing transaction, reverses queued pending transactions, then either sends at once or first
 * reads the card through CardReply. finish() delivers a result only while its callback is still
 * the ongoing one. initialize must run first; the session token that userProfile keeps rides on
 * every later call.
 */
package com.alnolix.mpos.sdk.jni;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alnolix.mpos.sdk.TransactionResponseCode;
import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureBeepCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureIdleShutdownTimeoutCallback;
import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetProcessorInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.CardPresentment;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.ReversalReason;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.AccountFlags;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.Configuration;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.EmvData;
import com.alnolix.mpos.sdk.data.FirmwareInfo;
import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import com.alnolix.mpos.sdk.data.PendingTransaction;
import com.alnolix.mpos.sdk.data.Processor;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.Session;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;
import com.alnolix.mpos.sdk.data.TokenResponseParameters;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.data.UserInfo;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.BaseStoreAndForwardTransactionRequest;
import com.alnolix.mpos.sdk.request.BaseVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.NativeDelegate;
import com.alnolix.mpos.sdk.utils.Runner;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The SDK's core. The user's jobs and the secure card entry page go to the payment gateway as
 * JSON over HTTP: each operation is a POST to {@code webServiceUrl + "/wsapi/" + operation},
 * with the session token that login gave. Every callback is called once, on the main thread.
 * The card reader goes through the reader API; store and forward keeps its transactions in the
 * SDK's own SQLite database.
 */
public final class NativeHelper {

    /**
     * Used as both the connect and the read timeout in call and download, so a gateway that stays
     * silent fails after at most 30 seconds per phase; the resulting IOException becomes
     * NETWORK_CONNECTIVITY_ISSUE.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * A single worker thread means gateway requests and firmware downloads run one at a time, in
     * the order they were submitted, so a long firmware download holds back every gateway call
     * queued after it.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mpos-sdk-network");
            // A daemon thread does not keep the JVM alive when only it is left running.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Set by initialize and read on both the network and the main thread, hence volatile; it
     * supplies UUIDs, the device time zone and the database and firmware folders, and several
     * methods dereference it without a null check, so initialize must come before them.
     */
    private static volatile NativeDelegate nativeDelegate;
    /**
     * While this is null, call answers every operation with ERROR_NOT_INITIALIZED and never
     * touches the network.
     */
    private static volatile String webServiceUrl;
    /**
     * Filled by userProfile from a login or refresh answer, cleared by initialize and by a
     * successful logoff; session() puts it into each request body and download sends it as the
     * Authorization header, as JSON null or the text "null" when unset.
     */
    private static volatile String sessionToken;
    /** The callback of the secure card entry transaction under way, until its result is in. */
    private static TransactionCallback ongoingTransaction;

    /**
     * Only static members are used; no instance is ever made.
     */
    private NativeHelper() {
    }

    /**
     * Starts the core: the app's services and the payment gateway's URL. Any earlier session ends.
     */
    public static void initialize(NativeDelegate delegate, String url) {
        // Replacing the delegate also changes the folder that pendingTransactions() reads from on
        // its next use.
        nativeDelegate = delegate;
        webServiceUrl = url;
        // Clearing the token makes every session-bound call send a null token until the next login
        // or offline login sets one.
        sessionToken = null;
    }

    // region User

    public static void loginWithUserCredentials(final String email, final String password, final LoginCallback callback) {
        // No session is sent: the credentials alone open it, and a successful answer's userProfile
        // carries the new token.
        call("Login", json("userName", email, "password", password), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // The offline copy is written before userProfile parses the answer; both require a
                // profile object, so a success without one leaves the stored last login and the
                // store-and-forward flags as they were.
                if (status == TransactionResponseCode.SUCCESS && body.optJSONObject("userProfile") != null) {
                    rememberOnlineLogin(email, body.optJSONObject("userProfile"), password);
                }
                // userProfile is not a pure parser: it also stores the session token from the
                // answer, so it only runs on success and a failed login keeps the earlier token.
                UserProfile profile = status == TransactionResponseCode.SUCCESS ? userProfile(body.optJSONObject("userProfile")) : null;
                callback.done(status, profile);
            }
        });
    }

    public static void logOff(final LogoffCallback callback) {
        // The token is sent so the gateway can end that session.
        call("Logoff", session(), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // Only a successful logoff forgets the token, so after a failure the same session
                // can still be used or logged off again.
                if (status == TransactionResponseCode.SUCCESS) {
                    sessionToken = null;
                }
                callback.done(status);
            }
        });
    }

    public static void refreshUserSession(final RefreshUserSessionCallback callback) {
        // A successful refresh re-reads the whole profile, and userProfile swaps in the new
        // session token; a failed one keeps the old token and gives a null profile.
        call("RefreshSession", session(), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                UserProfile profile = status == TransactionResponseCode.SUCCESS ? userProfile(body.optJSONObject("userProfile")) : null;
                callback.done(status, profile);
            }
        });
    }

    public static void changePassword(String oldPassword, String newPassword, ChangePasswordCallback callback) {
        // put adds the two passwords onto the session object, and statusOnly adapts the callback's
        // done(Integer) method reference to a Reply that drops the body.
        call("ChangePassword", put(session(), "oldPassword", oldPassword, "newPassword", newPassword), statusOnly(callback::done));
    }

    public static void forgotPassword(String userEmail, ForgotPasswordCallback callback) {
        // No session is attached, so this works without any login.
        call("ForgotPassword", json("userName", userEmail), statusOnly(callback::done));
    }

    public static void acceptTermsAndConditions(AcceptTermsAndConditionsCallback callback) {
        call("AcceptTermsAndConditions", session(), statusOnly(callback::done));
    }

    public static void getSecurityQuestions(final GetSecurityQuestionsCallback callback) {
        call("GetSecurityQuestions", session(), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // On success a missing "securityQuestions" array still yields an empty list, never
                // null; null comes only with a failure status.
                callback.done(status, status == TransactionResponseCode.SUCCESS ? securityQuestions(body.optJSONArray("securityQuestions")) : null);
            }
        });
    }

    public static void setSecurityQuestions(List<SecurityQuestion> securityQuestions, SetSecurityQuestionsCallback callback) {
        // Each question, its answer included, becomes one JSON object, in the list's order; a null
        // list throws before any request is made.
        JSONArray list = new JSONArray();
        for (SecurityQuestion question : securityQuestions) {
            list.put(json("questionId", question.getQuestionId(), "question", question.getQuestion(), "answer", question.getAnswer()));
        }
        call("SetSecurityQuestions", put(session(), "securityQuestions", list), statusOnly(callback::done));
    }

    public static void setUserEmail(String userEmail, SetUserEmailCallback callback) {
        call("SetUserEmail", put(session(), "email", userEmail), statusOnly(callback::done));
    }

    public static void getProcessorInfo(final GetProcessorInfoCallback callback) {
        call("GetProcessorInfo", session(), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // processor() gives null when the answer has no "processor" object, so a success
                // status can arrive with a null processor.
                callback.done(status, status == TransactionResponseCode.SUCCESS ? processor(body.optJSONObject("processor")) : null);
            }
        });
    }

    public static void getEmailReceiptInfo(final GetEmailReceiptInfoCallback callback) {
        call("GetEmailReceiptInfo", session(), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // The callback gets null whenever the status is not success or the
                // "emailReceiptInfo" object is missing, so success with null info is possible.
                JSONObject info = body.optJSONObject("emailReceiptInfo");
                callback.done(status, status != TransactionResponseCode.SUCCESS || info == null ? null : new EmailReceiptInfo(
                        str(info, "merchantName"), str(info, "address"), str(info, "phone"), str(info, "email"), str(info, "website")));
            }
        });
    }

    public static void setEmailReceiptInfo(EmailReceiptInfo info, SetEmailReceiptInfoCallback callback) {
        // Null fields are sent as JSON null by put, not left out.
        JSONObject receiptInfo = json("merchantName", info.getMerchantName(), "address", info.getAddress(),
                "phone", info.getPhone(), "email", info.getEmail(), "website", info.getWebsite());
        call("SetEmailReceiptInfo", put(session(), "emailReceiptInfo", receiptInfo), statusOnly(callback::done));
    }

    public static void sendEmailReceipt(String transactionId, String emailAddress, EmailReceiptCallback callback) {
        call("SendEmailReceipt", put(session(), "transactionId", transactionId, "emailAddress", emailAddress), statusOnly(callback::done));
    }

    public static void getTransactions(TransactionQuery query, final GetTransactionHistoryCallback callback) {
        // query() reads every getter of the query, so a null query fails with a
        // NullPointerException before anything is sent.
        call("GetTransactions", put(session(), "query", query(query)), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // On failure neither the match count nor the list is parsed.
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status, null, null);
                    return;
                }
                // totalMatches is null when the answer lacks it, while a missing "transactions"
                // array gives an empty list.
                callback.done(status, integer(body, "totalMatches"), summaries(body.optJSONArray("transactions")));
            }
        });
    }

    public static void getInvoiceHistory(TransactionQuery query, final GetInvoiceHistoryCallback callback) {
        call("GetInvoiceHistory", put(session(), "query", query(query)), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status, null, null);
                    return;
                }
                List<InvoiceHistorySummary> invoices = new ArrayList<>();
                JSONArray list = body.optJSONArray("invoices");
                // A missing "invoices" array ends the loop at once and gives an empty list; each
                // invoice's transactions go through the same summaries() parser as
                // getTransactions.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject invoice = list.optJSONObject(i);
                    invoices.add(new InvoiceHistorySummary(str(invoice, "invoiceId"), summaries(invoice.optJSONArray("transactions"))));
                }
                callback.done(status, integer(body, "totalMatches"), invoices);
            }
        });
    }

    public static void getTransactionDetails(String transactionId, final GetTransactionDetailsCallback callback) {
        call("GetTransactionDetails", put(session(), "transactionId", transactionId), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // Only a success parses the "transaction" object; any failure gives null details.
                callback.done(status, status == TransactionResponseCode.SUCCESS ? detail(body.optJSONObject("transaction")) : null);
            }
        });
    }

    public static void updateTransaction(String transactionId, CardholderInfo cardholderInfo, String invoiceNumber,
                                         boolean signatureOnFile, boolean pinVerified, UpdateTransactionCallback callback) {
        // Both booleans are always sent, and a null invoice number goes as JSON null, so the
        // gateway gets every key even when it has no value.
        JSONObject request = put(session(), "transactionId", transactionId, "invoiceNumber", invoiceNumber,
                "signatureOnFile", signatureOnFile, "pinVerified", pinVerified);
        // Without cardholder info the "cardholderInfo" key is left out entirely rather than sent
        // as null.
        if (cardholderInfo != null) {
            put(request, "cardholderInfo", json("firstName", cardholderInfo.getFirstName(), "lastName", cardholderInfo.getLastName(),
                    "email", cardholderInfo.getEmail(), "phone", cardholderInfo.getPhone(), "address", cardholderInfo.getAddress(),
                    "city", cardholderInfo.getCity(), "state", cardholderInfo.getState(), "zip", cardholderInfo.getZip()));
        }
        call("UpdateTransaction", request, statusOnly(callback::done));
    }

    public static void uploadSignature(String transactionId, String image, UploadSignatureCallback callback) {
        // The image string is sent as given, with no encoding applied here.
        call("UploadSignature", put(session(), "transactionId", transactionId, "image", image), statusOnly(callback::done));
    }

    // endregion

    // region Secure card entry

    public static void getSecureCardEntryPage(String bridgeName, String page, Integer totalAmount, String note,
                                              final GetSecureCardEntryPageCallback callback) {
        // A null amount or note is sent as JSON null.
        call("GetSecureCardEntryPage", put(session(), "bridgeName", bridgeName, "page", page, "totalAmount", totalAmount, "note", note), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // This callback takes the HTML first and the status second, the reverse of the
                // other callbacks; the HTML is null on any failure.
                callback.done(status == TransactionResponseCode.SUCCESS ? str(body, "html") : null, status);
            }
        });
    }

    public static void processSecureCardEntryTransaction(SCETransactionRequest request, String cardHolderNumber, String exp,
                                                         String securityCode, final TransactionCallback callback) {
        String clientTransactionId = request.getClientTransactionId();
        // Built here rather than through transact, so this path neither reverses pending
        // transactions nor joins the pending queue when the answer is lost; a missing client
        // transaction ID is replaced by a fresh UUID from the delegate.
        JSONObject transaction = json("transactionType", name(request.getTransactionType()), "amount", amount(request.getAmount()),
                "products", products(request.getProducts()), "clerkId", request.getClerkID(), "invoiceId", request.getInvoiceId(),
                "clientTransactionId", clientTransactionId != null ? clientTransactionId : nativeDelegate.getUUID(),
                "deviceTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()),
                "deviceTimezone", nativeDelegate.getDeviceTimeZone());
        // The card number, expiry and security code go to the gateway exactly as typed.
        JSONObject card = json("cardNumber", cardHolderNumber, "expirationDate", exp, "securityCode", securityCode);
        // The callback becomes the ongoing transaction before the request leaves, so
        // abortTransaction can end it while the gateway is still answering.
        synchronized (NativeHelper.class) {
            ongoingTransaction = callback;
        }
        call("ProcessSecureCardEntryTransaction", put(session(), "transaction", transaction, "card", card), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // An aborted transaction has had its result already.
                synchronized (NativeHelper.class) {
                    // An identity check: when abortTransaction or a newer transaction has replaced
                    // this callback, the late answer is dropped so the callback is never called
                    // twice.
                    if (ongoingTransaction != callback) {
                        return;
                    }
                    ongoingTransaction = null;
                }
                // The status also goes into the response through transactionResponse, which is
                // only built on success.
                callback.done(status, status == TransactionResponseCode.SUCCESS ? transactionResponse(status, body.optJSONObject("transaction")) : null);
            }
        });
    }

    /**
     * Ends the transaction under way: the reader stops waiting for the card, the callback gets
     * ERROR_USER_CANCEL_ONGOING_OPERATION and the gateway's later answer is dropped.
     */
    public static void abortTransaction() {
        final TransactionCallback callback;
        // Reading and clearing under the class lock makes every later check by finish, ongoing or
        // the secure card entry reply see a mismatch, so the gateway's answer is dropped.
        synchronized (NativeHelper.class) {
            callback = ongoingTransaction;
            ongoingTransaction = null;
        }
        DeviceManager manager = deviceManager;
        // The reader is told to cancel only when something was ongoing and a manager exists; with
        // nothing ongoing the call does nothing at all.
        if (callback != null && manager != null) {
            manager.getTransactionManager().cancelLastCommand();
        }
        if (callback != null) {
            // The cancel result is posted to the main thread like every other callback result.
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.done(TransactionResponseCode.ERROR_USER_CANCEL_ONGOING_OPERATION, null);
                }
            });
        }
    }

    // endregion

    // region Payments

    /*
     * Each transaction goes to the gateway as {"transaction": {...}} under an operation of its own
     * kind. While it waits for the answer it is the ongoing transaction, which abortTransaction
     * ends. A transaction whose answer is lost (no answer from the gateway) is kept in the pending
     * queue until it is reversed or ignored; the next transaction first reverses what is pending,
     * unless ignorePendingReversalsBeforeNextTransaction was called just before.
     */

    /**
     * The transactions whose gateway answer was lost, oldest first, each with its createdTime; kept
     * in pending-transactions.json beside the app's databases (see pendingTransactions()).
     */
    private static final List<JSONObject> pendingTransactions = new ArrayList<>();
    /** The folder whose pending-transactions.json the list holds. */
    private static String pendingTransactionsPath;
    /**
     * Set by ignorePendingReversalsBeforeNextTransaction and read and cleared by the very next
     * transact, whether or not anything was pending.
     */
    private static volatile boolean ignorePendingReversalsOnce;
    /** The ID of the last sale whose cardholder signature is still to come, or null. */
    private static volatile String pendingSignatureTransactionId;

    public static void processCashTransaction(CashSaleTransactionRequest request, TransactionCallback callback) {
        // No client transaction ID is passed, so transact stamps a fresh UUID from the delegate.
        transact("ProcessCashTransaction", transaction(request.getTransactionType(), request.getAmount(), request.getProducts()),
                null, callback);
    }

    public static void processCashRefundTransaction(CashRefundTransactionRequest request, TransactionCallback callback) {
        // Refunds pass null products, which products() turns into an empty array, and point at the
        // sale they refund.
        transact("ProcessCashRefundTransaction", transaction(request.getTransactionType(), request.getAmount(), null,
                "originalTransactionId", request.getOriginalSaleTransactionId()), null, callback);
    }

    public static void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest request, TransactionCallback callback) {
        // Completing an authorization sends products and the ID of the authorization being
        // completed.
        transact("ProcessCreditAuthCompleteTransaction", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "originalTransactionId", request.getOriginalSaleTransactionId()), null, callback);
    }

    public static void processCreditSaleAdjustTransaction(CreditSaleAdjustTransactionRequest request, TransactionCallback callback) {
        // The adjustment carries the new amount and the ID of the sale it changes.
        transact("ProcessCreditSaleAdjustTransaction", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "originalTransactionId", request.getOriginalSaleTransactionId()), null, callback);
    }

    public static void processCreditRefundTransaction(CreditRefundTransactionRequest request, TransactionCallback callback) {
        // The refund names its sale through originalTransactionId and sends no products.
        transact("ProcessCreditRefundTransaction", transaction(request.getTransactionType(), request.getAmount(), null,
                "originalTransactionId", request.getOriginalSaleTransactionId()), null, callback);
    }

    public static void processKeyedTransaction(KeyedCardSaleTransactionRequest request, TransactionCallback callback) {
        // card() and token() give null for a missing card or token request, which put sends as
        // JSON null.
        transact("ProcessKeyedTransaction", transaction(request.getTransactionType(), request.getAmount(), request.getProducts(),
                "card", card(request.getCard()), "tokenRequestParameters", token(request.getTokenRequestParameters())), null, callback);
    }

    public static void processKeyedCreditAuthTransaction(KeyedCreditAuthTransactionRequest request, TransactionCallback callback) {
        // Same shape as the keyed sale, under its own operation name.
        transact("ProcessKeyedCreditAuthTransaction", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "card", card(request.getCard()), "tokenRequestParameters",
                token(request.getTokenRequestParameters())), null, callback);
    }

    public static void processKeyedCreditForceTransaction(KeyedCreditForceSaleTransactionRequest request, TransactionCallback callback) {
        // This keyed force sale passes the request's own client transaction ID, which transact
        // uses instead of a UUID when it is not null.
        transact("ProcessKeyedCreditForceTransaction", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "card", card(request.getCard()), "authorizationCode", request.getAuthorizationCode(),
                "systemTraceAuditNumber", request.getSystemTraceAuditNumber(), "clerkId", request.getClerkID(),
                "invoiceId", request.getInvoiceId()), request.getClientTransactionId(), callback);
    }

    public static void processKeyedTokenEnrollment(KeyedTokenEnrollmentTransactionRequest request, TransactionCallback callback) {
        // Enrollment sends a null amount and no products: only the card, the token request and the
        // clerk.
        transact("ProcessKeyedTokenEnrollment", transaction(request.getTransactionType(), null, null, "card",
                card(request.getCard()), "tokenRequestParameters", token(request.getTokenRequestParameters()),
                "clerkId", request.getClerkID()), request.getClientTransactionId(), callback);
    }

    public static void processTokenSaleTransaction(TokenSaleTransactionRequest request, TransactionCallback callback) {
        // A token sale needs no card: the stored token identifier stands in for it.
        transact("ProcessTokenSaleTransaction", transaction(request.getTransactionType(), request.getAmount(), request.getProducts(),
                "tokenIdentifier", request.getTokenIdentifier(), "clerkId", request.getClerkID(), "invoiceId",
                request.getInvoiceId()), request.getClientTransactionId(), callback);
    }

    public static void processVoidTransaction(VoidTransactionRequest request, TransactionCallback callback) {
        // Every void kind goes through voidTransaction and the same ProcessVoidTransaction
        // operation; the request class only picks the transactionType sent.
        voidTransaction(request, callback);
    }

    public static void processCreditVoidTransaction(CreditSaleVoidTransactionRequest request, TransactionCallback callback) {
        voidTransaction(request, callback);
    }

    public static void processDebitVoidTransaction(DebitSaleVoidTransactionRequest request, TransactionCallback callback) {
        voidTransaction(request, callback);
    }

    public static void processCreditAuthVoidTransaction(CreditAuthVoidTransactionRequest request, TransactionCallback callback) {
        voidTransaction(request, callback);
    }

    public static void processCreditAuthCompleteVoidTransaction(CreditAuthCompleteVoidTransactionRequest request, TransactionCallback callback) {
        voidTransaction(request, callback);
    }

    public static void processAuthTransactionWithCardReader(CreditAuthTransactionRequest request, TransactionCallback callback) {
        // readerTransaction takes the client transaction ID from the transaction JSON, which holds
        // none here, so transact stamps a UUID.
        readerTransaction("ProcessAuthTransactionWithCardReader", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "tokenRequestParameters", token(request.getTokenRequestParameters())), callback);
    }

    public static void processCreditBalanceInquiryWithCardReader(CreditBalanceInquiryTransactionRequest request, TransactionCallback callback) {
        // With no amount, readCard starts the chip with an authorized amount of twelve zeros.
        readerTransaction("ProcessCreditBalanceInquiryWithCardReader", transaction(request.getTransactionType(), null, null), callback);
    }

    public static void processCreditForceTransactionWithCardReader(CreditForceSaleTransactionRequest request, TransactionCallback callback) {
        // The authorization code and audit number travel with the card data that the reader adds
        // later.
        readerTransaction("ProcessCreditForceTransactionWithCardReader", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "authorizationCode", request.getAuthorizationCode(), "systemTraceAuditNumber",
                request.getSystemTraceAuditNumber()), callback);
    }

    public static void processCreditRefundWithCardReader(CreditCardRefundTransactionRequest request, TransactionCallback callback) {
        // The word "Refund" in this operation name makes readCard pick the refund transaction type
        // for the chip.
        readerTransaction("ProcessCreditRefundWithCardReader", transaction(request.getTransactionType(), request.getAmount(), null), callback);
    }

    public static void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest request, TransactionCallback callback) {
        // Same shape as the reader authorization, under the sale operation.
        readerTransaction("ProcessCreditSaleTransactionWithCardReader", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "tokenRequestParameters", token(request.getTokenRequestParameters())), callback);
    }

    public static void processDebitRefundWithCardReader(DebitCardRefundTransactionRequest request, TransactionCallback callback) {
        // Also carries "Refund" in its name, so the chip gets the refund transaction type as well.
        readerTransaction("ProcessDebitRefundWithCardReader", transaction(request.getTransactionType(), request.getAmount(), null), callback);
    }

    public static void processDebitSaleTransactionWithCardReader(DebitSaleTransactionRequest request, TransactionCallback callback) {
        // A debit sale on the reader sends no token request.
        readerTransaction("ProcessDebitSaleTransactionWithCardReader", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts()), callback);
    }

    public static void processKeyedTransactionWithCardReader(KeyedCardSaleTransactionWithCardReaderRequest request, TransactionCallback callback) {
        // readCard recognises this exact operation name and collects the card number from the
        // reader's keypad instead of waiting for a card.
        readerTransaction("ProcessKeyedTransactionWithCardReader", transaction(request.getTransactionType(), request.getAmount(),
                request.getProducts(), "tokenRequestParameters", token(request.getTokenRequestParameters())), callback);
    }

    public static void processTokenEnrollmentWithCardReader(TokenEnrollmentTransactionRequest request, TransactionCallback callback) {
        // The client transaction ID is put into the transaction itself because readerTransaction
        // reads it back from there; a null one still ends up replaced by a UUID in transact.
        readerTransaction("ProcessTokenEnrollmentWithCardReader", transaction(request.getTransactionType(), null, null,
                "tokenRequestParameters", token(request.getTokenRequestParameters()), "clerkId", request.getClerkID(),
                "clientTransactionId", request.getClientTransactionId()), callback);
    }

    public static void getPendingTransactions(final GetPendingTransactionsCallback callback) {
        final List<PendingTransaction> list = new ArrayList<>();
        synchronized (pendingTransactions) {
            // The list is built under the queue's lock so a queue change on another thread cannot
            // interleave; the callback then gets this snapshot on the main thread.
            for (JSONObject t : pendingTransactions()) {
                // A pending entry whose amount is missing or null gets an Amount of seven nulls,
                // so the getters below never run on null.
                Amount amount = t.isNull("amount") ? new Amount(null, null, null, null, null, null, null) : amount(t.optJSONObject("amount"));
                // The reversal reason is always NoResponse, because the queue only ever takes
                // transactions whose gateway answer was lost.
                list.add(new PendingTransaction(str(t, "clientTransactionId"), amount.getTotal(), amount.getSubtotal(),
                        amount.getTip(), amount.getTax(), amount.getDiscount(), amount.getCurrency(), amount.getDiscountDescription(),
                        enumOf(POSEntryMode.class, t, "posEntryMode", POSEntryMode.Unknown),
                        enumOf(TransactionType.class, t, "transactionType", null), str(t, "createdTime"), ReversalReason.NoResponse));
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                // This callback has no failure path: reading the queue always succeeds, even when
                // the file is missing.
                callback.succeeded(list);
            }
        });
    }

    public static boolean hasPendingTransactions() {
        synchronized (pendingTransactions) {
            // Calling pendingTransactions() also loads the queue file on first use or after the
            // database folder changed.
            return !pendingTransactions().isEmpty();
        }
    }

    public static void ignorePendingReversalsBeforeNextTransaction() {
        // Only the next transact sees this flag; it clears it whether or not anything was pending.
        ignorePendingReversalsOnce = true;
    }

    /** Drops the pending transaction of that client transaction ID without reversing it. */
    public static void ignorePendingTransaction(String reference) {
        synchronized (pendingTransactions) {
            List<JSONObject> pending = pendingTransactions();
            // Walking backwards keeps the indices still to visit valid after a removal, and every
            // entry with that ID is removed, duplicates included.
            for (int i = pending.size() - 1; i >= 0; i--) {
                if (reference.equals(str(pending.get(i), "clientTransactionId"))) {
                    pending.remove(i);
                }
            }
            // The file is rewritten even when nothing matched.
            savePendingTransactions();
        }
    }

    /** Reverses the pending transactions at the gateway, at most limit of them a request. */
    public static void reverseAllPendingTransactions(final int limit, final ReversePendingTransactionCallback callback) {
        // A limit below one would take an empty batch every round, which would read as success
        // with nothing reversed, so it is refused before any request.
        if (limit < 1) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.done(TransactionResponseCode.ERROR_INVALID_REQUEST);
                }
            });
            return;
        }
        final List<JSONObject> batch;
        synchronized (pendingTransactions) {
            List<JSONObject> pending = pendingTransactions();
            // The subList view is copied so the batch stays fixed while the queue changes; it
            // holds the oldest entries, at most limit of them.
            batch = new ArrayList<>(pending.subList(0, Math.min(limit, pending.size())));
        }
        // An empty queue succeeds without a request; this is also how the recursion below ends.
        if (batch.isEmpty()) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.done(TransactionResponseCode.SUCCESS);
                }
            });
            return;
        }
        JSONArray ids = new JSONArray();
        for (JSONObject t : batch) {
            ids.put(str(t, "clientTransactionId"));
        }
        // One request reverses the whole batch by client transaction ID.
        call("ReverseTransactions", put(session(), "clientTransactionIds", ids), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // On failure the current batch stays queued; batches reversed in earlier rounds
                // are already gone from the queue and the file.
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status);
                    return;
                }
                synchronized (pendingTransactions) {
                    // removeAll matches the batch's own JSONObject instances, so entries queued
                    // while the request was out stay in place.
                    pendingTransactions().removeAll(batch);
                    savePendingTransactions();
                }
                // Repeats until the queue is empty or a request fails; e.g. 25 pending with a
                // limit of 10 take three requests of 10, 10 and 5, then an empty round that
                // reports SUCCESS.
                reverseAllPendingTransactions(limit, callback);
            }
        });
    }

    public static String getReferenceForTransactionWithPendingSignature() {
        // Null when no signature is awaited; a later signature-verified sale replaces the earlier
        // ID.
        return pendingSignatureTransactionId;
    }

    /** Uploads the signature of the transaction that waits for one; it then waits no more. */
    public static void signatureCapturedElseWhere(String signatureBase64) {
        // Read once so the request and the check in the reply use the same ID even if a newer sale
        // changes the field meanwhile.
        final String transactionId = pendingSignatureTransactionId;
        // With nothing awaited this does nothing: no request and no report, as there is no
        // callback.
        if (transactionId == null) {
            return;
        }
        call("UploadSignature", put(session(), "transactionId", transactionId, "image", signatureBase64), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // The field is cleared only when it still names this transaction, so a newer sale
                // awaiting a signature keeps its ID; after a failure the ID stays for another try.
                if (status == TransactionResponseCode.SUCCESS && transactionId.equals(pendingSignatureTransactionId)) {
                    pendingSignatureTransactionId = null;
                }
            }
        });
    }

    // endregion

    // region Card reader

    /** The reader API's manager of the chosen type (or of the audio-jack types to detect); null before setDeviceType. */
    private static volatile DeviceManager deviceManager;
    /**
     * Null when setDeviceTypes gave a list; getType then asks the manager which type it detected.
     */
    private static volatile DeviceType deviceType;
    /** The reader that select chose, activated again at each initialize; null for the audio jack's default. */
    private static volatile Device selectedDevice;
    /**
     * Non-null between initializeDeviceManager and a release; connectDevice uses it to decide
     * whether to restart the reader link.
     */
    private static volatile Context readerContext;
    /**
     * Kept so connectDevice can initialize the manager again with the app's own handler.
     */
    private static volatile DeviceStatusHandler readerStatusHandler;
    /** The processor profile that the gateway last named, as "name@version"; null until asked. */
    private static volatile String currentProfile;
    /** Reader to the processor profile last loaded into it, as kept in the setup file. */
    private static Map<String, String> readerSetups;

    public static void setDeviceType(DeviceType type) {
        // A new manager means a new reader link, so the earlier selection is forgotten and
        // readerKey falls back to the type alone.
        deviceType = type;
        deviceManager = RoamReaderUnifiedAPI.getDeviceManager(type);
        selectedDevice = null;
    }

    public static void setDeviceTypes(List<DeviceType> deviceTypes) {
        deviceType = null;
        // The list form lets the manager detect which type is attached; deviceType stays null
        // until then.
        deviceManager = RoamReaderUnifiedAPI.getDeviceManager(deviceTypes);
        selectedDevice = null;
    }

    /** The type that was set, or the one detected among several; UNKNOWN before detection. */
    public static DeviceType getType() {
        DeviceManager manager = deviceManager;
        // The type set by setDeviceType wins; only without one does the manager's detected type
        // count.
        DeviceType type = deviceType != null ? deviceType : manager == null ? null : manager.getType();
        // UNKNOWN stands in for null so callers never get null.
        return type != null ? type : DeviceType.UNKNOWN;
    }

    public static CommunicationType getActiveCommunicationType() {
        DeviceManager manager = deviceManager;
        return manager == null ? CommunicationType.UNKNOWN : manager.getActiveCommunicationType();
    }

    /**
     * Every reader swipes; the G4x swiper does nothing else, the EMV readers also read chips, all
     * but two of them tap, and the two with a keypad take a typed card number.
     */
    public static List<POSEntryMode> allowedPOSEntryModes() {
        // Traced cases: G4x gives [Swipe]; RP350x gives [Swipe, Chip]; RP750x gives [Swipe, Chip,
        // Contactless, Keyed]; an unknown type gives an empty list.
        DeviceType type = getType();
        List<POSEntryMode> modes = new ArrayList<>();
        if (type == DeviceType.UNKNOWN) {
            return modes;
        }
        modes.add(POSEntryMode.Swipe);
        if (type != DeviceType.G4x) {
            modes.add(POSEntryMode.Chip);
            if (type != DeviceType.RP350x && type != DeviceType.MOBY3000) {
                modes.add(POSEntryMode.Contactless);
            }
            if (type == DeviceType.RP750x || type == DeviceType.MOBY8500) {
                modes.add(POSEntryMode.Keyed);
            }
        }
        return modes;
    }

    public static void initializeDeviceManager(Context context, DeviceStatusHandler handler) {
        readerContext = context;
        readerStatusHandler = handler;
        DeviceManager manager = deviceManager;
        // The chosen reader is activated before initialize, as the reader API opens the activated
        // reader at that point.
        if (selectedDevice != null) {
            manager.getConfigurationManager().activateDevice(selectedDevice);
        }
        // Assumes setDeviceType or setDeviceTypes ran first; without a manager this throws a
        // NullPointerException.
        manager.initialize(context, handler);
    }

    public static void releaseDevice() {
        // Clearing the context first makes a later connectDevice only activate the device instead
        // of restarting the link.
        readerContext = null;
        deviceManager.release();
    }

    public static void releaseDeviceWithHandler(final ReleaseHandler handler) {
        readerContext = null;
        // The app's handler is posted to the main thread, like every other callback here.
        deviceManager.release(new ReleaseHandler() {
            @Override
            public void done() {
                onMain(handler::done);
            }
        });
    }

    public static void searchDevices(Context context, boolean detectPreviouslyPairedDevices, SearchListener listener) {
        // The listener is wrapped so discoveries and completion reach the app on the main thread.
        deviceManager.searchDevices(context, detectPreviouslyPairedDevices, onMain(listener));
    }

    public static void searchDevicesWithDuration(Context context, boolean detectPreviouslyPairedDevices, long duration,
                                                 SearchListener listener) {
        deviceManager.searchDevices(context, detectPreviouslyPairedDevices, duration, onMain(listener));
    }

    public static void stopSearch() {
        deviceManager.cancelSearch();
    }

    /**
     * The reader API opens the reader that is activated when it initializes, and keeps a link that
     * is open: an initialized manager closes it, then starts again on the new one.
     */
    public static void connectDevice(Device device) {
        // Remembered so each later initializeDeviceManager activates it again and readerKey
        // includes its identifier.
        selectedDevice = device;
        DeviceManager manager = deviceManager;
        // Before initialization, activation alone is enough: the next initializeDeviceManager
        // opens this device.
        if (readerContext == null) {
            manager.getConfigurationManager().activateDevice(device);
            return;
        }
        // An initialized manager is released and then initialized again, which activates the new
        // device; if releaseDevice ran in between, the context is null and the link stays closed.
        manager.release(() -> {
            if (readerContext != null) {
                initializeDeviceManager(readerContext, readerStatusHandler);
            }
        });
    }

    public static void requestPairing(AudioJackPairingListener listener) {
        // The listener is passed on as is, not wrapped by onMain like the search listeners.
        deviceManager.requestPairing(listener);
    }

    public static void requestPairingWithDevice(AudioJackPairingListenerWithDevice listener) {
        // Same as requestPairing, with the listener form that also gets the device.
        deviceManager.requestPairing(listener);
    }

    public static void confirmPairing(boolean confirmed) {
        // The answer to a pairing request is passed straight to the manager.
        deviceManager.confirmPairing(confirmed);
    }

    public static void turnOnDeviceViaAudioJack(Context context, final TurnOnDeviceCallback callback) {
        DeviceManager manager = deviceManager;
        // Without a manager, notSupported is posted on the main thread rather than failing.
        if (manager == null) {
            onMain(callback::notSupported);
            return;
        }
        // The callback goes to the reader API unwrapped, so its calls are not moved to the main
        // thread here.
        manager.turnOnDeviceViaAudioJack(context, callback);
    }

    public static void getBatteryLevel(final GetBatteryLevelCallback callback) {
        deviceManager.getBatteryStatus(new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> response) {
                // The level is cast to Integer and is null when the reader's answer has none.
                callback.done(status, (Integer) response.get(Parameter.BatteryLevel));
            }
        });
    }

    public static void getSerialNumber(final GetSerialNumberCallback callback) {
        // The serial number is read from the device capabilities answer, not from a separate
        // command.
        deviceManager.getConfigurationManager().getDeviceCapabilities(new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> response) {
                Object serial = response.get(Parameter.InterfaceDeviceSerialNumber);
                // Any value is converted with toString and trimmed; a missing one gives null.
                callback.done(status, serial == null ? null : serial.toString().trim());
            }
        });
    }

    /**
     * The reader takes flags that turn its sounds off: the error beep and the card prompt follow
     * beepEnabled, the success beep confirmationBeepEnabled.
     */
    public static void configureBeep(boolean beepEnabled, boolean confirmationBeepEnabled, final ConfigureBeepCallback callback) {
        // E.g. beepEnabled true and confirmationBeepEnabled false pass (false, true, false) to the
        // reader.
        deviceManager.getConfigurationManager().configureBeep(!beepEnabled, !confirmationBeepEnabled, !beepEnabled, new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> response) {
                callback.done(status);
            }
        });
    }

    public static void configureIdleShutdownTimeout(int timeout, final ConfigureIdleShutdownTimeoutCallback callback) {
        // The timeout is passed unchanged; its unit is whatever the reader API expects.
        deviceManager.getConfigurationManager().setShutDownModeTime(timeout, new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> response) {
                callback.done(status);
            }
        });
    }

    /** True unless this reader holds the processor profile that the gateway last named. */
    public static boolean isSetupRequired() {
        // Traced cases: no entry for this reader gives true; an entry while checkDeviceSetup has
        // not run yet gives false; an entry "A@1" against a current "A@2" gives true.
        String loaded = readerSetups().get(readerKey());
        String current = currentProfile;
        return loaded == null || (current != null && !current.equals(loaded));
    }

    public static void checkDeviceSetup(final CheckDeviceSetupCallback callback) {
        // The same processor query as getProcessorInfo, used here only for the profile name and
        // its last-modified value.
        call("GetProcessorInfo", session(), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status, null);
                    return;
                }
                JSONObject processor = body.optJSONObject("processor");
                // Built in the same "name@version" form that setupDeviceWithProgress stores, e.g.
                // profile "P" modified "7" gives "P@7", so the two can be compared as text.
                currentProfile = str(processor, "processorProfile") + "@" + str(processor, "processorProfileLastModified");
                // The comparison uses the reader-setups file, so it also knows readers set up in
                // earlier runs.
                callback.done(status, isSetupRequired());
            }
        });
    }

    public static void setupDevice(final DeviceSetupCallback callback) {
        // Progress is dropped; only the final status reaches the caller.
        setupDeviceWithProgress(new DeviceSetupWithProgressCallback() {
            @Override
            public void setupProgress(int progress, int remaining) {
            }

            @Override
            public void done(Integer statusCode) {
                callback.done(statusCode);
            }
        });
    }

    /**
     * Loads the user's processor profile from the gateway into the reader: its contact and
     * contactless AIDs, its CA public keys and its data object lists, one command at a time.
     * Progress counts the commands sent and those left; done comes once.
     */
    public static void setupDeviceWithProgress(final DeviceSetupWithProgressCallback callback) {
        // The reader profile answer carries the AIDs, public keys and DOL lists, plus the same
        // profile fields as the processor answer.
        call("GetReaderProfile", session(), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status);
                    return;
                }
                // Same key form as checkDeviceSetup builds, so isSetupRequired can compare the two
                // strings directly.
                final String profile = str(body, "processorProfile") + "@" + str(body, "processorProfileLastModified");
                // The reader key is captured now, so the profile is recorded against the reader
                // that was set up even if the selection changes before the steps end.
                final String reader = readerKey();
                final ConfigurationManager manager = deviceManager.getConfigurationManager();
                List<ReaderStep> steps = new ArrayList<>();
                final Set<ApplicationIdentifier> aids = aids(body.optJSONArray("aids"), false);
                final Set<ApplicationIdentifier> contactlessAids = aids(body.optJSONArray("contactlessAids"), true);
                // Clearing is queued before submitting, so the AIDs from this profile are not
                // added beside those of an earlier one.
                steps.add(manager::clearAIDSList);
                steps.add(handler -> manager.submitAIDList(aids, handler));
                // Contactless AIDs and DOLs are sent only to reader types that accept taps;
                // contactless AIDs are also skipped when the profile has none.
                boolean contactless = allowedPOSEntryModes().contains(POSEntryMode.Contactless);
                if (contactless && !contactlessAids.isEmpty()) {
                    steps.add(handler -> manager.submitContactlessAIDList(contactlessAids, handler));
                }
                steps.add(manager::clearPublicKeys);
                JSONArray keys = body.optJSONArray("publicKeys");
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    JSONObject key = keys.optJSONObject(i);
                    final PublicKey publicKey = new PublicKey(str(key, "rid"), str(key, "index"), str(key, "modulus"),
                            str(key, "exponent"), str(key, "checksum"));
                    // Each key is its own step, so progress counts keys one by one; e.g. a
                    // contactless reader with 5 keys and all five DOL lists runs 1+1+1+1+5+3+2 =
                    // 14 steps.
                    steps.add(handler -> manager.submitPublicKey(publicKey, handler));
                }
                JSONObject dols = body.optJSONObject("dols");
                // addDol adds no step when the profile lacks that list.
                addDol(steps, dols, "amount", manager::setAmountDOL);
                addDol(steps, dols, "online", manager::setOnlineDOL);
                addDol(steps, dols, "response", manager::setResponseDOL);
                if (contactless) {
                    addDol(steps, dols, "contactlessOnline", manager::setContactlessOnlineDOL);
                    addDol(steps, dols, "contactlessResponse", manager::setContactlessResponseDOL);
                }
                // Steps run strictly one after another, each starting only after the previous
                // reader answer came back.
                runSteps(steps, 0, new DeviceSetupWithProgressCallback() {
                    @Override
                    public void setupProgress(int progress, int remaining) {
                        callback.setupProgress(progress, remaining);
                    }

                    @Override
                    public void done(Integer statusCode) {
                        // Only a full success records the profile, in memory and in the file;
                        // after a failure the reader stays marked with its older profile, if any.
                        if (statusCode == TransactionResponseCode.SUCCESS) {
                            currentProfile = profile;
                            saveReaderSetup(reader, profile);
                        }
                        callback.done(statusCode);
                    }
                });
            }
        });
    }

    /**
     * Asks the gateway for the firmware of this reader type; an update is due when the reader's
     * version record does not name it. Without a firmware on offer, none is due.
     */
    public static void checkFirmwareUpdate(final CheckFirmwareUpdateCallback callback) {
        // firmwareInfo gives an empty object when the answer has no "firmwareInfo", so the field
        // reads below never see null.
        firmwareInfo(new Reply() {
            @Override
            public void done(int status, final JSONObject info) {
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status, null, null);
                    return;
                }
                // The file size is null when the gateway sends none, instead of optLong's zero.
                final FirmwareInfo firmware = new FirmwareInfo(str(info, "processorProfileName"), str(info, "processorProfileVersion"),
                        str(info, "firmwareVersion"), str(info, "firmwareDescription"),
                        info.isNull("firmwareFileSize") ? null : info.optLong("firmwareFileSize"));
                // Without a firmware version on offer the reader is not queried at all.
                if (firmware.getFirmwareVersion() == null) {
                    callback.done(status, false, firmware);
                    return;
                }
                // The reader's version is read only when a firmware version was offered.
                deviceManager.getConfigurationManager().readVersion(new ReaderReply() {
                    @Override
                    void done(int status, Map<Parameter, Object> response) {
                        Object version = response.get(Parameter.ReaderVersion);
                        // A substring test: reader "X 1.2.3" with firmware "1.2.3" gives false, as
                        // does firmware "1.2"; a failed read gives null rather than a guess.
                        callback.done(status, status == TransactionResponseCode.SUCCESS
                                ? version == null || !version.toString().contains(firmware.getFirmwareVersion()) : null, firmware);
                    }
                });
            }
        });
    }

    /**
     * Downloads the reader type's firmware package from the gateway into the firmwares folder,
     * then hands it to the reader. The reader restarts afterwards, so it disconnects.
     */
    public static void doFirmwareUpdate(final UpdateFirmwareCallback callback) {
        firmwareInfo(new Reply() {
            @Override
            public void done(int status, JSONObject info) {
                // A success without a file name cannot be downloaded, so it is reported as not
                // found.
                if (status == TransactionResponseCode.SUCCESS && info.isNull("fileName")) {
                    status = TransactionResponseCode.ERROR_NOT_FOUND;
                }
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status);
                    return;
                }
                // The file keeps the gateway's file name inside the delegate's firmwares folder.
                final File file = new File(nativeDelegate.getFirmwaresPath(), info.optString("fileName"));
                final String url = webServiceUrl + "/wsapi/Assets/firmware/" + info.optString("fileName");
                // The download shares the gateway's network thread, so downloadProgress calls
                // arrive on that thread, not on the main one.
                NETWORK.execute(() -> {
                    int result = download(url, file, callback);
                    if (result != TransactionResponseCode.SUCCESS) {
                        // A failed or partial download is deleted so no broken package stays
                        // behind.
                        nativeDelegate.deleteFile(file.getPath());
                        onMain(() -> callback.done(result));
                        return;
                    }
                    // The reader takes the package by path; its final answer reaches the main
                    // thread through ReaderReply.
                    deviceManager.updateFirmware(file.getPath(), new ReaderReply() {
                        @Override
                        public void onProgress(ProgressMessage message, String progress) {
                            // "current/total"
                            String[] values = progress == null ? new String[0] : progress.split("/");
                            // Only firmware-writing messages in "current/total" form count, e.g.
                            // "3/10" gives updateProgress(3, 10); these calls are not posted to
                            // the main thread.
                            if (message == ProgressMessage.UpdatingFirmware && values.length == 2) {
                                callback.updateProgress(Integer.valueOf(values[0].trim()), Integer.valueOf(values[1].trim()));
                            }
                        }

                        @Override
                        void done(int status, Map<Parameter, Object> response) {
                            // The reader's status, mapped by ReaderReply, is the update's result.
                            callback.done(status);
                        }
                    });
                });
            }
        });
    }

    /** The swiped card's fields by the reader API's parameter names, e.g. Track1Data, Track2Data, KSN. */
    public static void readMagneticCardData(final ReadMagneticCardDataCallback callback) {
        // Waits for a swipe only, whatever other entry modes the reader has.
        deviceManager.getTransactionManager().waitForMagneticCardSwipe(new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> response) {
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status, null);
                    return;
                }
                Map<String, String> card = new LinkedHashMap<>();
                for (Map.Entry<Parameter, Object> field : response.entrySet()) {
                    // The command, response code and type are bookkeeping, not card data, so they
                    // and any null values are skipped; LinkedHashMap keeps the reader's order.
                    if (field.getKey() != Parameter.Command && field.getKey() != Parameter.ResponseCode
                            && field.getKey() != Parameter.ResponseType && field.getValue() != null) {
                        // Keys are the Parameter constant names and values their toString text.
                        card.put(field.getKey().name(), field.getValue().toString());
                    }
                }
                callback.done(status, card);
            }
        });
    }

    public static void waitForCardRemoval(Integer seconds, final WaitForCardRemovalCallback callback) {
        // The seconds go to the reader unchanged, null included.
        deviceManager.getTransactionManager().waitForCardRemoval(seconds, new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> response) {
                callback.done(status);
            }
        });
    }

    /**
     * A reader's answer as an SDK status, on the main thread: success, the operation not
     * available on this reader, or the reader's error. Progress is dropped unless overridden.
     */
    private abstract static class ReaderReply implements DeviceResponseHandler {
        abstract void done(int status, Map<Parameter, Object> response);

        @Override
        public void onResponse(final Map<Parameter, Object> response) {
            // Success needs ResponseCode.Success; otherwise NOT_SUPPORTED_BY_READER maps to
            // ERROR_OPERATION_NOT_AVAILABLE, and any other answer to ERROR_CARD_READER.
            final int status = response.get(Parameter.ResponseCode) == ResponseCode.Success ? TransactionResponseCode.SUCCESS
                    : response.get(Parameter.ErrorCode) == ErrorCode.NOT_SUPPORTED_BY_READER ? TransactionResponseCode.ERROR_OPERATION_NOT_AVAILABLE
                    : TransactionResponseCode.ERROR_CARD_READER;
            // The status is worked out on the reader API's thread, but done always runs on the
            // main thread.
            onMain(() -> done(status, response));
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalInfo) {
        }
    }

    /** One reader command of a setup, answering to the handler given. */
    private interface ReaderStep {
        void run(DeviceResponseHandler handler);
    }

    /** Runs the steps from index on, one after the other; the first error ends the run. */
    private static void runSteps(final List<ReaderStep> steps, final int index, final DeviceSetupWithProgressCallback callback) {
        // The end of the list, or an empty list, reports success right away.
        if (index == steps.size()) {
            callback.done(TransactionResponseCode.SUCCESS);
            return;
        }
        steps.get(index).run(new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> response) {
                // The first failing step ends the run with its status, and later steps never run;
                // done is called once either way.
                if (status != TransactionResponseCode.SUCCESS) {
                    callback.done(status);
                    return;
                }
                // With 14 steps, the first answer reports (1, 13) and the last (14, 0), just
                // before done.
                callback.setupProgress(index + 1, steps.size() - index - 1);
                // Each next step is started from the previous step's reply, so only one reader
                // command is out at a time.
                runSteps(steps, index + 1, callback);
            }
        });
    }

    private interface DolSetter {
        void set(List<Parameter> dol, DeviceResponseHandler handler);
    }

    private static void addDol(List<ReaderStep> steps, JSONObject dols, String name, final DolSetter setter) {
        // A missing DOL object or list adds no step.
        JSONArray tags = dols == null ? null : dols.optJSONArray(name);
        if (tags == null) {
            return;
        }
        final List<Parameter> dol = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            // Tag names must equal Parameter constant names exactly; any other name throws
            // IllegalArgumentException from valueOf.
            dol.add(Parameter.valueOf(tags.optString(i)));
        }
        // The list is built now and only sent when runSteps reaches this step.
        steps.add(handler -> setter.set(dol, handler));
    }

    private static Set<ApplicationIdentifier> aids(JSONArray list, boolean contactless) {
        // LinkedHashSet keeps the gateway's order and drops entries that ApplicationIdentifier's
        // equals finds equal.
        Set<ApplicationIdentifier> aids = new LinkedHashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject aid = list.optJSONObject(i);
            // Contactless entries add limits, capabilities and tlvData; tlvData uses optString, so
            // a missing one is an empty string, where str gives null.
            aids.add(contactless
                    ? new ApplicationIdentifier(str(aid, "rid"), str(aid, "pix"), str(aid, "terminalApplicationVersion"),
                    str(aid, "lowestSupportedIccApplicationVersion"), str(aid, "priorityIndex"), str(aid, "applicationSelectionFlags"),
                    str(aid, "floorLimit"), str(aid, "cvmLimit"), str(aid, "transactionLimit"), str(aid, "terminalCapabilities"),
                    aid.optString("tlvData"))
                    : new ApplicationIdentifier(str(aid, "rid"), str(aid, "pix"), str(aid, "terminalApplicationVersion"),
                    str(aid, "lowestSupportedIccApplicationVersion"), str(aid, "priorityIndex"), str(aid, "applicationSelectionFlags")));
        }
        return aids;
    }

    private static void firmwareInfo(Reply reply) {
        // Asks about the type from getType, so UNKNOWN is sent while no type is set or detected.
        call("GetFirmwareInfo", put(session(), "deviceType", name(getType())), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                JSONObject info = body.optJSONObject("firmwareInfo");
                // An empty object stands in for a missing one, so every caller can read fields
                // without a null check.
                reply.done(status, info == null ? new JSONObject() : info);
            }
        });
    }

    /** Fetches url into file on the calling thread, telling its progress in bytes. */
    private static int download(String url, File file, UpdateFirmwareCallback callback) {
        try {
            // A plain GET, unlike call's POST.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The session goes in a header here, because a GET carries no JSON body with the
            // token.
            connection.setRequestProperty("Authorization", "Session " + sessionToken);
            int http = connection.getResponseCode();
            // Only 200 downloads; 404 and 403 map as in call, but 401 falls to
            // ERROR_INVALID_REQUEST here.
            if (http != 200) {
                connection.disconnect();
                return http == 404 ? TransactionResponseCode.ERROR_NOT_FOUND
                        : http == 403 ? TransactionResponseCode.ERROR_SESSION_EXPIRED : TransactionResponseCode.ERROR_INVALID_REQUEST;
            }
            // The total is -1 when the server sends no length, and progress then reports -1.
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                long done = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress follows each chunk: a 10000-byte file in 4096-byte reads reports
                    // 4096, 8192 and 10000.
                    callback.downloadProgress(done, total);
                }
            }
            connection.disconnect();
            return TransactionResponseCode.SUCCESS;
        } catch (IOException e) {
            // Any I/O failure, a file write included, is reported as a connectivity issue.
            return TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE;
        }
    }

    private static SearchListener onMain(final SearchListener listener) {
        return new SearchListener() {
            @Override
            public void onDeviceDiscovered(final Device device) {
                // Each discovered device is passed on from the main thread.
                onMain(() -> listener.onDeviceDiscovered(device));
            }

            @Override
            public void onDiscoveryComplete() {
                onMain(listener::onDiscoveryComplete);
            }
        };
    }

    /** The reader in use: its type and the address that select chose. */
    private static String readerKey() {
        Device device = selectedDevice;
        // E.g. "RP750x" with no device selected, or "RP750x/" followed by the device identifier
        // once one was chosen.
        return getType() + (device == null ? "" : "/" + device.getIdentifier());
    }

    /**
     * A static synchronized method locks NativeHelper.class, the same lock that guards
     * ongoingTransaction; the map is loaded once and then reused.
     */
    private static synchronized Map<String, String> readerSetups() {
        if (readerSetups == null) {
            readerSetups = new HashMap<>();
            // With no delegate there is no folder to read, so the map stays empty.
            if (nativeDelegate == null) {
                return readerSetups;
            }
            File file = new File(nativeDelegate.getDatabasePath(), "reader-setups.json");
            try {
                JSONObject saved = new JSONObject(read(new FileInputStream(file)));
                // Each key is a reader key and each value the "name@version" profile last loaded
                // into it.
                for (Iterator<String> readers = saved.keys(); readers.hasNext(); ) {
                    String reader = readers.next();
                    readerSetups.put(reader, saved.getString(reader));
                }
            } catch (IOException | JSONException e) {
                // no reader was set up yet
            }
        }
        return readerSetups;
    }

    private static synchronized void saveReaderSetup(String reader, String profile) {
        // The memory copy changes first, so this run knows the setup even when the file cannot be
        // written.
        readerSetups().put(reader, profile);
        if (nativeDelegate == null) {
            return;
        }
        File file = new File(nativeDelegate.getDatabasePath(), "reader-setups.json");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole map is written over the file each time.
            out.write(new JSONObject(readerSetups).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // kept in memory for this run
        }
    }

    // endregion

    // region Store and forward: the stored transactions and the last online login live in the SDK's
    // own SQLite database under NativeDelegate.getDatabasePath().

    /** Whether the user of the last login, online or offline, has store and forward in their configuration. */
    private static volatile boolean storeAndForwardEnabled;
    /** The user name of the last login, online or offline: the owner of what is stored from now on. */
    private static volatile String storeAndForwardUser;

    public static boolean isStoreAndForwardEnabled() {
        return storeAndForwardEnabled;
    }

    /** Logs in against the last online login that this device kept, without the gateway. */
    public static void loginOffline(String userName, String password, final LoginOfflineCallback callback) {
        // An unknown user and a wrong password give the same status.
        int status = TransactionResponseCode.ERROR_INVALID_CREDENTIALS;
        UserProfile profile = null;
        try (SQLiteDatabase db = storeAndForwardDatabase();
             Cursor login = db.rawQuery("SELECT salt, password_hash, profile, store_and_forward FROM last_login WHERE user_name = ?",
                     new String[]{userName})) {
            // getString(0) is the salt and getString(1) the stored hash, per the SELECT's order;
            // the password is hashed again with that salt and compared with MessageDigest.isEqual.
            if (login.moveToFirst() && MessageDigest.isEqual(Base64.decode(login.getString(1), Base64.NO_WRAP),
                    passwordHash(password, Base64.decode(login.getString(0), Base64.NO_WRAP)))) {
                status = TransactionResponseCode.SUCCESS;
                // userProfile also sets sessionToken from the stored profile, whose session was
                // saved empty, so gateway calls after an offline login carry a null token.
                profile = userProfile(new JSONObject(login.getString(2)));
                storeAndForwardEnabled = login.getInt(3) != 0;
                // Transactions stored from now on belong to this user.
                storeAndForwardUser = userName;
            }
        } catch (JSONException e) {
            // A stored profile that is not valid JSON throws to the caller instead of reaching the
            // callback.
            throw new IllegalStateException(e);
        }
        final int result = status;
        final UserProfile userProfile = profile;
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.done(result, userProfile);
            }
        });
    }

    public static void processStoreAndForwardCreditAuthTransactionWithCardReader(StoreAndForwardCreditAuthTransactionRequest request, TransactionCallback callback) {
        // Same operation as the online reader authorization; the storeAndForward flag put into the
        // JSON is what lets send store it when the gateway is out of reach.
        storeAndForwardWithCardReader("ProcessAuthTransactionWithCardReader", request, callback);
    }

    public static void processStoreAndForwardCreditSaleTransactionWithCardReader(StoreAndForwardCreditSaleTransactionRequest request, TransactionCallback callback) {
        // Same operation as the online reader sale, with the same storeAndForward handling.
        storeAndForwardWithCardReader("ProcessCreditSaleTransactionWithCardReader", request, callback);
    }

    /** Voids a stored transaction: it leaves the store and is never uploaded. */
    public static void processVoidStoredTransaction(StoreAndForwardVoidTransactionRequest request, TransactionCallback callback) {
        // The void request keeps the stored transaction's client transaction id in its first slot.
        String clientTransactionId = request.getClerkID();
        // A missing row answers ERROR_NOT_FOUND without touching the database again.
        JSONObject stored = storedTransaction(clientTransactionId);
        if (stored == null) {
            transactionDone(callback, TransactionResponseCode.ERROR_NOT_FOUND, null);
            return;
        }
        try (SQLiteDatabase db = storeAndForwardDatabase()) {
            // The row is deleted, so the stored transaction is gone for good.
            db.delete("stored_transaction", "client_transaction_id = ?", new String[]{clientTransactionId});
        }
        // No gateway takes part: the answer is built from the stored row and marked Approved with
        // a SUCCESS status.
        transactionDone(callback, TransactionResponseCode.SUCCESS, transactionResponse(TransactionResponseCode.SUCCESS,
                json("clientTransactionId", clientTransactionId, "amount", stored.optJSONObject("amount"),
                        "transactionResponseCode", com.alnolix.mpos.sdk.constants.TransactionResponseCode.Approved.name(),
                        "posEntryMode", str(stored, "posEntryMode"))));
    }

    /**
     * Sends a stored transaction to the gateway. The gateway's answer takes it off the store; without
     * one it stays, with one more retry and the status of the attempt.
     */
    public static void uploadStoredTransaction(final String clientTransactionId, final TransactionCallback callback) {
        // The stored JSON is read before the request so a missing ID fails at once.
        JSONObject stored = storedTransaction(clientTransactionId);
        if (stored == null) {
            transactionDone(callback, TransactionResponseCode.ERROR_NOT_FOUND, null);
            return;
        }
        // Everything the row holds goes as the transaction, retryCount and responseCode included.
        call("UploadStoredTransaction", put(session(), "transaction", stored), new Reply() {
            @Override
            public void done(final int status, final JSONObject body) {
                // The database update and the result are handed to Runner instead of being done in
                // the reply directly.
                Runner.getInstance().run(new Runnable() {
                    @Override
                    public void run() {
                        try (SQLiteDatabase db = storeAndForwardDatabase()) {
                            // Any gateway answer with success removes the row; a connectivity
                            // failure keeps it like any other failure.
                            if (status == TransactionResponseCode.SUCCESS) {
                                db.delete("stored_transaction", "client_transaction_id = ?", new String[]{clientTransactionId});
                            } else {
                                // A failure bumps retry_count by one and keeps the failing status
                                // as text, e.g. "404" style codes become strings here.
                                db.execSQL("UPDATE stored_transaction SET retry_count = retry_count + 1, response_code = ?"
                                        + " WHERE client_transaction_id = ?", new Object[]{String.valueOf(status), clientTransactionId});
                            }
                        }
                        // transactionDone does not check the ongoing transaction, so this result
                        // always reaches the callback.
                        transactionDone(callback, status, status == TransactionResponseCode.SUCCESS
                                ? transactionResponse(status, body.optJSONObject("transaction")) : null);
                    }
                });
            }
        });
    }

    /** The stored transactions of the logged-in user, or of all users, oldest first. */
    public static void getStoredTransactions(boolean allUsers, final GetStoredTransactionsCallback callback) {
        final List<StoredTransactionSummary> list = new ArrayList<>();
        try (SQLiteDatabase db = storeAndForwardDatabase();
             Cursor rows = allUsers ? db.rawQuery("SELECT * FROM stored_transaction ORDER BY rowid", null)
                     : db.rawQuery("SELECT * FROM stored_transaction WHERE user_name = ? ORDER BY rowid",
                     new String[]{String.valueOf(storeAndForwardUser)})) {
            while (rows.moveToNext()) {
                // Each row goes through the same JSON mapping as storedTransaction before becoming
                // a summary.
                list.add(storedSummary(storedRow(rows)));
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.done(TransactionResponseCode.SUCCESS, list);
            }
        });
    }

    public static void getStoredTransactionWithClientTransactionID(String clientTransactionId, final GetStoredTransactionCallback callback) {
        JSONObject stored = storedTransaction(clientTransactionId);
        // A missing row gives a null summary and an ERROR_NOT_FOUND status.
        final StoredTransactionSummary summary = stored == null ? null : storedSummary(stored);
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.done(summary == null ? TransactionResponseCode.ERROR_NOT_FOUND : TransactionResponseCode.SUCCESS, summary);
            }
        });
    }

    public static void deleteStoredTransactionWithClientTransactionID(String clientTransactionId, final DeleteStoredTransactionCallback callback) {
        final int deleted;
        try (SQLiteDatabase db = storeAndForwardDatabase()) {
            // The count of deleted rows decides the status: 0 means no such client transaction ID.
            deleted = db.delete("stored_transaction", "client_transaction_id = ?", new String[]{clientTransactionId});
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.done(deleted == 0 ? TransactionResponseCode.ERROR_NOT_FOUND : TransactionResponseCode.SUCCESS);
            }
        });
    }

    /** Sets what the stored transaction will carry on upload; the values that are null stay as they are. */
    public static void updateStoredTransaction(String clientTransactionId, CardholderInfo cardholderInfo, String invoiceNumber,
                                               boolean signatureRequired, boolean pinVerified, String imageData,
                                               final UpdateTransactionCallback callback) {
        ContentValues values = new ContentValues();
        // The two booleans are always written, so false overwrites an earlier true; only the
        // strings follow the null rule.
        values.put("signature_required", signatureRequired);
        values.put("pin_verified", pinVerified);
        if (invoiceNumber != null) {
            values.put("invoice_id", invoiceNumber);
        }
        if (imageData != null) {
            values.put("signature_image", imageData);
        }
        if (cardholderInfo != null) {
            // Cardholder info is kept as JSON text, which storedRow reads back as a nested object.
            values.put("cardholder_info", json("firstName", cardholderInfo.getFirstName(), "lastName", cardholderInfo.getLastName(),
                    "email", cardholderInfo.getEmail(), "phone", cardholderInfo.getPhone(), "address", cardholderInfo.getAddress(),
                    "city", cardholderInfo.getCity(), "state", cardholderInfo.getState(), "zip", cardholderInfo.getZip()).toString());
        }
        final int updated;
        try (SQLiteDatabase db = storeAndForwardDatabase()) {
            // The count of updated rows decides the status, as in the delete above.
            updated = db.update("stored_transaction", values, "client_transaction_id = ?", new String[]{clientTransactionId});
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.done(updated == 0 ? TransactionResponseCode.ERROR_NOT_FOUND : TransactionResponseCode.SUCCESS);
            }
        });
    }

    /**
     * Takes the card on the reader and sends the transaction to the gateway as the payments do; when
     * the gateway can't be reached, storeOffline keeps it instead. The request's slots hold
     * customClientData, clientReferenceId and orderId where TransactionRequest names stationId,
     * transactionGroupId and invoiceId.
     */
    private static void storeAndForwardWithCardReader(String operation, BaseStoreAndForwardTransactionRequest request,
                                                      TransactionCallback callback) {
        // With store and forward off for the last login, the reader is never started.
        if (!storeAndForwardEnabled) {
            transactionDone(callback, TransactionResponseCode.ERROR_OPERATION_NOT_AVAILABLE, null);
            return;
        }
        // The request's slots are renamed into customData, customReference and invoiceId, and
        // storeAndForward true is what send checks when the gateway cannot be reached.
        readerTransaction(operation, transaction(request.getTransactionType(), request.getAmount(), request.getProducts(),
                "customData", request.getStationId(), "customReference", request.getTransactionGroupID(),
                "invoiceId", request.getInvoiceId(), "storeAndForward", true), callback);
    }

    /**
     * Stores a store-and-forward transaction whose card the reader has read and that the gateway
     * didn't get; a chip learns that the gateway couldn't be reached. The app gets the stored
     * transaction's client transaction id, its response code not yet known.
     */
    private static void storeOffline(final JSONObject transaction, final TransactionCallback callback, boolean completeOnCard) {
        // One Date feeds both the date and the time columns, so they never straddle midnight.
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put("client_transaction_id", str(transaction, "clientTransactionId"));
        values.put("user_name", storeAndForwardUser);
        values.put("transaction_type", str(transaction, "transactionType"));
        // String.valueOf turns a missing amount into the text "null", which storedRow reads back
        // as JSON null.
        values.put("amount", String.valueOf(transaction.opt("amount")));
        // transaction() always puts an array here, so the text parses back into a JSONArray.
        values.put("products", String.valueOf(transaction.opt("products")));
        values.put("custom_data", str(transaction, "customData"));
        values.put("custom_reference", str(transaction, "customReference"));
        values.put("invoice_id", str(transaction, "invoiceId"));
        // The reader's card fields are kept as JSON text for the later upload.
        values.put("reader", String.valueOf(transaction.opt("reader")));
        values.put("pos_entry_mode", str(transaction, "posEntryMode"));
        values.put("transaction_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        values.put("transaction_time", new SimpleDateFormat("HH:mm:ss", Locale.US).format(now));
        values.put("transaction_timezone", nativeDelegate.getDeviceTimeZone());
        try (SQLiteDatabase db = storeAndForwardDatabase()) {
            // client_transaction_id is the primary key, so storing the same ID twice throws an
            // SQLException from insertOrThrow.
            db.insertOrThrow("stored_transaction", null, values);
        }
        // No transactionResponseCode is given, so the response's code falls back to Unknown.
        final TransactionResponse response = transactionResponse(TransactionResponseCode.SUCCESS, json("clientTransactionId",
                str(transaction, "clientTransactionId"), "amount", transaction.opt("amount"), "posEntryMode", str(transaction, "posEntryMode")));
        // Swiped, keyed and contactless cards need no completion on the reader.
        if (!completeOnCard) {
            finish(callback, TransactionResponseCode.SUCCESS, response);
            return;
        }
        Map<Parameter, Object> complete = new EnumMap<>(Parameter.class);
        complete.put(Parameter.Command, Command.EMVCompleteTransaction);
        // The same ResultofOnlineProcess value that completeOnCard sends when the gateway gave no
        // response.
        complete.put(Parameter.ResultofOnlineProcess, "02");
        deviceManager.getTransactionManager().sendCommand(complete, new ReaderReply() {
            @Override
            void done(int status, Map<Parameter, Object> reply) {
                // The reader's answer is ignored: the result is the stored transaction either way,
                // and finish drops it if the transaction was aborted meanwhile.
                finish(callback, TransactionResponseCode.SUCCESS, response);
            }
        });
    }

    /** Keeps what an online login needs offline: the password's salted hash, never the password. */
    private static void rememberOnlineLogin(String userName, JSONObject profile, String password) {
        JSONObject configuration = profile.optJSONObject("configuration");
        // A missing configuration or flag turns store and forward off.
        storeAndForwardEnabled = configuration != null && configuration.optBoolean("storeAndForwardEnabled");
        storeAndForwardUser = userName;
        // A fresh 16-byte salt on every online login means the stored hash changes each time, even
        // for the same password.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        ContentValues values = new ContentValues();
        values.put("user_name", userName);
        values.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        values.put("password_hash", Base64.encodeToString(passwordHash(password, salt), Base64.NO_WRAP));
        try {
            // The session ends with the connection: an offline login has none.
            values.put("profile", new JSONObject(profile.toString()).put("session", new JSONObject()).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Stored as an INTEGER, 1 or 0, which loginOffline reads back with getInt.
        values.put("store_and_forward", storeAndForwardEnabled);
        try (SQLiteDatabase db = storeAndForwardDatabase()) {
            // The table is emptied before the insert, so it only ever holds one user: the last
            // online login's.
            db.delete("last_login", null, null);
            db.insertOrThrow("last_login", null, values);
        }
    }

    private static byte[] passwordHash(String password, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA256, 10000 iterations and a 256-bit key yields 32 bytes.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            // A missing algorithm is thrown as IllegalStateException, not reported to a callback.
            throw new IllegalStateException(e);
        }
    }

    /** The SDK's own database in NativeDelegate.getDatabasePath(), a folder. */
    private static SQLiteDatabase storeAndForwardDatabase() {
        File folder = new File(nativeDelegate.getDatabasePath());
        folder.mkdirs();
        // Each call opens its own connection, which every caller closes with try-with-resources.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "mpos_sdk.db"), null);
        // CREATE TABLE IF NOT EXISTS runs on every open, so the schema exists before any query;
        // the column names become the JSON keys in storedRow.
        db.execSQL("CREATE TABLE IF NOT EXISTS last_login (user_name TEXT PRIMARY KEY, salt TEXT, password_hash TEXT,"
                + " profile TEXT, store_and_forward INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS stored_transaction (client_transaction_id TEXT PRIMARY KEY, user_name TEXT,"
                + " transaction_type TEXT, amount TEXT, products TEXT, custom_data TEXT, custom_reference TEXT,"
                + " invoice_id TEXT, reader TEXT, pos_entry_mode TEXT, transaction_date TEXT, transaction_time TEXT, transaction_timezone TEXT,"
                + " cardholder_info TEXT, signature_required INTEGER NOT NULL DEFAULT 0, pin_verified INTEGER NOT NULL DEFAULT 0,"
                + " signature_image TEXT, response_code TEXT, retry_count INTEGER NOT NULL DEFAULT 0)");
        return db;
    }

    /** The stored transaction as its JSON, or null when none has that client transaction id. */
    private static JSONObject storedTransaction(String clientTransactionId) {
        try (SQLiteDatabase db = storeAndForwardDatabase();
             Cursor row = db.rawQuery("SELECT * FROM stored_transaction WHERE client_transaction_id = ?", new String[]{clientTransactionId})) {
            // Only the first matching row counts; the primary key allows no second one.
            return row.moveToFirst() ? storedRow(row) : null;
        }
    }

    /** A row of stored_transaction in the JSON that the gateway takes, under the SDK's field names. */
    private static JSONObject storedRow(Cursor row) {
        try {
            JSONObject stored = new JSONObject();
            // Column order follows SELECT *, i.e. the table's order.
            String[] columns = row.getColumnNames();
            for (int i = 0; i < columns.length; i++) {
                String value = row.getString(i);
                // Null columns are left out, so str() later reads them as null.
                if (value == null) {
                    continue;
                }
                String key = columns[i];
                // Each round replaces the first underscore and capitalises the next letter:
                // client_transaction_id becomes clientTransactionId, pos_entry_mode becomes
                // posEntryMode.
                for (int at; (at = key.indexOf('_')) >= 0; ) {
                    key = key.substring(0, at) + Character.toUpperCase(key.charAt(at + 1)) + key.substring(at + 2);
                }
                boolean nested = key.equals("amount") || key.equals("reader") || key.equals("cardholderInfo");
                // products becomes an array, amount, reader and cardholderInfo become objects
                // ("null" text becomes JSON null), the two flags booleans, retryCount an integer,
                // the rest stay strings.
                stored.put(key, key.equals("products") ? new JSONArray(value)
                        : nested ? (value.equals("null") ? JSONObject.NULL : new JSONObject(value))
                        : key.equals("signatureRequired") || key.equals("pinVerified") ? (Object) (row.getInt(i) != 0)
                        : key.equals("retryCount") ? (Object) row.getInt(i) : value);
            }
            return stored;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StoredTransactionSummary storedSummary(JSONObject t) {
        JSONObject holder = t.optJSONObject("cardholderInfo");
        // Fields that the store does not keep are passed as null; the amount, products and
        // cardholder info come from the nested JSON.
        return new StoredTransactionSummary(str(t, "clientTransactionId"), null, enumOf(TransactionType.class, t, "transactionType", null),
                null, null, str(t, "customData"), null, str(t, "invoiceId"), null, products(t.optJSONArray("products")), null,
                amount(t.optJSONObject("amount")), str(t, "customReference"),
                enumOf(POSEntryMode.class, t, "posEntryMode", POSEntryMode.Unknown),
                str(t, "transactionDate"), str(t, "transactionTime"), str(t, "transactionTimezone"), null, str(t, "signatureImage"),
                holder == null ? null : new CardholderInfo(str(holder, "firstName"), str(holder, "lastName"), str(holder, "email"),
                        str(holder, "phone"), str(holder, "address"), str(holder, "city"), str(holder, "state"), str(holder, "zip")),
                str(t, "responseCode"), integer(t, "retryCount"), false);
    }

    /**
     * Unlike finish, this posts the result without any ongoing-transaction check.
     */
    private static void transactionDone(final TransactionCallback callback, final int status, final TransactionResponse response) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.done(status, response);
            }
        });
    }

    // endregion

    // region Gateway calls

    /** What to do with the gateway's answer: the SDK's status code and the JSON body. */
    private interface Reply {
        void done(int status, JSONObject body);
    }

    /** The done(Integer) of the callbacks that get only a status code. */
    private interface StatusCallback {
        void done(Integer statusCode);
    }

    /**
     * Lets any callback with done(Integer) take a gateway answer, the body ignored.
     */
    private static Reply statusOnly(final StatusCallback callback) {
        return new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                callback.done(status);
            }
        };
    }

    /**
     * Posts the request on the network thread and hands the answer to the reply on the main
     * thread. HTTP 200 is success; 401 wrong credentials, 403 no valid session, 404 unknown
     * transaction or user, any other answer a refused request; no answer a connectivity issue.
     */
    private static void call(final String operation, final JSONObject request, final Reply reply) {
        // The URL is read once so the check and the request agree even if initialize runs in
        // between.
        final String url = webServiceUrl;
        if (url == null) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // An empty body rather than null lets every Reply read fields without a null
                    // check.
                    reply.done(TransactionResponseCode.ERROR_NOT_INITIALIZED, new JSONObject());
                }
            });
            return;
        }
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                // The body stays empty for every answer other than 200.
                JSONObject body = new JSONObject();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + "/wsapi/" + operation).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
                    // a streamed request is never resent when its answer does not come
                    connection.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                    int http = connection.getResponseCode();
                    status = http == 200 ? TransactionResponseCode.SUCCESS
                            : http == 401 ? TransactionResponseCode.ERROR_INVALID_CREDENTIALS
                            : http == 403 ? TransactionResponseCode.ERROR_SESSION_EXPIRED
                            : http == 404 ? TransactionResponseCode.ERROR_NOT_FOUND
                            : TransactionResponseCode.ERROR_INVALID_REQUEST;
                    // Only a 200 body is read; a 200 whose body is not valid JSON lands in the
                    // catch below and is reported as a connectivity issue.
                    if (http == 200) {
                        body = new JSONObject(read(connection.getInputStream()));
                    }
                    connection.disconnect();
                } catch (IOException | JSONException e) {
                    // In send, this status either stores the transaction offline or queues it for
                    // reversal.
                    status = TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE;
                }
                // Copied into finals so the main-thread Runnable can use them.
                final int result = status;
                final JSONObject answer = body;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        reply.done(result, answer);
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream, then decodes all the bytes as UTF-8 at once, so a
            // character split across buffers is never cut.
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void onMain(Runnable runnable) {
        // Posting always defers, even on the main thread, so no callback ever runs inside the
        // method that was called.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // endregion

    // region JSON of the SDK's classes

    private static JSONObject session() {
        // A null token is sent as JSON null through put.
        return json("sessionToken", sessionToken);
    }

    private static JSONObject json(Object... keysAndValues) {
        // Takes alternating keys and values; see put.
        return put(new JSONObject(), keysAndValues);
    }

    private static JSONObject put(JSONObject object, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Keys must be Strings and come in pairs; a null value becomes JSONObject.NULL, so
                // the key is still present in the JSON.
                object.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, e.g. a NaN number, is thrown as IllegalArgumentException to the
            // caller.
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static String str(JSONObject object, String key) {
        // A missing key and a JSON null both give null; other values come back as text, so a
        // number 5 reads as "5".
        return object == null || object.isNull(key) ? null : object.optString(key);
    }

    private static Integer integer(JSONObject object, String key) {
        // Missing or null gives null; a value that is not a number gives optInt's 0.
        return object == null || object.isNull(key) ? null : object.optInt(key);
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /**
     * Matching is exact and case-sensitive; any other text, or none, gives the fallback.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject object, String key, E fallback) {
        String value = str(object, key);
        if (value != null) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equals(value)) {
                    return constant;
                }
            }
        }
        return fallback;
    }

    private static JSONArray names(List<? extends Enum<?>> values) {
        // A null list stays null, which put then sends as JSON null.
        if (values == null) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (Enum<?> value : values) {
            list.put(value.name());
        }
        return list;
    }

    private static JSONObject query(TransactionQuery query) {
        // Every filter is sent, the unset ones as JSON null.
        return json("transactionTypes", names(query.getTransactionTypes()), "transactionStatuses", names(query.getTransactionStatuses()),
                "pastDays", query.getPastDays(), "pageSize", query.getPageSize(), "pageNumber", query.getPageNumber(),
                "startDate", query.getStartDate(), "endDate", query.getEndDate(), "clerkId", query.getClerkId(),
                "invoiceId", query.getInvoiceId(), "optionalFields", names(query.getOptionalFields()));
    }

    private static JSONObject amount(Amount amount) {
        // Amounts are integers; a null Amount gives null, sent as JSON null.
        return amount == null ? null : json("currency", amount.getCurrency(), "total", amount.getTotal(), "subtotal", amount.getSubtotal(),
                "tax", amount.getTax(), "discount", amount.getDiscount(), "discountDescription", amount.getDiscountDescription(),
                "tip", amount.getTip());
    }

    private static Amount amount(JSONObject amount) {
        // Keys are read by name, so their order in the JSON does not matter.
        return amount == null ? null : new Amount(str(amount, "currency"), integer(amount, "total"), integer(amount, "subtotal"),
                integer(amount, "tax"), integer(amount, "discount"), str(amount, "discountDescription"), integer(amount, "tip"));
    }

    private static JSONArray products(List<Product> products) {
        JSONArray list = new JSONArray();
        // A null list gives an empty array, never null.
        for (int i = 0; products != null && i < products.size(); i++) {
            Product product = products.get(i);
            list.put(json("name", product.getName(), "price", product.getPrice(), "note", product.getNote(),
                    "image", product.getImage(), "quantity", product.getQuantity()));
        }
        return list;
    }

    private static List<Product> products(JSONArray list) {
        List<Product> products = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject product = list.optJSONObject(i);
            // Price and quantity are read with integer(), so missing ones are null.
            products.add(new Product(str(product, "name"), integer(product, "price"), str(product, "note"),
                    str(product, "image"), integer(product, "quantity")));
        }
        return products;
    }

    private static List<SecurityQuestion> securityQuestions(JSONArray list) {
        List<SecurityQuestion> questions = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject question = list.optJSONObject(i);
            // The answer is read back as well when the gateway sends it.
            questions.add(new SecurityQuestion(integer(question, "questionId"), str(question, "question"), str(question, "answer")));
        }
        return questions;
    }

    private static Processor processor(JSONObject processor) {
        // A null object gives a null processor.
        return processor == null ? null : new Processor(str(processor, "name"), str(processor, "processorProfile"),
                str(processor, "processorProfileLastModified"));
    }

    /** Reads the profile that login and refresh give, and keeps its session for the next calls. */
    private static UserProfile userProfile(JSONObject profile) {
        if (profile == null) {
            return null;
        }
        JSONObject session = profile.optJSONObject("session");
        // Side effect: every parsed profile sets the SDK's session token, and a profile without a
        // session clears it.
        sessionToken = str(session, "sessionToken");
        JSONObject configuration = profile.optJSONObject("configuration");
        JSONObject user = profile.optJSONObject("userInfo");
        JSONObject flags = user == null ? null : user.optJSONObject("accountFlags");
        UserInfo userInfo = user == null ? null : new UserInfo(
                flags == null ? null : new AccountFlags(flags.optBoolean("termsAndConditionsAccepted"),
                        flags.optBoolean("securityQuestionsSet"), flags.optBoolean("passwordChangeRequired")),
                str(user, "cellPhone"), str(user, "firstName"), str(user, "lastName"), str(user, "locale"),
                str(user, "middleNameInitial"), str(user, "otherPhone"), str(user, "primaryEmail"),
                securityQuestions(user.optJSONArray("securityQuestions")), str(user, "title"), str(user, "workPhone"),
                str(user, "userName"));
        return new UserProfile(str(profile, "chainId"),
                configuration == null ? null : new Configuration(str(configuration, "currencyCode"), configuration.optBoolean("tipEnabled")),
                new Session(sessionToken, str(session, "expiresTime")), str(profile, "storeId"), str(profile, "terminalId"),
                userInfo, processor(profile.optJSONObject("processor")));
    }

    private static TransactionResponse transactionResponse(int status, JSONObject t) {
        TransactionResponse response = new TransactionResponse(integer(t, "approvedAmount"), str(t, "authCode"),
                str(t, "transactionId"), str(t, "invoiceId"), str(t, "transactionGroupId"), str(t, "clientTransactionId"),
                str(t, "clerkDisplay"), str(t, "sequenceNumber"),
                enumOf(POSEntryMode.class, t, "posEntryMode", POSEntryMode.Unknown),
                enumOf(CardVerificationMethod.class, t, "cardVerificationMethod", CardVerificationMethod.Unknown),
                str(t, "redactedCardNumber"), str(t, "cardExpirationDate"), integer(t, "availableBalance"),
                amount(t.optJSONObject("amount")), tokenResponse(t.optJSONObject("tokenResponseParameters")), str(t, "transactionGUID"),
                enumOf(com.alnolix.mpos.sdk.constants.TransactionResponseCode.class, t, "transactionResponseCode",
                        com.alnolix.mpos.sdk.constants.TransactionResponseCode.Unknown),
                enumOf(CardType.class, t, "cardType", CardType.Unknown), emvData(t.optJSONObject("emvData")));
        // The SDK status travels inside the response as well as beside it.
        response.setResponseCode(status);
        return response;
    }

    private static List<TransactionHistorySummary> summaries(JSONArray list) {
        List<TransactionHistorySummary> summaries = new ArrayList<>();
        // A missing array gives an empty list.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            summaries.add(new TransactionHistorySummary(enumOf(TransactionType.class, t, "transactionType", null),
                    enumOf(POSEntryMode.class, t, "posEntryMode", POSEntryMode.Unknown),
                    enumOf(com.alnolix.mpos.sdk.constants.TransactionResponseCode.class, t, "transactionResponseCode",
                            com.alnolix.mpos.sdk.constants.TransactionResponseCode.Unknown),
                    enumOf(TransactionStatus.class, t, "transactionStatus", null), enumOf(CardType.class, t, "cardType", CardType.Unknown),
                    amount(t.optJSONObject("amount")), integer(t, "approvedAmount"), str(t, "clerkId"), str(t, "invoiceId"),
                    str(t, "merchantInvoiceId"), str(t, "transactionId"), str(t, "clientTransactionId"),
                    str(t, "originalTransactionId"), str(t, "clerkDisplay"), str(t, "redactedCardNumber"),
                    str(t, "transactionNote"), str(t, "processorTimestamp"), str(t, "processorTimezone"),
                    str(t, "deviceTimestamp"), str(t, "deviceTimezone"), str(t, "paymentServiceTimestamp"),
                    str(t, "paymentServiceTimezone"), tokenResponse(t.optJSONObject("tokenResponseParameters")), str(t, "transactionGUID")));
        }
        return summaries;
    }

    private static TransactionHistoryDetail detail(JSONObject t) {
        JSONObject holder = t.optJSONObject("cardholderInfo");
        // The cardholder part is null when the gateway sends none.
        CardholderInfo cardholderInfo = holder == null ? null : new CardholderInfo(str(holder, "firstName"), str(holder, "lastName"),
                str(holder, "email"), str(holder, "phone"), str(holder, "address"), str(holder, "city"), str(holder, "state"),
                str(holder, "zip"));
        return new TransactionHistoryDetail(enumOf(TransactionType.class, t, "transactionType", null),
                enumOf(POSEntryMode.class, t, "posEntryMode", POSEntryMode.Unknown),
                enumOf(com.alnolix.mpos.sdk.constants.TransactionResponseCode.class, t, "transactionResponseCode",
                        com.alnolix.mpos.sdk.constants.TransactionResponseCode.Unknown),
                enumOf(TransactionStatus.class, t, "transactionStatus", null),
                enumOf(CardVerificationMethod.class, t, "cardVerificationMethod", CardVerificationMethod.Unknown),
                str(t, "authCode"), str(t, "transactionId"), str(t, "transactionGUID"), str(t, "clientTransactionId"),
                str(t, "originalTransactionId"), str(t, "processorTimestamp"), str(t, "processorTimezone"),
                str(t, "deviceTimestamp"), str(t, "deviceTimezone"), str(t, "paymentServiceTimestamp"),
                str(t, "paymentServiceTimezone"), amount(t.optJSONObject("amount")), integer(t, "approvedAmount"),
                str(t, "clerkId"), enumOf(CardType.class, t, "cardType", CardType.Unknown), str(t, "redactedCardNumber"),
                str(t, "cardExpirationDate"), integer(t, "refundableAmount"), str(t, "clerkDisplay"), str(t, "invoiceId"),
                str(t, "transactionNote"), str(t, "merchantInvoiceId"), cardholderInfo, str(t, "customData"),
                str(t, "cardHolderName"), products(t.optJSONArray("products")), integer(t, "availableBalance"),
                tokenResponse(t.optJSONObject("tokenResponseParameters")), emvData(t.optJSONObject("emvData")),
                enumOf(CardPresentment.class, t, "cardPresentment", null), str(t, "customReference"));
    }

    // endregion

    // region Transactions

    private static JSONObject transaction(TransactionType type, Amount amount, List<Product> products, Object... more) {
        // The three base keys are set first, then the extra key and value pairs are added with
        // put.
        return put(json("transactionType", name(type), "amount", amount(amount), "products", products(products)), more);
    }

    /** The voids name the transaction to void in their first slot (its transaction or group ID). */
    private static void voidTransaction(BaseVoidTransactionRequest request, TransactionCallback callback) {
        // No client transaction ID is passed, so each void gets a fresh UUID in transact.
        transact("ProcessVoidTransaction", transaction(request.getTransactionType(), null, null, "originalTransactionId",
                request.getClerkID()), null, callback);
    }

    private static JSONObject card(Card card) {
        // A null card gives null, sent as JSON null.
        return card == null ? null : json("cardNumber", card.getNumber(), "expirationDate", card.getExpirationDate(),
                "securityCode", card.getSecurityCode());
    }

    private static JSONObject token(TokenRequestParameters token) {
        // The request type goes by its enum name; a null token request gives null.
        return token == null ? null : json("requestType", name(token.getRequestType()), "tokenFeeInCents", token.getTokenFeeInCents(),
                "tokenReferenceNumber", token.getTokenReferenceNumber(), "cardholderFirstName", token.getCardholderFirstName(),
                "cardholderLastName", token.getCardholderLastName(), "billToEmail", token.getBillToEmail(),
                "billToAddress1", token.getBillToAddress1(), "billToAddress2", token.getBillToAddress2(),
                "billToCity", token.getBillToCity(), "billToState", token.getBillToState(), "billToCountry", token.getBillToCountry(),
                "billToZip", token.getBillToZip(), "ignoreAVSResult", token.getIgnoreAVSResult());
    }

    private static TokenResponseParameters tokenResponse(JSONObject token) {
        // An unknown token response code falls back to Unknown.
        return token == null ? null : new TokenResponseParameters(enumOf(TokenResponseParameters.TokenResponseCode.class, token,
                "tokenResponseCode", TokenResponseParameters.TokenResponseCode.Unknown), str(token, "tokenIdentifier"),
                str(token, "tokenSource"), str(token, "tokenSourceData"), integer(token, "tokenFeeInCents"));
    }

    /** The gateway's EMV values, under EmvData's names. */
    private static EmvData emvData(JSONObject emv) {
        // The gateway's short field names map one to one onto EmvData's constructor, in order.
        return emv == null ? null : new EmvData(str(emv, "aip"), str(emv, "appCryptogram"), str(emv, "arc"), str(emv, "atc"),
                str(emv, "auc"), str(emv, "cid"), str(emv, "cvmResults"), str(emv, "iacDefault"), str(emv, "iacDenial"),
                str(emv, "iacOnline"), str(emv, "iad"), str(emv, "mid"), str(emv, "panSeqNum"), str(emv, "rewards"),
                str(emv, "tacDefault"), str(emv, "tacDenial"), str(emv, "tacOnline"), str(emv, "tcc"), str(emv, "tid"),
                str(emv, "trnCurrencyCode"), str(emv, "trnRef"), str(emv, "tsi"), str(emv, "tvr"), str(emv, "upn"),
                str(emv, "valCode"), str(emv, "declineCode"), str(emv, "declineStatement"), str(emv, "avsResults"));
    }

    /**
     * Starts a transaction: it becomes the ongoing one, what is pending is reversed first (unless
     * ignored once), then it goes to the gateway.
     */
    private static void transact(String operation, JSONObject transaction, String clientTransactionId, TransactionCallback callback) {
        // send is the start step: no reader is involved.
        transact(operation, transaction, clientTransactionId, callback, NativeHelper::send);
    }

    /** The card is read on the reader first, then the transaction goes to the gateway with what the reader gave. */
    private static void readerTransaction(String operation, JSONObject transaction, TransactionCallback callback) {
        // readCard is the start step, and the ID comes from the transaction JSON, where only
        // enrollment puts one.
        transact(operation, transaction, str(transaction, "clientTransactionId"), callback, NativeHelper::readCard);
    }

    /** What a transaction does once it may go: send it, or read the card first. */
    private interface Start {
        void run(String operation, JSONObject transaction, TransactionCallback callback);
    }

    private static void transact(final String operation, final JSONObject transaction, String clientTransactionId,
                                 final TransactionCallback callback, final Start start) {
        // The callback becomes ongoing before any check, so even the not-initialized result below
        // passes finish's identity test.
        synchronized (NativeHelper.class) {
            ongoingTransaction = callback;
        }
        if (nativeDelegate == null) {
            finish(callback, TransactionResponseCode.ERROR_NOT_INITIALIZED, null);
            return;
        }
        // The stamp overwrites any client transaction ID already in the JSON; on the reader path
        // it is the same value.
        put(transaction, "clientTransactionId", clientTransactionId != null ? clientTransactionId : nativeDelegate.getUUID(),
                "deviceTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()),
                "deviceTimezone", nativeDelegate.getDeviceTimeZone());
        // The once-flag is used up here whatever happens next.
        boolean reverseFirst = !ignorePendingReversalsOnce && hasPendingTransactions();
        ignorePendingReversalsOnce = false;
        if (!reverseFirst) {
            start.run(operation, transaction, callback);
            return;
        }
        // Up to 10 pending transactions go per request until the queue is empty.
        reverseAllPendingTransactions(10, new ReversePendingTransactionCallback() {
            @Override
            public void done(Integer statusCode) {
                // The transaction starts only if the reversal worked and no abort or newer
                // transaction replaced it; any reversal failure becomes
                // ERROR_PENDING_REVERSAL_TRANSACTION, not the reversal's own status.
                if (statusCode == TransactionResponseCode.SUCCESS && ongoing(callback)) {
                    start.run(operation, transaction, callback);
                } else {
                    finish(callback, TransactionResponseCode.ERROR_PENDING_REVERSAL_TRANSACTION, null);
                }
            }
        });
    }

    private static void send(String operation, JSONObject transaction, TransactionCallback callback) {
        send(operation, transaction, callback, false);
    }

    /** Sends the transaction to the gateway; with completeOnCard, the card then learns the gateway's decision. */
    private static void send(String operation, final JSONObject transaction, final TransactionCallback callback,
                             final boolean completeOnCard) {
        // The progress note goes out before the request and only while the transaction is still
        // ongoing.
        onMain(new Runnable() {
            @Override
            public void run() {
                if (ongoing(callback)) {
                    callback.updateProgress(TransactionResponseCode.PROGRESS_PROCESSING_ONLINE, "Processing the transaction online");
                }
            }
        });
        call(operation, put(session(), "transaction", transaction), new Reply() {
            @Override
            public void done(int status, JSONObject body) {
                // A store-and-forward transaction that could not reach the gateway is stored
                // instead, and is not queued for reversal.
                if (status == TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE && transaction.optBoolean("storeAndForward")) {
                    storeOffline(transaction, callback, completeOnCard);
                    return;
                }
                // Any other lost answer is queued for reversal with its creation time; a 200 with
                // unreadable JSON counts as lost too.
                if (status == TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE) {
                    synchronized (pendingTransactions) {
                        pendingTransactions().add(json("clientTransactionId", str(transaction, "clientTransactionId"),
                                "transactionType", str(transaction, "transactionType"), "amount", transaction.opt("amount"),
                                "posEntryMode", str(transaction, "posEntryMode"),
                                "createdTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date())));
                        savePendingTransactions();
                    }
                }
                TransactionResponse response = status == TransactionResponseCode.SUCCESS
                        ? transactionResponse(status, body.optJSONObject("transaction")) : null;
                // A signature-verified approval becomes the transaction awaiting a signature,
                // replacing any earlier one.
                if (response != null && response.getCardVerificationMethod() == CardVerificationMethod.Signature) {
                    pendingSignatureTransactionId = response.getTransactionId();
                }
                // A chip transaction still waits for the card to learn the decision, unless it was
                // aborted; then finish below drops the result.
                if (completeOnCard && ongoing(callback)) {
                    completeOnCard(status, response, callback);
                    return;
                }
                finish(callback, status, response);
            }
        });
    }

    /** Gives the transaction's result on the main thread, unless abortTransaction has ended it already. */
    private static void finish(final TransactionCallback callback, final int status, final TransactionResponse response) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // The check runs on the main thread at delivery time, so an abort posted earlier
                // wins.
                synchronized (NativeHelper.class) {
                    if (ongoingTransaction != callback) {
                        return;
                    }
                    // Cleared before the callback runs, so a transaction that the callback itself
                    // starts is not cleared afterwards.
                    ongoingTransaction = null;
                }
                callback.done(status, response);
            }
        });
    }

    /** The pending queue of the SDK's current folder, read from its file when the folder changes. Call under its lock. */
    private static List<JSONObject> pendingTransactions() {
        // Without a delegate the loaded list stays as it is; a new folder replaces the whole list
        // with that folder's file.
        String path = nativeDelegate == null ? null : nativeDelegate.getDatabasePath();
        if (path != null && !path.equals(pendingTransactionsPath)) {
            pendingTransactionsPath = path;
            pendingTransactions.clear();
            try {
                // A missing or unreadable file leaves the queue empty.
                JSONArray saved = new JSONArray(read(new FileInputStream(new File(path, "pending-transactions.json"))));
                for (int i = 0; i < saved.length(); i++) {
                    pendingTransactions.add(saved.getJSONObject(i));
                }
            } catch (IOException | JSONException e) {
                // nothing pending yet
            }
        }
        return pendingTransactions;
    }

    /** Call under the queue's lock. */
    private static void savePendingTransactions() {
        // Nothing was ever loaded, so there is no folder to write to.
        if (pendingTransactionsPath == null) {
            return;
        }
        File file = new File(pendingTransactionsPath, "pending-transactions.json");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The whole queue is written over the file each time.
            out.write(new JSONArray(pendingTransactions).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // kept in memory for this run
        }
    }

    private static boolean ongoing(TransactionCallback callback) {
        synchronized (NativeHelper.class) {
            // Identity comparison under the class lock, the same one abortTransaction and finish
            // use.
            return ongoingTransaction == callback;
        }
    }

    /**
     * Starts the EMV transaction on the reader, which waits for the card: its reply goes on in
     * CardReply. The keyed sale on the reader takes the card number from the reader's keypad.
     */
    private static void readCard(String operation, JSONObject transaction, TransactionCallback callback) {
        DeviceManager manager = deviceManager;
        // A missing or not-ready manager fails the transaction at once with ERROR_CARD_READER.
        if (manager == null || !manager.isReady()) {
            finish(callback, TransactionResponseCode.ERROR_CARD_READER, null);
            return;
        }
        CardReply reply = new CardReply(operation, transaction, callback);
        // Only this exact operation uses the keypad; a reader without one gives
        // ERROR_OPERATION_NOT_AVAILABLE.
        if (operation.equals("ProcessKeyedTransactionWithCardReader")) {
            KeyPadControl keypad = manager.getConfigurationManager().getKeypadControl();
            if (keypad == null) {
                finish(callback, TransactionResponseCode.ERROR_OPERATION_NOT_AVAILABLE, null);
            } else {
                keypad.collectKeyedCardData(reply);
            }
            return;
        }
        // A reader without chip support waits for a swipe, and CardReply's swipe branch handles
        // the answer.
        if (!allowedPOSEntryModes().contains(POSEntryMode.Chip)) {
            // a swipe-only reader
            manager.getTransactionManager().waitForMagneticCardSwipe(reply);
            return;
        }
        JSONObject amount = transaction.optJSONObject("amount");
        Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
        start.put(Parameter.Command, Command.EMVStartTransaction);
        // Both codes are fixed here, whatever currency the amount names.
        start.put(Parameter.TransactionCurrencyCode, "0840");
        start.put(Parameter.TerminalCountryCode, "0840");
        // Chosen by the operation's name: ProcessCreditRefundWithCardReader and
        // ProcessDebitRefundWithCardReader give "20", ProcessCreditBalanceInquiryWithCardReader
        // "31", any other "00".
        start.put(Parameter.TransactionType, operation.contains("Refund") ? "20" : operation.contains("BalanceInquiry") ? "31" : "00");
        start.put(Parameter.TransactionDate, new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
        // Twelve digits, zero-padded: a total of 1234 becomes "000000001234", and a missing amount
        // gives twelve zeros.
        start.put(Parameter.AmountAuthorizedNumeric, String.format(Locale.US, "%012d", amount == null ? 0 : amount.optInt("total")));
        start.put(Parameter.AmountOtherNumeric, "000000000000");
        manager.getTransactionManager().sendCommand(start, reply);
    }

    /**
     * The reader's replies during a card transaction. A card with several applications lets the
     * app choose one; the chip's risk data (always online: floor limit 0) or the swiped or keyed
     * card's encrypted data then go to the gateway, whose decision the chip learns at the end.
     */
    private static final class CardReply extends ReaderReply implements ApplicationSelectionCallback {
        private final String operation;
        private final JSONObject transaction;
        private final TransactionCallback callback;
        /**
         * Set only on the CardReply that completeOnCard makes, so the final completion answer
         * finishes with the gateway's response.
         */
        private TransactionResponse response;

        CardReply(String operation, JSONObject transaction, TransactionCallback callback) {
            this.operation = operation;
            this.transaction = transaction;
            this.callback = callback;
        }

        @Override
        public void onProgress(final ProgressMessage message, String additionalInfo) {
            // Each reader progress message reaches the app under its enum name, and only while the
            // transaction is ongoing.
            onMain(() -> {
                if (ongoing(callback)) {
                    callback.updateProgress(TransactionResponseCode.PROGRESS_CARD_READER, message.name());
                }
            });
        }

        @Override
        void done(int status, Map<Parameter, Object> reply) {
            // After an abort or a newer transaction, reader answers are ignored.
            if (!ongoing(callback)) {
                return;
            }
            // A reader error ends the transaction with that status.
            if (status != TransactionResponseCode.SUCCESS) {
                finish(callback, status, null);
                return;
            }
            Object type = reply.get(Parameter.ResponseType);
            // The completion answer ends the transaction with the response that completeOnCard
            // stored.
            if (reply.get(Parameter.Command) == Command.EMVCompleteTransaction) {
                finish(callback, TransactionResponseCode.SUCCESS, response);
            } else if (type == ResponseType.LIST_OF_AIDS) {
                // The app's choice comes back through done(ApplicationIdentifier) on this same
                // object.
                callback.applicationSelection((List<ApplicationIdentifier>) reply.get(Parameter.ListOfApplicationIdentifiers), this);
            } else if (type == ResponseType.CONTACT_AMOUNT_DOL) {
                // The amount request is answered with zero limits and action codes, with this
                // object again as the handler.
                Map<Parameter, Object> data = new EnumMap<>(Parameter.class);
                data.put(Parameter.Command, Command.EMVTransactionData);
                data.put(Parameter.TerminalFloorLimit, "00000000");
                data.put(Parameter.ThresholdValue, "00000000");
                data.put(Parameter.TargetPercentage, "00");
                data.put(Parameter.Maximumtargetpercentage, "00");
                data.put(Parameter.TerminalActionCodeDefault, "0000000000");
                data.put(Parameter.TerminalActionCodeDenial, "0000000000");
                data.put(Parameter.TerminalActionCodeOnline, "0000000000");
                deviceManager.getTransactionManager().sendCommand(data, this);
            } else {
                // Only String values are copied into the reader fields sent to the gateway.
                JSONObject fields = new JSONObject();
                for (Map.Entry<Parameter, Object> field : reply.entrySet()) {
                    if (field.getValue() instanceof String) {
                        put(fields, field.getKey().name(), field.getValue());
                    }
                }
                boolean chip = type == ResponseType.CONTACT_ONLINE_DOL || type == ResponseType.CONTACT_RESPONSE_DOL;
                boolean swipe = type == ResponseType.MAGNETIC_CARD_DATA || reply.get(Parameter.Command) == Command.WaitForMagneticCardSwipe;
                // Swipe when the reply holds magnetic data or answers a swipe wait; otherwise no
                // type means a keypad reply, a contact DOL means chip, anything else contactless.
                put(transaction, "reader", fields, "posEntryMode", name(swipe ? POSEntryMode.Swipe : type == null ? POSEntryMode.Keyed
                        : chip ? POSEntryMode.Chip : POSEntryMode.Contactless));
                // Only an online contact DOL waits for completion on the card; a contact response
                // DOL is sent without it.
                send(operation, transaction, callback, type == ResponseType.CONTACT_ONLINE_DOL);
            }
        }

        /** The app's choice among the card's applications; none ends the transaction as cancelled. */
        @Override
        public void done(ApplicationIdentifier applicationIdentifier) {
            if (applicationIdentifier == null) {
                // No choice cancels through abortTransaction, which stops the reader and reports
                // the cancel.
                abortTransaction();
                return;
            }
            Map<Parameter, Object> select = new EnumMap<>(Parameter.class);
            select.put(Parameter.Command, Command.EMVFinalApplicationSelection);
            select.put(Parameter.ApplicationIdentifier, applicationIdentifier.getAID());
            // The chosen AID goes back to the reader, and its next reply comes here again.
            deviceManager.getTransactionManager().sendCommand(select, this);
        }
    }

    /** The gateway's decision (or none) goes to the chip, which ends the transaction; then the result is given. */
    private static void completeOnCard(int status, TransactionResponse response, TransactionCallback callback) {
        // Approved only when a response exists and its code is Approved.
        boolean approved = response != null
                && response.getTransactionResponseCode() == com.alnolix.mpos.sdk.constants.TransactionResponseCode.Approved;
        Map<Parameter, Object> complete = new EnumMap<>(Parameter.class);
        complete.put(Parameter.Command, Command.EMVCompleteTransaction);
        // "02" when the gateway gave no response, "01" otherwise.
        complete.put(Parameter.ResultofOnlineProcess, response == null ? "02" : "01");
        // One value for approved, another for everything else.
        complete.put(Parameter.AuthorizationResponseCode, approved ? "3030" : "3035");
        if (approved && response.getAuthCode() != null) {
            StringBuilder authCode = new StringBuilder();
            // Each character becomes two hex digits: an auth code "A1" becomes "4131".
            for (char c : response.getAuthCode().toCharArray()) {
                authCode.append(String.format("%02X", (int) c));
            }
            complete.put(Parameter.AuthorizationCode, authCode.toString());
        }
        // This reply carries only the callback and the stored response, because the completion
        // answer only reaches its completion branch.
        CardReply reply = new CardReply(null, null, callback);
        reply.response = response;
        // On a failure the card is still completed, then the gateway's status is given whatever
        // the reader answered.
        if (status != TransactionResponseCode.SUCCESS) {
            deviceManager.getTransactionManager().sendCommand(complete, new ReaderReply() {
                @Override
                void done(int readerStatus, Map<Parameter, Object> ignored) {
                    finish(callback, status, null);
                }
            });
            return;
        }
        // On success the completion answer goes to CardReply, which finishes with the stored
        // response.
        deviceManager.getTransactionManager().sendCommand(complete, reply);
    }

    // endregion
}
