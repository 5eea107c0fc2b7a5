/*
 * Tests of the manifest bootstrap program: the first run declares the three paper datasets, a
 * second run appends nothing, and a data root that cannot be written fails with exit code 1.
 */
package com.quameno.smarttrade.data.manifest;

import com.quameno.smarttrade.storage.StoragePaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test method works in its own empty temporary root, so the first bootstrap always starts
 * with no manifest.
 */
class DatasetManifestBootstrapMainTest {

    @TempDir
    Path root;

    @Test
    void secondBootstrapAppendsNothing() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out, true);
        // The same argument array drives both runs, so the second run sees the manifest that the
        // first one wrote.
        String[] args = {root.toString()};

        assertEquals(0, new DatasetManifestBootstrapMain().run(args, stream, stream));
        assertEquals(0, new DatasetManifestBootstrapMain().run(args, stream, stream));

        String text = out.toString();
        assertTrue(text.contains("datasetManifest.appended=3"));
        // The first run appends the three datasets, and the second finds them all declared and
        // appends none; both counts land in the same buffer.
        assertTrue(text.contains("datasetManifest.appended=0"));
        // The current entry is printed as id:version:status.
        assertTrue(text.contains("datasetManifest.current=paper-evidence-summary:v1:ACTIVE"));
        // Exactly three lines remain after both runs, one per dataset, which confirms that the
        // second run wrote nothing.
        assertEquals(3, Files.readAllLines(new StoragePaths(root, null).datasetManifestFile()).size());
    }

    @Test
    void unwritableRootFails() throws Exception {
        // A regular file is passed as the data root, so nothing can be created beneath it and the
        // append must fail.
        Path file = Files.writeString(root.resolve("not-a-directory"), "x");
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        // Standard output is discarded, and only the error stream is captured for the failure
        // message.
        int exitCode = new DatasetManifestBootstrapMain()
                .run(new String[] {file.toString()}, new PrintStream(new ByteArrayOutputStream()), new PrintStream(err, true));

        assertEquals(1, exitCode);
        assertTrue(err.toString().contains("Failed to append dataset manifest"));
    }
}
