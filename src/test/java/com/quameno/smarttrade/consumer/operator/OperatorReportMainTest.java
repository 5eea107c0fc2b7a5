/*
 * Tests of the operator report programs on a seeded temporary data root: OperatorReportMain with
 * and without a filter, an unknown filter refused, and OperatorReportRunner writing its report.
 */
package com.quameno.smarttrade.consumer.operator;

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
 * Each test method gets its own seeded temporary root, so the runner test does not see reports
 * that the other test wrote.
 */
class OperatorReportMainTest {

    @TempDir
    Path root;

    @Test
    void writesReportWithAndWithoutFilters() throws Exception {
        PlatformApiFixture.seed(root);
        String input = root.resolve("paper/evidence/evidence-summary.ndjson").toString();
        Path all = root.resolve("all.md");
        Path filtered = root.resolve("filtered.md");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out, true);

        assertEquals(0, new OperatorReportMain().run(new String[] {input, all.toString()}, stream, stream));
        // The filter option sits between the input and output paths, and the run still succeeds
        // and writes to filtered.md, so options are accepted among the positional arguments.
        assertEquals(0, new OperatorReportMain()
                .run(new String[] {input, "--run-id=other", filtered.toString()}, stream, stream));
        // A lone symbol filter with no paths is refused with exit code 1.
        assertEquals(1, new OperatorReportMain().run(new String[] {"--symbol=x"}, stream, stream));

        assertTrue(Files.readString(all).contains("| reportStatus | `READY` |"));
        // The run id other matches none of the seeded evidence, so the filtered report has status
        // EMPTY and the console carries the NO_EVIDENCE_SUMMARY message, while the unfiltered
        // report is READY.
        assertTrue(Files.readString(filtered).contains("| reportStatus | `EMPTY` |"));
        assertTrue(out.toString().contains("operatorReport.message=NO_EVIDENCE_SUMMARY"));
    }

    @Test
    void runnerWritesReportFromDataRoot() throws Exception {
        PlatformApiFixture.seed(root);
        Path output = root.resolve("runner.md");

        // The runner takes the data root rather than the summary file, and its main returns
        // nothing, so success is judged only from the report it writes.
        OperatorReportRunner.main(new String[] {root.toString(), output.toString()});

        // The seeded fixture holds one signal, which the report shows as a total of 1.
        assertTrue(Files.readString(output).contains("| totalSignals | `1` |"));
    }
}
