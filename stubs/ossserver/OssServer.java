/*
 * The Authorization header is never read, so any request is served whatever its signature, unlike
 * OSS, which rejects a request that is not signed correctly.
 */
package ossserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for Aliyun OSS, the object storage server that the OSS Android SDK uploads to, on
 * 127.0.0.1 with path-style URLs (/bucket/key). Each bucket is a folder under the root folder and
 * each object a file in it. It serves PutObject and the multipart calls: initiate, upload part,
 * complete, abort. With x-oss-callback on PutObject or complete, the callback body is posted to
 * callbackUrl and that reply is the answer.
 * Run alone: java -cp target/classes ossserver.OssServer PORT FOLDER
 */
public final class OssServer implements AutoCloseable {
    private final Path root;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public OssServer(int port, Path root) throws IOException {
        this.root = root;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public static void main(String[] args) throws IOException {
        OssServer server = new OssServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("OSS stand-in on " + server.endpoint() + ", buckets in " + args[1]);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    /** A request and its answer; the SDK reads headers in their exact case, so they keep it. */
    private static final class Exchange {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        int status = 200;
        final Map<String, String> reply = new LinkedHashMap<>();
        byte[] answer = new byte[0];
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = s.getOutputStream()) {
            Exchange x = new Exchange();
            String[] start = readLine(in).split(" ");
            x.method = start[0];
            String[] target = start[1].split("\\?", 2);
            x.path = URLDecoder.decode(target[0], "UTF-8");
            if (target.length > 1) {
                for (String pair : target[1].split("&")) {
                    String[] kv = pair.split("=", 2);
                    x.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                x.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            x.body = in.readNBytes(Integer.parseInt(x.headers.getOrDefault("Content-Length", "0")));
            String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            try {
                handle(x);
            } catch (Exception e) {
                error(x, 500, "InternalError", String.valueOf(e));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + x.status + " OSS\r\n");
            x.reply.put("x-oss-request-id", requestId);
            x.reply.put("Content-Length", String.valueOf(x.answer.length));
            x.reply.put("Connection", "close");
            x.reply.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(x.answer);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private void handle(Exchange x) throws Exception {
        String[] parts = x.path.substring(1).split("/", 2);
        Path bucket = root.resolve(parts[0]);
        if (parts[0].isEmpty() || !Files.isDirectory(bucket)) {
            error(x, 404, "NoSuchBucket", "The specified bucket does not exist.");
            return;
        }
        String key = parts.length > 1 ? parts[1] : "";
        Path object = bucket.resolve(key).normalize();
        if (key.isEmpty() || !object.startsWith(bucket)) {
            error(x, 400, "InvalidObjectName", "The object name is not valid.");
            return;
        }
        String uploadId = x.query.get("uploadId");
        Path uploads = root.resolve(".uploads");
        if (x.method.equals("PUT") && uploadId == null) {
            Files.createDirectories(object.getParent());
            Files.write(object, x.body);
            String etag = md5(x.body);
            x.reply.put("ETag", "\"" + etag + "\"");
            String callback = x.headers.get("x-oss-callback");
            if (callback != null) {
                callback(x, callback, parts[0], key, etag, x.body.length);
            }
        } else if (x.method.equals("POST") && x.query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            Files.createDirectories(uploads.resolve(id));
            xml(x, "<InitiateMultipartUploadResult><Bucket>" + parts[0] + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId != null && !Files.isDirectory(uploads.resolve(uploadId))) {
            error(x, 404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (x.method.equals("PUT")) {
            // No part is checked for a minimum size here, whereas OSS refuses to complete an
            // upload whose parts other than the last are below its minimum part size.
            Files.write(uploads.resolve(uploadId).resolve(x.query.get("partNumber")), x.body);
            x.reply.put("ETag", "\"" + md5(x.body) + "\"");
        } else if (x.method.equals("POST")) {
            Files.createDirectories(object.getParent());
            Matcher listed = Pattern.compile("<PartNumber>(\\d+)</PartNumber>")
                    .matcher(new String(x.body, StandardCharsets.UTF_8));
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            int count = 0;
            // Only the part numbers in the body are used: the ETags listed with them are never
            // compared, whereas OSS rejects a completion whose part ETags do not match.
            for (; listed.find(); count++) {
                whole.write(Files.readAllBytes(uploads.resolve(uploadId).resolve(listed.group(1))));
            }
            Files.write(object, whole.toByteArray());
            delete(uploads.resolve(uploadId));
            String etag = md5(whole.toByteArray()) + "-" + count;
            String callback = x.headers.get("x-oss-callback");
            if (callback != null) {
                callback(x, callback, parts[0], key, etag, whole.size());
                return;
            }
            xml(x, "<CompleteMultipartUploadResult><Location>" + endpoint() + x.path + "</Location><Bucket>"
                    + parts[0] + "</Bucket><Key>" + key + "</Key><ETag>\"" + etag
                    + "\"</ETag></CompleteMultipartUploadResult>");
        } else if (x.method.equals("DELETE")) {
            delete(uploads.resolve(uploadId));
            x.status = 204;
        } else {
            // GET and HEAD fall through to this answer, unlike OSS, which serves GetObject and
            // HeadObject.
            error(x, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    /** Posts the callback body, its variables filled in, to callbackUrl; its reply is the answer. */
    private static void callback(Exchange x, String header, String bucket, String key, String etag, long size)
            throws IOException {
        String json = new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8);
        String body = field(json, "callbackBody").replace("${bucket}", bucket).replace("${object}", key)
                .replace("${etag}", etag).replace("${size}", String.valueOf(size))
                .replace("${mimeType}", x.headers.getOrDefault("Content-Type", ""));
        String type = field(json, "callbackBodyType");
        HttpURLConnection post = (HttpURLConnection) new URL(field(json, "callbackUrl")).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() != 200) {
            error(x, 203, "CallbackFailed", "The callback server answered " + post.getResponseCode() + ".");
            return;
        }
        try (InputStream in = post.getInputStream()) {
            x.answer = in.readAllBytes();
        }
        x.reply.put("Content-Type", post.getContentType());
    }

    private static void error(Exchange x, int status, String code, String message) {
        x.status = status;
        x.reply.remove("ETag");
        xml(x, "<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
    }

    private static void xml(Exchange x, String text) {
        x.reply.put("Content-Type", "application/xml");
        x.answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8);
    }

    /** A string field of the flat JSON object that x-oss-callback carries, unescaped. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static void delete(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
