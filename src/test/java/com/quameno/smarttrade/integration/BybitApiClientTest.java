/*
 * Test of BybitApiClient: the OkHttp client and base URL it holds reach a market endpoint, here a
 * small server on an ephemeral port of 127.0.0.1.
 */
package com.quameno.smarttrade.integration;

import com.sun.net.httpserver.HttpServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BybitApiClientTest {

    @Test
    void heldClientAndBaseUrlReachTheServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v5/market/time", exchange -> {
            byte[] body = "{\"retCode\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            BybitApiClient client = new BybitApiClient(new OkHttpClient(),
                    "http://127.0.0.1:" + server.getAddress().getPort());
            try (Response response = client.httpClient()
                    .newCall(new Request.Builder().url(client.baseUrl() + "/v5/market/time").build()).execute()) {
                assertEquals("{\"retCode\":0}", response.body().string());
            }
        } finally {
            server.stop(0);
        }
    }
}
