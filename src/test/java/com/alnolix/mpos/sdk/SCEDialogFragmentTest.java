/*
 * Shows the secure card entry dialog inside an activity that implements TransactionCallback. The
 * test checks that the dialog displays, that its web view loads the page with the request's
 * amount, and that the host activity receives the transaction's progress codes.
 */
package com.alnolix.mpos.sdk;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.PaymentGateway;

import static com.alnolix.mpos.sdk.SdkTestSupport.awaitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SCEDialogFragmentTest {
    private PaymentGateway gateway;

    /** An app's screen that shows the dialog and hears the transaction. */
    public static class HostActivity extends FragmentActivity implements TransactionCallback {
        /**
         * Progress codes in arrival order. The test checks only the first one.
         */
        final List<Integer> progress = new ArrayList<>();

        @Override
        public void updateProgress(Integer code, String message) {
            progress.add(code);
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> identifiers, ApplicationSelectionCallback callback) {
        }

        @Override
        public void done(Integer statusCode, TransactionResponse response) {
        }
    }

    @Before
    public void setUp() throws Exception {
        gateway = SdkTestSupport.startGateway();
        SdkTestSupport.login();
    }

    @After
    public void tearDown() {
        gateway.close();
    }

    @Test
    public void theDialogShowsThePageInAHostActivity() throws Exception {
        // setup() brings the host activity to resumed before the dialog is shown on it.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        SCEDialogFragment dialog = SCEDialogFragment.newInstance(
                new SCETransactionRequest(new Amount("USD", 500, 500, 0, 0, null, 0), null, null, null, null));
        dialog.show(host.getSupportFragmentManager(), "sce");
        // Runs the pending show transaction now, so getDialog returns the dialog for the asserts
        // below.
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog.getDialog().isShowing());
        WebView webView = dialog.getDialog().findViewById(R.id.wv_secure_card_entry);
        awaitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // A request of 500 is shown as 5.00.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Amount: 5.00"));
        // newInstance receives only the request and no callback, yet the host's progress list
        // starts with 1405. So the dialog reports to the activity it is shown in.
        assertEquals(1405, (int) host.progress.get(0));
    }
}
