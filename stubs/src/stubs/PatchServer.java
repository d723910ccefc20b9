// Stand-in for the patch server and its file host, which can't be had here (see the class comment).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the patch server and its file host (the real ones can't be had here), JDK only,
 * on a free port of 127.0.0.1. Written from what the SDK sends and reads:
 * <ul>
 * <li>{@code POST /patch/v1.0/VERSION_CHECK}: build versions and the patch (null once the app has
 * the current patch version); HTTP 400 with {@code {"error":{code,message}}} for a request it
 * can't accept (90001 wrong format, 90103 another app id, 90104 an unknown build number).</li>
 * <li>{@code GET /files/patchData.json}: the patch data computed from the patch folder (or the
 * folder's own patchData.json, as a file host serves it), and {@code GET /files/<path>}: each file
 * of that folder.</li>
 * <li>{@code POST /patch/v1.0/REPORT}: keeps each report body; answers {@code {}}.</li>
 * </ul>
 */
public class PatchServer {
    private final File patchDir;
    private final String appId;
    private final String latestBuildVersion;
    private final int latestBuildNumber;
    private final String minBuildVersion;
    private final int minBuildNumber;
    private final int patchVersion;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public PatchServer(File patchDir, String appId, String latestBuildVersion, int latestBuildNumber,
                       String minBuildVersion, int minBuildNumber, int patchVersion) {
        this.patchDir = patchDir;
        this.appId = appId;
        this.latestBuildVersion = latestBuildVersion;
        this.latestBuildNumber = latestBuildNumber;
        this.minBuildVersion = minBuildVersion;
        this.minBuildNumber = minBuildNumber;
        this.patchVersion = patchVersion;
    }

    /** Starts the server and returns its base URL, e.g. {@code http://127.0.0.1:40123/}. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/patch/v1.0/VERSION_CHECK", this::versionCheck);
        server.createContext("/patch/v1.0/REPORT", this::report);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The report bodies received, oldest first. */
    public List<String> reports() {
        return reports;
    }

    private void versionCheck(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        String gameId = field(body, "market_game_id");
        String buildNumber = field(body, "curr_build_number");
        String currPatch = field(body, "curr_patch_version");
        if (!"POST".equals(exchange.getRequestMethod()) || buildNumber == null || !buildNumber.matches("-?\\d+")) {
            error(exchange, 90001, "Wrong request format");
        } else if (!appId.equals(gameId)) {
            error(exchange, 90103, "Unsupported app " + gameId);
        } else if (Integer.parseInt(buildNumber) > latestBuildNumber) {
            error(exchange, 90104, "Unregistered build number " + buildNumber);
        } else {
            int current = currPatch == null || !currPatch.matches("-?\\d+") ? 0 : Integer.parseInt(currPatch);
            String patch = current < patchVersion
                    ? "{\"patch_version\":" + patchVersion + ",\"resource_path\":" + quote(baseUrl() + "files/patchData.json") + "}"
                    : "null";
            send(exchange, 200, "{\"latest_build_version\":" + quote(latestBuildVersion)
                    + ",\"latest_build_number\":" + latestBuildNumber
                    + ",\"min_build_version\":" + quote(minBuildVersion)
                    + ",\"min_build_number\":" + minBuildNumber
                    + ",\"patch\":" + patch + "}");
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        reports.add(readBody(exchange));
        send(exchange, 200, "{}");
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        if (path.equals("patchData.json") && !new File(patchDir, path).isFile()) {
            send(exchange, 200, patchData());
            return;
        }
        File f = new File(patchDir, path);
        if (path.contains("..") || !f.isFile()) {
            send(exchange, 404, "{}");
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The patch data as PatchData reads it, computed from the folder on each request. */
    private String patchData() throws IOException {
        TreeMap<String, File> files = new TreeMap<>();
        list(patchDir, "", files);
        StringBuilder resources = new StringBuilder();
        long size = 0;
        for (String path : files.keySet()) {
            byte[] bytes = Files.readAllBytes(files.get(path).toPath());
            size += bytes.length;
            resources.append(resources.length() == 0 ? "" : ",")
                    .append("{\"resource_path\":").append(quote(path))
                    .append(",\"resource_size\":").append(bytes.length)
                    .append(",\"resource_hash\":").append(quote(md5(bytes))).append("}");
        }
        return "{\"patch_version\":" + patchVersion + ",\"count\":" + files.size() + ",\"size\":" + size
                + ",\"resources\":[" + resources + "]}";
    }

    private static void list(File dir, String prefix, TreeMap<String, File> out) {
        File[] children = dir.listFiles();
        for (File f : children == null ? new File[0] : children) {
            if (f.isDirectory()) {
                list(f, prefix + f.getName() + "/", out);
            } else {
                out.put(prefix + f.getName(), f);
            }
        }
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A top-level string or number field of a JSON object; null when absent or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find() || m.group(1).equals("null")) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream is = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, 400, "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message) + "}}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
