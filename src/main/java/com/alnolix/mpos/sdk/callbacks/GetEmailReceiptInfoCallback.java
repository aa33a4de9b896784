package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.EmailReceiptInfo;

/**
 * The information included in an e-mail receipt.
 */
public interface GetEmailReceiptInfoCallback {
    void done(Integer statusCode, EmailReceiptInfo emailReceiptInfo);
}
