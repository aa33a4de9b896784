/*
 * Runs the secure card entry page in a WebView and ties it to the payment flow. On first display
 * onCreateView fetches the page HTML through NativeHelper and loads it. The page calls back
 * through the WebAppInterface named "Android", whose chargeNow shows progress, registers the
 * host's TransactionCallback under the key reference and passes the card data to NativeHelper.
 * SecureCardWebViewClient drives the progress view and pageLoaded while the page loads.
 * onSaveInstanceState saves the request, key reference and page and progress flags, onCreateView
 * reads them back, and onDetach aborts the transaction or reports code 4945 unless the saved flag
 * marks a recreation.
 */
package com.alnolix.mpos.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.jni.GetSecureCardEntryPageCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;

public class SCEFragment extends Fragment {
    /**
     * Set once the card details have been submitted, so the transaction has to be aborted on detach.
     */
    private boolean transactionCanBeAborted;
    private View progressView;
    private TextView progressMessageView;
    private WebView webView;
    /**
     * Set in onAttach from the host context and cleared in onDetach; the web view client and the
     * page fetch callback check it for null before use.
     */
    TransactionCallback transactionCallback;
    private SCETransactionRequest transactionRequest;
    /**
     * Together with progressMessage, lets onCreateView bring back the same progress state after
     * recreation when the page is already loaded.
     */
    private boolean progressShown;
    private String progressMessage;
    private String keyRefId;
    /**
     * Written by SecureCardWebViewClient; when true after a restore, onCreateView skips fetching
     * the page again.
     */
    boolean pageLoaded;
    /**
     * Read from the saved state in onCreateView and handed to the page through shouldRestoreState.
     */
    private boolean recreatedOnOrientationChange;
    /**
     * Set only in onSaveInstanceState, so it stays false if the fragment is detached without
     * saving state, and onDetach then ends the transaction.
     */
    private boolean destroyedOnOrientationChange;

    /**
     * Exposed to page scripts as "Android"; it keeps the request given at construction, which is
     * the same one used to fetch the page.
     */
    public class WebAppInterface {
        SCETransactionRequest transactionRequest;
       WebAppInterface(SCETransactionRequest transactionRequest) {
           this.transactionRequest = transactionRequest;
        }
        @JavascriptInterface
        public void showToast(String toast) {
       }

        @JavascriptInterface
        public void chargeNow(String cardHolderNumber, String exp, String securityCode, String keyRefID) {
            // JavaScript interface methods run off the UI thread, which is why showProgress and
            // hideProgress post their view changes through runOnUiThread.
            transactionCanBeAborted = true;
            SCEFragment.this.keyRefId = keyRefID;
            showProgress(getString(R.string.progress_processing_secure_card_payment));
            // Registered before processing starts so the result delivered under this key reference
            // reaches the host callback; onStart registers it again after a restart.
            Ingenico.getInstance().payment().registerCallback(keyRefId,transactionCallback);
            NativeHelper.processSecureCardEntryTransaction(transactionRequest, cardHolderNumber,exp,securityCode,Ingenico.getInstance().payment().new ProcessingCallback());
        }

        @JavascriptInterface
        public boolean shouldRestoreState() {
            Log.d("SecureCardEntry","shouldRestoreState::"+recreatedOnOrientationChange);
           return recreatedOnOrientationChange;
        }

    }

    /**
     * Hides the progress view.
     */

