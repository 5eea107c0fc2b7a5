/*
 * Test of the strategy catalog program on a temporary strategies directory: it lists the
 * descriptors, filters by status, and returns 2 when a required id is absent from the list.
 */
package com.quameno.smarttrade.lab.strategy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command takes its directory, schema and filters as arguments and writes to the given
 * streams, so one buffer collects every run's output.
 */
class StrategyCatalogCommandTest {

    @Test
    void listsFiltersAndRequiresStrategies(@TempDir Path strategies) throws Exception {
        // One loop variable sets both the file name and the status, giving the ids candidate-one
        // and approved-one.
        for (String status : new String[] {"candidate", "approved"}) {
            Files.writeString(strategies.resolve(status + ".strategy.json"), """
                    {"id":"%s-one","name":"One","version":"0.1.0","status":"%s","market":{},"entry":{},"risk":{},
                     "exit":{},"cost":{},"promotion":{},"runtime":{},"metadata":{"liveEnabled":false,"source":"lab"}}
                    """.formatted(status, status));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out, true);
        String dir = "--strategiesDir=" + strategies;
        // The schema path is relative, so it resolves against the working directory and the test
        // must run from the project root.
        String schema = "--schema=data/schemas/strategy-descriptor.schema.json";

        // Both streams share one buffer, so later checks search the combined output of all runs.
        assertEquals(0, new StrategyCatalogCommand().run(new String[] {dir, schema}, stream, stream));
        assertTrue(out.toString().contains("strategyCatalog.count=2"));
        // The status filter leaves only approved-one, so the required candidate-one, though on
        // disk, is not in the list and the command returns 2. The earlier "count=2" line cannot
        // satisfy the "count=1" check.
        assertEquals(2, new StrategyCatalogCommand().run(new String[] {dir, schema, "--status=approved", "--requireId=candidate-one"}, stream, stream));
        assertTrue(out.toString().contains("strategyCatalog.count=1"));
        assertTrue(out.toString().contains("Required strategy not found: candidate-one"));
    }
}
