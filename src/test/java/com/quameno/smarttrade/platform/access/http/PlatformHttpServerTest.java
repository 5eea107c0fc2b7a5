/*
 * Tests of the platform API as PlatformHttpMain wires it, on an ephemeral port of 127.0.0.1: every
 * route with and without filters, the 400/404/405 errors, and a FAILED resource mapped to its HTTP
 * status.
 */
package com.quameno.smarttrade.platform.access.http;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets a new empty data root and starts its own server on it, and try-with-resources
 * closes the server even when an assertion fails, so no listener outlives a test.
 */
class PlatformHttpServerTest {

    /**
     * One client is used for every request in a test, and the same client sends both GET and POST
     * calls.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * JUnit creates this directory empty for each test, so each test writes its inputs here before
     * starting the server.
     */
    @TempDir
    Path dataRoot;

    @Test
    void servesEveryRouteWithFiltersAndErrors() throws Exception {
        PlatformApiFixture.seed(dataRoot);
        // The session file goes under the seeded root before the server is started, so the
        // paper-session route has a session to read.
        Path session = Files.createDirectories(dataRoot.resolve("paper/execution/current")).resolve("session.json");
        Files.writeString(session, "{\"status\":\"RUNNING\"}");
        try (PlatformHttpServer server = PlatformApiFixture.start(dataRoot)) {
            String base = PlatformApiFixture.baseUrl(server) + "/platform/v1/";
            // A route passes only if it returns 200 and its body echoes the route name as
            // resourceId; the route is the assertion message, so a failure names the route.
            for (String route : new String[] {"operator-report", "evidence-health", "dataset-inventory",
                    "resources", "dashboard", "lab", "core-signal", "paper-session", "reports"}) {
                HttpResponse<String> response = send("GET", base + route);
                assertEquals(200, response.statusCode(), route);
                assertTrue(response.body().contains("\"resourceId\":\"" + route + "\""), route);
            }
            assertTrue(send("GET", base + "operator-report").body().contains("\"totalSignals\":1"));
            assertTrue(send("GET", base + "paper-session").body().contains("\"status\":\"SUCCESS\""));
            // The filter is sent in lower case and the body is expected to report it upper-cased.
            assertTrue(send("GET", base + "evidence-health?sourceType=controlled").body()
                    .contains("\"sourceType\":\"CONTROLLED\""));
            // An unknown runId is not treated as an error here: the body reports status EMPTY.
            assertTrue(send("GET", base + "operator-report?runId=unknown-run").body().contains("\"status\":\"EMPTY\""));
            assertTrue(send("GET", base + "dataset-inventory?datasetId=paper-runtime&ownerLayer=PAPER").body()
                    .contains("\"totalDatasets\":1"));

            // An ownerLayer value the API does not accept gives 400, and the body names the field
            // that failed.
            HttpResponse<String> badFilter = send("GET", base + "dataset-inventory?ownerLayer=NOPE");
            assertEquals(400, badFilter.statusCode());
            assertTrue(badFilter.body().contains("\"field\":\"ownerLayer\""));
            assertEquals(404, send("GET", base + "unknown").statusCode());
            // A POST to a known route must give 405 with an Allow header of exactly GET;
            // orElse("") turns a missing header into a failed equality instead of an exception.
            HttpResponse<String> post = send("POST", base + "lab");
            assertEquals(405, post.statusCode());
            assertEquals("GET", post.headers().firstValue("Allow").orElse(""));
        }
    }

    /**
     * No fixture seed is written, only an evidence file whose single line is not JSON, so the
     * operator report must fail with 500 and the INTERNAL_FAILURE code.
     */
    @Test
    void unreadableEvidenceGivesInternalFailure() throws Exception {
        Path evidence = dataRoot.resolve("paper/evidence/evidence-summary.ndjson");
        Files.createDirectories(evidence.getParent());
        Files.writeString(evidence, "not json\n");
        try (PlatformHttpServer server = PlatformApiFixture.start(dataRoot)) {
            HttpResponse<String> response = send("GET", PlatformApiFixture.baseUrl(server) + "/platform/v1/operator-report");
            assertEquals(500, response.statusCode());
            assertTrue(response.body().contains("\"code\":\"INTERNAL_FAILURE\""));
        }
    }

    /**
     * Builds a request with the given method and no body, so one helper covers GET and POST, then
     * blocks until the whole body is read as a String.
     */
    private HttpResponse<String> send(String method, String uri) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(uri))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
