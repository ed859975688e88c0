// Stand-in for the shop database update server (JSON-RPC 2.0 "hasupdate" at /service/hasupdate2,
// and the database download it points to); not the real server's code.
package updateserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one SQLite file with its timestamp. "hasupdate" with params {"timestamp": N} answers
 * {"url": <the file's url>, "timestamp": T} when N is older than T, else {"url": "", "timestamp": T}.
 * The url names the host the request came by (Host header), else updates.example, and this port.
 * Without the file, "hasupdate" answers a JSON-RPC error.
 */
public class UpdateServer {

    private static final String DEFAULT_HOST = "updates.example";

    private final File db;
    private final long timestamp;
    private final String filePath;
    private final HttpServer server;
    private final ExecutorService executor;
    private final ObjectMapper mapper = new ObjectMapper();

    private UpdateServer(File db, int port, long timestamp) throws IOException {
        this.db = db;
        this.timestamp = timestamp;
        this.filePath = "/files/" + db.getName();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/service/hasupdate2", this::handleRpc);
        server.createContext(filePath, this::handleFile);
        // Handlers run on their own threads: the app opens the file's url twice, leaving the
        // first response unread.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "update-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts serving db on port (0 picks a free one) with the given timestamp.
     */
    public static UpdateServer start(File db, int port, long timestamp) throws IOException {
        return new UpdateServer(db, port, timestamp);
    }

    /**
     * Starts serving db on port, with the file's modification time as its timestamp.
     */
    public static UpdateServer start(File db, int port) throws IOException {
        return new UpdateServer(db, port, db.lastModified());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handleRpc(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, new byte[0], "text/plain");
            return;
        }
        JsonNode request = mapper.readTree(exchange.getRequestBody());

        ObjectNode response = mapper.createObjectNode();
        response.put("jsonrpc", "2.0");
        response.set("id", request.get("id"));
        String method = request.path("method").asText();
        if ("hasupdate".equals(method) && db.isFile()) {
            long clientTimestamp = request.path("params").path("timestamp").asLong(0);
            ObjectNode result = response.putObject("result");
            result.put("url", clientTimestamp < timestamp ? fileUrl(exchange) : "");
            result.put("timestamp", timestamp);
        } else {
            ObjectNode error = response.putObject("error");
            // hasupdate without its database file is the server's own failure
            error.put("code", "hasupdate".equals(method) ? -32603 : -32601);
            error.put("message", ("hasupdate".equals(method) ? "Database not available: " : "Method not found: ") + method);
        }
        send(exchange, 200, mapper.writeValueAsBytes(response), "application/json");
    }

    private String fileUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = DEFAULT_HOST + (getPort() == 80 ? "" : ":" + getPort());
        }
        return "http://" + host + filePath;
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !filePath.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, db.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(db.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Arguments: file [port (80)] [timestamp (the file's modification time)].
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer file [port] [timestamp]");
            System.exit(2);
        }
        File db = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        long timestamp = args.length > 2 ? Long.parseLong(args[2]) : db.lastModified();
        UpdateServer server = start(db, port, timestamp);
        System.out.println("Serving " + db + " (timestamp " + timestamp + ") on port " + server.getPort());
    }
}
