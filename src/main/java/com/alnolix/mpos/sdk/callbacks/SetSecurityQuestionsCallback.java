package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of setting the user's security questions. The status code is 0 on success.
 */
public interface SetSecurityQuestionsCallback {
    void done(Integer statusCode);
}
