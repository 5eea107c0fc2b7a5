/*
 * Command-line entry that runs the manifest bootstrap against a data root and prints key=value
 * status lines. run wires a local store and reader on the same root and seeds missing manifests.
 * It then re-reads the file to report the appended count, the total count, and the current version
 * and state of each seeded dataset. Any runtime failure, a bad argument included, becomes FAILED
 * lines on the error stream and exit code 1.
 */
package com.quameno.smarttrade.data.manifest;

import com.quameno.smarttrade.storage.StoragePaths;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

public class DatasetManifestBootstrapMain {

    public static void main(String[] args) {
        int exitCode = new DatasetManifestBootstrapMain()
                .run(args, System.out, System.err);
        // System.exit runs only on failure; success returns from main normally.
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            Path dataRoot = dataRoot(args);
            LocalDatasetManifestStore store = new LocalDatasetManifestStore(dataRoot);
            LocalDatasetManifestReader reader = new LocalDatasetManifestReader(dataRoot);
            List<DatasetManifestArtifact> appended = new DatasetManifestBootstrap(store, reader, dataRoot)
                    .declareInitialManifests();
            // Read after the bootstrap, so the total counts both earlier lines and the ones just
            // appended.
            List<DatasetManifestArtifact> manifests = reader.readAll();

            out.println("datasetManifest.status=SUCCESS");
            out.println("datasetManifest.file=" + store.file());
            out.println("datasetManifest.appended=" + appended.size());
            out.println("datasetManifest.total=" + manifests.size());
            // A dataset with no current manifest prints no line.
            for (String datasetId : List.of("paper-signals", "paper-runtime", "paper-evidence-summary")) {
                reader.current(datasetId)
                        .ifPresent(current -> out.println("datasetManifest.current=" + current.datasetId()
                                + ":v" + current.manifestVersion()
                                + ":" + current.lifecycleState()));
            }
            return 0;
        } catch (RuntimeException exception) {
            err.println("datasetManifest.status=FAILED");
            err.println("datasetManifest.message=" + exception.getMessage());
            return 1;
        }
    }

    private Path dataRoot(String[] args) {
        if (args == null || args.length == 0) {
            return StoragePaths.defaults().dataRoot();
        }
        // Two or more arguments, or one blank argument, are rejected; run reports this through its
        // FAILED lines.
        if (args.length > 1 || args[0] == null || args[0].isBlank()) {
            throw new IllegalArgumentException("Expected at most one data root path");
        }
        return Path.of(args[0]);
    }
}
