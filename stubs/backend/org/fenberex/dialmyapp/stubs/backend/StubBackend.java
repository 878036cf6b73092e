package org.fenberex.dialmyapp.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Test-side stand-in for the SDK's backend (which cannot be had here): a JDK HTTPS server (key
 * from StubCertificate) and a plain HTTP server, both on 127.0.0.1 with free ports and the same
 * routes. Every answer is computed from the data folder it is given, read anew on each request:
 * <pre>
 *   data/profiles/*.json   one company profile each (name under "profile", "version", "phones":
 *                          [{"phone":...}]); "${host}" / "${http_host}" in the text are replaced
 *                          (see loadProfiles)
 *   data/preload.txt       optional: names flagged for preload ("a":1) in the index, one a line
 *   data/zips/PATH.zip     served for GET /PATH.zip (ZipCacheManager fetches zip:// as http://)
 *   data/files/PATH        served for any other GET /PATH (logos, prefetched pages)
 * </pre>
 * Routes:
 * GET /phone.address3: the profile index {"version","bloomer","profiles":[{"n","v","u","a"}]} with
 * an ETag; If-None-Match with the same tag gives 304. "u" is /profile?profile=NAME on the host the
 * index was asked from.
 * GET /profile?profile=NAME: {"profile":{...}} (also the shared-profile fetch), 404 if unknown.
 * GET /phone.check?profile=X: X is a profile name or the SHA-256 of a listed number, hex digits
 * unpadded as the SDK writes them: {"profiles":[{...}]}; 404 with no body when nothing matches.
 * GET /phone.bloomer: the Bloom filter of all listed numbers (BloomerManager's format).
 * POST /phone.address2: {"version","bloomer","profiles":[the profiles of "query" newer than their
 * "sync"]}.
 * Any other POST/PUT (analytics /collect and /batch, /logs.upload, reports, the end-call IVR
 * request, chat posts) is acknowledged with 200 "{}". Every request is recorded
 * (RecordedRequest) for tests to assert on.
 */
public final class StubBackend implements Closeable {

    private final File dataDir;
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<RecordedRequest> recorded = new ArrayList<>();

