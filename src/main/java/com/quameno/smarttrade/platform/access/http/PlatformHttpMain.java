package com.quameno.smarttrade.platform.access.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.consumer.datasetinventory.DatasetInventoryService;
import com.quameno.smarttrade.consumer.evidencehealth.EvidenceHealthService;
import com.quameno.smarttrade.consumer.operator.OperatorReportService;
import com.quameno.smarttrade.data.manifest.LocalDatasetManifestReader;
import com.quameno.smarttrade.data.paper.LocalEvidenceSummaryReader;
import com.quameno.smarttrade.platform.access.PlatformAccessApplicationService;
import com.quameno.smarttrade.platform.access.PlatformLocalResourceService;
import com.quameno.smarttrade.storage.StoragePaths;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the loopback read-only public HTTP adapter against local artifact files.
 */
public final class PlatformHttpMain {

    public static final int DEFAULT_PORT = 8080;

    private PlatformHttpMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = parsePort(args);
        PlatformHttpServer server = create(port, StoragePaths.defaults());
        // The main thread never returns, so a JVM shutdown, such as Ctrl-C, is what runs close on
        // this separate thread.
        Runtime.getRuntime().addShutdownHook(new Thread(server::close, "platform-http-shutdown"));
        server.start();
        System.out.println("platformHttp.status=STARTED");
        // The printed port is read back from the bound socket rather than taken from the argument.
        System.out.println("platformHttp.address=http://127.0.0.1:" + server.address().getPort() + "/platform/v1");
        // Nothing ever counts this latch down, so the main thread waits forever and the process
        // keeps serving until shutdown.
        new CountDownLatch(1).await();
    }

    static PlatformHttpServer create(int port, StoragePaths paths) throws Exception {
        ObjectMapper objectMapper = PlatformHttpJsonSupport.objectMapper();
        // The evidence file has a fixed location under the data root, for example
        // <dataRoot>/paper/evidence/evidence-summary.ndjson.
        Path evidenceFile = paths.dataRoot().resolve("paper/evidence/evidence-summary.ndjson");
        LocalEvidenceSummaryReader evidenceReader = new LocalEvidenceSummaryReader(evidenceFile, objectMapper);
        LocalDatasetManifestReader manifestReader = new LocalDatasetManifestReader(paths.datasetManifestFile(), objectMapper);
        PlatformAccessApplicationService applicationService = new PlatformAccessApplicationService(
                new OperatorReportService(evidenceReader),
                new EvidenceHealthService(evidenceReader),
                new DatasetInventoryService(manifestReader)
        );
        PlatformHttpReadAdapter adapter = new PlatformHttpReadAdapter(applicationService,
                new PlatformLocalResourceService(paths.dataRoot()));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        return new PlatformHttpServer(new InetSocketAddress(loopback, port), adapter);
    }

    /**
     * Accepts either no arguments, which gives 8080, or exactly one --port=N with N in 1..65535.
     * For example, --port=9090 yields 9090. --port=0, --port=abc and any two arguments each throw
     * IllegalArgumentException, so main stops before a server is built.
     */
    private static int parsePort(String[] args) {
        if (args == null || args.length == 0) {
            return DEFAULT_PORT;
        }
        if (args.length == 1 && args[0] != null && args[0].startsWith("--port=")) {
            try {
                // An empty suffix such as --port= makes parseInt throw NumberFormatException,
                // which is reported as "Port must be numeric".
                int port = Integer.parseInt(args[0].substring("--port=".length()));
                if (port < 1 || port > 65_535) {
                    throw new IllegalArgumentException("Port must be between 1 and 65535");
                }
                return port;
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Port must be numeric", exception);
            }
        }
        throw new IllegalArgumentException("Expected only optional --port=<1-65535>");
    }
}
