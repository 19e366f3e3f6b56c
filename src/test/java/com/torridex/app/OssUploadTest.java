/*
 * Runs the OssUpload plugin against a local OssServer, whose storage is a temp dir holding one
 * bucket directory, photos. It also uses a local HTTP app server that receives upload callbacks.
 * @Before starts fresh servers and a fresh host for each test, and @After stops the servers. Tests
 * check results in the reply data, in the stored object bytes, in the callbacks list and in the
 * cache dir, where the plugin's temp files begin with oss_temp_.
 */
package com.torridex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import ossserver.OssServer;

@RunWith(RobolectricTestRunner.class)
public class OssUploadTest {
    private Path storage;
    private OssServer oss;
    /** The app server that OSS posts callbacks to: /json answers JSON, /text plain text. */
    private HttpServer appServer;
    /** The callback bodies that the app server was sent. */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private AppHost host;

    @Before
    public void startServers() throws Exception {
        storage = Files.createTempDirectory("oss");
        // Only photos exists, which lets the nobucket upload in the last test fail on the server
        // side.
        Files.createDirectory(storage.resolve("photos"));
        oss = new OssServer(0, storage);
        // Port 0 lets the OS pick a free port; callbackUrl reads back the one actually bound.
        appServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        appServer.createContext("/", exchange -> {
            String got = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on the server's threads, which is why callbacks is a copy-on-write
            // list.
            callbacks.add(got);
            boolean json = exchange.getRequestURI().getPath().equals("/json");
            // /json wraps the raw body in a "got" field of a JSON object, and any other path
            // answers "got " plus the body as plain text. For example, a body a"b sent to /text
            // comes back as got a"b.
            byte[] answer = (json ? "{\"got\":\"" + got + "\"}" : "got " + got).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", json ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        appServer.start();
        host = AppHost.start();
    }

    @After
    public void stopServers() throws Exception {
        oss.close();
        appServer.stop(0);
    }

    private String options(String filePath, String fileName) throws Exception {
        // Every parameter the plugin requires, pointed at the local server; tests add callback
        // fields or override bucket on the parsed copy.
        return new JSONObject().put("filePath", filePath).put("fileName", fileName).put("bucket", "photos")
                .put("region", "oss-cn-hangzhou").put("endpoint", oss.endpoint()).put("accessKeyId", "id")
                .put("accessKeySecret", "secret").put("securityToken", "token").put("contentType", "image/png").toString();
    }

    private String callbackUrl(String path) {
        return "http://127.0.0.1:" + appServer.getAddress().getPort() + path;
    }

    @Test
    public void answersAvailable() throws Exception {
        // The answer is nested as data.available in the reply.
        assertTrue(host.reply(host.call("OssUpload", "isAvailable", "{}")).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void uploadsFileWithCallbackAndProgress() throws Exception {
        // The listener call's id is kept, because progress events come back as scripts tagged with
        // that callback id.
        String listener = host.call("OssUpload", "addListener", "{\"eventName\":\"uploadProgress\"}");
        File file = new File(host.activity.getCacheDir(), "photo.png");
        Files.write(file.toPath(), "png bytes".getBytes(StandardCharsets.UTF_8));
        JSONObject options = new JSONObject(options(file.getPath(), "dir/photo.png"))
                .put("callbackUrl", callbackUrl("/json")).put("callbackBody", "object=${object}&size=${size}");
        JSONObject data = host.reply(host.call("OssUpload", "upload", options.toString())).getJSONObject("data");

        assertTrue(data.getBoolean("success"));
        // The returned URL puts the bucket in front of the endpoint host under https, even though
        // the endpoint itself is http.
        assertEquals("https://photos." + oss.endpoint().replace("http://", "") + "/dir/photo.png", data.getString("url"));
        assertEquals("847BEE05CE221EE20516F48581E44313", data.getString("eTag"));
        assertFalse(data.getString("requestId").isEmpty());
        // A JSON callback answer is handed back as an object, so the echoed body is read from its
        // got field.
        assertEquals("object=dir/photo.png&size=9", data.getJSONObject("callbackResponse").getString("got"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(storage.resolve("photos/dir/photo.png")));
        // A caller's own file is kept after the upload, unlike the temp file made for a data URL.
        assertTrue(file.exists());
        // One progress event reached the listener with current equal to total, 9 of 9 bytes.
        assertTrue(host.scripts.stream().anyMatch(s -> s.contains("\"callbackId\":\"" + listener + "\"")
                && s.contains("\"current\":9,\"total\":9")));
    }

    @Test
    public void uploadsDataUrlAndRemovesItsTempFile() throws Exception {
        // The payload is base64; the stored object is asserted to be its decoded text, hello.
        JSONObject options = new JSONObject(options("data:text/plain;base64,aGVsbG8=", "hello.txt"))
                .put("callbackUrl", callbackUrl("/text")).put("callbackBody", "a\"b");
        JSONObject data = host.reply(host.call("OssUpload", "upload", options.toString())).getJSONObject("data");
        // A plain-text callback answer is returned as a string rather than an object.
        assertEquals("got a\"b", data.getString("callbackResponse"));
        assertEquals("hello", new String(Files.readAllBytes(storage.resolve("photos/hello.txt")), StandardCharsets.UTF_8));
        // The temp file written for the data URL is removed after the upload.
        assertEquals(0, host.activity.getCacheDir().list((dir, name) -> name.startsWith("oss_temp_")).length);
    }

    @Test
    public void uploadsLargeFileInParts() throws Exception {
        // 5 MiB plus one byte, large enough to make the plugin upload in parts.
        byte[] bytes = new byte[5 * 1024 * 1024 + 1];
        // A fixed seed keeps the random content the same on every run.
        new Random(7).nextBytes(bytes);
        File file = new File(host.activity.getCacheDir(), "video.mp4");
        Files.write(file.toPath(), bytes);
        JSONObject data = host.reply(host.call("OssUpload", "upload", options(file.getPath(), "video.mp4"))).getJSONObject("data");
        assertTrue(data.getBoolean("success"));
        // A multipart eTag ends in a dash and the part count, so 21 parts are expected here.
        assertTrue(data.getString("eTag"), data.getString("eTag").endsWith("-21\""));
        assertArrayEquals(bytes, Files.readAllBytes(storage.resolve("photos/video.mp4")));

        JSONObject withCallback = new JSONObject(options(file.getPath(), "clip.mp4"))
                .put("callbackUrl", callbackUrl("/json")).put("callbackBody", "object=${object}&size=${size}");
        assertTrue(host.reply(host.call("OssUpload", "upload", withCallback.toString())).getJSONObject("data").getBoolean("success"));
        // Only one callback arrives in the whole test, since the first upload had none, and its
        // size is the full length, not that of one part.
        assertEquals(List.of("object=clip.mp4&size=" + bytes.length), callbacks);
    }

    @Test
    public void rejectsMissingParametersMissingFileAndServerError() throws Exception {
        // Only fileName is given, so the parameter check rejects the call before any file is read.
        assertEquals("Missing required parameters", AppHost.error(host.reply(host.call("OssUpload", "upload", "{\"fileName\":\"x\"}"))));
        File missing = new File(host.activity.getCacheDir(), "missing.png");
        assertEquals("File not found: " + missing.getPath(),
                AppHost.error(host.reply(host.call("OssUpload", "upload", options(missing.getPath(), "x.png")))));

        // The path is taken as base64 content without the data: prefix, so the upload gets as far
        // as the server, where the bucket does not exist.
        String toMissingBucket = new JSONObject(options("base64,aGVsbG8=", "x.txt")).put("bucket", "nobucket").toString();
        String message = AppHost.error(host.reply(host.call("OssUpload", "upload", toMissingBucket)));
        // Server errors are reported as a fixed prefix followed by the server's error code.
        assertTrue(message, message.startsWith("服务端错误: NoSuchBucket"));
        // The temp file is removed even when the upload fails.
        assertEquals(0, host.activity.getCacheDir().list((dir, name) -> name.startsWith("oss_temp_")).length);
    }
}