    final void hideProgress() {
        // The flag changes at once so saved state matches, while the view change is posted to the
        // UI thread; with no activity attached only the flag changes.
        progressShown = false;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    progressView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows the progress view.
     */
    final void showProgress(final String message) {
        progressShown = true;
        // Stored as given, possibly null, so a restore calls showProgress with null and shows the
        // same fallback text.
        progressMessage = message;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {

                    progressMessageView.setText(message == null ? "Please Wait..." : message);
                    progressView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    public SCEFragment() {
        //Mandatory empty constructor
    }

    /**
     * Creates and returns new instance of SCEFragment
     * @param transactionRequest The transaction request object.
     * @return New instance of SCEFragment
     */
    public static SCEFragment newInstance(final SCETransactionRequest transactionRequest) {
        final SCEFragment fragment = new SCEFragment();
        if (transactionRequest != null) {
            final Bundle args = new Bundle();
            args.putParcelable("ARGKEY_SCE_TRANSACTION_REQUEST", transactionRequest);
            fragment.setArguments(args);
        } else {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TransactionCallback; any other context fails attachment
        // with a RuntimeException.
        if (context instanceof TransactionCallback) {
            transactionCallback = (TransactionCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            recreatedOnOrientationChange = savedInstanceState.getBoolean("SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE");
        }
        View rootView = inflater.inflate(R.layout.fragment_sce, container, false);

        progressView = rootView.findViewById(R.id.sce_progress_view);
        progressMessageView = rootView.findViewById(R.id.tv_progress_msg);

        // Setup WebView
        webView = rootView.findViewById(R.id.wv_secure_card_entry);

        if (savedInstanceState == null) {
            // Relies on newInstance having set the arguments; on recreation the request comes from
            // the saved state instead.
            transactionRequest = getArguments().getParcelable("ARGKEY_SCE_TRANSACTION_REQUEST");
        } else {
            // Brings back the WebView state written by webView.saveState in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
            transactionRequest = savedInstanceState.getParcelable("SAVEKEY_SCE_TRANSACTION_REQUEST");
            keyRefId = savedInstanceState.getString("SAVEKEY_SCE_KEY_REF_ID");
            pageLoaded=savedInstanceState.getBoolean("SAVEKEY_IS_PAGE_LOADED");
            progressShown=savedInstanceState.getBoolean("SAVEKEY_IS_PROGRESS_SHOWN");
            progressMessage=savedInstanceState.getString("SAVEKEY_PROGRESS_MESSAGE");
            transactionCanBeAborted = savedInstanceState.getBoolean("SAVEKEY_TRANSACTION_CAN_BE_ABORTED");
        }

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        final SecureCardWebViewClient client = new SecureCardWebViewClient(this);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new SecureCardWebChromeClient(this));
        webView.addJavascriptInterface(new WebAppInterface(transactionRequest),"Android");
        // The page is fetched unless a previous load succeeded, so a restore after a failed load
        // fetches again.
        if(!pageLoaded) {
            // A request without an amount throws IllegalArgumentException before any fetch starts.
            if (transactionRequest.getAmount() != null) {
                // Load the web page
               showProgress(getString(R.string.progress_fetching_secure_web_page));
                transactionCallback.updateProgress(1405,null);
                NativeHelper.getSecureCardEntryPage("Android", "SecureCardEntry", transactionRequest.getAmount().getTotal(), "Note", new GetSecureCardEntryPageCallback() {
                    @Override
                    public void done(String result, Integer errorCode) {
                        // Code 0 loads the HTML with the web service URL plus "/wsapi/Assets/" as
                        // base, so relative asset paths in the page resolve against it; any other
                        // code is passed to the host through done if it is still attached.
                        if (errorCode == 0) {
                            String baseUrl = Ingenico.getInstance().webServiceUrl;
                            webView.loadDataWithBaseURL(baseUrl + "/wsapi" + "/Assets/", result, "text/html", "utf-8", "");
                        } else {
                            if(transactionCallback != null) {
                                transactionCallback.done(errorCode,null);
                            }
                        }
                    }
                });
            } else {
                throw new IllegalArgumentException("Amount cannot be null");
            }
        } else {
            // The page is already in the WebView, so only the progress view is put back as it was.
            if(progressShown) {
                showProgress(progressMessage);
            } else {
                hideProgress();
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.wtf("SecureCardEntry","onDetach::mDestroyedOnOrientationChange::"+destroyedOnOrientationChange);
        if(!destroyedOnOrientationChange) {
            // Once card details are submitted the transaction is aborted; before that the host is
            // told through done with code 4945.
            if (transactionCanBeAborted) {
                Ingenico.getInstance().payment().abortTransaction();
            } else {
                transactionCallback.done(4945, null);
            }
        }
        // Cleared so later page-loading callbacks, which check for null, skip the detached host.
        transactionCallback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tests bit 128 of the activity's changing-configurations mask; when set, onDetach skips
        // ending the transaction, and the recreated fragment reads it back as
        // recreatedOnOrientationChange.
        destroyedOnOrientationChange = (128 == (getActivity().getChangingConfigurations() & 128));

        outState.putBoolean("SAVEKEY_RECREATED_ON_ORIENTATION_CHANGE", destroyedOnOrientationChange);
        outState.putParcelable("SAVEKEY_SCE_TRANSACTION_REQUEST",transactionRequest);
        outState.putString("SAVEKEY_SCE_KEY_REF_ID", keyRefId);
        outState.putBoolean("SAVEKEY_IS_PAGE_LOADED", pageLoaded);
        outState.putBoolean("SAVEKEY_IS_PROGRESS_SHOWN", progressShown);
        outState.putString("SAVEKEY_PROGRESS_MESSAGE", progressMessage);
        outState.putBoolean("SAVEKEY_TRANSACTION_CAN_BE_ABORTED", transactionCanBeAborted);
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // keyRefId stays null until chargeNow runs, so nothing is registered before card details
        // are submitted; after that the current host callback is registered again on each start.
        if(keyRefId != null) {
            Ingenico.getInstance().payment().registerCallback(keyRefId, transactionCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
