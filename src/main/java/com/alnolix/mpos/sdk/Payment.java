package com.alnolix.mpos.sdk;

import android.Manifest.permission;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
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
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payment APIs.
 */

@SuppressWarnings("unused")
public class Payment {

    /**
     * Aborts an on-going operation. If the operation is cancelled,
     * the appropriate callback
     * will be returned with the status code
     * {@link com.alnolix.mpos.sdk.TransactionResponseCode#ERROR_USER_CANCEL_ONGOING_OPERATION}
     */
    @RequiresPermission(permission.INTERNET)
    public void abortTransaction() {
        // This only signals the abort. The outcome is reported through the callback of the
        // operation being aborted, not through a return value.
        NativeHelper.abortTransaction();
    }

    /**
     * Asynchronous method that get a list of pending transactions.
     * If the operation is success, the {@link GetPendingTransactionsCallback#succeeded(List)}
     * method will be called with the list of pending transactions.
     * If the operation is fail,
     * the {@link GetPendingTransactionsCallback#failed(ErrorInformation)}
     * method will be called with the appropriate error status code.
     *
     * @param listener Call back object.
     */
    @RequiresPermission(permission.INTERNET)
    public void getPendingTransactions(@NonNull GetPendingTransactionsCallback listener) {
        NativeHelper.getPendingTransactions(listener);
    }

    /**
     * <p>
     * Gets the reference of the last credit sale transaction that requires signature
     * captured elsewhere
     * </p>
     * This method returns the reference code of the latest credit sale transaction
     * that can be done with {@link #signatureCapturedElseWhere(String)}
     *
     * @return The reference of the last credit transaction
     * that required signature captured elsewhere
     */
    @Nullable
    @RequiresPermission(permission.INTERNET)
    public String getReferenceForTransactionWithPendingSignature() {
        // May return null, as the annotation allows. Callers must check before passing the value
        // on with the signature.
        return NativeHelper.getReferenceForTransactionWithPendingSignature();
    }

    /**
     * <p>Asynchronously checks if there are pending transactions.</p>
     * When the SDK returns a response of type
     * {@link com.alnolix.mpos.sdk.TransactionResponseCode#CHECK_NETWORK_STATUS_AND_TRY_AGAIN}
     * or {@link com.alnolix.mpos.sdk.TransactionResponseCode#NETWORK_CONNECTIVITY_ISSUE},
     * it tries to put the request on to a pending transactions queue.
     * This happens only if the pending transactions are set to be active.
     * See
     * {@link com.alnolix.mpos.sdk.Security#setPendingTransactionsQueueActive(boolean)}.
     * This method returns a boolean True if there are pending transactions else False.
     *
     * @return boolean
     */
    @RequiresPermission(permission.INTERNET)
    public boolean hasPendingTransactions() {
        // Answers synchronously from the SDK's own state. Unlike getPendingTransactions, no
        // callback is involved.
        return NativeHelper.hasPendingTransactions();
    }

    /**
     * <p>Instructs the SDK to ignore all the pending reversal transactions
     * ({@link com.alnolix.mpos.sdk.TransactionResponseCode#ERROR_PENDING_REVERSAL_TRANSACTION}).
     * From next invocation of the transaction processing method
     * ({@link #processCreditAuthTransactionWithCardReader(CreditAuthTransactionRequest, TransactionCallback)})
     * the SDK will skip reversal transactions and proceed to requested transaction.</p>
     * If for some reason the mPOS SDK application needs to skip the auto reverse of pending
     * reversals, call this method at any cost before calling above method, failed to do so will
     * return in ERROR_PENDING_REVERSAL_TRANSACTION.
     */
    public void ignorePendingReversalsBeforeNextTransaction() {
        // Takes effect only for the next transaction call, so it must be made before that call and
        // not during it.
        NativeHelper.ignorePendingReversalsBeforeNextTransaction();
    }

    /**
     * Discards the pending transaction immediately. Only the flagged pending transaction is deleted.
     * If there are multiple pending transactions, one needs to call
     * this method, separately for each transaction until they are deleted.
     * After deleting a pending transaction if a new transaction is initiated, it does not
     * carry the TRM data from the deleted one.
     *
     * @param reference String of transaction that needs to be ignored.
     */
    @RequiresPermission(permission.INTERNET)
    public void ignorePendingTransaction(@NonNull String reference) {
        // Removes only the entry with this reference. Each other pending transaction needs its own
        // call.
        NativeHelper.ignorePendingTransaction(reference);
    }

