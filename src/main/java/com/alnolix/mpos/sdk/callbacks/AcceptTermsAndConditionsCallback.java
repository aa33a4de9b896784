package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of accepting the processor's terms and conditions. The status code is 0 on success.
 */
public interface AcceptTermsAndConditionsCallback {
    void done(Integer statusCode);
}
