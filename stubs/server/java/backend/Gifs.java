// Stand-in for the GIF search server that the served Giphy SDK (com.giphy.sdk:core, GPHApiClient) calls
// at its own fixed address (test/run helper, not app code). That server can't be had here, so this part of
// the backend stand-in answers the SDK's calls for trending, search and a GIF by id from the catalog
// stubs/server/data/gifs.csv, and serves the GIF files beside it (gifs/<id>.gif, plain one-shape images).
// The SDK reaches it through the JVM's standard proxy settings: a small HTTPS proxy here accepts CONNECT
// for the SDK's host on port 443 only and tunnels it to the backend's HTTPS port, whose certificate also
// names that host (Backend.start sets https.proxyHost / https.proxyPort).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

final class Gifs {
    /** The host that the SDK sends every request to (its Constants.SERVER_URL). */
    static final String SDK_HOST = "api.giphy.com";
    /** The SDK's page size when a call names none (or a limit below 1). */
    private static final int DEFAULT_LIMIT = 25;

    private final Backend server;
    private final ServerSocket proxy;
    private final ExecutorService pool;
    private final AtomicLong responses = new AtomicLong();

    Gifs(Backend server, ExecutorService pool) throws IOException {
        this.server = server;
        this.pool = pool;
        proxy = new ServerSocket(0, 50, InetAddress.getByName(Backend.HOST));
        Thread t = new Thread(this::acceptLoop, "gif-proxy");
        t.setDaemon(true);
        t.start();
    }

    int proxyPort() { return proxy.getLocalPort(); }

    void stop() {
        try { proxy.close(); } catch (IOException ignored) { }
    }

    /** True for the paths answered here: the SDK's /v1/gifs/... calls and the GIF files /media/<id>/... . */
    static boolean owns(String path) {
        return path.startsWith("/v1/gifs") || path.startsWith("/media/");
    }

    void handle(HttpExchange ex, Backend.Req r) throws IOException {
        String[] s = r.path.replaceAll("^/+", "").split("/");
        if (s[0].equals("media")) {
            // /media/<id>/giphy.gif, and /media/<id>/giphy_s.gif its still: the first (and only) frame
            String[] g = s.length == 3 && (s[2].equals("giphy.gif") || s[2].equals("giphy_s.gif")) ? gif(s[1]) : null;
            File f = g == null ? null : file(g[0]);
            if (f == null || !f.exists()) { Backend.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
            Backend.send(ex, 200, "image/gif", Files.readAllBytes(f.toPath()));
            return;
        }
        if (s.length == 3 && s[2].equals("trending")) {
            answer(ex, 200, page(catalog(), r));
        } else if (s.length == 3 && s[2].equals("search")) {
            List<String> words = new ArrayList<>();
            for (String w : r.p("q", "").toLowerCase(Locale.ROOT).split("\\s+")) if (!w.isEmpty()) words.add(w);
            List<String[]> found = new ArrayList<>();
            for (String[] g : catalog()) {
                String text = (g[1] + " " + g[2]).toLowerCase(Locale.ROOT);
                boolean all = !words.isEmpty();
                for (String w : words) all &= text.contains(w);
                if (all) found.add(g);
            }
            answer(ex, 200, page(found, r));
        } else if (s.length == 3) {
            String[] g = gif(s[2]);
            if (g == null) answer(ex, 404, map("meta", meta(404, "Not Found")));
            else answer(ex, 200, map("data", media(g), "meta", meta(200, "OK")));
        } else {
            answer(ex, 404, map("meta", meta(404, "Not Found")));
        }
    }

    /** One page of a list answer: offset and limit as the SDK sends them. */
    private Map<String, Object> page(List<String[]> all, Backend.Req r) {
        int offset = Math.max(0, num(r.p("offset"), 0)), limit = num(r.p("limit"), 0);
        if (limit < 1) limit = DEFAULT_LIMIT;
        List<Object> data = new ArrayList<>();
        for (int k = offset; k < all.size() && data.size() < limit; k++) data.add(media(all.get(k)));
        return map("data", data, "pagination", map("total_count", all.size(), "count", data.size(), "offset", offset),
                "meta", meta(200, "OK"));
    }

    /** A GIF in the shape of the SDK's Media: id, title, and images.downsized / downsized_still with url, width, height. */
    private Map<String, Object> media(String[] g) {
        String base = server.url() + "/media/" + g[0] + "/";
        long size = file(g[0]).length();
        Map<String, Object> images = new LinkedHashMap<>();
        images.put("downsized", map("url", base + "giphy.gif", "width", g[3], "height", g[4], "size", String.valueOf(size)));
        images.put("downsized_still", map("url", base + "giphy_s.gif", "width", g[3], "height", g[4], "size", String.valueOf(size)));
        return map("type", "gif", "id", g[0], "slug", g[0], "title", g[1], "images", images);
    }

    private Map<String, Object> meta(int status, String msg) {
        return map("status", status, "msg", msg, "response_id", "gif-" + responses.incrementAndGet());
    }

    private static void answer(HttpExchange ex, int code, Object body) throws IOException {
        Backend.send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The catalog's rows, in file order: id, title, tags, width, height. */
    private List<String[]> catalog() throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Backend.lines(server.catalog("gifs.csv"))) {
            if (l.isBlank() || l.startsWith("#")) continue;
            String[] f = l.split(",", -1);
            for (int k = 0; k < f.length; k++) f[k] = f[k].trim();
            if (f.length >= 5) out.add(f);
        }
        return out;
    }

    private String[] gif(String id) throws IOException {
        for (String[] g : catalog()) if (g[0].equals(id)) return g;
        return null;
    }

    private File file(String id) {
        return server.catalog("gifs/" + id + ".gif");
    }

    private static int num(String v, int def) {
        try { return v == null ? def : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    // ---- the proxy: CONNECT api.giphy.com:443 is tunnelled to the backend's HTTPS port; anything else is refused

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket c = proxy.accept();
                pool.execute(() -> tunnel(c));
            } catch (IOException e) {
                if (!proxy.isClosed()) e.printStackTrace();
            } catch (RuntimeException e) {
                return;   // the pool was shut down
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String first = null;
            for (String line; !(line = headerLine(in)).isEmpty(); ) if (first == null) first = line;
            String[] req = first == null ? new String[0] : first.split(" ");
            if (req.length < 2 || !req[0].equals("CONNECT") || !req[1].equalsIgnoreCase(SDK_HOST + ":443")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket s = new Socket(Backend.HOST, server.port())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                pool.execute(() -> pipe(s, c));
                pipe(c, s);
            }
        } catch (IOException ignored) {
            // the client or the server closed the connection
        }
    }

    /** Copies from one socket to the other until the first ends, then ends the other's output. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed first
        }
    }

    private static String headerLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.US_ASCII);
    }
}