    /**
     * <p>Process a cash refund transaction.</p>
     *
     * @param request  Cash refund transaction request object.
     * @param listener Call back object.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCashRefundTransaction(@NonNull CashRefundTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCashRefundTransaction(request, listener);
    }

    /**
     * <p>Process a cash sale transaction.</p>
     *
     * @param request  Cash sale transaction request object.
     * @param listener Call back object.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCashTransaction(@NonNull CashSaleTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCashTransaction(request, listener);
    }

    /**
     * <p>Process credit auth complete transaction</p> A complete refund involves
     * capturing the amount and reference of the auth request previously hosted by
     * the payment gateway and performing the transaction.
     *
     * @param request  Transaction request object.
     * @param listener Call back object.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditAuthCompleteTransaction(
            @NonNull CreditAuthCompleteTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCreditAuthCompleteTransaction(request, listener);
    }

    /**
     * <p>Process credit auth complete void transaction</p>
     * <p>This method is used when you want to void a credit auth complete transaction. Void transactions
     * cancel a transaction and remove any record of its existence in the payment processor's
     * systems.</p>
     * <DL><DT><I>Note</I></DT><DD>If you use this transaction type to void a refund, no refund
     * is actually processed. A refund is issued only if an adjustment is requested on the next
     * host settlement.</DD></DL>
     *
     * @param request  The request that need to be processed.
     * @param listener The listener for reporting the progress of the transaction.
     * @deprecated
     */
    @Deprecated
    @RequiresPermission(permission.INTERNET)
    public void processCreditAuthCompleteVoidTransaction(
            @NonNull CreditAuthCompleteVoidTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCreditAuthCompleteVoidTransaction(request, listener);
    }

    /**
     * <p>Processes a credit auth transaction via the card reader.</p>
     * <p>This method processes an auth transaction by prompting the card reader for a card.
     * An auth transaction is a swipe or dip transaction sent to the payment gateway host
     * to validate the pass code and obtain authorization for the transaction. If the auth
     * is successful, the funds are <i>not</i> captured from the credit card account; a
     * separate <i>release auth notice</i> transaction must be sent to the host to capture
     * the funds.</p>
     *
     * @param transactionRequest  The request that need to be processed.
     * @param transactionCallback The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditAuthTransactionWithCardReader(
            @NonNull CreditAuthTransactionRequest transactionRequest,
            @NonNull TransactionCallback transactionCallback) {
        // The credit auth request goes to NativeHelper's general auth entry point. Progress and
        // the final result both come back through transactionCallback.
        NativeHelper.processAuthTransactionWithCardReader(transactionRequest, transactionCallback);
    }

    /**
     * <p>Process credit auth void transaction</p> This method is used when you want to
     * void a credit auth transaction. Void transactions cancel a transaction and remove
     * any record of its existence in the payment processor's systems.
     *
     * @param request  The request that need to be processed.
     * @param listener The listener for reporting the progress of the transaction.
     * @deprecated
     */
    @Deprecated
    @RequiresPermission(permission.INTERNET)
    public void processCreditAuthVoidTransaction(@NonNull CreditAuthVoidTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCreditAuthVoidTransaction(request, listener);
    }

