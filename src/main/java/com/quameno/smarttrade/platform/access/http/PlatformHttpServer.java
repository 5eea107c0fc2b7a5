/*
 * Loopback HTTP server on the JDK's com.sun.net.httpserver: every request, whatever its path or
 * method, is handed to PlatformHttpReadAdapter, and the PlatformHttpResponse it returns is written
 * back with its status, content type, headers and body. start binds and serves, address gives the
 * bound socket (the real port when 0 was asked for), close stops it.
 */
package com.quameno.smarttrade.platform.access.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlatformHttpServer implements AutoCloseable {

    private final HttpServer server;
    private final ExecutorService executor;
    private final PlatformHttpReadAdapter adapter;

    public PlatformHttpServer(InetSocketAddress address, PlatformHttpReadAdapter adapter) throws IOException {
        this.adapter = Objects.requireNonNull(adapter, "adapter must not be null");
        this.server = HttpServer.create(Objects.requireNonNull(address, "address must not be null"), 0);
        this.executor = Executors.newFixedThreadPool(4);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public InetSocketAddress address() {
        return server.getAddress();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            PlatformHttpResponse response = adapter.handle(exchange.getRequestMethod(), exchange.getRequestURI());
            byte[] body = response.body().getBytes(StandardCharsets.UTF_8);
            response.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            // HEAD replies carry no body, so the length is sent as -1 for them.
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(response.statusCode(), head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
        }
    }
}
