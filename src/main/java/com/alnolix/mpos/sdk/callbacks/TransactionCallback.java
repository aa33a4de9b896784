/*
 * Drives the app through a transaction: updateProgress reports codes such as
 * PROGRESS_PROCESSING_ONLINE, applicationSelection waits for the cardholder's choice, and done
 * delivers the result.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

/**
 * Progress and result of a transaction.
 */
public interface TransactionCallback {
    void updateProgress(Integer progress, String message);

    void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback callback);

    void done(Integer statusCode, TransactionResponse response);
}