    /**
     * <p>Process Credit card Balance Inquiry through card reader.</p>
     * <p/>
     * <p>This method is used when you want to check the balance inquiry of a card.
     * <p/>
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditBalanceInquiryWithCardReader(
            @NonNull CreditBalanceInquiryTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCreditBalanceInquiryWithCardReader(request, listener);
    }

    /**
     * <p>Process credit force sale transaction</p>
     * <p>This method is used when you want to process a sale transaction without first obtaining
     * authorization for the transaction from the payment gateway host.</P>
     * <DL><DT><I>Note</I></DT><DD>A Bluetooth connection is required in order to process
     * this transaction type.</DD></DL>
     *
     * @param request  Force sale transaction request object.
     * @param listener Call back object.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditForceSaleTransactionWithCardReader(
            @NonNull CreditForceSaleTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCreditForceTransactionWithCardReader(request, listener);
    }

    /**
     * <p>Process a credit refund transaction via manual card entry.</p>
     *
     * @param transactionRequest  The request that need to be processed.
     * @param transactionCallback The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditRefundTransaction(
            @NonNull CreditRefundTransactionRequest transactionRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processCreditRefundTransaction(transactionRequest, transactionCallback);
    }

    /**
     * <p>Initiate a credit refund transaction from the card reader.</p>
     *
     * @param creditProcessWithCardReaderRequest Credit Card Refund Transaction Request for a card reader transaction.
     * @param transactionCallback                The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditRefundWithCardReader(
            @NonNull CreditCardRefundTransactionRequest creditProcessWithCardReaderRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processCreditRefundWithCardReader(creditProcessWithCardReaderRequest,
                transactionCallback);
    }

    /**
     * <p>Process credit sale adjust transaction</p> This method is used when you want to process
     * an adjustment to a sale transaction without first obtaining authorization for the
     * transaction from the payment gateway host.
     *
     * @param transactionRequest  The request that need to be processed.
     * @param transactionCallback The call back listener.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditSaleAdjustTransaction(
            @NonNull CreditSaleAdjustTransactionRequest transactionRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processCreditSaleAdjustTransaction(transactionRequest, transactionCallback);
    }

    /**
     * <p>Processes a credit sale transaction with a card reader. A credit card sale is a charge
     * to the customer's credit card account and a deposit of payment funds into the merchant's
     * credit card account.</p>
     * <p/>
     * <DL><DT><I>Note</I></DT><DD>This method only process credit sale transaction.
     * For debit transactions see {@link #processDebitSaleTransactionWithCardReader}.</DD></DL>
     *
     * @param creditSaleRequest The request that need to be processed.
     * @param transactionCallback   The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processCreditSaleTransactionWithCardReader(
            @NonNull CreditSaleTransactionRequest creditSaleRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processCreditSaleTransactionWithCardReader(creditSaleRequest, transactionCallback);
    }

    /**
     * <p>Process credit sale void transaction</p> This method is used when you want to
     * void a credit sale transaction. Void transactions cancel a transaction and remove
     * any record of its existence in the payment processor's systems.
     *
     * @param request  The request that need to be processed.
     * @param listener The listener for reporting the progress of the transaction.
     * @deprecated
     */
    @Deprecated
    @RequiresPermission(permission.INTERNET)
    public void processCreditVoidTransaction(@NonNull CreditSaleVoidTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processCreditVoidTransaction(request, listener);
    }

    /**
     * <p>Process a debit refund transaction using the card reader.</p>
     *
     * @param creditProcessWithCardReaderRequest The request that need to be processed.
     * @param transactionCallback                The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processDebitRefundWithCardReader(
            @NonNull DebitCardRefundTransactionRequest creditProcessWithCardReaderRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processDebitRefundWithCardReader(creditProcessWithCardReaderRequest,
                transactionCallback);
    }

    /**
     * <p>Processes a debit sale transaction with a card reader. A debit sale is a charge
     * to the customer's debit card account and a deposit of payment funds into the merchant's
     * debit card account.</p>
     * <p/>
     * <DL><DT><I>Note</I></DT><DD>This method only process debit sale transaction.
     * For credit transactions see {@link #processCreditSaleTransactionWithCardReader}</DD></DL>
     *
     * @param debitSaleRequest The request that need to be processed.
     * @param transactionCallback  The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processDebitSaleTransactionWithCardReader(
            @NonNull DebitSaleTransactionRequest debitSaleRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processDebitSaleTransactionWithCardReader(debitSaleRequest, transactionCallback);
    }

    /**
     * <p>Process debit sale void transaction.</p>
     * <p>This method is used when you want to void a debit sale transaction. Void
     * transactions cancel a transaction and remove any record of its existence in the
     * payment processor's systems.</p>
     *
     * @param request  Debit sale void transaction request object.
     * @param listener Call back object.
     * @deprecated
     */
    @Deprecated
    @RequiresPermission(permission.INTERNET)
    public void processDebitVoidTransaction(@NonNull DebitSaleVoidTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processDebitVoidTransaction(request, listener);
    }

