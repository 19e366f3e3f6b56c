package com.torridex.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Android's and the web page's part in the tests: launches MainActivity as Android does, posts
 * plugin calls as Capacitor's JavaScript does and collects the JavaScript that the app runs.
 */
final class AppHost {
    final MainActivity activity;
    final WebView webView;
    /** Every script the WebView was given, in order. */
    final List<String> scripts = RecordingWebView.scripts;
    private int nextCallbackId;

    private AppHost(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.getBridge().getWebView();
        scripts.clear();
    }

    static AppHost start() {
        // a device always has a WebView package; Robolectric has none
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    MainActivity.AndroidInterface android() {
        return (MainActivity.AndroidInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Posts a plugin call as Capacitor's JavaScript does and returns its callback id. */
    String call(String pluginId, String methodName, String optionsJson) throws Exception {
        String callbackId = "test" + nextCallbackId++;
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(optionsJson));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the answer to a call: the object handed to window.Capacitor.fromNative. */
    JSONObject reply(String callbackId) {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        Predicate<String> isReply = s -> s.contains(marker) && s.contains("\"save\":false");
        pumpUntil(() -> scripts.stream().anyMatch(isReply));
        String script = scripts.stream().filter(isReply).findFirst().get();
        try {
            return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        } catch (Exception e) {
            throw new AssertionError(script, e);
        }
    }

    /** The message of a rejected call's reply. */
    static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Runs the main looper until the condition holds. */
    void pumpUntil(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; scripts: " + scripts);
            }
            looper.idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
