package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.Processor;

/**
 * The payment processor of the logged in user.
 */
public interface GetProcessorInfoCallback {
    void done(Integer statusCode, Processor processor);
}
