/*
 * Tracks page loading for SCEFragment: onPageStarted shows progress and reports progress code
 * 1406, onReceivedError marks the load as failed, and onPageFinished hides progress and sets
 * pageLoaded to whether no error came since the last start. Navigation is limited to URLs on the
 * web service's scheme, host and port.
 */
package com.alnolix.mpos.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SecureCardWebViewClient extends WebViewClient {
    final SCEFragment fragment;
    /**
     * Reset at each page start, so an error only affects the load in which it occurs.
     */
    private boolean loadFailed;

    SecureCardWebViewClient(SCEFragment fragment) {
        this.fragment = fragment;
    }

    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning true keeps the WebView from loading the URL, so only URLs matching the
        // service's scheme, host and port are followed.
        return !isWebServiceUrl(url);
    }

    private static boolean isWebServiceUrl(final String url) {
        final String serviceUrl = Ingenico.getInstance().webServiceUrl;
        if (url == null || serviceUrl == null) {
            return false;
        }
        final Uri target = Uri.parse(url);
        final Uri service = Uri.parse(serviceUrl);
        // Ports are compared as parsed, so a service URL without a port (-1) does not match a
        // target with an explicit one, even the default; a null URL or service URL gives false.
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(service.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(service.getHost())
                && target.getPort() == service.getPort();
    }

    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d("SecureCardEntry", "onPageStarted");
        loadFailed = false;
        // getResources needs the fragment to be attached, so the progress text is skipped when it
        // is not.
        if (this.fragment.isAdded()) {
            this.fragment.showProgress(this.fragment.getResources().getString(R.string.progress_loading_secure_web_page));
        }
        if(fragment.transactionCallback != null) {
            fragment.transactionCallback.updateProgress(1406,null);
        }
    }

    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        this.fragment.hideProgress();
        fragment.pageLoaded = !loadFailed;
        Log.d("SecureCardEntry", "onPageFinished");
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void onReceivedError(final WebView view, @NonNull final WebResourceRequest request, @NonNull final WebResourceError error) {
        super.onReceivedError(view, request, error);
        this.fragment.hideProgress();
        fragment.pageLoaded = false;
        // onPageFinished still runs after an error, and this flag keeps it from setting pageLoaded
        // back to true.
        loadFailed = true;


    }
}
