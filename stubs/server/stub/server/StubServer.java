/*
 * Stand-in for the app's servers (not the real ones, which can't be had), written from the calls the app
 * makes (see com.belsalin.api.*, com.belsalin.util.BookDownloadTask, com.taldaro.downloader.DownloadTask,
 * com.taldaro.download.DownloadUtils, com.belsalin.AppConfig). One port per host, on this machine:
 *   18080 base_url        web pages (/notice/noticeView from the notifications, other pages from data/web/)
 *   18081 api_url         the app's REST api (Api.java)
 *   18082 cms_url         GET /api/v1/signed_url?url=... (HMAC-SHA256 checked with the string resource
 *                         signed_url_secret_key, read from src/main/res/values/*.xml at start) and
 *                         GET/HEAD /files/... downloads (Range answered with 206; folders served as zips)
 *                         POST /audio/upload  recorded notes (AudioSync, string audio_upload_url)
 *   18083 dictionary_url  GET /search/json?q=  and  GET /search/html?q=
 *   18084 api_base_url    game-asset API: GET /api/{type}/find?{type}_id={id} (signed_url of files/game/{type}/{id}.zip)
 *                         and GET /api/book/required/{bid} (the book's games, from its catalogue "games")
 *
 * Seeded account: login id "reader1", password "reader123" (users.json keeps only the upper-case SHA-512 hex
 * the app sends). Access keys come from auth/login; the api reads them from the form field or query parameter
 * "accessKey" and answers HTTP 401 to an unknown one (only there). Keys live in memory: a restart refuses them.
 * Books of reader1: B001 (all features, five stages), B002, B003 (expired); B004 comes with redeem code GOOD-2026
 * (USED-2025 is used, OLD-2020 expired). Sample (preview) books: B001, B004.
 *
 * Data folder (JSON, plain; changes made by the app's calls are written back to it, so run it on a copy):
 *   users.json          accounts: fields of User + password hash + owned books (expiry, stage flags, study
 *                       time), words, recorded sentences
 *   catalog.json        series, levels (each series its own level ids), books (with keywords = word/sentence
 *                       pairs; "sample": true marks the preview books; "games": the game assets a book needs)
 *   areas.json          cities for the city search;  dictionary.json  word -> definitions
 *   notifications.json  notifications (one with a "bid" goes only to accounts that have that book);  redeem.json  redeem codes (product, books, expiry, used_by)
 *   outbox.json         written: the SMS codes and mails the server "sends" (read them to confirm a code)
 *   files/              downloads: files/<bid>/ is the book (served as /files/<bid>.zip, zipped on the fly),
 *                       files/<bid>_prev/ and files/<bid>_rev/ its stage 1/5 games, files/game/content/G1/ and
 *                       files/game/engine/E1/ the stand-in game of B001's game link and its engine; uploads land
 *                       here too
 *   web/                pages for base_url
 * Start: java -cp <test classes>:<gson jar> stub.server.StubServer stubs/server/data  (run from the project folder,
 * where it finds src/main/res; it copies the data folder to a temp folder first and runs until killed). Tests:
 * StubServer.start(StubServer.copyData(new File("stubs/server/data"))) ... stop().
 */
package stub.server;

