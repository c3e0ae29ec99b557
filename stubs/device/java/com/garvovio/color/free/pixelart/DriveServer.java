/*
 * Answers a subset of Drive v3 over loopback HTTP and accepts any Bearer token, keeping each
 * token's files in its own folder; a request carrying a known upload_id skips the Authorization
 * check. Listing ignores q, orderBy and fields, so each file comes back with all its stored
 * metadata, sorted by name and then id, where the real service returns only the requested or
 * default fields.
 */
package com.garvovio.color.free.pixelart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the Google Drive REST service (v3) that AndroidDrive reaches through the Drive client library: an
 * HTTP server on 127.0.0.1 answering the calls that client makes. List files (paged, by space), resumable create and
 * update uploads (gzip initiation bodies, PATCH also as POST + X-HTTP-Method-Override), media download
 * ({@code download/drive/v3/files/ID?alt=media}) and delete. Each access token (the Bearer header) has its own
 * files, kept in a folder: {@code <dir>/<token>/<id>} holds the bytes and {@code <id>.json} the metadata.
 */
public class DriveServer {
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    private final HttpServer server;
    private final Path dir;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    /** A resumable upload in progress: the file it makes (id null) or changes, and the bytes so far. */
    private static class Upload {
        String token, id;
        JsonObject meta;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private DriveServer(Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the files kept under dir (a new temporary folder if null) on a free port. */
    public static DriveServer start(String dir) {
        try {
            return new DriveServer(dir != null ? Paths.get(dir) : Files.createTempDirectory("drive"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The root URL for Drive.Builder.setRootUrl. */
    public String root() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    /** The metadata of token's files, ordered by name. */
    public synchronized List<JsonObject> list(String token) throws IOException {
        List<JsonObject> files = new ArrayList<>();
        Path folder = folder(token);
        if (!Files.isDirectory(folder)) return files;
        try (Stream<Path> s = Files.list(folder)) {
            for (Path p : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".json"))::iterator)
                files.add(JsonParser.parseString(Files.readString(p)).getAsJsonObject());
        }
        files.sort(Comparator.comparing((JsonObject f) -> f.get("name").getAsString()).thenComparing(f -> f.get("id").getAsString()));
        return files;
    }

    /** The bytes of token's file id, or null. */
    public synchronized byte[] content(String token, String id) throws IOException {
        Path p = folder(token).resolve(id);
        return Files.isRegularFile(p) && !id.endsWith(".json") ? Files.readAllBytes(p) : null;
    }

    private Path folder(String token) { return dir.resolve(URLEncoder.encode(token, StandardCharsets.UTF_8)); }

    private synchronized JsonObject save(String token, String id, JsonObject meta, byte[] bytes) throws IOException {
        Path folder = Files.createDirectories(folder(token));
        Files.write(folder.resolve(id), bytes);
        Files.writeString(folder.resolve(id + ".json"), meta.toString());
        return meta;
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
            String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String auth = x.getRequestHeaders().getFirst("Authorization");
            Upload up = q.containsKey("upload_id") ? uploads.get(q.get("upload_id")) : null;
            if (up == null && (auth == null || !auth.startsWith("Bearer "))) { error(x, 401, "Login Required."); return; }
            String token = up != null ? up.token : auth.substring(7);
            String id = path.replaceFirst("^/(upload/|download/)?drive/v3/files/?", "");
            if (q.containsKey("upload_id")) {
                if (up == null) error(x, 404, "No upload session.");
                else chunk(x, up);
            } else if (path.matches("/drive/v3/files/?") && method.equals("GET")) {
                listPage(x, token, q);
            } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(q.get("uploadType"))
                    && (method.equals("POST") && id.isEmpty() || method.equals("PATCH") && !id.isEmpty())) {
                begin(x, token, id.isEmpty() ? null : id);
            } else if (path.startsWith("/download/drive/v3/files/") && method.equals("GET") && "media".equals(q.get("alt"))) {
                byte[] b = content(token, id);
                if (b == null) error(x, 404, "File not found: " + id + ".");
                else send(x, 200, "application/octet-stream", b);
            } else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
                if (content(token, id) == null) { error(x, 404, "File not found: " + id + "."); return; }
                synchronized (this) {
                    Files.delete(folder(token).resolve(id));
                    Files.delete(folder(token).resolve(id + ".json"));
                }
                x.sendResponseHeaders(204, -1);
            } else {
                error(x, 404, "Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            throw e;
        }
    }

    /** D1: one page of the files in the asked spaces (default drive), pageSize (default 100) from pageToken. */
    private void listPage(HttpExchange x, String token, Map<String, String> q) throws IOException {
        // Any spaces value that names appDataFolder yields only appData files, so asking for
        // drive,appDataFolder together leaves out the drive files the real service would also
        // list.
        boolean appData = q.getOrDefault("spaces", "drive").contains("appDataFolder");
        List<JsonObject> files = new ArrayList<>();
        for (JsonObject f : list(token))
            if (f.getAsJsonArray("parents").toString().contains("\"appDataFolder\"") == appData) files.add(f);
        // pageToken here is a plain index into the sorted list, not an opaque token: pageSize 100
        // over 250 files gives tokens 100 and 200, and files added between calls shift later
        // pages.
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0")), size = Integer.parseInt(q.getOrDefault("pageSize", "100"));
        JsonObject page = new JsonObject();
        page.addProperty("kind", "drive#fileList");
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(files.size(), from + size); i++) a.add(files.get(i));
        page.add("files", a);
        if (from + size < files.size()) page.addProperty("nextPageToken", String.valueOf(from + size));
        send(x, 200, "application/json; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** D5/D6 step 1: takes the metadata (maybe gzipped) and answers the session URL in Location. */
    private void begin(HttpExchange x, String token, String id) throws IOException {
        if (id != null && content(token, id) == null) { error(x, 404, "File not found: " + id + "."); return; }
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Upload up = new Upload();
        up.token = token;
        up.id = id;
        up.meta = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String session = UUID.randomUUID().toString();
        uploads.put(session, up);
        x.getResponseHeaders().set("Location", root() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
        x.sendResponseHeaders(200, -1);
    }

    /** D5/D6 step 2: a PUT of bytes a-b of n; 308 with the Range held until all n arrived, then the File. */
    private void chunk(HttpExchange x, Upload up) throws IOException {
        byte[] b = x.getRequestBody().readAllBytes();
        String range = x.getRequestHeaders().getFirst("Content-Range");
        Matcher m = RANGE.matcher(range == null ? "bytes */" + b.length : range);
        if (!m.matches() || m.group(1) != null && Long.parseLong(m.group(1)) != up.bytes.size()) { error(x, 400, "Bad Content-Range: " + range); return; }
        up.bytes.write(b);
        int have = up.bytes.size();
        if (m.group(3).equals("*") || have < Long.parseLong(m.group(3))) {
            if (have > 0) x.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
            x.sendResponseHeaders(308, -1);
            return;
        }
        JsonObject meta;
        if (up.id == null) {
            meta = up.meta;
            meta.addProperty("kind", "drive#file");
            meta.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            if (!meta.has("name")) meta.addProperty("name", "Untitled");
            if (!meta.has("starred")) meta.addProperty("starred", false);
            // New files without parents get the literal alias root, where the real service stores
            // the actual folder id.
            if (!meta.has("parents")) meta.add("parents", JsonParser.parseString("[\"root\"]"));
        } else {
            meta = list(up.token).stream().filter(f -> f.get("id").getAsString().equals(up.id)).findFirst().orElse(null);
            if (meta == null) { error(x, 404, "File not found: " + up.id + "."); return; }
            // Parents in an update body are dropped silently, while the real service refuses them
            // and wants addParents or removeParents instead.
            for (Map.Entry<String, JsonElement> e : up.meta.entrySet()) if (!e.getKey().equals("parents")) meta.add(e.getKey(), e.getValue());
        }
        uploads.values().remove(up);
        save(up.token, meta.get("id").getAsString(), meta, up.bytes.toByteArray());
        send(x, 200, "application/json; charset=UTF-8", meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void error(HttpExchange x, int code, String message) throws IOException {
        // Error bodies carry only code and message, without the errors list the real service adds.
        String json = "{\"error\":{\"code\":" + code + ",\"message\":" + new JsonPrimitive(message) + "}}";
        send(x, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
