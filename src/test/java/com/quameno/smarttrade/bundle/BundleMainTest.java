/*
 * Tests of stb-bundle: status, doctor against the platform API on an ephemeral port of 127.0.0.1
 * and against a port where nothing listens, and a usage error.
 */
package com.quameno.smarttrade.bundle;

import com.quameno.smarttrade.platform.access.http.PlatformApiFixture;
import com.quameno.smarttrade.platform.access.http.PlatformHttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BundleMainTest {

    @Test
    void doctorChecksTheRunningApi(@TempDir Path root) throws Exception {
        // Status and an unknown subcommand need no server, so they are checked before the API
        // fixture starts.
        assertTrue(new BundleMain().run(new String[] {"status"}).stdout().contains("bundleId=stb-local-bundle"));
        assertEquals(BundleExitCodes.INVALID_USAGE, new BundleMain().run(new String[] {"deploy"}).exitCode());

        // Try-with-resources closes the server before the closed-port check below.
        try (PlatformHttpServer server = PlatformApiFixture.start(root)) {
            // Here the URL follows --base-url as its own argument; the later call uses the
            // --base-url= form, so both spellings are covered.
            BundleResult result = new BundleMain()
                    .run(new String[] {"doctor", "--base-url", PlatformApiFixture.baseUrl(server)});
            assertEquals(BundleExitCodes.SUCCESS, result.exitCode(), result.stdout());
            assertTrue(result.stdout().contains("platform-access.available=PASS httpStatus=200"));
        }
        int closedPort;
        // Binding port 0 gets a free port from the OS; closing the socket right away leaves
        // nothing listening there, so doctor must report the API as unavailable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        BundleResult down = new BundleMain().run(new String[] {"doctor", "--base-url=http://127.0.0.1:" + closedPort});
        assertEquals(BundleExitCodes.RESOURCE_UNAVAILABLE, down.exitCode());
    }
}
