/*
 * STAND-IN for the catalogue back office (the API server that the app's Retrofit ApiService calls,
 * its OAuth sign-in and its file storage), which can't be had. It serves a small catalogue held as
 * data files (stubs/server/catalogue/*.json, stubs/server/files/*) on a loopback port, and does the
 * real work: rows changed since a date for diff, ids no longer held (or changed, so that diff's
 * rows replace them) for toRemove, its own clock for
 * time, the files themselves for downloads, and quotes that it stores and answers with an id.
 * It also stands in for the company's web form (webform): the form page shows the fields its query
 * carries; the form sent is kept, and answered with the success page, or the failure page when a
 * field is empty.
 * Sign-in accepts one login and password (LOGIN / PASSWORD below) and refuses others.
 *
 * Start (from the project folder; PORT 8765 and DATA_DIR stubs/server by default):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.8.5/gson-2.8.5.jar \
 *     stubs/java/com/talrerel/osmose/stubs/server/CatalogueServer.java [PORT [DATA_DIR]]
 * Tests start it in-process on a free port: new CatalogueServer(0, dir).start().
 */
package com.talrerel.osmose.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class CatalogueServer {

    public static final String LOGIN = "demo@talrerel.test";
    public static final String PASSWORD = "osmose";

    /** The catalogue tables the app syncs, by endpoint name (one per ApiType of a table). */
    public static final String[] ENDPOINTS = {
        "version", "accessories", "assembly_configurations", "assembly_links", "assembly_locations",
        "assembly_location_links", "assembly_themes", "assembly_theme_links", "catalogs",
        "category_captures_links", "collections", "comments", "companies", "documents",
        "dressing_configuration", "dressing_shade_links", "dynamic_field_links",
        "ecolix_configuration_matching", "ecolix_options", "furnitures", "furniture_variants",
        "furniture_variant_links", "homepages", "options", "option_item", "pois", "ppois",
        "price_configuration", "price_configuration_link", "product_sheet_fields", "server_captures",
        "shades", "structures", "tags", "tag_links", "themes", "theme_links", "trends", "zones",
        "zone_links", "categories"};

    private final File dataDir;
    private final File quotesDir;
    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();
    private final AtomicInteger quoteIds = new AtomicInteger(1000);
    /** Completed-download events received, by app id. */
    public final List<String> downloadEvents = new ArrayList<>();
    /** Requests received, as "METHOD path?query", oldest first. */
    public final List<String> requests = new ArrayList<>();
    /** Web forms received, as their fields, oldest first (under the requests' lock). */
    public final List<JsonObject> forms = new ArrayList<>();

    public CatalogueServer(final int port, final File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.quotesDir = Files.createTempDirectory("catalogue-quotes").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public CatalogueServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The stored quote of that id, as the form fields it was sent with, or null. */
    public JsonObject quote(final String id) throws IOException {
        final File f = new File(quotesDir, "quote-" + id + ".json");
        return f.exists() ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject() : null;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File data = new File(args.length > 1 ? args[1] : "stubs/server");
        final CatalogueServer s = new CatalogueServer(port, data).start();
        System.out.println("Catalogue stand-in on " + s.baseUrl() + " (data " + data.getAbsolutePath() + ")");
    }

    // ============================================================================================

    private void handle(final HttpExchange ex) throws IOException {
        synchronized (requests) { requests.add(ex.getRequestMethod() + " " + ex.getRequestURI()); }
        try {
            final String path = ex.getRequestURI().getPath();
            final Map<String, List<String>> params = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/files/")) {
                final File f = new File(new File(dataDir, "files"), path.substring(7));
                if (!f.isFile() || path.contains("..")) { send(ex, 404, "text/plain", "Not found"); return; }
                ex.getResponseHeaders().add("Content-Length", String.valueOf(f.length()));
                if ("HEAD".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(200, -1); ex.close(); return; }
                sendBytes(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (path.equals("/oauth/token")) {
                if (LOGIN.equals(first(params, "username")) && PASSWORD.equals(first(params, "password"))) {
                    final String token = UUID.randomUUID().toString();
                    synchronized (tokens) { tokens.add(token); }
                    final JsonObject o = new JsonObject();
                    o.addProperty("access_token", token);
                    o.addProperty("token_type", "bearer");
                    o.addProperty("expires_in", 3600);
                    o.addProperty("user", LOGIN);
                    send(ex, 200, "application/json", o.toString());
                } else {
                    send(ex, 401, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Bad credentials\"}");
                }
            } else if (path.equals("/webform") && "POST".equals(ex.getRequestMethod())) {
                final JsonObject form = new JsonObject();
                boolean filled = true;
                for (final Map.Entry<String, List<String>> e : params.entrySet()) {
                    form.addProperty(e.getKey(), e.getValue().get(0));
                    filled &= !e.getValue().get(0).trim().isEmpty();
                }
                synchronized (requests) { forms.add(form); }
                ex.getResponseHeaders().add("Location", base(ex) + (filled ? "webform/success" : "webform/failure"));
                send(ex, 303, "text/html", "");
            } else if (path.matches("/webform(/success|/failure)?")) {
                // The form, its fields filled with what the query carries; or the success or failure page
                final StringBuilder html = new StringBuilder("<html><body>");
                if (path.equals("/webform")) {
                    html.append("<form method=\"post\" action=\"/webform\">");
                    for (final Map.Entry<String, List<String>> e : params.entrySet()) {
                        html.append("<p>").append(escape(e.getKey())).append(" <input name=\"").append(escape(e.getKey()))
                            .append("\" value=\"").append(escape(e.getValue().get(0))).append("\"></p>");
                    }
                    html.append("<input type=\"submit\" value=\"Envoyer\"></form>");
                } else {
                    html.append(path.equals("/webform/success") ? "<p>Demande envoyée</p>" : "<p>Un champ est vide</p>");
                }
                send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
            } else if (path.startsWith("/cached/") && path.endsWith(".json")) {
                send(ex, 200, "application/json", withBase(ex, table(path.substring(8, path.length() - 5))).toString());
            } else if (path.startsWith("/api/")) {
                final String auth = ex.getRequestHeaders().getFirst("Authorization");
                final boolean signedIn;
                synchronized (tokens) { signedIn = auth != null && tokens.contains(auth.replaceFirst("(?i)^bearer ", "")); }
                if (!signedIn) {
                    send(ex, 401, "application/json", "{\"error\":\"invalid_token\",\"error_description\":\"Sign-in required\"}");
                    return;
                }
                api(ex, path.substring(5), params);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (final Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void api(final HttpExchange ex, final String path, final Map<String, List<String>> params) throws IOException {
        final String[] parts = path.split("/");
        if (path.equals("cart_connector")) {
            // A quote: stored with a new id, which comes back in the "result" header.
            final String id = String.valueOf(quoteIds.incrementAndGet());
            final JsonObject quote = new JsonObject();
            for (final Map.Entry<String, List<String>> e : params.entrySet()) quote.addProperty(e.getKey(), e.getValue().get(0));
            Files.write(new File(quotesDir, "quote-" + id + ".json").toPath(), quote.toString().getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().add("result", id);
            send(ex, 201, "application/json", "{}");
            return;
        }
        if (first(params, "app_id") == null) {
            send(ex, 400, "application/json", "{\"error\":\"app_id missing\"}");
            return;
        }
        if (path.equals("time")) {
            send(ex, 200, "application/json", "{\"date\":" + now() + "}");
        } else if (path.equals("security/download_complete")) {
            synchronized (downloadEvents) { downloadEvents.add(first(params, "app_id")); }
            send(ex, 200, "application/json", "{}");
        } else if (path.equals("jsons")) {
            final JsonArray list = new JsonArray();
            for (final String endpoint : ENDPOINTS) {
                final JsonObject o = new JsonObject();
                o.addProperty("endpoint", endpoint);
                o.addProperty("file_url", base(ex) + "cached/" + endpoint + ".json");
                list.add(o);
            }
            send(ex, 200, "application/json", list.toString());
        } else if (parts.length == 1) {
            send(ex, 200, "application/json", withBase(ex, table(parts[0])).toString());
        } else if (parts.length == 2 && parts[1].equals("diff")) {
            // Rows changed strictly after last_refresh (seconds).
            final long since = Long.parseLong(first(params, "last_refresh"));
            final JsonArray changed = new JsonArray();
            for (final JsonElement row : rows(parts[0])) {
                if (updatedAt(row, parts[0]) > since) changed.add(row);
            }
            send(ex, 200, "application/json", withBase(ex, changed).toString());
        } else if (parts.length == 2 && parts[1].equals("to_remove")) {
            // Of the ids the app holds, those the server no longer holds, and those changed since
            // last_refresh (diff sends them again).
            final long since = Long.parseLong(first(params, "last_refresh"));
            final Set<Long> held = new HashSet<>();
            for (final JsonElement row : rows(parts[0])) {
                if (updatedAt(row, parts[0]) <= since) held.add(row.getAsJsonObject().get("id").getAsLong());
            }
            final JsonArray removed = new JsonArray();
            final List<String> ids = params.containsKey("ids[]") ? params.get("ids[]") : params.getOrDefault("ids", new ArrayList<>());
            for (final String id : ids) {
                if (!id.isEmpty() && !held.contains(Long.parseLong(id))) removed.add(Long.parseLong(id));
            }
            final JsonObject o = new JsonObject();
            o.add("ids", removed);
            send(ex, 200, "application/json", o.toString());
        } else {
            send(ex, 404, "application/json", "{\"error\":\"unknown path\"}");
        }
    }

    /** Server clock, in seconds (the unit of the app's refresh dates). */
    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private JsonElement table(final String endpoint) throws IOException {
        final File f = new File(new File(dataDir, "catalogue"), endpoint + ".json");
        if (!f.isFile()) return new JsonArray();
        return new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private JsonArray rows(final String endpoint) throws IOException {
        final JsonElement t = table(endpoint);
        final JsonArray a = new JsonArray();
        if (t.isJsonArray()) a.addAll(t.getAsJsonArray());
        else a.add(t);
        return a;
    }

    /** A row's own updated_at, or else the time its data file last changed. */
    private long updatedAt(final JsonElement row, final String endpoint) {
        final JsonObject o = row.getAsJsonObject();
        if (o.has("updated_at")) return o.get("updated_at").getAsLong();
        return new File(new File(dataDir, "catalogue"), endpoint + ".json").lastModified() / 1000L;
    }

    /** Data files write file addresses as {base}/files/NAME: the base is this server's. */
    private static JsonElement withBase(final HttpExchange ex, final JsonElement e) {
        return new JsonParser().parse(e.toString().replace("{base}/", base(ex)));
    }

    private static String base(final HttpExchange ex) {
        final String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
    }

    private static String first(final Map<String, List<String>> params, final String key) {
        final List<String> v = params.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Map<String, List<String>> parse(final String query) {
        final Map<String, List<String>> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (final String pair : query.split("&")) {
            final int i = pair.indexOf('=');
            final String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            final String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(final HttpExchange ex, final int code, final String type, final String body) throws IOException {
        sendBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(final HttpExchange ex, final int code, final String type, final byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        ex.close();
    }
}
