/*
 * Stand-in for the chat server's HTTP API, which the app reaches through the serverUrl that
 * NativeAuthBridge stores and the apiBase that LocationTracking gets. It listens on 127.0.0.1,
 * answers every request with 200 and an empty JSON object, and keeps each request (method, path,
 * Authorization and Cookie headers, body) for whoever started it.
 */
package de.norvitor.meet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ChatServer implements AutoCloseable {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String authorization;
        public final String cookie;
        public final String body;

        Request(String method, String path, String authorization, String cookie, String body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.cookie = cookie;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public ChatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, for the app's settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next request, waiting up to ten seconds; null if none came. */
    public Request next() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /** The number of requests kept and not yet taken. */
    public int waiting() {
        return requests.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(
            exchange.getRequestMethod(),
            exchange.getRequestURI().getPath(),
            exchange.getRequestHeaders().getFirst("Authorization"),
            exchange.getRequestHeaders().getFirst("Cookie"),
            body));
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
