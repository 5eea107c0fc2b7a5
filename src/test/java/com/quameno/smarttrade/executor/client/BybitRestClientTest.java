/*
 * Tests of Bybit v5 request signing in BybitRestClient against a local HTTP server: the X-BAPI-SIGN
 * header is the HMAC-SHA256 hex of timestamp + key + recvWindow + query (GET) or body (POST), a
 * signed call without credentials fails before anything is sent, a failed call counts once towards
 * the breaker, and a timestamp rejection is resent only once.
 */
package com.quameno.smarttrade.executor.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.sun.net.httpserver.HttpServer;
import okhttp3.OkHttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets a fresh loopback server, so the recorded requests and any contexts a test adds
 * never carry over into another test.
 */
class BybitRestClientTest {
    private HttpServer server;
    /**
     * Only the catch-all "/" handler appends here. Contexts that a test registers for a longer
     * path take those requests instead, because HttpServer routes by the longest matching prefix,
     * so those requests are not recorded.
     */
    private final List<Map<String, String>> requests = new ArrayList<>();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and the loopback address keeps the server local.
        // client() reads the chosen port back through getAddress().getPort(), so the base URL
        // always matches.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The payload mirrors what the signature is expected to cover. A GET uses the raw,
            // still-encoded query string. A POST uses the body bytes read as UTF-8. String.valueOf
            // turns a missing query into the text "null" rather than throwing.
            String payload = "GET".equals(exchange.getRequestMethod())
                    ? String.valueOf(exchange.getRequestURI().getRawQuery())
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Map.of throws on a null value, so a request can only be recorded if it carries all
            // four X-BAPI headers. A request sent without them fails inside the handler and adds
            // nothing to the list.
            requests.add(Map.of(
                    "key", exchange.getRequestHeaders().getFirst("X-BAPI-API-KEY"),
                    "timestamp", exchange.getRequestHeaders().getFirst("X-BAPI-TIMESTAMP"),
                    "recvWindow", exchange.getRequestHeaders().getFirst("X-BAPI-RECV-WINDOW"),
                    "sign", exchange.getRequestHeaders().getFirst("X-BAPI-SIGN"),
                    "payload", payload));
            // A retCode of 0 is the success value of the Bybit v5 envelope, and an empty result
            // object is enough for calls whose answers these tests never inspect.
            byte[] body = "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The default config is copied with only the base URL and both credentials changed. The client
     * gets its own OkHttpClient and ObjectMapper, so no connection state is shared between
     * clients.
     */
    private BybitRestClient client(String key, String secret) {
        AgentConfig config = AgentConfig.defaultConfig().toBuilder()
                .bybitBaseUrl("http://127.0.0.1:" + server.getAddress().getPort())
                .bybitApiKey(key)
                .bybitApiSecret(secret)
                .build();
        return new BybitRestClient(new OkHttpClient(), new ObjectMapper(), config);
    }

    /**
     * The expected signature is computed independently of the client. HexFormat.of() formats
     * lowercase hex with no separators, so the header must match exactly that form.
     */
    private static String hmac(String payload, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void signsQueryAndBodyWithTimestampKeyAndRecvWindow() throws Exception {
        BybitRestClient client = client("test-key", "test-secret");
        // The later index checks rely on the GET being recorded before the POST, which holds as
        // long as each call returns only after the server has answered.
        client.getSigned("/v5/account/wallet-balance", "accountType=UNIFIED");
        client.postSigned("/v5/order/create", "{\"symbol\":\"BTCUSDT\"}");

        assertEquals(2, requests.size());
        for (Map<String, String> request : requests) {
            assertEquals("test-key", request.get("key"));
            // The signed string is a plain concatenation with no separators: timestamp, then key,
            // then recvWindow, then payload. For timestamp T and recvWindow R, the GET's string is
            // T + "test-key" + R + "accountType=UNIFIED".
            String signed = request.get("timestamp") + "test-key" + request.get("recvWindow") + request.get("payload");
            assertEquals(hmac(signed, "test-secret"), request.get("sign"));
        }
        assertEquals("accountType=UNIFIED", requests.get(0).get("payload"));
        assertEquals("{\"symbol\":\"BTCUSDT\"}", requests.get(1).get("payload"));
    }

    @Test
    void signedCallWithoutCredentialsFailsBeforeSending() {
        // Empty strings stand for absent credentials. The message prefix proves the failure is the
        // credential check and not a connection error, and the empty request list proves nothing
        // reached the server.
        IOException failure = assertThrows(IOException.class,
                () -> client("", "").getSigned("/v5/account/wallet-balance", "accountType=UNIFIED"));
        assertTrue(failure.getMessage().startsWith("Bybit credentials missing"), failure.getMessage());
        assertTrue(requests.isEmpty());
    }

    @Test
    void oneUnavailableResponseCountsAsOneFailure() {
        // This longer context takes the wallet-balance path away from the recording root handler.
        // A length of -1 sends the 503 with no body.
        server.createContext("/v5/account/wallet-balance", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        BybitRestClient client = client("test-key", "test-secret");
        assertThrows(IOException.class, () -> client.getSigned("/v5/account/wallet-balance", "accountType=UNIFIED"));
        // The count must be exactly 1 after one call. A higher count would mean the single 503 was
        // tallied more than once on its way out of getSigned.
        assertEquals(1, client.exchangeHealth().getConsecutiveTransientFailures());
    }

    @Test
    void timestampRejectionIsRetriedOnlyOnce() {
        // The time endpoint returns the current epoch seconds as a string under result.timeSecond.
        // Any time lookup the client makes while handling the rejection therefore gets a usable
        // answer instead of the root handler's empty result.
        server.createContext("/v5/market/time", exchange -> {
            byte[] body = ("{\"retCode\":0,\"result\":{\"timeSecond\":\"" + System.currentTimeMillis() / 1000 + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each hit on order/create adds one path, so the list size counts send attempts. The list
        // is filled on the server's thread and read only after postSigned has returned.
        List<String> signed = new ArrayList<>();
        server.createContext("/v5/order/create", exchange -> {
            signed.add(exchange.getRequestURI().getPath());
            byte[] body = "{\"retCode\":10002,\"retMsg\":\"timestamp outside recv_window\"}".getBytes(StandardCharsets.UTF_8);
            // The first attempt gets HTTP 200 carrying retCode 10002. Every later attempt gets 401
            // with the same body. A single resend therefore ends in 401 and an IOException, giving
            // 2 attempts. A third attempt would make the size 3.
            exchange.sendResponseHeaders(signed.size() == 1 ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        BybitRestClient client = client("test-key", "test-secret");
        assertThrows(IOException.class, () -> client.postSigned("/v5/order/create", "{\"symbol\":\"BTCUSDT\"}"));
        assertEquals(2, signed.size());
    }
}
