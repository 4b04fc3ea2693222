/*
 * Stand-in backend (for running and testing on this machine): a stand-in for the HTTPS APIs that
 * the SDK (https://api.milatro.com) and the app (its *.example hosts) call. One HTTPS server on
 * loopback serves all those names (the hosts file maps them to 127.0.0.1); each path gets its own
 * handler through route(path, handler), and unknown paths answer 404 with a JSON body.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ApiServer {

    public static final int DEFAULT_PORT = 443;

    private final int requestedPort;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** Port from backend.apiPort. */
    public ApiServer() {
        this(Integer.getInteger("backend.apiPort", DEFAULT_PORT));
    }

    /** port 0 picks a free port (see getPort). */
    public ApiServer(int port) {
        this.requestedPort = port;
    }

    /** Sets (or replaces) the handler of one path, such as "/v1/calltracelog". */
    public void route(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", this::dispatch);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        SignalServer.log("HTTPS stand-in listening on " + server.getAddress());
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        SignalServer.log("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path);
        HttpHandler handler = routes.get(path);
        try {
            if (handler != null) {
                handler.handle(exchange);
            } else {
                sendJson(exchange, 404, Json.obj("r", 404, "message", "Not found: " + path));
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 500, Json.obj("r", 500, "message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** Reads the request body as text. */
    public static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    /** Reads the request body as a JSON object; null when it is not one. */
    public static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        return Json.parseObject(readBody(exchange));
    }

    /** Answers with a JSON body. */
    public static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] data = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
