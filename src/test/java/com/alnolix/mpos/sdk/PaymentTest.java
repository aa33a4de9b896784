/*
 * Exercises the Payment API from a started SDK with a logged-in user at the gateway, covering
 * keyed, token, cash, auth-completion, adjust, refund and void requests. Most calls go through
 * run(), which hands a Result callback to the call and waits for its outcome; answers are then
 * checked against the response, the transaction history and the transaction details. setUp
 * supplies the gateway and payment objects every test uses, and tearDown ignores each pending
 * transaction before closing the gateway, so pending entries left by one test are cleared before
 * the next. Several tests make the gateway lose its answers to create pending transactions, then
 * check how later transactions and reversals treat them.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.PaymentTestSupport.Result;
import com.alnolix.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.PendingTransaction;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.data.TransactionQueryBuilder;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.PaymentGateway;
import standin.SwiperStandIn;

import static com.alnolix.mpos.sdk.PaymentTestSupport.amount;
import static com.alnolix.mpos.sdk.PaymentTestSupport.details;
import static com.alnolix.mpos.sdk.SdkTestSupport.await;
import static com.alnolix.mpos.sdk.SdkTestSupport.awaitUntil;
import static com.alnolix.mpos.sdk.PaymentTestSupport.history;
import static com.alnolix.mpos.sdk.PaymentTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Payment's jobs from the SDK's start, a user logged in at the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Card shared by the keyed tests; its last four digits are why every redacted number checked
     * for it reads ************1111.
     */
    private static final Card VISA = new Card("4111111111111111", "1230", "123");

    /**
     * Gateway handle from setUp; tests switch answer loss on and off with it, and one test closes
     * it early before tearDown closes it again.
     */
    private PaymentGateway gateway;
    /**
     * Payment object taken from the SDK singleton after login, used by every test and by the
     * helpers at the end.
     */
    private Payment payment;

    @Before
    public void setUp() throws Exception {
        // Login comes first so each test's payment calls run as a logged-in user.
        gateway = PaymentTestSupport.startAndLogIn();
        payment = Ingenico.getInstance().payment();
    }

    @After
    public void tearDown() {
        // pending() blocks until the list arrives, so every entry is ignored before the gateway is
        // closed.
        for (PendingTransaction pending : pending()) {
            payment.ignorePendingTransaction(pending.getClientTransactionId());
        }
        gateway.close();
    }

    @Test
    public void keyedSaleAuthAndForceSaleGiveTheGatewaysDecision() {
        // run passes a fresh Result to the call and returns it once the callback has finished.
        Result sale = run(cb -> payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(VISA, amount(1500), false), cb));
        Result auth = run(cb -> payment.processKeyedCreditAuthTransaction(new KeyedCreditAuthTransactionRequest(VISA, amount(800), false), cb));
        // The fourth argument, OFF123, comes back unchanged as the force sale's auth code, checked
        // below.
        Result force = run(cb -> payment.processKeyedCreditForceSaleTransaction(new KeyedCreditForceSaleTransactionRequest(
                VISA, amount(700), null, "OFF123", "42", null, null, null), cb));
        // Each of the three must be approved, carry the masked Visa number and a transaction id,
        // report exactly one progress update (online processing), and have its callback run on the
        // main thread.
        for (Result result : new Result[]{sale, auth, force}) {
            TransactionResponse response = result.approved();
            assertEquals("************1111", response.getRedactedCardNumber());
            assertEquals(CardType.Visa, response.getCardType());
            assertNotNull(response.getTransactionId());
            assertEquals(Collections.singletonList(TransactionResponseCode.PROGRESS_PROCESSING_ONLINE), result.progress);
            assertTrue(result.onMainThread);
        }
        assertEquals(1500, (int) sale.response.getAuthorizedAmount());
        // A sale gets a six-character auth code from the gateway, while the force sale keeps the
        // code it was sent with.
        assertEquals(6, sale.response.getAuthCode().length());
        assertEquals(800, (int) auth.response.getAuthorizedAmount());
        assertEquals("OFF123", force.response.getAuthCode());
        // Index 2 is the force sale, the third request made here, so history lists transactions in
        // the order sent.
        assertEquals(TransactionType.CreditForceSale, history().get(2).getTransactionType());
    }

    @Test
    public void expiredOrLuhnFailingCardIsDeclined() {
        // The first card differs from VISA only in its expiry, the second only in its last digit,
        // which breaks the Luhn check.
        for (Card card : new Card[]{new Card("4111111111111111", "0120", "123"), new Card("4111111111111112", "1230", "123")}) {
            Result sale = run(cb -> payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(card, amount(1500), false), cb));
            // A decline is not a call failure: the status is SUCCESS and the decline sits in the
            // response code, with zero authorized and no auth code. The fully qualified name is
            // needed because the unqualified TransactionResponseCode here is the callback status
            // class.
            assertEquals(TransactionResponseCode.SUCCESS, sale.status);
            assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Declined, sale.response.getTransactionResponseCode());
            assertEquals(0, (int) sale.response.getAuthorizedAmount());
            assertNull(sale.response.getAuthCode());
        }
    }

    @Test
    public void requestMissingARequiredFieldGivesTheValidationError() {
        // Each request lacks one required value: the card, the force sale's auth code (fourth
        // argument null), or the refund's original transaction id.
        Result noCard = run(cb -> payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(null, amount(1500), false), cb));
        Result noAuthCode = run(cb -> payment.processKeyedCreditForceSaleTransaction(new KeyedCreditForceSaleTransactionRequest(
                VISA, amount(700), null, null, "42", null, null, null), cb));
        Result noOriginal = run(cb -> payment.processCreditRefundTransaction(new CreditRefundTransactionRequest(null, amount(100), null, null), cb));
        for (Result result : new Result[]{noCard, noAuthCode, noOriginal}) {
            // Validation fails before any response exists, so the status carries the error and the
            // response stays null.
            assertEquals(TransactionResponseCode.ERROR_INVALID_REQUEST, result.status);
            assertNull(result.response);
        }
    }

    @Test
    public void keyedTokenEnrollmentGivesATokenThatATokenSaleCharges() {
        TokenRequestParameters parameters = new TokenRequestParameters.Builder().setCardholderFirstName("Ann")
                .setCardholderLastName("Buyer").createTokenEnrollmentRequestParameters();
        TransactionResponse enrollment = run(cb -> payment.processKeyedTokenEnrollment(
                new KeyedTokenEnrollmentTransactionRequest(VISA, parameters, null, null), cb)).approved();
        String token = enrollment.getTokenResponseParameters().getTokenIdentifier();
        assertNotNull(token);
        // Token data appears in history only when TokenData is asked for as an optional field; row
        // 0 is the enrollment, the only transaction so far.
        AtomicReference<List<TransactionHistorySummary>> rows = new AtomicReference<>();
        Ingenico.getInstance().user().getTransactionHistory(new TransactionQueryBuilder().includeOptionalFields(
                Collections.singletonList(TransactionQuery.OptionalTransactionHistoryField.TokenData)).createQueryCriteria(),
                (status, total, transactions) -> rows.set(transactions));
        assertEquals(token, await(rows).get(0).getTokenResponse().getTokenIdentifier());
        assertEquals(token, details(enrollment.getTransactionId()).getTokenResponse().getTokenIdentifier());
        // The last argument comes back as the sale's client transaction id, and the masked number
        // shows the token charges the enrolled card.
        TransactionResponse sale = run(cb -> payment.processTokenSaleTransaction(
                new TokenSaleTransactionRequest(amount(2500), null, token, "clerk-1", "inv-7", "client-7"), cb)).approved();
        assertEquals(2500, (int) sale.getAuthorizedAmount());
        assertEquals("************1111", sale.getRedactedCardNumber());
        assertEquals("client-7", sale.getClientTransactionId());
        // An unknown token still gets a response, declined, rather than a request error.
        Result unknown = run(cb -> payment.processTokenSaleTransaction(
                new TokenSaleTransactionRequest(amount(2500), null, "no-such-token", null, null, null), cb));
        assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Declined, unknown.response.getTransactionResponseCode());
    }

    @Test
    public void authCompletionCapturesTheAuthUpToItsAmount() {
        // An auth of 1000 is taken first; a completion of 1200 exceeds it and is declined, while
        // 900 is captured and becomes the authorized amount.
        String auth = run(cb -> payment.processKeyedCreditAuthTransaction(
                new KeyedCreditAuthTransactionRequest(VISA, amount(1000), false), cb)).approved().getTransactionId();
        Result over = run(cb -> payment.processCreditAuthCompleteTransaction(
                new CreditAuthCompleteTransactionRequest(auth, amount(1200), null, null, null, null), cb));
        assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Declined, over.response.getTransactionResponseCode());
        TransactionResponse completion = run(cb -> payment.processCreditAuthCompleteTransaction(
                new CreditAuthCompleteTransactionRequest(auth, amount(900), null, null, null, null), cb)).approved();
        assertEquals(900, (int) completion.getAuthorizedAmount());
        // Index 2 is the accepted completion: the auth is 0 and the declined 1200 attempt is 1, so
        // declined requests are listed too.
        assertEquals(auth, history().get(2).getOriginalTransactionId());
    }

    @Test
    public void saleAdjustSetsTheSalesNewTotal() {
        String sale = run(cb -> payment.processKeyedTransaction(
                new KeyedCardSaleTransactionRequest(VISA, amount(1000), false), cb)).approved().getTransactionId();
        // The new Amount carries 1200 as the amount checked as authorized and 200 as the tip;
        // afterwards the original sale's row at index 0 reports 1200 approved, so the adjust
        // changes the sale itself.
        TransactionResponse adjust = run(cb -> payment.processCreditSaleAdjustTransaction(new CreditSaleAdjustTransactionRequest(
                sale, new Amount("USD", 1200, 1000, 0, 0, null, 200), null, null), cb)).approved();
        assertEquals(1200, (int) adjust.getAuthorizedAmount());
        assertEquals(200, (int) adjust.getSubmittedAmount().getTip());
        assertEquals(1200, (int) history().get(0).getApprovedAmount());
    }

    @Test
    public void creditRefundNamesTheSaleAndRefundsNoMoreThanItsAmount() {
        String sale = run(cb -> payment.processKeyedTransaction(
                new KeyedCardSaleTransactionRequest(VISA, amount(1000), false), cb)).approved().getTransactionId();
        // Refunding 600 of a 1000 sale leaves 400 refundable, so a second refund of 600 exceeds it
        // and is declined.
        TransactionResponse refund = run(cb -> payment.processCreditRefundTransaction(
                new CreditRefundTransactionRequest(sale, amount(600), null, null), cb)).approved();
        assertEquals(600, (int) refund.getAuthorizedAmount());
        assertEquals(400, (int) details(sale).getRefundableAmount());
        assertEquals("************1111", refund.getRedactedCardNumber());
        Result over = run(cb -> payment.processCreditRefundTransaction(new CreditRefundTransactionRequest(sale, amount(600), null, null), cb));
        assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Declined, over.response.getTransactionResponseCode());
        // Index 1 is the first refund, listed with the sale as its original.
        TransactionHistorySummary listed = history().get(1);
        assertEquals(TransactionType.CreditRefund, listed.getTransactionType());
        assertEquals(sale, listed.getOriginalTransactionId());
    }

    @Test
    public void cashSaleAndItsRefundAreListed() {
        // A cash sale of 500 refunded in full; history shows the sale at 0 and the refund at 1,
        // which names the sale.
        TransactionResponse sale = run(cb -> payment.processCashTransaction(new CashSaleTransactionRequest(amount(500), false), cb)).approved();
        assertEquals(500, (int) sale.getAuthorizedAmount());
        TransactionResponse refund = run(cb -> payment.processCashRefundTransaction(
                new CashRefundTransactionRequest(sale.getTransactionId(), amount(500), null, null), cb)).approved();
        assertEquals(500, (int) refund.getAuthorizedAmount());
        List<TransactionHistorySummary> history = history();
        assertEquals(TransactionType.CashSale, history.get(0).getTransactionType());
        assertEquals(TransactionType.CashRefund, history.get(1).getTransactionType());
        assertEquals(sale.getTransactionId(), history.get(1).getOriginalTransactionId());
    }

    @Test
    public void voidsNameTheOriginalAndAreListed() {
        // Four originals come first, sale, auth, completion and other, at history indexes 0 to 3,
        // so the four voids land at 4 to 7 in the order sent.
        String sale = keyedSale(1000);
        String auth = run(cb -> payment.processKeyedCreditAuthTransaction(
                new KeyedCreditAuthTransactionRequest(VISA, amount(800), false), cb)).approved().getTransactionId();
        String completion = run(cb -> payment.processCreditAuthCompleteTransaction(
                new CreditAuthCompleteTransactionRequest(auth, amount(800), null, null, null, null), cb)).approved().getTransactionId();
        String other = keyedSale(300);
        run(cb -> payment.processCreditVoidTransaction(new CreditSaleVoidTransactionRequest(sale, null, null), cb)).approved();
        run(cb -> payment.processCreditAuthCompleteVoidTransaction(new CreditAuthCompleteVoidTransactionRequest(completion, null, null), cb)).approved();
        run(cb -> payment.processCreditAuthVoidTransaction(new CreditAuthVoidTransactionRequest(auth, null, null), cb)).approved();
        // The generic void on a keyed sale is listed as CreditSaleVoid, and its response reports
        // the voided 300.
        TransactionResponse generic = run(cb -> payment.processVoidTransaction(new VoidTransactionRequest(other, null, null, null), cb)).approved();
        assertEquals(300, (int) generic.getAuthorizedAmount());
        // Voiding the same sale again is refused as an invalid request, not declined.
        Result again = run(cb -> payment.processVoidTransaction(new VoidTransactionRequest(other, null, null, null), cb));
        assertEquals(TransactionResponseCode.ERROR_INVALID_REQUEST, again.status);
        List<TransactionHistorySummary> history = history();
        // Each row pairs the expected listed type name with the id the void must name as its
        // original.
        String[][] voids = {{"CreditSaleVoid", sale}, {"CreditAuthCompletionVoid", completion}, {"CreditAuthVoid", auth}, {"CreditSaleVoid", other}};
        for (int i = 0; i < voids.length; i++) {
            assertEquals(voids[i][0], history.get(4 + i).getTransactionType().name());
            assertEquals(voids[i][1], history.get(4 + i).getOriginalTransactionId());
        }
    }

    @Test
    public void abortEndsTheWaitingTransactionWithTheUserCancelCode() {
        // The Result is passed straight to the call rather than through run, so abort can be sent
        // while the sale is still in progress.
        Result sale = new Result();
        payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(VISA, amount(1500), false), sale);
        payment.abortTransaction();
        await(sale.done);
        assertEquals(TransactionResponseCode.ERROR_USER_CANCEL_ONGOING_OPERATION, sale.status);
        // After a later sale completes, calls is still 1, so the aborted callback is not called a
        // second time.
        keyedSale(100);
        assertEquals(1, sale.calls);
    }

    @Test
    public void lostAnswerIsKeptPendingAndReversedBeforeTheNextTransaction() throws IOException {
        // With answers lost, the sale reaches the gateway but its reply does not; the SDK reports
        // a connectivity issue and keeps the sale as pending.
        gateway.loseAnswers(true);
        Result lost = run(cb -> payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(VISA, amount(1500), false), cb));
        assertEquals(TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE, lost.status);
        assertTrue(payment.hasPendingTransactions());
        List<PendingTransaction> pending = pending();
        assertEquals(1, pending.size());
        assertEquals(1500, (int) pending.get(0).getTotalAmount());
        assertEquals(TransactionType.CreditSale, pending.get(0).getTransactionType());
        // The pending queue is a JSON file beside the app's database directory; the check shows
        // the full card number is not written to it.
        File queue = new File(RuntimeEnvironment.getApplication().getDatabasePath("mpos").getParentFile(), "pending-transactions.json");
        assertFalse(new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8).contains(VISA.getNumber()));
        gateway.loseAnswers(false);
        // History holds one row, so the lost sale was sent only once.
        assertEquals("the sale reached the gateway once", 1, history().size());

        // With the gateway closed and a reversal pending, the next transaction is refused with
        // ERROR_PENDING_REVERSAL_TRANSACTION.
        gateway.close();
        Result refused = run(cb -> payment.processCashTransaction(new CashSaleTransactionRequest(amount(500), false), cb));
        assertEquals(TransactionResponseCode.ERROR_PENDING_REVERSAL_TRANSACTION, refused.status);
        // After this call the next transaction is sent without the reversal; it fails on the
        // closed gateway and is queued too, making two pending entries.
        payment.ignorePendingReversalsBeforeNextTransaction();
        Result skipped = run(cb -> payment.processCashTransaction(new CashSaleTransactionRequest(amount(500), false), cb));
        assertEquals(TransactionResponseCode.NETWORK_CONNECTIVITY_ISSUE, skipped.status);
        assertEquals(2, pending().size());
        // Index 1 is the cash sale; ignoring it leaves only the lost card sale, which tearDown
        // ignores.
        payment.ignorePendingTransaction(pending().get(1).getClientTransactionId());
        assertEquals(1, pending().size());
    }

    @Test
    public void abortWhilePendingReversalsRunSendsNoTransaction() {
        // One lost sale leaves a pending reversal, and the next sale is aborted while that
        // reversal runs.
        gateway.loseAnswers(true);
        run(cb -> payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(VISA, amount(1500), false), cb));
        gateway.loseAnswers(false);
        Result aborted = new Result();
        payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(VISA, amount(900), false), aborted);
        payment.abortTransaction();
        await(aborted.done);
        assertEquals(TransactionResponseCode.ERROR_USER_CANCEL_ONGOING_OPERATION, aborted.status);
        // The reversal still finishes after the abort, so the queue empties.
        awaitUntil(() -> !payment.hasPendingTransactions());
        keyedSale(100);
        // Two rows: the reversed sale and the final sale of 100; the aborted 900 sale never
        // reached the gateway.
        assertEquals("the reversed sale and the next one", 2, history().size());
    }

    @Test
    public void reverseAllPendingTransactionsReversesThemAtTheGateway() {
        gateway.loseAnswers(true);
        // Ignoring reversals before each cash sale lets all three be sent and lost, building a
        // queue of three.
        for (int total : new int[]{100, 200, 300}) {
            payment.ignorePendingReversalsBeforeNextTransaction();
            run(cb -> payment.processCashTransaction(new CashSaleTransactionRequest(amount(total), false), cb));
        }
        gateway.loseAnswers(false);
        AtomicReference<Integer> reversed = new AtomicReference<>();
        // The callback's value is asserted to be 0; afterwards nothing is pending and every
        // history row is Reversed.
        payment.reverseAllPendingTransactions(2, reversed::set);
        assertEquals(0, (int) await(reversed));
        assertFalse(payment.hasPendingTransactions());
        for (TransactionHistorySummary transaction : history()) {
            assertEquals(TransactionStatus.Reversed, transaction.getTransactionStatus());
        }
    }

    @Test
    public void signatureCapturedElsewhereGoesToTheTransactionThatWaitsForIt() {
        // After a keyed sale the SDK reports it as awaiting a signature, using its transaction id
        // as the reference.
        String sale = keyedSale(1500);
        assertEquals(sale, payment.getReferenceForTransactionWithPendingSignature());
        // The reference clears asynchronously once the signature is handed over, so the test polls
        // until it is null.
        payment.signatureCapturedElseWhere("aGVsbG8=");
        awaitUntil(() -> payment.getReferenceForTransactionWithPendingSignature() == null);
        assertNull(payment.getReferenceForTransactionWithPendingSignature());
    }

    @Test
    public void swipeOnlyReaderChargesTheSwipedCard() {
        // The swiper is plugged into the application before the device type is set and the device
        // initialized, and the sale starts only once the device reports connected.
        SwiperStandIn swiper = new SwiperStandIn("FFFF9876543210E00001", "1.2.3", 3.7);
        swiper.plugIn(RuntimeEnvironment.getApplication());
        PaymentDevice device = Ingenico.getInstance().device();
        device.setDeviceType(DeviceType.G4x);
        device.initialize(RuntimeEnvironment.getApplication());
        awaitUntil(device::connected);
        // The swipe is sent from the progress callback only when the message is
        // WaitingforCardSwipe, so the card data arrives while the sale waits for it.
        Result sale = new Result() {
            @Override
            public void updateProgress(Integer code, String message) {
                super.updateProgress(code, message);
                if ("WaitingforCardSwipe".equals(message)) {
                    swiper.swipe("%B5454545454545454^SMITH/ANN^30121010000000000000?", ";5454545454545454=30121010000000000000?");
                }
            }
        };
        payment.processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(amount(700), false), sale);
        await(sale.done);
        assertEquals(POSEntryMode.Swipe, sale.approved().getPosEntryMode());
        assertEquals("************5454", sale.response.getRedactedCardNumber());
        // The test ends only after the release callback has run.
        AtomicReference<Boolean> released = new AtomicReference<>();
        device.release(() -> released.set(true));
        await(released);
    }

    /**
     * Runs a keyed sale of the given total on VISA and returns the approved response's transaction
     * id.
     */
    private String keyedSale(int total) {
        return run(cb -> payment.processKeyedTransaction(new KeyedCardSaleTransactionRequest(VISA, amount(total), false), cb))
                .approved().getTransactionId();
    }

    /**
     * Fetches the pending list through the callback and blocks in await until it is set; a failure
     * stores null instead of a list.
     */
    private List<PendingTransaction> pending() {
        AtomicReference<List<PendingTransaction>> list = new AtomicReference<>();
        payment.getPendingTransactions(new GetPendingTransactionsCallback() {
            @Override
            public void succeeded(List<PendingTransaction> pendingTransactions) {
                list.set(pendingTransactions);
            }

            @Override
            public void failed(ErrorInformation errorInformation) {
                list.set(null);
            }
        });
        return await(list);
    }
}
