package com.alnolix.mpos.sdk.callbacks;

/**
 * Result of uploading a signature. The status code is 0 on success.
 */
public interface UploadSignatureCallback {
    void done(Integer statusCode);
}
