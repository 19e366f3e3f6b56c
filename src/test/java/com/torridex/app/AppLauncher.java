package com.torridex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): boots MainActivity and, given -Dplugin, -Dmethod
 * and -Doptions, posts that plugin call as the web page would and prints its reply and any
 * activity that it started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        for (String name : new String[] {"Alipay", "WechatPay", "NativeImagePreview", "OssUpload"}) {
            System.out.println("plugin " + name + (host.activity.getBridge().getPlugin(name) != null ? " registered" : " missing"));
        }
        String plugin = System.getProperty("plugin");
        if (plugin == null) {
            return;
        }
        String callbackId = host.call(plugin, System.getProperty("method"), System.getProperty("options", "{}"));
        System.out.println("reply: " + host.reply(callbackId).toString(2));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
    }
}
