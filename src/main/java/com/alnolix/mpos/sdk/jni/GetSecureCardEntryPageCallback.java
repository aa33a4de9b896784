package com.alnolix.mpos.sdk.jni;

/**
 * The secure card entry page's HTML, when the status code is 0.
 */
public interface GetSecureCardEntryPageCallback {
    void done(String result, Integer errorCode);
}
