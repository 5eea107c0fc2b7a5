/*
 * Test fixture: seeds a temporary data root through the program's own runners (manifest bootstrap,
 * controlled paper artifacts, evidence summary) and starts the API as PlatformHttpMain wires it,
 * on an ephemeral port of 127.0.0.1.
 */
package com.quameno.smarttrade.platform.access.http;

import com.quameno.smarttrade.data.manifest.DatasetManifestBootstrap;
import com.quameno.smarttrade.data.manifest.LocalDatasetManifestReader;
import com.quameno.smarttrade.data.manifest.LocalDatasetManifestStore;
import com.quameno.smarttrade.data.paper.PaperArtifactProductionRunner;
import com.quameno.smarttrade.data.paper.PaperEvidenceSummaryRunner;
import com.quameno.smarttrade.storage.StoragePaths;

import java.nio.file.Path;

public final class PlatformApiFixture {

    private PlatformApiFixture() {
    }

    public static void seed(Path dataRoot) {
        new DatasetManifestBootstrap(new LocalDatasetManifestStore(dataRoot),
                new LocalDatasetManifestReader(dataRoot), dataRoot).declareInitialManifests();
        PaperArtifactProductionRunner.local(dataRoot).run();
        PaperEvidenceSummaryRunner.local(dataRoot).run();
    }

    public static PlatformHttpServer start(Path dataRoot) throws Exception {
        PlatformHttpServer server = PlatformHttpMain.create(0, new StoragePaths(dataRoot, null));
        server.start();
        return server;
    }

    public static String baseUrl(PlatformHttpServer server) {
        return "http://127.0.0.1:" + server.address().getPort();
    }
}
