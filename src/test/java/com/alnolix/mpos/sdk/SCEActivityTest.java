/*
 * Tests the secure card entry activity. The activity is opened with a sale request and loads the
 * gateway's page into its web view. The test then plays the part of the page's script: it pulls a
 * key reference out of the loaded HTML and calls chargeNow on the JavaScript interface registered
 * as "Android". Each test checks the result the activity sets, with a PAYMENT_RESULT result code
 * and the status and response carried as extras. Destroying the activity before or after a submit
 * is checked too.
 */
package com.alnolix.mpos.sdk;

import android.content.Intent;
import android.webkit.WebView;

import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PaymentGateway;

import static com.alnolix.mpos.sdk.SdkTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SCEActivityTest {
    private PaymentGateway gateway;
    private ActivityController<SCEActivity> controller;
    private ShadowWebView webView;

    @Before
    public void setUp() throws Exception {
        gateway = SdkTestSupport.startGateway();
        SdkTestSupport.login();
        SCETransactionRequest request = new SCETransactionRequest(new Amount("USD", 1234, 1234, 0, 0, null, 0), null, "clerk-1", "INV-7", null);
        // setup() takes the activity through create, start and resume. The request carries 1234
        // plus clerk and invoice ids, and the invoice id is expected back in the response.
        controller = Robolectric.buildActivity(SCEActivity.class, SCEActivity.createIntent(RuntimeEnvironment.getApplication(), request)).setup();
        webView = shadowOf((WebView) controller.get().findViewById(R.id.wv_secure_card_entry));
        // The page arrives asynchronously, so the main looper is pumped until loadDataWithBaseURL
        // has been called.
        awaitUntil(() -> webView.getLastLoadDataWithBaseURL() != null);
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    /** Submits the page's form the way its script does: through the "Android" bridge. */
    private void submit(String card, String expiry) {
        // Finds the first quoted run of 36 lowercase hex digits and dashes in the page and uses it
        // as chargeNow's last argument. assertTrue fails the test when the page has no such run.
        Matcher keyRef = Pattern.compile("'([0-9a-f-]{36})'").matcher(webView.getLastLoadDataWithBaseURL().data);
        assertTrue(keyRef.find());
        ((SCEFragment.WebAppInterface) webView.getJavascriptInterface("Android")).chargeNow(card, expiry, "123", keyRef.group(1));
    }

    private Intent result() {
        // The result code is PAYMENT_RESULT whatever the outcome, so the outcome has to be read
        // from the extras.
        assertEquals(SCEActivity.PAYMENT_RESULT, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }

    @Test
    public void theGatewaysPageOpensInTheWebView() {
        ShadowWebView.LoadDataWithBaseURL page = webView.getLastLoadDataWithBaseURL();
        assertEquals(gateway.url() + "/wsapi/Assets/", page.baseUrl);
        // The request's 1234 is shown as 12.34, with two decimal places.
        assertTrue(page.data.contains("Amount: 12.34"));
        assertTrue(page.data.contains("Android.chargeNow("));
    }

    @Test
    public void aSubmittedCardIsChargedAndTheResultReachesTheCaller() throws Exception {
        submit("4111111111111111", "1230");
        // The charge completes asynchronously, and the activity starting to finish is the sign
        // that its result has been set.
        awaitUntil(() -> controller.get().isFinishing());
        Intent result = result();
        assertEquals(TransactionResponseCode.SUCCESS, result.getIntExtra(SCEActivity.PAYMENT_RESPONSE_CODE, -1));
        TransactionResponse response = result.getParcelableExtra(SCEActivity.PAYMENT_RESPONSE);
        assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Approved, response.getTransactionResponseCode());
        assertEquals(1234, (int) response.getAuthorizedAmount());
        assertEquals("INV-7", response.getInvoiceId());
    }

    @Test
    public void anExpiredCardIsDeclined() throws Exception {
        submit("4111111111111111", "0120");
        awaitUntil(() -> controller.get().isFinishing());
        TransactionResponse response = result().getParcelableExtra(SCEActivity.PAYMENT_RESPONSE);
        assertEquals(com.alnolix.mpos.sdk.constants.TransactionResponseCode.Declined, response.getTransactionResponseCode());
        // A declined charge reports 0 as the authorized amount.
        assertEquals(0, (int) response.getAuthorizedAmount());
    }

    @Test
    public void leavingBeforeSubmitGives4945() {
        controller.pause().stop().destroy();
        // Even with no card submitted, destroying the activity sets a result, and its code is
        // 4945.
        assertEquals(4945, result().getIntExtra(SCEActivity.PAYMENT_RESPONSE_CODE, -1));
    }

    @Test
    public void leavingAfterSubmitAbortsTheCharge() throws Exception {
        submit("4111111111111111", "1230");
        controller.pause().stop().destroy();
        // After destroy the cancelled charge reports later, so the test waits for the result
        // intent itself rather than for isFinishing.
        awaitUntil(() -> shadowOf(controller.get()).getResultIntent() != null);
        assertEquals(TransactionResponseCode.ERROR_USER_CANCEL_ONGOING_OPERATION, result().getIntExtra(SCEActivity.PAYMENT_RESPONSE_CODE, -1));
        // A cancelled charge carries a status but no response parcel.
        assertEquals(null, result().getParcelableExtra(SCEActivity.PAYMENT_RESPONSE));
    }
}
