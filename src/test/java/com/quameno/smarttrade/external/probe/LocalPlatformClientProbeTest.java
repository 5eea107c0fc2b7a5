/*
 * Test of the client probe against the platform API started on an ephemeral port of 127.0.0.1.
 */
package com.quameno.smarttrade.external.probe;

import com.quameno.smarttrade.platform.access.http.PlatformApiFixture;
import com.quameno.smarttrade.platform.access.http.PlatformHttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the probe over a real loopback socket against the server the fixture starts, so a pass
 * means the HTTP routes answer, not a stub.
 */
class LocalPlatformClientProbeTest {

    @Test
    void probePassesAgainstRunningApi(@TempDir Path root) throws Exception {
        // Seeding comes before the start, so the server opens a data root that already holds
        // manifests, paper artifacts and the evidence summary.
        PlatformApiFixture.seed(root);
        // Try-with-resources closes the server even when an assertion fails, which frees the
        // ephemeral port.
        try (PlatformHttpServer server = PlatformApiFixture.start(root)) {
            ExternalProbeResult result = new LocalPlatformClientProbe(URI.create(PlatformApiFixture.baseUrl(server))).run();

            assertEquals(ExternalProbeStatus.PASS, result.status());
            // Eight is the probe's check count, so adding or removing a probe check changes this
            // number.
            assertEquals(8, result.checks().size());
        }
    }
}
