package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.ErrorInformation;
import com.alnolix.mpos.sdk.data.PendingTransaction;

import java.util.List;

/**
 * The transactions that wait in the pending (reversal) queue.
 */
public interface GetPendingTransactionsCallback {
    void succeeded(List<PendingTransaction> pendingTransactions);

    void failed(ErrorInformation errorInformation);
}
