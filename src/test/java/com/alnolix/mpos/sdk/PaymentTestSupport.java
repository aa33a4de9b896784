/*
 * Helpers for payment tests that turn callback-based SDK calls into direct results by pumping the
 * main looper through SdkTestSupport.await until a reference is set. run passes a fresh Result to
 * the job as its TransactionCallback, then returns it once done has fired. Result records progress
 * codes, the final status and response, and whether every callback ran on the main looper.
 * approved then asserts that the call completed and that the gateway approved it.
 */
package com.alnolix.mpos.sdk;

import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQueryBuilder;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.PaymentGateway;

import static org.junit.Assert.assertEquals;

/** Transactions run to their result, on SdkTestSupport's start and waits. */
final class PaymentTestSupport {
    private PaymentTestSupport() {
    }

    /**
     * Starts a new gateway and logs the default user into it. The gateway is returned so the test
     * can close it in teardown.
     */
    static PaymentGateway startAndLogIn() throws IOException {
        PaymentGateway gateway = SdkTestSupport.startGateway();
        SdkTestSupport.login();
        return gateway;
    }

    static Amount amount(int total) {
        // Puts the total in both integer fields after the currency code and zero or null in the
        // rest, so amount(2500) carries 2500 twice.
        return new Amount("USD", total, total, 0, 0, null, 0);
    }

    static List<TransactionHistorySummary> history() {
        AtomicReference<List<TransactionHistorySummary>> list = new AtomicReference<>();
        // Queries with default criteria and keeps only the list, ignoring status and count. A null
        // list leaves the reference unset, so await fails with "no callback".
        Ingenico.getInstance().user().getTransactionHistory(new TransactionQueryBuilder().createQueryCriteria(),
                (status, total, transactions) -> list.set(transactions));
        return SdkTestSupport.await(list);
    }

    static TransactionHistoryDetail details(String transactionId) {
        AtomicReference<TransactionHistoryDetail> detail = new AtomicReference<>();
        Ingenico.getInstance().user().getTransactionDetails(transactionId, (status, transaction) -> detail.set(transaction));
        return SdkTestSupport.await(detail);
    }

    static Result run(Consumer<TransactionCallback> job) {
        Result result = new Result();
        job.accept(result);
        // Pumps the main looper for at most the 5 seconds await allows, then hands the filled
        // Result back for the caller's asserts.
        SdkTestSupport.await(result.done);
        return result;
    }

    /** A transaction's callback: its progress codes, its result, and whether all came on the main thread. */
    static class Result implements TransactionCallback {
        final List<Integer> progress = new ArrayList<>();
        /**
         * done sets this to true, and await treats any non-null value as finished.
         */
        final AtomicReference<Boolean> done = new AtomicReference<>();
        /**
         * Starts true and is ANDed on every callback, so a single call off the main looper leaves
         * it false for good.
         */
        boolean onMainThread = true;
        /**
         * Counts calls to done.
         */
        int calls;
        int status;
        TransactionResponse response;

        @Override
        public void updateProgress(Integer code, String message) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            progress.add(code);
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> identifiers, ApplicationSelectionCallback callback) {
        }

        @Override
        public void done(Integer statusCode, TransactionResponse transactionResponse) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            calls++;
            status = statusCode;
            response = transactionResponse;
            done.set(true);
        }

        TransactionResponse approved() {
            // Two different types share the simple name TransactionResponseCode. The first check
            // is the SDK status of the call; the second is the response's own code. A declined
            // sale passes the first check and fails the second.
            assertEquals(TransactionResponseCode.SUCCESS, status);
            assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Approved, response.getTransactionResponseCode());
            return response;
        }
    }
}
