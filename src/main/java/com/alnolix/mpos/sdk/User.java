package com.alnolix.mpos.sdk;

import android.Manifest.permission;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetProcessorInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.Runner;

import java.util.List;

/**
 * Provides various methods to allow login, change password ,
 */
public class User {
    /**
     * Accepts the Payment switch processor's terms and conditions.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void acceptTermsAndConditions(@NonNull final AcceptTermsAndConditionsCallback callback) {
        // Calls native code directly on the caller's thread. Unlike StoreAndForward, no argument
        // is checked first.
        NativeHelper.acceptTermsAndConditions(callback);
    }

    /**
     * Changes password of the logged in user.
     * @param oldPassword the old password.
     * @param newPassword the new password.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void changePassword(@NonNull final String oldPassword, @NonNull final String newPassword, @NonNull final ChangePasswordCallback callback) {
        // Both passwords go to native code as given. A null or empty value is not caught here.
        NativeHelper.changePassword(oldPassword, newPassword, callback);
    }

    /**
     * Changes the user's forgotten password.
     * @param userEmail The users's email id.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void forgotPassword(@NonNull final String userEmail, @NonNull final ForgotPasswordCallback callback) {
        // userEmail is not checked here. The native side decides what an unknown address returns.
        NativeHelper.forgotPassword(userEmail, callback);
    }

    /**
     * Gets the information that is included in an Email receipt.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void getEmailReceiptInfo(@NonNull final GetEmailReceiptInfoCallback callback) {
        NativeHelper.getEmailReceiptInfo(callback);
    }

    /**
     * Returns a list of invoices belonging to the user, using the specified invoice query.
     * @param transactionQuery The invoice query.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void getInvoiceHistory(@NonNull final TransactionQuery transactionQuery, @NonNull final GetInvoiceHistoryCallback callback) {
        // Same query type as getTransactionHistory, but it uses a different native entry point and
        // callback.
        NativeHelper.getInvoiceHistory(transactionQuery, callback);
    }

    /**
     * Gets the Payment switch processor information for the current user.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void getProcessorInfo(@NonNull final GetProcessorInfoCallback callback) {
        // This is the only method in this class that validates an argument before the native call.
        InputParameterValidation.requiresNonNull(callback, "GetProcessorInfoCallback cannot be null");
        NativeHelper.getProcessorInfo(callback);
    }

    /**
     * Gets the security questions that can be assigned to a user account.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void getSecurityQuestions(@NonNull final GetSecurityQuestionsCallback callback) {
        NativeHelper.getSecurityQuestions(callback);
    }

    /**
     * Gets details of a transaction belonging to the user, using the specified transaction ID.
     * @param transactionID The transaction ID.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void getTransactionDetails(@NonNull final String transactionID, @NonNull final GetTransactionDetailsCallback callback) {
        NativeHelper.getTransactionDetails(transactionID, callback);
    }

    /**
     * Gets a list of transactions belonging to the user, using the specified transaction query.
     * @param transactionQuery The transaction query.
     * @param callback callback to deliver the result.
     */

    @RequiresPermission(permission.INTERNET)
    public void getTransactionHistory(@NonNull final TransactionQuery transactionQuery, @NonNull final GetTransactionHistoryCallback callback) {
        // The public name differs from the native entry point, getTransactions.
        NativeHelper.getTransactions(transactionQuery, callback);
    }

    /**
     * Logs out the logged in user.
     * @param callback callback to deliver the result.
     */

    @RequiresPermission(permission.INTERNET)
    public void logOff(@NonNull final LogoffCallback callback) {
        // Runs on the caller's thread like most methods here. Only login is queued through Runner.
        NativeHelper.logOff(callback);
    }

    /**
     * Logs in the user using the provided login details.
     * @param userEmail the user's email id.
     * @param userPassword the user's password.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void login(@NonNull final String userEmail, @NonNull final String userPassword, @NonNull final LoginCallback callback) {
        // The only method in this class routed through Runner. The others run their native call on
        // the thread that invoked them.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                NativeHelper.loginWithUserCredentials(userEmail, userPassword, callback);
            }
        });       
    }

    /**
     * Refresh User Session.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void refreshUserSession(@NonNull final RefreshUserSessionCallback callback) {
        NativeHelper.refreshUserSession(callback);
    }

    /**
     * Requests an email receipt of a particular transaction.
     * @param transactionId the ID of a transaction for which an email receipt needs to be sent, can be {@code null}.
     * @param emailAddress The emailAddress where the email receipt needs to be sent.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void sendEmailReceipt(@Nullable final String transactionId, @NonNull final String emailAddress, @NonNull final EmailReceiptCallback callback) {
        // transactionId may be null and is passed through. emailAddress is not checked here.
        NativeHelper.sendEmailReceipt(transactionId, emailAddress, callback);
    }

    /**
     * Sets the information included in an email receipt.
     * @param emailReceiptInfo Information to include in an email receipt.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void setEmailReceiptInfo(@NonNull final EmailReceiptInfo emailReceiptInfo, @NonNull final SetEmailReceiptInfoCallback callback) {
        NativeHelper.setEmailReceiptInfo(emailReceiptInfo, callback);
    }

    /**
     * Sets the security questions to assign to a user account.
     * @param securityQuestionList List of security questions.
     * @param callback callback to deliver the result.
     */

    @RequiresPermission(permission.INTERNET)
    public void setSecurityQuestions(@NonNull final List<SecurityQuestion> securityQuestionList, @NonNull final SetSecurityQuestionsCallback callback) {
        // The list is passed through as given. An empty list is not rejected here.
        NativeHelper.setSecurityQuestions(securityQuestionList, callback);
    }

    /**
     * Sets the email address for the logged in user account.
     * @param userEmail The user's email address.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void setUserEmail(@NonNull final String userEmail, @NonNull final SetUserEmailCallback callback) {
        NativeHelper.setUserEmail(userEmail, callback);
    }

    /**
     * Updates the invoice number, signature, or other attributes associated with the specified transaction.
     * @param transactionID Transaction that needs to be updated.
     * @param cardholderInfo Card holder information to apply - can be {@code null}.
     * @param invoiceNumber Represent invoice number
     * @param signatureOnFile Represent if signatrue is required or not.
     * @param pinVerified {@code true},if PIN number is verified otherwise {@code false}.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void updateTransaction(@NonNull final String transactionID, @Nullable final CardholderInfo cardholderInfo, @Nullable final String invoiceNumber, final boolean signatureOnFile, final boolean pinVerified, @NonNull final UpdateTransactionCallback callback) {
        // signatureOnFile sits where StoreAndForward.updateStoredTransaction takes
        // signatureRequired. This variant carries no image data; uploadSignature sends that
        // separately.
        NativeHelper.updateTransaction(transactionID, cardholderInfo, invoiceNumber, signatureOnFile, pinVerified, callback);
    }

    /**
     * Submits the signature for a given transaction.
     * @param transactionID for which the signature is being uploaded.
     * @param image the string containing the signature data.
     * @param callback callback to deliver the result.
     */
    @RequiresPermission(permission.INTERNET)
    public void uploadSignature(@NonNull final String transactionID,@NonNull  final String image, @NonNull final UploadSignatureCallback callback) {
        // image is the signature data as a string. Neither argument is checked before the native
        // call.
        NativeHelper.uploadSignature(transactionID, image, callback);
    }

}