    /**
     * <p>Process a credit auth transaction via manual card entry.</p> An auth transaction
     * is a swipe or dip transaction sent to the payment gateway host to validate the
     * pass code and obtain authorization for the transaction. If the auth is successful,
     * the funds are <i>not</i> captured from the credit card account; a separate
     * <i>release auth notice</i> transaction must be sent to the host to capture the funds.
     * You can process credit auth transactions via manual card entry if you have the
     * <i>Process Credit Auth Manual Card Entry</i> setting enabled in your security
     * parameters. Otherwise, you must process the transaction through the card reader.
     * When the <i>Process Credit Auth Manual Card Entry</i> setting is initialized,
     * it functions as a toggle switch that enables or disables the bypass of secure
     * card entry. It is disabled by default.
     *
     * @param transactionRequest  The request that need to be processed.
     * @param transactionCallback The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processKeyedCreditAuthTransaction(
            @NonNull KeyedCreditAuthTransactionRequest transactionRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processKeyedCreditAuthTransaction(transactionRequest, transactionCallback);
    }

    /**
     * <p>Process a credit force sale transaction without first obtaining authorization.</p>
     *
     * @param request The request that need to be processed.
     * @param listener   The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processKeyedCreditForceSaleTransaction(
            @NonNull KeyedCreditForceSaleTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processKeyedCreditForceTransaction(request, listener);
    }

    /**
     * <p>Processes an account token enrollment request using manual card entry.</p> The sale
     * request cannot be null and will be validated. Sets up the call back and the request
     * will be processed.
     *
     * @param transactionRequest  transaction request object.
     * @param transactionCallback Call back object.
     */
    @RequiresPermission(permission.INTERNET)
    public void processKeyedTokenEnrollment(
            @NonNull KeyedTokenEnrollmentTransactionRequest transactionRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processKeyedTokenEnrollment(transactionRequest, transactionCallback);
    }

    /**
     * <p>Processes a credit sale transaction via manual card entry.</p>
     * <DL><DT><I>Note</I></DT><DD>A dual communication connection (Bluetooth and Internet connection)
     * is required in order to process this transaction type.</DD></DL>
     *
     * @param creditSaleRequest The request that need to be processed.
     * @param transactionCallback   The listener for reporting the progress of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processKeyedTransaction(@NonNull KeyedCardSaleTransactionRequest creditSaleRequest,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processKeyedTransaction(creditSaleRequest, transactionCallback);
    }

    /**
     * <p>Initiates a credit sale transaction through manual card entry.</p>
     * <DL><DT><I>Note</I></DT><DD>A dual communication connection (Bluetooth and Internet connection)
     * is required in order to process this transaction type.</DD></DL>
     *
     * @param cardSaleTrasactionReq credit sale transaction request
     * @param transactionCallback   transaction call back
     */
    @RequiresPermission(permission.INTERNET)
    public void processKeyedTransactionWithCardReader(
            @NonNull KeyedCardSaleTransactionWithCardReaderRequest cardSaleTrasactionReq,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processKeyedTransactionWithCardReader(cardSaleTrasactionReq, transactionCallback);
    }

    /**
     * <p>Initiating a token enrollment through card reader.</p>
     * <p/>
     * Enrolls a credit card or debit card account with the payment gateway.
     * <p/>
     * <DL><DT><I>Note</I></DT><DD>A Bluetooth connection is required in order to process
     * this transaction type.</DD></DL>
     *
     * @param tokenEnrollmentTransaction Token enrollment transaction request object.
     * @param transactionCallback        Call back object.
     */
    @RequiresPermission(permission.INTERNET)
    public void processTokenEnrollmentWithCardReader(
            @NonNull TokenEnrollmentTransactionRequest tokenEnrollmentTransaction,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processTokenEnrollmentWithCardReader(tokenEnrollmentTransaction,
                transactionCallback);
    }

    /**
     * <p>Process a token sale transaction(debit or credit) using the card reader.</p>
     * <p/>
     * Process a <i>token sale</i> transaction through the card reader. A token sale transaction
     * sends a request to the payment gater host for enrolment using a token that <i>replaces</i>
     * the card account information. The token is used to decrypt the card account info contained
     * in the encrypted magnetic header or chip (EMV tag) on the host.
     * <DL><DT><I>Note</I></DT><DD>A dual communication connection (Bluetooth and Internet connection)
     * is required in order to process this transaction type.</DD></DL>
     *
     * @param tokenSaleTransaction Token sale transaction request object.
     * @param transactionCallback  Call back object. Provides a messages of type
     *                             {@link TransactionCallback}
     *                             that reports the results of the transaction.
     */
    @RequiresPermission(permission.INTERNET)
    public void processTokenSaleTransaction(@NonNull TokenSaleTransactionRequest tokenSaleTransaction,
            @NonNull TransactionCallback transactionCallback) {
        NativeHelper.processTokenSaleTransaction(tokenSaleTransaction, transactionCallback);
    }

