/*
 * Exercises the SDK's user-account calls against a PaymentGateway that is started before each test
 * and closed after it. Every SDK call answers through a callback. The test stores the callback's
 * value in an AtomicReference and blocks on it with SdkTestSupport.await. Most tests call login
 * first, because session-bound calls such as getProcessorInfo report ERROR_SESSION_EXPIRED once
 * the session is gone. Sales made through charge supply the transaction IDs that the receipt,
 * history and detail tests work on. The gateway's outbox records each mail it sends, so mail can
 * be checked without a real mailbox.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQueryBuilder;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.PaymentGateway;

import static com.alnolix.mpos.sdk.SdkTestSupport.PASSWORD;
import static com.alnolix.mpos.sdk.SdkTestSupport.USER;
import static com.alnolix.mpos.sdk.SdkTestSupport.await;
import static com.alnolix.mpos.sdk.SdkTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * Assigned in setUp and closed in tearDown, so each test talks to its own gateway with its own
     * outbox and history.
     */
    private PaymentGateway gateway;
    /**
     * Taken from the SDK singleton when the test instance is built. Its calls rely on the session
     * that login leaves behind.
     */
    private final User user = Ingenico.getInstance().user();

    @Before
    public void setUp() throws Exception {
        gateway = SdkTestSupport.startGateway();
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    /**
     * Unboxes the awaited Integer to int, so assertions compare it numerically against the int
     * response codes.
     */
    private static int status(AtomicReference<Integer> result) throws InterruptedException {
        return await(result);
    }

    /** A card-not-present sale through the secure card entry's core call, as the page submits it. */
    private static TransactionResponse charge(String card, String expiry, int cents, String invoice) throws InterruptedException {
        // Filled by done. await returns only once a response has been stored here.
        AtomicReference<TransactionResponse> result = new AtomicReference<>();
        // The same cents value is passed as the second and third Amount arguments. The card
        // number, expiry and invoice vary per call, while the security code is fixed. Invoice may
        // be null when a test does not care about grouping.
        NativeHelper.processSecureCardEntryTransaction(new SCETransactionRequest(new Amount("USD", cents, cents, 0, 0, null, 0),
                null, "clerk-1", invoice, null), card, expiry, "123", new TransactionCallback() {
            @Override
            public void updateProgress(Integer progress, String message) {
            }

            @Override
            public void applicationSelection(List<ApplicationIdentifier> identifiers, ApplicationSelectionCallback callback) {
            }

            @Override
            public void done(Integer statusCode, TransactionResponse response) {
                // If the status is not SUCCESS, this assertion throws inside the callback before
                // result is set.
                assertEquals(TransactionResponseCode.SUCCESS, (int) statusCode);
                result.set(response);
            }
        });
        // Blocks until done has stored the response, so each sale is finished before the caller
        // uses its transaction ID or starts the next sale.
        return await(result);
    }

    @Test
    public void loginGivesTheProfileAndASession() throws Exception {
        // SdkTestSupport.login signs in as the preset USER account and returns its profile,
        // including a non-empty session token.
        UserProfile profile = login();
        assertEquals("Mary", profile.getUserInfo().getFirstName());
        assertEquals(USER, profile.getUserInfo().getPrimaryEmail());
        assertEquals("USD", profile.getConfiguration().getCurrencyCode());
        assertTrue(profile.getSession().getSessionToken().length() > 0);
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Both callback arguments go into one array, so a single await covers the status and the
        // profile together.
        user.login(USER, "wrong", (status, profile) -> result.set(new Object[]{status, profile}));
        assertEquals(TransactionResponseCode.ERROR_INVALID_CREDENTIALS, await(result)[0]);
        // A rejected login hands back no profile at all.
        assertNull(result.get()[1]);
    }

    @Test
    public void logOffEndsTheSession() throws Exception {
        login();
        AtomicReference<Integer> loggedOff = new AtomicReference<>();
        user.logOff(loggedOff::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(loggedOff));
        AtomicReference<Integer> after = new AtomicReference<>();
        // A session-bound call is used to probe the session. After logOff it must fail with
        // ERROR_SESSION_EXPIRED.
        user.getProcessorInfo((status, processor) -> after.set(status));
        assertEquals(TransactionResponseCode.ERROR_SESSION_EXPIRED, status(after));
    }

    @Test
    public void refreshGivesANewSession() throws Exception {
        String first = login().getSession().getSessionToken();
        AtomicReference<UserProfile> refreshed = new AtomicReference<>();
        user.refreshUserSession((status, profile) -> refreshed.set(profile));
        // The refreshed session must carry a different token from the first login.
        assertNotEquals(first, await(refreshed).getSession().getSessionToken());
        AtomicReference<Integer> after = new AtomicReference<>();
        // This call succeeds, which shows the SDK now uses the refreshed session rather than an
        // expired one.
        user.getProcessorInfo((status, processor) -> after.set(status));
        assertEquals(TransactionResponseCode.SUCCESS, status(after));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndTakesTheNew() throws Exception {
        login();
        AtomicReference<Integer> wrongOld = new AtomicReference<>();
        // A wrong old password is refused with the same code as a bad login, and the password
        // stays unchanged.
        user.changePassword("not-it", "new-secret", wrongOld::set);
        assertEquals(TransactionResponseCode.ERROR_INVALID_CREDENTIALS, status(wrongOld));
        AtomicReference<Integer> changed = new AtomicReference<>();
        user.changePassword(PASSWORD, "new-secret", changed::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(changed));
        AtomicReference<Integer> relogin = new AtomicReference<>();
        // Logging in with the new password shows that the change reached the gateway.
        user.login(USER, "new-secret", (status, profile) -> relogin.set(status));
        assertEquals(TransactionResponseCode.SUCCESS, status(relogin));
    }

    @Test
    public void forgotPasswordMailsAKnownUserOnly() throws Exception {
        AtomicReference<Integer> known = new AtomicReference<>();
        user.forgotPassword(USER, known::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(known));
        // Each outbox entry is the recipient, a colon and a subject. Exactly one reset mail is
        // expected.
        assertEquals(Collections.singletonList(USER + ": password reset"), gateway.outbox());
        AtomicReference<Integer> unknown = new AtomicReference<>();
        // This runs without a login. An unknown address gets ERROR_NOT_FOUND, and no second mail
        // is asserted.
        user.forgotPassword("nobody@example.com", unknown::set);
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, status(unknown));
    }

    @Test
    public void acceptedTermsShowInTheProfile() throws Exception {
        // A new login reloads the profile, which is how the changed flag becomes visible. The
        // first login shows the flag as false.
        assertEquals(false, login().getUserInfo().getAccountFlags().isTermsAndConditionsAccepted());
        AtomicReference<Integer> accepted = new AtomicReference<>();
        user.acceptTermsAndConditions(accepted::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(accepted));
        assertTrue(login().getUserInfo().getAccountFlags().isTermsAndConditionsAccepted());
    }

    @Test
    public void securityQuestionsAreListedAndSet() throws Exception {
        login();
        AtomicReference<List<SecurityQuestion>> questions = new AtomicReference<>();
        user.getSecurityQuestions((status, list) -> questions.set(list));
        // The gateway offers three questions. The next step answers the second one by its ID.
        assertEquals(3, await(questions).size());
        AtomicReference<Integer> set = new AtomicReference<>();
        user.setSecurityQuestions(Collections.singletonList(new SecurityQuestion(questions.get().get(1).getQuestionId(), "Lisbon")), set::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(set));
        // After a fresh login, the profile's question list starts with the answered question,
        // holding both its text and its answer.
        SecurityQuestion answered = login().getUserInfo().getSecurityQuestions().get(0);
        assertEquals(questions.get().get(1).getQuestion(), answered.getQuestion());
        assertEquals("Lisbon", answered.getAnswer());
        AtomicReference<Integer> unknown = new AtomicReference<>();
        // ID 99 is not among the offered questions, so the whole request is rejected as invalid.
        user.setSecurityQuestions(Collections.singletonList(new SecurityQuestion(99, "x")), unknown::set);
        assertEquals(TransactionResponseCode.ERROR_INVALID_REQUEST, status(unknown));
    }

    @Test
    public void userEmailIsSet() throws Exception {
        login();
        AtomicReference<Integer> set = new AtomicReference<>();
        user.setUserEmail("mary@example.com", set::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(set));
        // Read back through a fresh login, which shows the new address is stored on the account.
        assertEquals("mary@example.com", login().getUserInfo().getPrimaryEmail());
    }

    @Test
    public void processorInfoComesFromTheGateway() throws Exception {
        login();
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The status and the processor go into one Object array, so the processor must be cast
        // back before reading its name.
        user.getProcessorInfo((status, processor) -> result.set(new Object[]{status, processor}));
        assertEquals(TransactionResponseCode.SUCCESS, await(result)[0]);
        assertEquals("Stand-in Processor", ((com.alnolix.mpos.sdk.data.Processor) result.get()[1]).getName());
    }

    @Test
    public void emailReceiptSettingsAreKeptAndAReceiptIsSent() throws Exception {
        login();
        AtomicReference<Integer> set = new AtomicReference<>();
        // The last argument is null, and getEmailReceiptInfo later returns it as a null website.
        user.setEmailReceiptInfo(new EmailReceiptInfo("Mary's Cafe", "1 Main St", "555-0100", "cafe@example.com", null), set::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(set));
        AtomicReference<EmailReceiptInfo> info = new AtomicReference<>();
        user.getEmailReceiptInfo((status, receiptInfo) -> info.set(receiptInfo));
        assertEquals("Mary's Cafe", await(info).getMerchantName());
        assertNull(info.get().getWebsite());

        // A completed sale is needed because sendEmailReceipt works from a transaction ID.
        String id = charge("4111111111111111", "1230", 500, null).getTransactionId();
        AtomicReference<Integer> sent = new AtomicReference<>();
        user.sendEmailReceipt(id, "buyer@example.com", sent::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(sent));
        // The outbox holds only the receipt for this transaction, so saving the receipt settings
        // sent no mail.
        assertEquals(Collections.singletonList("buyer@example.com: receipt " + id), gateway.outbox());
    }

    @Test
    public void transactionHistoryFollowsTheQuery() throws Exception {
        login();
        charge("4111111111111111", "1230", 1000, "INV-1");
        charge("4111111111111112", "1230", 2000, "INV-2");
        charge("5555555555554444", "1230", 3000, "INV-1");
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Three sales are made, but only two count as Approved, so the total is 2. With one item
        // per page, page 2 holds the 3000-cent sale on the card ending 4444.
        user.getTransactionHistory(new TransactionQueryBuilder().setPastDays(7).setPageSize(1).setPageNumber(2)
                        .setTransactionStatuses(Collections.singletonList(TransactionStatus.Approved)).createQueryCriteria(),
                (status, total, list) -> result.set(new Object[]{status, total, list}));
        assertEquals(TransactionResponseCode.SUCCESS, await(result)[0]);
        assertEquals(2, result.get()[1]);
        @SuppressWarnings("unchecked")
        List<TransactionHistorySummary> page = (List<TransactionHistorySummary>) result.get()[2];
        assertEquals(1, page.size());
        assertEquals(3000, (int) page.get(0).getAmount().getTotal());
        // The card number comes back masked, with only its last four digits shown.
        assertEquals("************4444", page.get(0).getRedactedCardNumber());
    }

    @Test
    public void invoiceHistoryGroupsTheInvoicesTransactions() throws Exception {
        login();
        charge("4111111111111111", "1230", 1000, "INV-1");
        charge("4111111111111111", "1230", 2000, "INV-2");
        charge("4111111111111111", "1230", 3000, "INV-1");
        AtomicReference<List<InvoiceHistorySummary>> invoices = new AtomicReference<>();
        // A start date far in the past puts all three sales inside the query's range.
        user.getInvoiceHistory(new TransactionQueryBuilder().setStartDate("2000-01-01").createQueryCriteria(),
                (status, total, list) -> invoices.set(list));
        // Invoices come back as INV-1 then INV-2, and INV-1 groups its two sales of 1000 and 3000
        // cents.
        assertEquals(Arrays.asList("INV-1", "INV-2"), Arrays.asList(await(invoices).get(0).getInvoiceId(), invoices.get().get(1).getInvoiceId()));
        assertEquals(2, invoices.get().get(0).getTransactions().size());
    }

    @Test
    public void detailsAreUpdatedAndTheSignatureUploaded() throws Exception {
        login();
        String id = charge("4111111111111111", "1230", 1500, null).getTransactionId();
        AtomicReference<Integer> updated = new AtomicReference<>();
        // Sets the cardholder details and invoice INV-9 on the sale. The detail read afterwards
        // reports PIN as the verification method.
        user.updateTransaction(id, new CardholderInfo("Bob", "Buyer", "bob@example.com", null, null, null, null, "12345"),
                "INV-9", false, true, updated::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(updated));
        TransactionHistoryDetail detail = details(id);
        assertEquals("INV-9", detail.getInvoiceId());
        assertEquals("Bob", detail.getCardholderInfo().getFirstName());
        assertEquals(CardVerificationMethod.PIN, detail.getCardVerificationMethod());

        AtomicReference<Integer> uploaded = new AtomicReference<>();
        // Uploading a signature changes the verification method that getTransactionDetails reports
        // to Signature.
        user.uploadSignature(id, "iVBORw0KGgo=", uploaded::set);
        assertEquals(TransactionResponseCode.SUCCESS, status(uploaded));
        assertEquals(CardVerificationMethod.Signature, details(id).getCardVerificationMethod());
        AtomicReference<Integer> unknown = new AtomicReference<>();
        // A signature for an unknown transaction ID is refused with ERROR_NOT_FOUND.
        user.uploadSignature("no-such-id", "iVBORw0KGgo=", unknown::set);
        assertEquals(TransactionResponseCode.ERROR_NOT_FOUND, status(unknown));
    }

    /**
     * Fetches one transaction's details and blocks until the callback delivers them. The status is
     * ignored.
     */
    private TransactionHistoryDetail details(String id) throws InterruptedException {
        AtomicReference<TransactionHistoryDetail> detail = new AtomicReference<>();
        user.getTransactionDetails(id, (status, transaction) -> detail.set(transaction));
        return await(detail);
    }
}
