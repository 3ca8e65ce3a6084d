// Stands in for the app's backend: a JDK HTTP server answering /api/<endpoint> (POST, or GET for pages) and GET /files/<name> on 127.0.0.1.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class LocalServer {
    /** The endpoint groups, registered in this order; a new group is added here. */
    private static Api[] groups() {
        return new Api[] { new CoreApi(), new AccountApi(), new HomeApi(), new CourseApi(), new WordApi(), new CardApi(),
                new SocialApi(), new PhotoApi(), new PayApi(), new AlbumApi(), new CommunityApi() };
    }

    public final State state;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println("chat server certificate: " + ChatServer.start());
        LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) with every group registered. */
    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    private LocalServer(int port) throws IOException {
        state = new State();
        for (Api group : groups()) group.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state.filesBase = "http://127.0.0.1:" + port() + "/files/";
        http.createContext("/api/", this::api);
        http.createContext("/files/", this::file);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    public void handle(String endpoint, Handler handler) {
        if (handlers.put(endpoint, handler) != null) throw new IllegalStateException("endpoint twice: " + endpoint);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Stream<Path> files = Files.walk(state.filesDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
            Handler h = handlers.get(endpoint);
            if (h == null) {
                send(ex, 404, Reply.fail(404, "no such endpoint: " + endpoint));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Reply reply;
            synchronized (state) {
                Req req = Req.parse(endpoint, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body, state);
                reply = h.handle(req, state);
            }
            send(ex, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, Reply.fail(500, String.valueOf(e)));
        }
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        // lesson audio comes under a user's key: /files/<key>/<name>
        String key = name.contains("/") ? name.substring(0, name.indexOf('/')) : null;
        name = name.substring(name.indexOf('/') + 1);
        Path p = state.filesDir.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || !p.startsWith(state.filesDir) || !Files.isRegularFile(p)) {
            send(ex, 404, Reply.fail(404, "no such file: " + name));
            return;
        }
        boolean may;
        synchronized (state) {
            may = CourseApi.mayServe(state, key, name);
        }
        if (!may) {
            send(ex, 403, Reply.fail(403, CourseApi.REFUSED));
            return;
        }
        byte[] bytes = Files.readAllBytes(p);
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int status, Reply reply) throws IOException {
        byte[] bytes = (reply.rawBody != null ? reply.rawBody : reply.toJson()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.rawBody != null ? reply.rawType : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