    /**
     * <P>Processes a transaction void.</p>
     * <p/>
     * <p>Processes a void of the originally ordered transaction type against a
     * previously issued one. The payment gateway host will cancel the transaction
     * and remove all record of its existence in the payment processor's systems.
     *
     * @param request  Transaction Void java bean.
     * @param listener Transaction Callback
     */
    @RequiresPermission(permission.INTERNET)
    public void processVoidTransaction(@NonNull VoidTransactionRequest request,
            @NonNull TransactionCallback listener) {
        NativeHelper.processVoidTransaction(request, listener);
    }

    /**
     * Reverse all the pending transactions quoted in the queue provided the user has enabled the
     * Pending Transaction Queue from the Settings.
     *
     * @param listener Registers a {@link ReversePendingTransactionCallback} and returns the
     *                     transaction response codes
     */
    @RequiresPermission(permission.INTERNET)
    public void reverseAllPendingTransactions(@NonNull ReversePendingTransactionCallback listener) {
        // Uses a default batch size of 10 records per request to the pending queue.
        reverseAllPendingTransactions(10, listener);
    }

    /**
     * Reverse all the pending transactions quoted in the queue provided the user has enabled the
     * Pending Transaction Queue from the Settings.
     *
     * @param limit size to retrieve records in each request.
     * @param listener Registers a {@link ReversePendingTransactionCallback} and returns the
     *                     transaction response codes
     */
    @RequiresPermission(permission.INTERNET)
    public void reverseAllPendingTransactions(
            int limit,
            @NonNull ReversePendingTransactionCallback listener
    ) {
        // limit is passed on as is; any range check is left to NativeHelper. Results and response
        // codes arrive through the listener, not as a return value.
        NativeHelper.reverseAllPendingTransactions(limit, listener);
    }

    /**
     * Updates the TRM data of the last transaction performed.
     *
     * <p>When a merchant tries to process a transaction using SDK's
     * {@link #processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest,
     * TransactionCallback )} method, if the transaction has to capture
     * the signature elsewhere (Pen and Paper) or if the SDK fails to establish the internet
     * connectivity, signature data needs to be captured from a different source and submitted
     * to the SDK through this method.</p>
     * <p/>
     * <p>The captured signature can be saved locally or can be sent to a different server
     * or device. Once the signature is store (if already not submitted to SDK), the application
     * needs to first get the reference code of last transaction performed using the
     * {@link #getReferenceForTransactionWithPendingSignature()} method and then send this
     * reference code and the captured signature (signatureBase64)
     * to the SDK using this method.</p>
     *
     * @param signatureBase64 Signature data as base64 encoded.
     */
    @RequiresPermission(permission.INTERNET)
    public void signatureCapturedElseWhere(@NonNull String signatureBase64) {
        // Only the signature is passed here. The transaction it belongs to is the one the SDK
        // marks as pending a signature, as reported by
        // getReferenceForTransactionWithPendingSignature.
        NativeHelper.signatureCapturedElseWhere(signatureBase64);
    }

    /**
     * Routes transaction events to the callback registered under the current transactionKey. If no
     * callback exists for that key yet, done() keeps the final result in savedResponses so that
     * registerCallback can deliver it later. The key is read when each event arrives, not when the
     * dispatcher is created, so events always follow the most recent registerCallback call.
     */
    final class ProcessingCallback implements TransactionCallback {
        /**
         * Package-private, so the SDK's own screens (SCEFragment) create it. As an inner class it
         * reads Payment's callbacks, savedResponses and transactionKey directly.
         */
        ProcessingCallback() {
        }

        @Override
        public final void updateProgress(Integer progress, String message) {
            // Progress messages are never saved. With no callback for the current key they are
            // only logged and dropped, unlike the final result in done(), which is kept for a
            // later registration.
            synchronized (callbacks) {
                if (callbacks.size() > 0 && callbacks.containsKey(transactionKey)) {
                    Log.i("SecureCardEntry", "Callback found");
                    callbacks.get(transactionKey).updateProgress(progress, message);
                } else {
                    Log.i("SecureCardEntry", "No callback available to post progress message");
                }
            }
        }