    private StubBackend(File dataDir) throws IOException {
        this.dataDir = dataDir;
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            }
        });
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StubCertificate.serverContext()));
        https.createContext("/", handler("https"));
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", handler("http"));
        http.setExecutor(executor);
    }

    /** Starts both servers over the given data folder. */
    public static StubBackend start(File dataDir) throws IOException {
        StubBackend backend = new StubBackend(dataDir);
        backend.https.start();
        backend.http.start();
        return backend;
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port" of the HTTPS server, the form the SDK's host settings take. */
    public String httpsHost() {
        return "127.0.0.1:" + httpsPort();
    }

    public String httpHost() {
        return "127.0.0.1:" + httpPort();
    }

    public File dataDir() {
        return dataDir;
    }

    /** All requests received so far, oldest first. */
    public List<RecordedRequest> requests() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    public List<RecordedRequest> requests(String path) {
        List<RecordedRequest> result = new ArrayList<>();
        for (RecordedRequest r : requests())
            if (r.path.equals(path))
                result.add(r);
        return result;
    }

    /** Waits until a request to the path has been received; null on timeout. */
    public RecordedRequest awaitRequest(String path, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (recorded) {
            while (true) {
                for (RecordedRequest r : recorded)
                    if (r.path.equals(path))
                        return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                recorded.wait(left);
            }
        }
    }

    public void clearRequests() {
        synchronized (recorded) {
            recorded.clear();
        }
    }

    @Override
    public void close() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    private HttpHandler handler(final String scheme) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, scheme);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    try {
                        exchange.sendResponseHeaders(500, -1);
                    } catch (IOException | RuntimeException alreadySent) {
                        // the answer had started; closing the exchange ends it
                    }
                } finally {
                    exchange.close();
                }
            }
        };
    }

    private void serve(HttpExchange exchange, String scheme) throws IOException {
        byte[] body = StubCertificate.readAll(exchange.getRequestBody());
        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
            if (!h.getValue().isEmpty())
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        RecordedRequest request = new RecordedRequest(method, scheme, headers.get("host"), path, query, headers, body);
        synchronized (recorded) {
            recorded.add(request);
            recorded.notifyAll();
        }

        boolean get = "GET".equals(method);
        if (get && path.equals("/phone.address3"))
            serveIndex(exchange, request);
        else if (get && path.equals("/profile"))
            serveProfile(exchange, request);
        else if (get && path.equals("/phone.check"))
            servePhoneCheck(exchange, request);
        else if (get && path.equals("/phone.bloomer"))
            serveBloomer(exchange, request);
        else if ("POST".equals(method) && path.equals("/phone.address2"))
            servePhoneAddress2(exchange, request);
        else if (get && path.endsWith(".zip"))
            serveFile(exchange, new File(dataDir, "zips"), path);
        else if (get)
            serveFile(exchange, new File(dataDir, "files"), path);
        else if ("POST".equals(method) || "PUT".equals(method))
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 405, null, null);
    }

    private void serveIndex(HttpExchange exchange, RecordedRequest request) throws IOException {
        Map<String, JSONObject> profiles = loadProfiles(request);
        Set<String> preload = loadPreload();
        String base = request.scheme + "://" + request.host + "/profile?profile=";
        try {
            JSONArray entries = new JSONArray();
            for (JSONObject profile : profiles.values()) {
                String name = profile.getString("profile");
                entries.put(new JSONObject()
                        .put("n", name)
                        .put("v", profile.optLong("version"))
                        .put("u", base + URLEncoder.encode(name, "UTF-8"))
                        .put("a", preload.contains(name) ? 1 : 0));
            }
            byte[] index = new JSONObject()
                    .put("version", maxVersion(profiles))
                    .put("bloomer", bloomerVersion())
                    .put("profiles", entries)
                    .toString().getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + sha256Hex(index) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            String ifNoneMatch = request.headers.get("if-none-match");
            if (ifNoneMatch != null) {
                for (String tag : ifNoneMatch.split(","))
                    if (tag.trim().equals(etag)) {
                        send(exchange, 304, null, null);
                        return;
                    }
            }
            send(exchange, 200, "application/json", index);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serveProfile(HttpExchange exchange, RecordedRequest request) throws IOException {
        String name = request.param("profile");
        JSONObject profile = name == null ? null : loadProfiles(request).get(name);
        if (profile == null) {
            send(exchange, 404, null, null);
            return;
        }
        try {
            sendJson(exchange, new JSONObject().put("profile", profile));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void servePhoneCheck(HttpExchange exchange, RecordedRequest request) throws IOException {
        String key = request.param("profile");
        Map<String, JSONObject> profiles = loadProfiles(request);
        JSONArray found = new JSONArray();
        if (key != null) {
            if (profiles.containsKey(key)) {
                found.put(profiles.get(key));
            } else {
                for (JSONObject profile : profiles.values())
                    for (String phone : phonesOf(profile))
                        if (key.equals(sdkSha256(phone))) {
                            found.put(profile);
                            break;
                        }
            }
        }
        if (found.length() == 0) {
            send(exchange, 404, null, null);
            return;
        }
        try {
            sendJson(exchange, new JSONObject().put("profiles", found));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void servePhoneAddress2(HttpExchange exchange, RecordedRequest request) throws IOException {
        Map<String, JSONObject> profiles = loadProfiles(request);
        try {
            JSONArray query = new JSONObject(request.bodyText()).optJSONArray("query");
            JSONArray found = new JSONArray();
            for (int i = 0; query != null && i < query.length(); i++) {
                JSONObject asked = query.getJSONObject(i);
                JSONObject profile = profiles.get(asked.optString("name"));
                if (profile != null && profile.optLong("version") > asked.optLong("sync"))
                    found.put(profile);
            }
            sendJson(exchange, new JSONObject().put("version", maxVersion(profiles))
                    .put("bloomer", bloomerVersion()).put("profiles", found));
        } catch (JSONException e) {
            send(exchange, 400, null, null);
        }
    }

    /**
     * The Bloom filter of every listed number, in BloomerManager's format: m = 10 bits a number (at
     * least 64), k = 7; bit (h1 + i*h2) mod m for i < k, h1/h2 the first two big-endian unsigned
     * 32-bit words of SHA-256(number), bit j stored as bits[j/8] & (1 << j%8).
     */
    private void serveBloomer(HttpExchange exchange, RecordedRequest request) throws IOException {
        List<String> phones = new ArrayList<>();
        for (JSONObject profile : loadProfiles(request).values())
            phones.addAll(phonesOf(profile));
        int size = Math.max(64, phones.size() * 10);
        int hashes = 7;
        byte[] bits = new byte[(size + 7) / 8];
        for (String phone : phones) {
            byte[] d = digest(phone.getBytes(StandardCharsets.UTF_8));
            long h1 = word(d, 0), h2 = word(d, 4);
            for (int i = 0; i < hashes; i++) {
                int bit = (int) ((h1 + i * h2) % size);
                bits[bit >>> 3] |= (byte) (1 << (bit & 7));
            }
        }
        try {
            sendJson(exchange, new JSONObject().put("version", bloomerVersion()).put("size", size)
                    .put("hashes", hashes).put("bits", Base64.getEncoder().encodeToString(bits)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static long word(byte[] d, int offset) {
        return ((d[offset] & 0xFFL) << 24) | ((d[offset + 1] & 0xFFL) << 16) | ((d[offset + 2] & 0xFFL) << 8) | (d[offset + 3] & 0xFFL);
    }

    /**
     * The filter's version: the newest modification time of the profile files, so a file that
     * adds numbers always makes a newer filter (a removed file at worst leaves extra numbers in).
     */
    private long bloomerVersion() {
        long newest = 0;
        File[] files = new File(dataDir, "profiles").listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].getName().endsWith(".json"))
                newest = Math.max(newest, files[i].lastModified());
        return newest;
    }

    private void serveFile(HttpExchange exchange, File root, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        String type = path.endsWith(".zip") ? "application/zip" : URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /**
     * The profiles of data/profiles, by name (sorted), read anew. In the file text, ${host} becomes
     * the host:port the request was sent to and ${http_host} the same name with the plain HTTP
     * server's port (for zip:// URLs), since the data cannot know the ports chosen at start.
     */
    private Map<String, JSONObject> loadProfiles(RecordedRequest request) throws IOException {
        String host = request.host != null ? request.host : httpsHost();
        String httpHost = host.replaceFirst(":\\d+$", "") + ":" + httpPort();
        Map<String, JSONObject> profiles = new TreeMap<>();
        File[] files = new File(dataDir, "profiles").listFiles();
        if (files == null)
            return profiles;
        for (File file : files) {
            if (!file.getName().endsWith(".json"))
                continue;
            try (InputStream in = new FileInputStream(file)) {
                String text = new String(StubCertificate.readAll(in), StandardCharsets.UTF_8)
                        .replace("${host}", host).replace("${http_host}", httpHost);
                JSONObject profile = new JSONObject(text);
                String name = profile.optString("profile", null);
                if (name != null)
                    profiles.put(name, profile);
            } catch (JSONException e) {
                throw new IOException("bad profile file " + file, e);
            }
        }
        return profiles;
    }

    private Set<String> loadPreload() throws IOException {
        Set<String> names = new HashSet<>();
        File file = new File(dataDir, "preload.txt");
        if (file.isFile())
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                if (!line.trim().isEmpty())
                    names.add(line.trim());
        return names;
    }

    /** The numbers a profile lists: "phones" is an array of phone objects with a "phone" number. */
    static List<String> phonesOf(JSONObject profile) {
        List<String> phones = new ArrayList<>();
        JSONArray array = profile.optJSONArray("phones");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject phone = array.optJSONObject(i);
            if (phone != null && phone.optString("phone", null) != null)
                phones.add(phone.optString("phone"));
        }
        return phones;
    }

    private static long maxVersion(Map<String, JSONObject> profiles) {
        long max = 0;
        for (JSONObject profile : profiles.values())
            max = Math.max(max, profile.optLong("version"));
        return max;
    }

    /** SHA-256 as CompanyProfileManagerState.sha256String writes it: each byte in hex, unpadded. */
    static String sdkSha256(String input) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(input.getBytes()))
            sb.append(Integer.toHexString(b & 0xFF));
        return sb.toString();
    }

    private static String sha256Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(data))
            sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
