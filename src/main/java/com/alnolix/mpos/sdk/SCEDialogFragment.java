/*
 * Hosts the secure card entry screen inside a dialog. newInstance packs a non-null request into
 * the arguments, and onCreate applies a titleless dialog style. onCreateView inflates the dialog
 * layout and, on first creation only, adds an SCEFragment built from that request into its
 * container. The child fragment does the page loading and payment work, while this class supplies
 * the window and theme.
 */
package com.alnolix.mpos.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolix.mpos.sdk.request.SCETransactionRequest;

/**
 * This API will enable you to provide desired theme for you Secure Card Entry
 */

public class SCEDialogFragment extends DialogFragment {

    /**
     * Filled from the arguments only on first creation; after recreation it stays null, because
     * the child fragment keeps its own copy.
     */
    private SCETransactionRequest transactionRequest;

    public SCEDialogFragment () {
        //Mandatory empty constructor
    }

    /**
     * Creates and returns new instance of SCEDialogFragment
     * @param transactionRequest The transaction request object.
     * @return New instance of SCEDialogFragment
     */
    public static SCEDialogFragment newInstance(final SCETransactionRequest transactionRequest) {
        final SCEDialogFragment fragment = new SCEDialogFragment();
        if (transactionRequest != null) {
            final Bundle args = new Bundle();
            // The same key is read back in onCreateView, so the two strings must stay equal.
            args.putParcelable("ARGKEY_SCE_TRANSACTION_REQUEST", transactionRequest);
            fragment.setArguments(args);
        } else {
            throw new IllegalArgumentException("Transaction request cannot be null");
        }
        return fragment;
    }

    //method to change the style of dialog box.
    protected void changeStyle() {
        // Runs from onCreate, before the dialog is built, which setStyle requires; a subclass can
        // override it to apply another theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.sce_dialog_theme);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeStyle();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.dialog_fragment_sce, container, false);
        final FragmentManager fm = getChildFragmentManager();

        // On recreation the child fragment manager restores the existing SCEFragment itself, so
        // adding one again here would stack a second copy.
        if (savedInstanceState == null) {
            transactionRequest = getArguments().getParcelable("ARGKEY_SCE_TRANSACTION_REQUEST");

            FragmentTransaction ft = fm.beginTransaction();
            SCEFragment fragment = SCEFragment.newInstance(transactionRequest);
            ft.replace(R.id.sce_dialog, fragment);
            ft.commit();
        }

        return rootView;

    }
}
