package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of waiting for the card to be removed from the reader. The status code is 0 on success.
 */
public interface WaitForCardRemovalCallback {
    void done(Integer statusCode);
}
