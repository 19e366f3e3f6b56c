/*
 * Robolectric tests of MainActivity as launched by AppHost, each test starting its own host. They
 * check plugin registration and WebView settings, and the keyboard resize done through the global
 * layout listener. They also call the Android JavaScript interface for environment values, gallery
 * saves, app settings, rerendering and reopening the last image preview. Gallery writes are
 * recorded by TestMediaStore, which a test installs after the host has started.
 */
package com.torridex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithPluginsAndAndroidInterface() {
        AppHost host = AppHost.start();
        // Each plugin name is also the assertion message, so a failure names the missing plugin.
        for (String plugin : new String[] {"Alipay", "WechatPay", "NativeImagePreview", "OssUpload"}) {
            assertNotNull(plugin, host.activity.getBridge().getPlugin(plugin));
        }
        assertNotNull(host.android());
        // An opaque black background, checked through the shadow because WebView exposes no getter
        // for it.
        assertEquals(0xFF000000, shadowOf(host.webView).getBackgroundColor());
        assertTrue(host.webView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, host.webView.getSettings().getMixedContentMode());
    }

    @Test
    public void keyboardResizesContentAndClosingItRerenders() {
        AppHost host = AppHost.start();
        View content = ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int fullHeight = content.getRootView().getHeight();
        // Shrinking the display to a third leaves two thirds of the root height missing, well over
        // the quarter threshold. The listener therefore sets the content height to the visible
        // height, fullHeight / 3.
        display.setHeight(fullHeight / 3);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(fullHeight / 3, content.getLayoutParams().height);

        // The layer type is dropped to NONE first, so the later wait for HARDWARE shows that
        // closing the keyboard switched it back and that it did not just stay that way.
        host.webView.setLayerType(View.LAYER_TYPE_NONE, null);
        display.setHeight(fullHeight);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // MATCH_PARENT is the height the listener saved at registration and restores once the
        // visible height is full again.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
        // The switch back to a hardware layer is not expected on this call, so the main looper is
        // pumped until it appears or pumpUntil fails after 20 seconds.
        host.pumpUntil(() -> host.webView.getLayerType() == View.LAYER_TYPE_HARDWARE);
    }

    @Test
    public void answersEnvironmentValues() {
        MainActivity.AndroidInterface android = AppHost.start().android();
        // The values expected from the build the tests run against; both bar heights only have to
        // be positive.
        assertEquals("https://www.app-host.example", android.getApiBaseUrl());
        assertEquals("wss://www.app-host.example", android.getWebSocketUrl());
        assertEquals("PRODUCTION", android.getEnvironment());
        assertFalse(android.isDebugMode());
        assertTrue(android.getStatusBarHeight() > 0);
        assertTrue(android.getNavigationBarHeight() > 0);
    }

    @Test
    public void savesLocalImageAndVideoToGallery() throws Exception {
        AppHost host = AppHost.start();
        // Installed after start, so the rows and uris it records start from this test's first
        // save.
        TestMediaStore.install();
        File image = new File(host.activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // A plain path is accepted; the .png name gives image/png and the Pictures folder.
        assertTrue(host.android().saveImageToGallery(image.getPath()));
        assertRow(0, "shot.png", "image/png", "Pictures/小灵狸");
        assertArrayEquals(new byte[] {1, 2, 3}, TestMediaStore.bytes(0));
        // The source file in the cache dir is deleted once it is copied into the gallery.
        assertFalse(image.exists());
        assertTrue(TestMediaStore.uris.get(0).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        File video = new File(host.activity.getCacheDir(), "clip.mov");
        Files.write(video.toPath(), new byte[] {4, 5});
        assertTrue(host.android().saveVideoToGallery("file://" + video.getPath()));
        assertRow(1, "clip.mov", "video/quicktime", "Movies/小灵狸");
        assertArrayEquals(new byte[] {4, 5}, TestMediaStore.bytes(1));
        assertTrue(TestMediaStore.uris.get(1).toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));

        // Both sources were deleted by the saves above, so saving them again must fail.
        assertFalse(host.android().saveImageToGallery(image.getPath()));
        assertFalse(host.android().saveVideoToGallery(video.getPath()));
        File privateFile = new File(host.activity.getFilesDir(), "settings.png");
        Files.write(privateFile.toPath(), new byte[] {6});
        assertFalse(host.android().saveImageToGallery(privateFile.getPath()));
        assertTrue(privateFile.exists());
        assertEquals(2, TestMediaStore.rows.size());
    }

    private static void assertRow(int row, String name, String mimeType, String path) {
        ContentValues values = TestMediaStore.rows.get(row);
        assertEquals(name, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(mimeType, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(path, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING 0 means the row was finished and made visible after the bytes were written.
        assertEquals(0, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void opensAppSettings() {
        AppHost host = AppHost.start();
        assertTrue(host.android().openAppSettings());
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent targets this app's own details page through a package: URI.
        assertEquals("package:com.torridex.app", intent.getDataString());
    }

    @Test
    public void forcesRerender() {
        AppHost host = AppHost.start();
        host.webView.setLayerType(View.LAYER_TYPE_NONE, null);
        assertTrue(host.android().forceRerender());
        host.pumpUntil(() -> host.webView.getLayerType() == View.LAYER_TYPE_HARDWARE);
    }

    @Test
    public void reopensLastPreviewOnlyAfterOne() throws Exception {
        // The last shown preview is kept in a static field, so it is cleared first to make the
        // first reopen start with nothing remembered.
        Field last = ImagePreviewActivity.class.getDeclaredField("sLastImagesJson");
        last.setAccessible(true);
        last.set(null, null);
        AppHost host = AppHost.start();
        assertFalse(host.android().reopenNativePreview());
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        String images = "[{\"url\":\"file:///a.png\"},{\"url\":\"file:///b.png\"}]";
        host.reply(host.call("NativeImagePreview", "open", "{\"images\":" + images + ",\"startIndex\":1,\"showToolbar\":true}"));
        // The preview screen is created here because a reopen only succeeds once a preview has
        // actually been shown.
        Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup();

        assertTrue(host.android().reopenNativePreview());
        Intent reopened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), reopened.getComponent().getClassName());
        // The stored JSON is compared after a round trip through JSONArray, since its
        // serialization is what the extra carries.
        assertEquals(new org.json.JSONArray(images).toString(), reopened.getStringExtra("images_json"));
        assertEquals(1, reopened.getIntExtra("start_index", 0));
        assertTrue(reopened.getBooleanExtra("show_toolbar", false));
        // show_download_button comes out true although open was not given it, so true is the
        // default.
        assertTrue(reopened.getBooleanExtra("show_download_button", false));
    }
}
