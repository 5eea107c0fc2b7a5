/*
 * Tests of the evidence health program on a seeded temporary data root, with and without a filter.
 */
package com.quameno.smarttrade.consumer.evidencehealth;

import com.quameno.smarttrade.platform.access.http.PlatformApiFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test method gets a fresh temporary data root, which JUnit creates and deletes.
 */
class EvidenceHealthMainTest {

    @TempDir
    Path root;

    @Test
    void assessesEvidenceWithAndWithoutFilters() throws Exception {
        PlatformApiFixture.seed(root);
        // The fixture writes the evidence summary under paper/evidence in the data root, so the
        // input is resolved there.
        String input = root.resolve("paper/evidence/evidence-summary.ndjson").toString();
        Path output = root.resolve("health.md");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both runs print into this one buffer, so the later text checks pass if either run
        // printed the expected line.
        PrintStream stream = new PrintStream(out, true);

        assertEquals(0, new EvidenceHealthMain().run(new String[] {input, output.toString()}, stream, stream));
        assertTrue(Files.exists(output));
        // The filtered run overwrites the same report path, so the file exists check above covers
        // only the unfiltered run.
        assertEquals(0, new EvidenceHealthMain()
                .run(new String[] {input, output.toString(), "--source-type=FIXTURE"}, stream, stream));

        assertTrue(out.toString().contains("evidenceHealth.commandStatus=SUCCESS"));
        // With a single shared buffer, this shows that some run reported an EMPTY diagnostic
        // without showing which run; by the file header, it comes from the FIXTURE-filtered run.
        assertTrue(out.toString().contains("evidenceHealth.diagnosticStatus=EMPTY"));
    }
}
