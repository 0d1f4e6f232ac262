// Stand-in for the app's admin server, which can't be had here. Run with the JDK alone:
//   java stubs/AdminServer.java [host] [port] [folder]   (defaults: 127.0.0.2 8089 stubs/data)
// GET /api/config answers the folder's config.json; other GETs serve the folder's files (playlists,
// streams, logos, the preloader image) or 404; each POST to /api/heartbeat prints its body.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdminServer {

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.2";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        Path root = Path.of(args.length > 2 ? args[2] : "stubs/data").toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/heartbeat", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("heartbeat: " + body);
            send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.createContext("/api/config", exchange -> serveFile(exchange, root, "config.json"));
        server.createContext("/", exchange ->
                serveFile(exchange, root, exchange.getRequestURI().getPath().substring(1)));
        server.start();
        System.out.println("Admin server stand-in on http://" + host + ":" + port + ", serving " + root);
    }

    private static void serveFile(HttpExchange exchange, Path root, String name) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, Files.readAllBytes(file), type != null ? type : "application/octet-stream");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
