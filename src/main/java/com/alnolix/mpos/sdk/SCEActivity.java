/*
 * Hosts a secure card entry screen. createIntent packs an SCETransactionRequest into an extra,
 * onCreate reads it back and installs an SCEFragment built from it, and done returns the outcome
 * to the launching activity through setResult and finishes. The progress and application-selection
 * callbacks have empty bodies, so only done has an effect.
 */
package com.alnolix.mpos.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

public class SCEActivity extends AppCompatActivity implements TransactionCallback {

    public static final int  SECURE_CARD_ENTRY_CODE       = 1;
    /**
     * Passed to setResult in done in place of RESULT_OK, so the launching activity must check for
     * this code.
     */
    public static final int PAYMENT_RESULT = 99;
    public static final String PAYMENT_RESPONSE_CODE = "PAYMENT_RESPONSE_CODE";
    public static final String PAYMENT_RESPONSE = "PAYMENT_RESPONSE";

    private SCETransactionRequest transactionRequest;

    public static Intent createIntent(Context context, SCETransactionRequest transactionRequest) {
        Intent intent = new Intent(context, SCEActivity.class);
        // onCreate reads the request back with this same key; changing one without the other loses
        // the request.
        intent.putExtra("ARGKEY_SCE_TRANSACTION_REQUEST", transactionRequest);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sce);

        FragmentManager fm =  getSupportFragmentManager();

        // On recreation the fragment manager restores the existing fragment, so the request is
        // read and the fragment added only on first creation; the field is not restored from
        // savedInstanceState.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            transactionRequest = extras.getParcelable("ARGKEY_SCE_TRANSACTION_REQUEST");
            SCEFragment fragment = SCEFragment.newInstance(transactionRequest);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.sce_activity,fragment);
            transaction.commit();
        }
    }

    @Override
    public void updateProgress(Integer progressType, String message) {
        // No impl
    }

    @Override
    public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback) {
        // No impl
    }

    @Override
    public void done(Integer errorCode,TransactionResponse response) {
        Intent intent = new Intent();
        intent.putExtra(PAYMENT_RESPONSE_CODE, errorCode);
        // The cast selects the Parcelable overload of putExtra; a response that is not Parcelable
        // throws ClassCastException here.
        intent.putExtra(PAYMENT_RESPONSE, (Parcelable) response);
        setResult(PAYMENT_RESULT,intent);
        finish();
    }
}
