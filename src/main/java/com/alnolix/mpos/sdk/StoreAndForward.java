package com.alnolix.mpos.sdk;

import android.Manifest.permission;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

/**
 * Offline transaction store. Each call checks its required arguments before handing the work to
 * Runner. Results arrive only through the callback, never as a return value.
 */
public class StoreAndForward {
    /**
     * Checks if StoreAndForward is enabled
     *
     * @return true if store and forward is enabled, else false
     */
    public boolean isEnabled() {
        // This is a direct native call on the caller's thread and is not routed through Runner.
        return NativeHelper.isStoreAndForwardEnabled();
    }

    /**
     * Deletes the specified stored transaction.
     *
     * @param clientTransactionId identifier for a stored transaction.
     * @param callback            callback to deliver the result.
     */
    public void deleteStoredTransactionWithClientTransactionID(@NonNull final String clientTransactionId, @NonNull final DeleteStoredTransactionCallback callback) {
        // The checks run on the calling thread, before queuing, so a null surfaces to the caller
        // and not inside the queued task.
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.deleteStoredTransactionWithClientTransactionID(clientTransactionId, callback);
            }
        });
    }

    /**
     * Gets the specified stored transaction.
     *
     * @param clientTransactionId identifier for a stored transaction.
     * @param callback            callback to deliver the result.
     */

    public void getStoredTransactionWithClientTransactionID(@NonNull final String clientTransactionId,
                                                            @NonNull final GetStoredTransactionCallback callback) {
        InputParameterValidation.requiresNonNull(clientTransactionId, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactionWithClientTransactionID(clientTransactionId, callback);
            }
        });
    }

    /**
     * Returns the stored transactions.
     *
     * @param allUsers if set to true, return the stored transactions of all users, otherwise only
     *                 those of the logged in user
     * @param callback callback to deliver the result.
     */
    public void getStoredTransactions(final boolean allUsers, @NonNull final GetStoredTransactionsCallback callback) {
        // allUsers is passed through as given. Only the callback needs a check, because a boolean
        // cannot be null.
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.getStoredTransactions(allUsers, callback);
            }
        });
    }

    /**
     * Logs in user when offline.
     *
     * @param username The user name.
     * @param password User's password.
     * @param callback callback to deliver the result.
     */
    public void loginOffline(@NonNull final String username, @NonNull final String password, @NonNull final LoginOfflineCallback callback) {
        // All three values are required. Empty strings pass these checks and go to native code as
        // they are.
        InputParameterValidation.requiresNonNull(username, "username cannot be null");
        InputParameterValidation.requiresNonNull(password, "password cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.loginOffline(username, password, callback);
            }
        });
    }

    /**
     * Creates a store and forward credit authorization transaction request.
     *
     * @param transactionRequest The store and forward credit authorization transaction request.
     * @param callback           callback to deliver the result.
     */
    public void processStoreAndForwardCreditAuthTransactionWithCardReader(@NonNull final StoreAndForwardCreditAuthTransactionRequest transactionRequest,
                                                                          @NonNull final TransactionCallback callback) {
        // The request and callback are captured by the task. Nothing is returned here, and the
        // outcome comes only through the callback.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditAuthTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Creates a store and forward credit sale transaction request.
     *
     * @param transactionRequest The store and forward credit sale transaction request.
     * @param callback           callback to deliver the result.
     */
    public void processStoreAndForwardCreditSaleTransactionWithCardReader(@NonNull final StoreAndForwardCreditSaleTransactionRequest transactionRequest,
                                                                          @NonNull final TransactionCallback callback) {
        // Same checks as the authorization variant. Only the native entry point differs.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processStoreAndForwardCreditSaleTransactionWithCardReader(transactionRequest, callback);
            }
        });
    }

    /**
     * Creates a store and forward void transaction request.
     *
     * @param transactionRequest The store and forward void transaction request.
     * @param callback           callback to deliver the result.
     */
    public void processVoidStoredTransaction(@NonNull final StoreAndForwardVoidTransactionRequest transactionRequest,
                                             @NonNull final TransactionCallback callback) {
        // The void request is checked for null only. Which stored transaction it targets is left
        // to native code.
        InputParameterValidation.requiresNonNull(transactionRequest, "transaction request cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.processVoidStoredTransaction(transactionRequest, callback);
            }
        });
    }

    /**
     * Updates attributes associated with the specified stored transaction.
     *
     * @param clientTransactionId The stored transaction ID.
     * @param cardholderInfo      The cardholder information to apply - can be null.
     * @param invoiceNumber       The invoice number - can be null.
     * @param signatureRequired   Whether the signature is required.
     * @param pinVerified         Whether the PIN was verified.
     * @param imageData           The signature image data - can be null.
     * @param callback            callback to deliver the result.
     */
    public void updateStoredTransaction(@NonNull final String clientTransactionId, @Nullable final CardholderInfo cardholderInfo, @Nullable final String invoiceNumber, final boolean signatureRequired, final boolean pinVerified, @Nullable final String imageData, @NonNull final UpdateTransactionCallback callback) {
        // Only the ID and callback are checked. cardholderInfo, invoiceNumber and imageData may be
        // null and are passed through as given.
        InputParameterValidation.requiresNonNull(clientTransactionId, "client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.updateStoredTransaction(clientTransactionId, cardholderInfo, invoiceNumber, signatureRequired, pinVerified, imageData, callback);
            }
        });
    }

    /**
     * Uploads the specified stored transaction.
     *
     * @param clientTransactionID The stored transaction ID.
     * @param callback            callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void uploadStoredTransaction(@NonNull final String clientTransactionID, @NonNull final TransactionCallback callback) {
        // In this class, only upload carries the INTERNET permission annotation.
        InputParameterValidation.requiresNonNull(clientTransactionID, "stored client transaction ID cannot be null");
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.uploadStoredTransaction(clientTransactionID, callback);
            }
        });
    }
}