import com.google.gson.Gson;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    public static final int BASE_PORT = 18080, API_PORT = 18081, CMS_PORT = 18082, DICT_PORT = 18083, GAME_PORT = 18084;
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    final File dir;
    final Api api;
    private final String signingKey;
    private final List<HttpServer> servers = new ArrayList<>();
    private final FileChannel lock;
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    private StubServer(File dir) throws IOException {
        this.dir = dir;
        this.api = new Api(this);
        this.signingKey = readStringResource("signed_url_secret_key");
        // one server on this machine at a time: another run's server keeps the ports until it stops
        lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "stub-server.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock.lock();
        try {
            listen(BASE_PORT, this::web);
            listen(API_PORT, api::handle);
            listen(CMS_PORT, this::cms);
            listen(DICT_PORT, this::dictionary);
            listen(GAME_PORT, this::gameAssets);
        } catch (IOException e) {
            stop(); // a port in use: free the ones taken, so that a later start can have them all
            throw e;
        }
    }

    /** Starts every port on this machine with the data in dataDir (which the app's calls then change). */
    public static StubServer start(File dataDir) {
        try {
            return new StubServer(dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    /** Ends every port. */
    public void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        try {
            lock.close();
        } catch (IOException ignored) {
        }
    }

    /** A copy of dataDir in a new temp folder, so that a run leaves the given folder as it was. */
    public static File copyData(File dataDir) throws IOException {
        Path src = dataDir.toPath(), copy = Files.createTempDirectory("stub-server-data");
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Files.copy(p, copy.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy.toFile();
    }

    public static void main(String[] args) throws IOException {
        File data = copyData(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        start(data);
        System.out.println("stub server on ports " + BASE_PORT + "-" + GAME_PORT + ", data " + data);
    }

    interface Handler {
        void handle(Req r) throws Exception;
    }

    private void listen(int port, Handler h) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-server-" + port);
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", ex -> {
            try {
                h.handle(new Req(ex));
            } catch (Exception | Error e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        s.start();
        servers.add(s);
    }

    /** One request: path segments, query + form/multipart fields in p, uploaded files in files. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        String get(String name) {
            return p.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String head = part.substring(0, end);
                String data = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) {
                    continue;
                }
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) {
                    files.put(name.group(1), bytes);
                } else {
                    p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Base URL of the cms/download host, as the requesting client reaches this machine. */
    static String cmsBase(Req r) {
        String host = String.valueOf(r.header("Host"));
        return "http://" + host.replaceFirst(":\\d+$", "") + ":" + CMS_PORT;
    }

    // ---- data folder ----

    synchronized JsonElement read(String name) {
        try {
            return GSON.fromJson(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8),
                    JsonElement.class);
        } catch (IOException e) {
            throw new IllegalStateException("data file " + name, e);
        }
    }

    synchronized void write(String name, JsonElement json) {
        try {
            // Written beside and moved in, so a reader never sees a half-written file.
            File tmp = new File(dir, name + ".tmp");
            Files.write(tmp.toPath(), GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("data file " + name, e);
        }
    }

    /** The app's string resource by name, from the project's src/main/res/values/*.xml; null when absent. */
    static String readStringResource(String name) throws IOException {
        File[] values = new File(System.getProperty("stub.res", "src/main/res/values")).listFiles();
        Pattern p = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>");
        for (File f : values == null ? new File[0] : values) {
            Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (f.getName().endsWith(".xml") && m.find()) {
                return m.group(1).trim();
            }
        }
        return null;
    }

    static String sha512Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacHex(String key, String msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(msg.getBytes())) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** scheme://host[:port] of url, the port written only when given and not 80 (as the app signs). */
    static String origin(String url) throws Exception {
        URI u = new URI(url);
        return u.getScheme() + "://" + u.getHost() + (u.getPort() != 80 && u.getPort() != -1 ? ":" + u.getPort() : "");
    }

    // ---- 18082: signed URLs and downloads ----

    private void cms(Req r) throws Exception {
        String path = r.ex.getRequestURI().getRawPath();
        if (path.equals("/api/v1/signed_url") && r.method.equals("GET")) {
            // The app signs stripOrigin(signedUrlApi + target) + timestamp; the target comes raw after "url=".
            String raw = r.ex.getRequestURI().getRawQuery();
            String full = "http://" + r.header("Host") + path + "?" + raw;
            String ts = r.header("X-Timestamp"), sig = r.header("X-Authorization");
            String target = raw == null || !raw.startsWith("url=") ? "" : raw.substring(4);
            JsonObject out = new JsonObject();
            if (signingKey == null || ts == null || sig == null
                    || !hmacHex(signingKey, full.replace(origin(full), "") + ts).equals(sig)) {
                out.addProperty("error", "signature refused");
                sendJson(r.ex, 403, out);
            } else if (!target.startsWith(cmsBase(r) + "/files/") || fileBytes(target.substring(cmsBase(r).length() + 7)) == null) {
                out.addProperty("error", "not found: " + target);
                sendJson(r.ex, 404, out);
            } else {
                String expires = Long.toString(System.currentTimeMillis() + 3600_000L);
                JsonObject results = new JsonObject();
                results.addProperty("signed_url", target + "?expires=" + expires + "&signature="
                        + hmacHex(signingKey, target + expires));
                out.add("results", results);
                sendJson(r.ex, 200, out);
            }
        } else if (path.equals("/audio/upload") && r.method.equals("POST")) {
            // AudioSync's recorded note: kept under the key S3Helper.audioKey names; code 1 = stored, -2 = failed.
            byte[] audio = r.files.get("audio");
            JsonObject out = new JsonObject(), status = new JsonObject();
            status.addProperty("code", audio == null || audio.length == 0 || r.get("file_name") == null ? -2 : 1);
            if (status.get("code").getAsInt() == 1) {
                File f = new File(dir, "files/" + r.get("client") + "/" + r.get("user_id") + "/audio_file/"
                        + r.get("bid") + "_" + r.get("file_name") + ".mp3");
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), audio);
            }
            out.add("status", status);
            sendJson(r.ex, 200, out);
        } else if (path.startsWith("/files/") && (r.method.equals("GET") || r.method.equals("HEAD"))) {
            serveDownload(r, fileBytes(URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8)));
        } else {
            send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** files/<name> as bytes: a file as it is, or "<folder>.zip" zipped from files/<folder>/; null if neither. */
    byte[] fileBytes(String name) throws IOException {
        File root = new File(dir, "files");
        File f = new File(root, name);
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            return null;
        }
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        File folder = new File(root, name.replaceFirst("\\.zip$", ""));
        if (!name.endsWith(".zip") || !folder.isDirectory()) {
            return null;
        }
        return zips.computeIfAbsent(folder.getPath(), k -> zip(folder));
    }

    /**
     * The folder's files as a zip, entries relative to the folder, in name order (same bytes every time); a
     * sub-folder named *.zip (a widget inside a book) goes in as one zip entry of its own files.
     */
    private static byte[] zip(File folder) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> all = Files.walk(folder.toPath())) {
            for (Path p : (Iterable<Path>) all.sorted()::iterator) {
                Path rel = folder.toPath().relativize(p);
                boolean inner = Files.isDirectory(p) && p.toString().endsWith(".zip");
                if (rel.toString().isEmpty() || (!Files.isRegularFile(p) && !inner) || (rel.getParent() != null && rel.getParent().toString().contains(".zip"))) {
                    continue;
                }
                ZipEntry e = new ZipEntry(rel.toString().replace(File.separatorChar, '/'));
                e.setTime(0);
                out.putNextEntry(e);
                out.write(inner ? zip(p.toFile()) : Files.readAllBytes(p));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Sends data with Content-Length; "Range: bytes=N-" gets 206 from N, past the end 416. */
    private static void serveDownload(Req r, byte[] data) throws IOException {
        if (data == null) {
            send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = r.header("Range");
        int from = 0;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
            if (from >= data.length) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                r.ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (r.method.equals("HEAD")) {
            r.ex.getResponseHeaders().set("Content-Length", Integer.toString(data.length - from));
            r.ex.sendResponseHeaders(status, -1);
            return;
        }
        r.ex.sendResponseHeaders(status, data.length - from);
        try (OutputStream out = r.ex.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    // ---- 18083: dictionary ----

    private void dictionary(Req r) throws IOException {
        String q = r.get("q") == null ? "" : r.get("q").trim().toLowerCase(Locale.US);
        JsonElement entry = read("dictionary.json").getAsJsonObject().get(q);
        int count = entry == null ? 0 : entry.getAsJsonArray().size();
        if (Arrays.asList(r.seg).equals(List.of("search", "json"))) {
            JsonObject out = new JsonObject();
            out.addProperty("response", count);
            sendJson(r.ex, 200, out);
        } else if (Arrays.asList(r.seg).equals(List.of("search", "html"))) {
            StringBuilder sb = new StringBuilder("<h1>" + esc(q) + "</h1>");
            if (count == 0) {
                sb.append("<p>No entry.</p>");
            } else {
                sb.append("<ol>");
                entry.getAsJsonArray().forEach(d -> sb.append("<li>").append(esc(d.getAsString())).append("</li>"));
                sb.append("</ol>");
            }
            send(r.ex, 200, "text/html; charset=utf-8", html(q, sb.toString()).getBytes(StandardCharsets.UTF_8));
        } else {
            send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- 18084: game assets ----

    private void gameAssets(Req r) throws IOException {
        // GET /api/{type}/find?{type}_id={id}: the asset folder files/game/{type}/{id}/, zipped.
        JsonObject out = new JsonObject();
        if (r.seg.length == 3 && r.seg[0].equals("api") && r.seg[2].equals("find") && r.get(r.seg[1] + "_id") != null) {
            String name = "game/" + r.seg[1] + "/" + r.get(r.seg[1] + "_id") + ".zip";
            if (fileBytes(name) != null) {
                JsonObject found = new JsonObject();
                found.addProperty("signed_url", cmsBase(r) + "/files/" + name);
                out.add("response", found);
                sendJson(r.ex, 200, out);
                return;
            }
        }
        if (r.seg.length == 4 && r.seg[0].equals("api") && r.seg[1].equals("book") && r.seg[2].equals("required")) {
            // GET /api/book/required/{bid}: the book's game assets (its catalogue "games": type -> ids), with sizes.
            JsonObject required = new JsonObject();
            for (JsonElement e : read("catalog.json").getAsJsonObject().getAsJsonArray("books")) {
                JsonObject games = e.getAsJsonObject().getAsJsonObject("games");
                if (e.getAsJsonObject().get("bid").getAsString().equals(r.seg[3]) && games != null) {
                    for (String type : games.keySet()) {
                        JsonArray assets = new JsonArray();
                        for (JsonElement id : games.getAsJsonArray(type)) {
                            String name = "game/" + type + "/" + id.getAsString() + ".zip";
                            JsonObject asset = new JsonObject();
                            asset.addProperty(type + "_id", id.getAsString());
                            asset.addProperty("version", 1);
                            asset.addProperty("signed_url", cmsBase(r) + "/files/" + name);
                            asset.addProperty("content_length", fileBytes(name).length);
                            assets.add(asset);
                        }
                        required.add(type, assets);
                    }
                }
            }
            out.add("response", required);
            sendJson(r.ex, 200, out);
            return;
        }
        out.addProperty("error", "not found");
        sendJson(r.ex, 404, out);
    }

    // ---- 18080: web pages ----

    private void web(Req r) throws IOException {
        String path = r.ex.getRequestURI().getPath();
        if (path.equals("/notice/noticeView")) {
            StringBuilder sb = new StringBuilder("<h1>Notices</h1><ul>");
            read("notifications.json").getAsJsonArray().forEach(n -> sb.append("<li>")
                    .append(esc(n.getAsJsonObject().get("message").getAsString())).append("</li>"));
            send(r.ex, 200, "text/html; charset=utf-8", html("Notices", sb + "</ul>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File root = new File(dir, "web");
        File f = new File(root, path + (path.contains(".") ? "" : ".html"));
        if (f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(r.ex, 200, path.contains(".") ? "application/octet-stream" : "text/html; charset=utf-8",
                    Files.readAllBytes(f.toPath()));
        } else {
            send(r.ex, 404, "text/html; charset=utf-8", html("Not found", "<p>Not found</p>").getBytes(StandardCharsets.UTF_8));
        }
    }
}