        @Override
        public final void done(Integer statusCode, TransactionResponse response) {
            // The lookup, delivery and removal happen under the callbacks lock, the same lock
            // registerCallback holds while storing a callback. A callback is therefore either
            // already stored and used here, or not yet stored and the result is saved instead.
            synchronized (callbacks) {
                if (callbacks.size() > 0 && callbacks.containsKey(transactionKey)) {
                    Log.i("SecureCardEntry", "Callback found");
                    callbacks.get(transactionKey).done(statusCode, response);
                    // Removing the callback after delivery makes it one-shot. A second done() for
                    // the same key finds no callback and goes into savedResponses, where the next
                    // registerCallback with that key will replay it.
                    callbacks.remove(transactionKey);
                } else {
                    Log.i("SecureCardEntry", "No callback available to post response");
                    Log.i("SecureCardEntry", "Saving transaction response");
                    synchronized (savedResponses) {
                        // The status code and response are kept under two fixed string keys.
                        // registerCallback reads them back by the same names and casts them to
                        // Integer and TransactionResponse, so renaming or retyping either side
                        // breaks the replay.
                        Map<String, Object> savedResponse = new HashMap<>();
                        savedResponse.put("PAYMENT_RESPONSE_CODE", statusCode);
                        savedResponse.put("PAYMENT_RESPONSE", response);
                        // Only one result is kept per key. A later unsent result for the same
                        // transactionKey replaces the earlier one.
                        savedResponses.put(transactionKey, savedResponse);
                    }
                }
            }
        }

        /**
         * Application selection requests are not forwarded. The registered callback never sees
         * them, and the given ApplicationSelectionCallback is never invoked from here.
         */
        @Override
        public final void applicationSelection(
                List<ApplicationIdentifier> identifiers, ApplicationSelectionCallback callback) {
        }
    }

    /**
     * Callbacks waiting for a result, keyed by transaction key. An entry lives from
     * registerCallback until its final result is delivered, either through done() or through the
     * replay in registerCallback.
     */
    private final Map<String, TransactionCallback> callbacks =
            new HashMap<>();
    /**
     * Results that arrived before any callback was registered for their key. Each value is a
     * HashMap holding PAYMENT_RESPONSE_CODE and PAYMENT_RESPONSE, as built in
     * ProcessingCallback.done().
     */
    private final Map<String, Object> savedResponses = new HashMap<>();

    /**
     * The single key the dispatcher reports to. Every registerCallback call overwrites it, so
     * events are matched only to the most recently registered transaction, not to earlier ones
     * still in callbacks.
     */
    private String transactionKey;

    /**
     * Bind the Callback interface to each API requests.
     * A response saved earlier for the key is posted to the callback at once.
     *
     * @param key      key of the transaction the callback belongs to
     * @param callback callback that receives the transaction result
     */
    final void registerCallback(String key, @NonNull TransactionCallback callback) {
        // The key is set before the callback is stored, so a result arriving during registration
        // is already looked up under the new key.
        transactionKey = key;
        synchronized (callbacks) {
            Log.i("SecureCardEntry", "Saving callback");
            callbacks.put(key, callback);
        }
        // This check runs only after the callback has been stored. A result that arrived before
        // the put was saved by done() and is replayed below. A result arriving after the put goes
        // straight to the callback through done(). Either way it is delivered once.
        if (savedResponses.containsKey(key)) {
            Log.i("SecureCardEntry", "Saved response found");
            Log.i("SecureCardEntry", "Posting saved response");
            TransactionResponse response;
            Integer statusCode;
            synchronized (callbacks) {
                // The cast relies on done() storing only HashMap values in savedResponses. Putting
                // any other kind of value there would fail here with a ClassCastException.
                Map<String, Object> savedResponse = (HashMap<String, Object>) savedResponses
                        .get(key);
                synchronized (savedResponses) {
                    // These casts match the types done() stored: statusCode as Integer and
                    // response as TransactionResponse. Either may be null if done() was called
                    // with null.
                    statusCode = (Integer) savedResponse.get("PAYMENT_RESPONSE_CODE");
                    response =
                            ((TransactionResponse) savedResponse
                                    .get("PAYMENT_RESPONSE"));
                    // The saved result is delivered on the caller's thread, inside
                    // registerCallback, while both locks are held. The callback's done() therefore
                    // runs before registerCallback returns.
                    callbacks.get(key).done(statusCode, response);
                    // Both the callback and the saved entry are removed after replay. A later
                    // registration under the same key starts with nothing pending and waits for a
                    // fresh result.
                    callbacks.remove(key);
                }
                savedResponses.remove(key);
            }
        } else {
            Log.i("SecureCardEntry", "No saved response found");
        }
    }
}
