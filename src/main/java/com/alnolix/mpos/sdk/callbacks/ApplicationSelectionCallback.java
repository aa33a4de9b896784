package com.alnolix.mpos.sdk.callbacks;

/**
 * Handed to the app with TransactionCallback.applicationSelection, when the card offers several
 * applications.
 */
public interface ApplicationSelectionCallback {
}
