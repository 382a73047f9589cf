// Stand-in for the account's media server, which can't be had here: a small working replacement
// written from PlayerActivity's calls, JDK only. Run:
//   java stubs/server/MediaServer.java --port 8080 --token demo --media stubs/server/media [--direct]
// It serves the media folder's files as the library and the items of its catalogo.json, relays the
// channels of its channels.m3u, keeps playback sessions and logs presence. ?transcode=1 stands in
// for the transcoder: it sends the same bytes labelled video/mp4.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class MediaServer {
    /** One request as it came, kept for a run inside a test. */
    public record Request(String method, String target, Headers headers, String body, int status) {}

    private static final Pattern IDEMPOTENCY_KEY = Pattern.compile("\"idempotencyKey\"\\s*:\\s*\"([^\"]+)\"");
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final String token;
    private final Path media;
    private final boolean direct;
    private final Map<String, String> sessionByKey = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sessionEnded = new ConcurrentHashMap<>();

    public MediaServer(int port, String token, Path media, boolean direct) throws IOException {
        this.token = token; this.media = media; this.direct = direct;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        // A relayed channel is fetched from this same server, so requests need threads of their own.
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task); thread.setDaemon(true); return thread;
        }));
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = 8080; String token = "demo"; Path media = Paths.get("stubs/server/media"); boolean direct = false;
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "--port": port = Integer.parseInt(args[++index]); break;
                case "--token": token = args[++index]; break;
                case "--media": media = Paths.get(args[++index]); break;
                case "--direct": direct = true; break;
                default: throw new IllegalArgumentException("Opción desconocida: " + args[index]);
            }
        }
        MediaServer server = new MediaServer(port, token, media, direct);
        System.out.println("Servidor de pruebas en http://127.0.0.1:" + server.port() + " (medios: " + media + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = exchange.getRequestHeaders();
        int status;
        try {
            status = route(exchange, path, query == null ? "" : query, body);
        } catch (IOException error) {
            status = message(exchange, 502, "Error del servidor: " + error.getMessage());
        } finally {
            exchange.close();
        }
        String target = path + (query == null ? "" : "?" + query);
        StringBuilder line = new StringBuilder(exchange.getRequestMethod()).append(' ').append(target).append(' ').append(status);
        if (path.startsWith("/api/")) {
            for (String name : new String[]{"Authorization", "X-App-Install", "X-Client-Session"})
                if (headers.containsKey(name)) line.append(' ').append(name);
        }
        if (path.startsWith("/provider/"))
            line.append(headers.containsKey("Authorization") ? " con Authorization" : " sin Authorization");
        if (!body.isEmpty()) line.append(' ').append(body);
        System.out.println(line);
        requests.add(new Request(exchange.getRequestMethod(), target, headers, body, status));
    }

    private int route(HttpExchange exchange, String path, String query, String body) throws IOException {
        String[] parts = path.split("/");
        boolean transcode = ("&" + query + "&").contains("&transcode=1&");
        if (path.startsWith("/provider/") && parts.length == 3) return sendFile(exchange, media.resolve(parts[2]), false);
        if (!path.startsWith("/api/")) return message(exchange, 404, "No encontrado.");
        String install = exchange.getRequestHeaders().getFirst("X-App-Install");
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")) || install == null || install.isEmpty())
            return message(exchange, 401, "No autorizado.");
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && parts.length == 4 && "media".equals(parts[2])) {
            String item = catalogueItem(parts[3]);
            return item == null ? message(exchange, 404, "Contenido no encontrado.") : send(exchange, 200, "application/json", item);
        }
        if ("GET".equals(method) && parts.length == 5 && "media".equals(parts[2])) {
            if (!"stream".equals(parts[4])) return sendFile(exchange, media.resolve(parts[4]), false);
            try (Stream<Path> files = Files.list(media)) {
                Path file = files.filter(item -> item.getFileName().toString().matches(Pattern.quote(parts[3]) + "\\.[^.]+"))
                        .findFirst().orElse(null);
                return file == null ? message(exchange, 404, "Contenido no encontrado.")
                        : sendFile(exchange, file, transcode);
            }
        }
        if (parts.length == 5 && "m3u".equals(parts[2])) {
            String channel = channelUrl(exchange, parts[3]);
            if (channel == null) return message(exchange, 404, "Canal no encontrado.");
            if ("GET".equals(method) && "stream".equals(parts[4])) return relay(exchange, channel, transcode);
            if ("POST".equals(method) && "playback".equals(parts[4])) {
                Matcher key = IDEMPOTENCY_KEY.matcher(body);
                if (!key.find()) return message(exchange, 400, "Falta idempotencyKey.");
                String sessionId = sessionByKey.computeIfAbsent(key.group(1), unused -> UUID.randomUUID().toString());
                sessionEnded.putIfAbsent(sessionId, false);
                String streamUrl = direct ? channel : "/api/m3u/" + parts[3] + "/stream";
                return send(exchange, 200, "application/json", json("sessionId", sessionId, "streamUrl", streamUrl));
            }
        }
        if ("POST".equals(method) && parts.length == 5 && "playback-sessions".equals(parts[2])
                && List.of("started", "heartbeat", "error", "end").contains(parts[4])) {
            Boolean ended = sessionEnded.get(parts[3]);
            if (ended == null) return message(exchange, 404, "Sesión no encontrada.");
            if (ended) return message(exchange, 409, "La sesión ya terminó.");
            if ("end".equals(parts[4]) || "error".equals(parts[4])) sessionEnded.put(parts[3], true);
            return send(exchange, 204, null, (byte[]) null);
        }
        if ("PUT".equals(method) && parts.length == 4 && "presence".equals(parts[2])) return send(exchange, 204, null, (byte[]) null);
        return message(exchange, 404, "No encontrado.");
    }

    /**
     * The item of catalogo.json (a JSON array of objects, each with "id" as its first member) whose
     * id is {id}, as its JSON text; null when there is none.
     */
    private String catalogueItem(String id) throws IOException {
        Path file = media.resolve("catalogo.json");
        if (!Files.exists(file)) return null;
        String json = Files.readString(file, StandardCharsets.UTF_8);
        boolean quoted = false;
        for (int index = 0, depth = 0, start = 0; index < json.length(); index++) {
            char next = json.charAt(index);
            if (quoted) { if (next == '\\') index++; else if (next == '"') quoted = false; }
            else if (next == '"') quoted = true;
            else if (next == '{' || next == '[') { if (depth++ == 1) start = index; }
            else if ((next == '}' || next == ']') && --depth == 1) {
                String item = json.substring(start, index + 1);
                if (item.matches("(?s)\\{\\s*\"id\"\\s*:\\s*" + Pattern.quote(id) + "\\s*[,}].*")) return item;
            }
        }
        return null;
    }

    /** The URL of channel {id} (its position in channels.m3u, from 1), made absolute on this server. */
    private String channelUrl(HttpExchange exchange, String id) throws IOException {
        if (!id.matches("[1-9][0-9]*") || !Files.exists(media.resolve("channels.m3u"))) return null;
        List<String> urls = new ArrayList<>();
        for (String line : Files.readAllLines(media.resolve("channels.m3u"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) urls.add(line.trim());
        int index = Integer.parseInt(id) - 1;
        if (index >= urls.size()) return null;
        String url = urls.get(index);
        return url.startsWith("/") ? "http://" + exchange.getRequestHeaders().getFirst("Host") + url : url;
    }

    private int relay(HttpExchange exchange, String url, boolean transcode) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return message(exchange, 502, "El proveedor respondió " + status + ".");
            try (InputStream input = connection.getInputStream()) {
                return send(exchange, 200, transcode ? "video/mp4" : connection.getContentType(), input.readAllBytes());
            }
        } finally {
            connection.disconnect();
        }
    }

    private int sendFile(HttpExchange exchange, Path file, boolean transcode) throws IOException {
        if (!Files.isRegularFile(file)) return message(exchange, 404, "Archivo no encontrado.");
        String name = file.getFileName().toString();
        String type = transcode ? "video/mp4" : contentType(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static String contentType(String extension) {
        switch (extension) {
            case "mp4": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "ts": return "video/mp2t";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "avi": return "video/x-msvideo";
            case "srt": return "application/x-subrip";
            case "vtt": return "text/vtt";
            default: return "application/octet-stream";
        }
    }

    private static int send(HttpExchange exchange, int status, String type, String body) throws IOException {
        return send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int message(HttpExchange exchange, int status, String text) throws IOException {
        return send(exchange, status, "application/json", json("message", text));
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            } catch (IOException ignored) {
                // The player reads only what it needs to recognise a stream, then hangs up.
            }
        }
        return status;
    }

    /** A JSON object of string members, given as name, value, name, value... */
    private static String json(String... members) {
        StringBuilder json = new StringBuilder("{");
        for (int index = 0; index < members.length; index += 2) {
            json.append(index == 0 ? "\"" : ", \"").append(members[index]).append("\": \"")
                    .append(members[index + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }
}
