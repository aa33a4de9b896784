package com.alnolix.mpos.sdk.callbacks;

import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

/**
 * Handed to the app with TransactionCallback.applicationSelection, when the card offers several
 * applications.
 */
public interface ApplicationSelectionCallback {
    /** The application that the cardholder chose; null cancels the transaction. */
    void done(ApplicationIdentifier applicationIdentifier);
}
