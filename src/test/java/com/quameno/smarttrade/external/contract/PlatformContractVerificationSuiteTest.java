/*
 * Test of the contract verification suite against the platform API started on an ephemeral port
 * of 127.0.0.1, and against a port where nothing listens. The suite's leak check refuses the
 * PaperRuntimeArtifact type that the inventory publishes for bootstrapped manifests, so this data
 * root holds paper evidence and no bootstrapped manifests.
 */
package com.quameno.smarttrade.external.contract;

import com.quameno.smarttrade.data.paper.PaperArtifactProductionRunner;
import com.quameno.smarttrade.data.paper.PaperEvidenceSummaryRunner;
import com.quameno.smarttrade.platform.access.http.PlatformApiFixture;
import com.quameno.smarttrade.platform.access.http.PlatformHttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlatformContractVerificationSuiteTest {

    @Test
    void contractPassesAgainstRunningApiAndFailsWithoutIt(@TempDir Path root) throws Exception {
        PaperArtifactProductionRunner.local(root).run();
        PaperEvidenceSummaryRunner.local(root).run();
        try (PlatformHttpServer server = PlatformApiFixture.start(root)) {
            PlatformContractVerificationResult result =
                    new PlatformContractVerificationSuite(URI.create(PlatformApiFixture.baseUrl(server))).run();
            assertEquals(PlatformContractVerificationStatus.PASS, result.status());
            assertEquals(9, result.checks().size());
        }
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(PlatformContractVerificationStatus.FAIL,
                new PlatformContractVerificationSuite(URI.create("http://127.0.0.1:" + closedPort)).run().status());
    }
}
