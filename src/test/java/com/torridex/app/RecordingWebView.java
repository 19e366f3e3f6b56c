/*
 * Shadows WebView under Robolectric so that each script passed to evaluateJavascript is appended
 * to a shared static list before the usual shadow handling runs.
 */
package com.torridex.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's WebView, noting every script that the app has it run (robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so one list is shared by every WebView and every test, and nothing here clears it.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded before the call to super.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
