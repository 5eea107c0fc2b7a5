/*
 * Tests of the stb API commands through CliMain against the platform API on an ephemeral port of
 * 127.0.0.1: summary and json formats, filters, a refused filter value, exit code 3 when the API is
 * down and 2 on a usage error.
 */
package com.quameno.smarttrade.external.cli;

import com.quameno.smarttrade.platform.access.http.PlatformApiFixture;
import com.quameno.smarttrade.platform.access.http.PlatformHttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CliMainApiCommandsTest {

    @Test
    void apiCommandsAgainstRunningApi(@TempDir Path root) throws Exception {
        // The fixture data is written under the temporary root before the server starts on it. The
        // try-with-resources block closes the server even when an assertion fails.
        PlatformApiFixture.seed(root);
        try (PlatformHttpServer server = PlatformApiFixture.start(root)) {
            String base = PlatformApiFixture.baseUrl(server);

            CliResult report = run("operator-report", "--base-url", base);
            assertEquals(0, report.exitCode());
            assertTrue(report.stdout().contains("dataStatus=READY"));
            assertTrue(report.stdout().contains("totalSignals=1"));

            // The json format prints one JSON document, so stdout begins with "{". The CONTROLLED
            // filter value is echoed back in the body.
            CliResult health = run("evidence-health", "--base-url", base, "--format", "json", "--source-type", "CONTROLLED");
            assertEquals(0, health.exitCode());
            assertTrue(health.stdout().startsWith("{") && health.stdout().contains("\"sourceType\":\"CONTROLLED\""));

            // The --key=value form is accepted as well as a key and value given as separate
            // arguments.
            CliResult inventory = run("dataset-inventory", "--base-url=" + base, "--dataset-id=paper-signals");
            assertTrue(inventory.stdout().contains("totalDatasets=1"));

            // An unknown owner layer is refused as an invalid query. The exit code is 2 and the
            // error list goes to stderr, not stdout.
            CliResult refused = run("dataset-inventory", "--base-url", base, "--owner-layer", "NOPE");
            assertEquals(2, refused.exitCode());
            assertTrue(refused.stderr().contains("errors=INVALID_QUERY"));
        }
    }

    @Test
    void downApiAndUsageErrorsGiveTheirExitCodes() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket yields a port number that was just free
        // and has nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // An unreachable API gives exit code 3, which keeps it apart from usage errors (2).
        assertEquals(3, run("operator-report", "--base-url", "http://127.0.0.1:" + closedPort).exitCode());
        // --dataset-id is not an option of operator-report, so it is a usage error. No base URL is
        // given in this case.
        assertEquals(2, run("operator-report", "--dataset-id", "x").exitCode());
        // xml is not an accepted format value, so this is also a usage error.
        assertEquals(2, run("evidence-health", "--format", "xml").exitCode());
    }

    private CliResult run(String... args) {
        // Each run uses a fresh CliMain from the no-argument constructor, so no parser or client
        // state is carried between commands.
        return new CliMain().run(args);
    }
}
