package com.torridex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithPluginsAndAndroidInterface() {
        AppHost host = AppHost.start();
        for (String plugin : new String[] {"Alipay", "WechatPay", "NativeImagePreview", "OssUpload"}) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
        assertNotNull(host.android());
        assertEquals(0xFF000000, shadowOf(host.webView).getBackgroundColor());
        assertEquals(true, host.webView.getSettings().getDomStorageEnabled());
    }
}
