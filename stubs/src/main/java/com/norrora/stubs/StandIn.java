package com.norrora.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in helper: the small HTTP server on localhost that the stand-in servers of this folder
 * share.
 */
abstract class StandIn implements HttpHandler {

    static final ObjectMapper JSON = new ObjectMapper();

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        System.out.println(getClass().getSimpleName() + " listening on 127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body(exchange));
        } catch (RuntimeException e) {
            send(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    abstract void answer(HttpExchange exchange, String method, String path, byte[] body) throws IOException;

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, Object entity) throws IOException {
        byte[] bytes = entity instanceof String ? ((String) entity).getBytes(StandardCharsets.UTF_8)
                : JSON.writeValueAsBytes(entity);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
