/*
 * Tests of the dataset inventory program on bootstrapped manifests, with and without filters.
 */
package com.quameno.smarttrade.consumer.datasetinventory;

import com.quameno.smarttrade.platform.access.http.PlatformApiFixture;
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
 * Each test method gets a fresh temporary data root from JUnit, and JUnit deletes it afterwards,
 * so seeded fixtures and written reports never leak between runs.
 */
class DatasetInventoryMainTest {

    @TempDir
    Path root;

    @Test
    void inventoriesManifestsWithAndWithoutFilters() throws Exception {
        PlatformApiFixture.seed(root);
        // The manifest path comes from StoragePaths rather than a literal, so the test follows
        // wherever the storage layout places the manifest that the fixture seeded.
        String input = new StoragePaths(root, null).datasetManifestFile().toString();
        Path all = root.resolve("all.md");
        Path filtered = root.resolve("filtered.md");
        // Console output goes to a throwaway buffer, with autoflush on; only exit codes and the
        // written markdown files are checked.
        PrintStream stream = new PrintStream(new ByteArrayOutputStream(), true);

        assertEquals(0, new DatasetInventoryMain().run(new String[] {input, all.toString()}, stream, stream));
        assertEquals(0, new DatasetInventoryMain()
                .run(new String[] {input, filtered.toString(), "--dataset-id=paper-runtime"}, stream, stream));
        // This argument list has no input or output path and an owner layer of NOPE, and the only
        // thing checked is that the program exits with code 1.
        assertEquals(1, new DatasetInventoryMain().run(new String[] {"--owner-layer=NOPE"}, stream, stream));

        // The seeded manifest declares three datasets, and the dataset-id filter keeps only
        // paper-runtime, giving a count of 1; the whole markdown row is matched, so a change to
        // its format breaks these checks.
        assertTrue(Files.readString(all).contains("| Known datasets | 3 |"));
        assertTrue(Files.readString(filtered).contains("| Known datasets | 1 |"));
    }
}
