/*
 * Stands in for the magazine's server (not part of the app; test-only code). It serves the sample
 * content folder under /static/, takes the contact form's JSON POST on /api/feedback (checking its
 * secret) and answers any other request under /api/ with a JSON result built from what it received.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request is first logged into requests and its body read in full, then the delay is applied,
 * and only then is one branch chosen in a fixed order: refuseAll gives 500, an existing file under
 * /static/ is sent with Last-Modified and a type picked by extension, /api/feedback is checked and
 * stored, any other /api/ path is echoed back, and the rest get 404. The feedback secret must
 * equal the md5 of firstname, lastname, email and message joined by newlines, where a missing
 * field counts as the text "null". The lists are synchronized because handlers run on the cached
 * pool's threads, and the getters hand out copies.
 */
public class MagazineServer implements HttpHandler {
    private static final List<String> EXTENSIONS = Arrays.asList("json", "pdf", "png", "css", "html");
    private static final String[] TYPES = {"application/json; charset=utf-8", "application/pdf", "image/png",
            "text/css", "text/html; charset=utf-8"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File contentDir;
    private final File receivedDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonObject> feedbacks = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> posts = Collections.synchronizedList(new ArrayList<JsonObject>());
    private volatile boolean refuseAll;
    private volatile long delayMillis;

    private MagazineServer(int port, File contentDir) throws IOException {
        this.contentDir = contentDir;
        this.receivedDir = Files.createTempDirectory("received").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves contentDir on localhost:port; accepted contact posts are also written into getReceivedDir(). */
    public static MagazineServer start(int port, File contentDir) throws IOException {
        return new MagazineServer(port, contentDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** While set, every request is answered 500. */
    public void setRefuseAll(boolean refuseAll) {
        this.refuseAll = refuseAll;
    }

    /** Delays every GET under /static/issues/ by this much (0: none), so a test can catch a download running. */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /** "METHOD /path?query" of every request so far, in arrival order. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /** The accepted contact posts (their JSON bodies). */
    public List<JsonObject> getFeedbacks() {
        return new ArrayList<JsonObject>(feedbacks);
    }

    /** Fields of the other /api/ requests (query, url-encoded or multipart; a file part as {file, size}). */
    public List<JsonObject> getPosts() {
        return new ArrayList<JsonObject>(posts);
    }

    public File getReceivedDir() {
        return receivedDir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        byte[] body = readAll(ex.getRequestBody());
        File f = new File(contentDir, path.replaceFirst("^/static/", ""));
        if (delayMillis > 0 && path.startsWith("/static/issues/")) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (refuseAll) {
            send(ex, 500, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/static/") && f.isFile()) {
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(f.lastModified()).atOffset(ZoneOffset.UTC)));
            int i = EXTENSIONS.indexOf(f.getName().replaceAll(".*\\.", ""));
            send(ex, 200, i < 0 ? "application/octet-stream" : TYPES[i], Files.readAllBytes(f.toPath()));
        } else if (path.equals("/api/feedback")) {
            JsonObject c = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String secret = md5(field(c, "firstname") + "\n" + field(c, "lastname") + "\n"
                    + field(c, "email") + "\n" + field(c, "message"));
            if (!secret.equals(field(c, "secret"))) {
                sendJson(ex, 403, result(403, "wrong secret", null));
                return;
            }
            feedbacks.add(c);
            Files.write(new File(receivedDir, "feedback-" + feedbacks.size() + ".json").toPath(), body);
            sendJson(ex, 200, result(0, "ok", null));
        } else if (path.startsWith("/api/")) {
            JsonObject data = new JsonObject();
            addUrlEncoded(data, query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                addMultipart(data, body, type.replaceAll(".*boundary=([^;]*).*", "$1"));
            } else {
                addUrlEncoded(data, new String(body, StandardCharsets.UTF_8));
            }
            posts.add(data);
            // the request's own "status" and "messageText"/"messageTitle" fields shape the answer
            JsonObject r = result(data.has("status") ? data.get("status").getAsInt() : 0, "ok", data);
            if (data.has("messageText")) {
                JsonObject m = new JsonObject();
                m.add("text", data.get("messageText"));
                if (data.has("messageTitle")) m.add("title", data.get("messageTitle"));
                r.add("userMessage", m);
            }
            sendJson(ex, 200, r);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void addUrlEncoded(JsonObject data, String s) throws IOException {
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            data.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
    }

    // ISO-8859-1 keeps one char per byte, so a part's length is its byte count
    private static void addMultipart(JsonObject data, byte[] body, String boundary) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                JsonObject file = new JsonObject();
                file.addProperty("file", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                file.addProperty("size", content.length());
                data.add(name, file);
            } else {
                data.addProperty(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static JsonObject result(int status, String statusText, JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("statusText", statusText);
        r.add("data", data);
        return r;
    }

    private static String field(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "null";
    }

    /** Lowercase hex md5 of the UTF-8 bytes, as the contact secret is made. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Arguments: [port (8089)] [content dir (stubs/server/content)]. Runs until the process is ended. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File content = new File(args.length > 1 ? args[1] : "stubs/server/content");
        MagazineServer s = start(port, content);
        System.out.println("Magazine server stand-in on http://localhost:" + port + "/static/ serving "
                + content.getAbsolutePath() + "; contact posts go to " + s.getReceivedDir());
    }
}
