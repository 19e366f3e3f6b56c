/*
 * Drives ImagePreviewActivity and VideoPreviewActivity through the NativeImagePreview plugin.
 * open() calls a plugin method, takes the intent it started and builds that screen as Android
 * would. A local HTTP server serves a real PNG and three video bytes, and TestMediaStore records
 * gallery writes. A save runs through the web page: the screen evaluates window.getFileDownloadUrl
 * and then polls a window['downloadUrl_…'] value, which answerDownloadUrl answers for the test.
 * Private views and fields are read by reflection through field().
 */
package com.torridex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * A real PNG, read from the app's resources relative to the working dir, so that image loading
     * produces a drawable.
     */
    private static final byte[] PNG = read("src/main/res/drawable-xhdpi/ic_download.png");
    /** The web app's file server: /image.png and /video.mp4, anything else 404. */
    private HttpServer files;
    private AppHost host;

    @Before
    public void start() throws Exception {
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/image.png") ? PNG : path.equals("/video.mp4") ? new byte[] {9, 8, 7} : null;
            // For unknown paths the body is null, and a length of -1 tells HttpServer to send the
            // 404 with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        files.start();
        host = AppHost.start();
        // Installed after the host starts, so each test's rows begin at index 0.
        TestMediaStore.install();
    }

    @After
    public void stop() {
        files.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so fields declared in a
        // superclass are not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The save button: the container around the 保存 label, which takes the taps. */
    private static View saveButton(Activity screen) throws Exception {
        // The tap listener sits on the container around the label, so the label's parent is
        // returned.
        return (View) ((View) field(screen, "downloadButton")).getParent();
    }

    /** Calls a plugin method that starts a screen, and launches the screen as Android would. */
    private <T extends Activity> T open(Class<T> screen, String method, String options) throws Exception {
        assertTrue(host.reply(host.call("NativeImagePreview", method, options)).getBoolean("success"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // The screen is checked against the component of the intent the plugin actually started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private ImagePreviewActivity openImages(JSONArray images, String flags) throws Exception {
        return open(ImagePreviewActivity.class, "open", new JSONObject(flags).put("images", images).toString());
    }

    private static JSONObject image(String url, String aiFileId) throws Exception {
        return new JSONObject().put("url", url).put("aiFileId", aiFileId);
    }

    /** Does the web page's part of a save: answers the polling for window.getFileDownloadUrl. */
    private void answerDownloadUrl(String aiFileId, String downloadUrl) {
        host.pumpUntil(() -> {
            String last = shadowOf(host.webView).getLastEvaluatedJavascript();
            // The polling script is the last one evaluated, so its callback is the one to answer.
            return last != null && last.startsWith("window['downloadUrl_");
        });
        // Before answering, the test checks that the page was asked for this file id's download
        // URL.
        assertTrue(host.scripts.stream().anyMatch(s -> s.startsWith("window.getFileDownloadUrl('" + aiFileId + "')")));
        // evaluateJavascript hands back JSON-encoded values, so the URL is passed as a quoted
        // string.
        shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + downloadUrl + "\"");
    }

    private void awaitToast(String text) {
        host.pumpUntil(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void showsImagesWithIndicatorAndCloses() throws Exception {
        File first = new File(host.activity.getCacheDir(), "a.png");
        Files.write(first.toPath(), PNG);
        // The first image comes from a local file and the second from the HTTP server, so both
        // loading paths are exercised.
        JSONArray images = new JSONArray().put(image("file://" + first.getPath(), "f1")).put(image(url("/image.png"), "f2"));
        ImagePreviewActivity preview = openImages(images, "{}");
        TextView index = field(preview, "indexTextView");
        ViewPager2 pager = field(preview, "viewPager");
        assertEquals("1/2", index.getText().toString());
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The test waits until the first page's ImageView has a drawable, meaning the file was
        // decoded.
        host.pumpUntil(() -> pages.getChildCount() > 0
                && ((ImageView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0)).getDrawable() != null);
        // No toast yet means no image failed to load.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Without smooth scrolling the page changes at once, and the indicator follows it.
        pager.setCurrentItem(1, false);
        assertEquals("2/2", index.getText().toString());
        ((View) field(preview, "backButton")).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void skipsEntriesWithoutUrlAndClampsStartIndex() throws Exception {
        // An empty images array is rejected before any screen starts.
        assertEquals("images 参数不能为空", AppHost.error(host.reply(host.call("NativeImagePreview", "open", "{\"images\":[]}"))));
        JSONArray images = new JSONArray().put(image("file:///a.png", "f1")).put(new JSONObject().put("thumbnailUrl", "file:///t.png"))
                .put(image("file:///b.png", "f3"));
        ImagePreviewActivity preview = openImages(images, "{\"startIndex\":5}");
        // The middle entry has no url and is skipped, leaving two images.
        assertEquals(2, ((ArrayList<?>) field(preview, "imageUrls")).size());
        // The out-of-range startIndex of 5 lands on the first of the two images, as the indicator
        // shows 1/2.
        assertEquals("1/2", ((TextView) field(preview, "indexTextView")).getText().toString());
    }

    @Test
    public void toolsAndEditOpenWebModalsAndClose() throws Exception {
        // The apostrophe checks the escaping: it must reach the scripts as \' inside the
        // single-quoted argument.
        String url = "file:///it's.png";
        ImagePreviewActivity preview = openImages(new JSONArray().put(image(url, "f1")), "{\"showToolbar\":true}");
        LinearLayout tools = field(preview, "toolsContainer");
        // Scripts from start-up are cleared so the clicked tools' scripts are indices 0 to 4.
        host.scripts.clear();
        // Only the even-indexed children are clicked, giving the first four scripts in order; the
        // edit button then gives the fifth.
        for (int i = 0; i < tools.getChildCount(); i += 2) {
            tools.getChildAt(i).performClick();
        }
        ((View) ((View) field(preview, "editButton")).getParent()).performClick();
        host.pumpUntil(() -> host.scripts.size() >= 5);
        assertEquals("window.openInpaintingModal('file:///it\\'s.png', 'remove')", host.scripts.get(0));
        assertEquals("window.openInpaintingModal('file:///it\\'s.png', 'inpainting')", host.scripts.get(1));
        assertEquals("window.openVideoGenerateModal('file:///it\\'s.png')", host.scripts.get(2));
        assertEquals("window.openMotionImitateModal('file:///it\\'s.png')", host.scripts.get(3));
        assertEquals("window.openImageGenerateModal('file:///it\\'s.png')", host.scripts.get(4));
        // Opening a web modal finishes the preview screen.
        assertTrue(preview.isFinishing());
    }

    @Test
    public void savesShownImageThroughWebDownloadUrl() throws Exception {
        ImagePreviewActivity preview = openImages(new JSONArray().put(image("file:///a.png", "f1")), "{}");
        saveButton(preview).performClick();
        // The server URL carries a query string; the saved row still gets image/png and the
        // Pictures folder.
        answerDownloadUrl("f1", url("/image.png?token=1"));
        awaitToast("下载成功，已保存到相册");
        assertEquals("image/png", TestMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/小灵狸", TestMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(PNG, TestMediaStore.bytes(0));
    }

    @Test
    public void saveFailsWithoutFileIdOrOnMissingFileAndHides() throws Exception {
        JSONArray images = new JSONArray().put(new JSONObject().put("url", "file:///a.png")).put(image("file:///b.png", "f2"));
        ImagePreviewActivity preview = openImages(images, "{}");
        View save = saveButton(preview);
        save.performClick();
        // The first image has no aiFileId, so the save fails at once with a toast and asks the
        // page for nothing.
        assertEquals("下载失败：文件ID不存在", ShadowToast.getTextOfLatestToast());
        ((ViewPager2) field(preview, "viewPager")).setCurrentItem(1, false);
        save.performClick();
        // The second image's download URL points at a path the server answers with 404.
        answerDownloadUrl("f2", url("/gone.png"));
        awaitToast("下载失败");
        // Neither failed save wrote a gallery row.
        assertTrue(TestMediaStore.rows.isEmpty());

        ImagePreviewActivity hidden = openImages(images, "{\"showDownloadButton\":false}");
        // showDownloadButton false hides the button's container.
        assertEquals(View.GONE, saveButton(hidden).getVisibility());
    }

    /** A WAV file of silence, long enough to stay playing through the test. */
    private File wav() throws Exception {
        int rate = 8000;
        // 8000 samples per second for 60 seconds at one byte per sample gives 480000 data bytes.
        int length = rate * 60;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte PCM header: RIFF size 36 plus data length, a 16-byte fmt chunk, format 1, one
        // channel, 8000 Hz, a byte rate of 8000, block align 1, 8 bits, then the data chunk
        // length.
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(length);
        File file = new File(host.activity.getCacheDir(), "clip.wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }

    @Test
    public void playsVideoWithPlayPauseAndBack() throws Exception {
        // An empty videoUrl is rejected before any screen starts.
        assertEquals("videoUrl 参数不能为空", AppHost.error(host.reply(host.call("NativeImagePreview", "openVideo", "{\"videoUrl\":\"\"}"))));
        String videoUrl = "file://" + wav().getPath();
        VideoPreviewActivity video = open(VideoPreviewActivity.class, "openVideo", new JSONObject().put("videoUrl", videoUrl).toString());
        ExoPlayer player = field(video, "player");
        // The player is given the URL exactly as the plugin received it.
        assertEquals(videoUrl, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The test waits for STATE_READY so the toggles act on a prepared player.
        host.pumpUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        ImageView playPause = field(video, "playPauseButton");
        // Each tap flips playWhenReady and swaps the icon: pausing shows play, resuming shows
        // pause.
        playPause.performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        View texture = field(video, "textureView");
        int shown = playPause.getVisibility();
        texture.performClick();
        // A tap on the video flips the controls' visibility from whatever it was.
        assertEquals(shown == View.GONE ? View.VISIBLE : View.GONE, playPause.getVisibility());
        ((View) field(video, "backButton")).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void savesVideoThroughWebDownloadUrl() throws Exception {
        String options = new JSONObject().put("videoUrl", url("/video.mp4")).put("aiFileId", "v1").toString();
        View save = saveButton(open(VideoPreviewActivity.class, "openVideo", options));
        save.performClick();
        // The page answers with the same server path, which serves the three video bytes.
        answerDownloadUrl("v1", url("/video.mp4"));
        // The video save shows its own success text, not the image one.
        awaitToast("已保存到相册");
        assertEquals("video/mp4", TestMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/小灵狸", TestMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(TestMediaStore.uris.get(0).toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(new byte[] {9, 8, 7}, TestMediaStore.bytes(0));
    }
}
