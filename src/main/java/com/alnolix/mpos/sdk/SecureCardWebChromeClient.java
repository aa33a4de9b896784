/*
 * Forwards page console output to logcat under the "SecureCardEntry" tag as
 * level::message::source::line, and returns true so the WebView treats every message as handled.
 */
package com.alnolix.mpos.sdk;

import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class SecureCardWebChromeClient extends WebChromeClient {
    final SCEFragment fragment;

    SecureCardWebChromeClient(SCEFragment fragment) {
        this.fragment = fragment;
    }

    public final boolean onConsoleMessage(@NonNull final ConsoleMessage consoleMessage) {
        StringBuilder builder = new StringBuilder();
        builder.append(consoleMessage.messageLevel());
        builder.append("::");
        builder.append(consoleMessage.message());
        builder.append("::");
        builder.append(consoleMessage.sourceId());
        builder.append("::");
        builder.append(consoleMessage.lineNumber());
        Log.d("SecureCardEntry", builder.toString());
        return true;
    }
}
