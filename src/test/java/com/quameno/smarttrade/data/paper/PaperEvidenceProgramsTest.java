/*
 * Tests of the paper-evidence programs on a temporary data root: controlled artifact production
 * appending one signal and one runtime line per run, strategy-derived evidence from an approved
 * descriptor (and no signal from a candidate one), and the evidence summary appended per run,
 * with and without a filter.
 */
package com.quameno.smarttrade.data.paper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JUnit makes a new instance for each test method, so the out buffer and stream fields start empty
 * in every test.
 */
class PaperEvidenceProgramsTest {

    @TempDir
    Path root;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stream = new PrintStream(out, true);

    @Test
    void productionAppendsOneSignalAndRuntimeLinePerRun() throws Exception {
        // Two production runs against the same root append to the same files rather than replacing
        // them.
        assertEquals(0, new PaperArtifactProductionMain().run(new String[] {root.toString()}, stream, stream));
        assertEquals(0, new PaperArtifactProductionMain().run(new String[] {root.toString()}, stream, stream));

        List<String> signals = Files.readAllLines(root.resolve("paper/signals/paper-signals.ndjson"));
        // Two runs leave two signal lines and two runtime lines, one of each per run.
        assertEquals(2, signals.size());
        assertEquals(2, Files.readAllLines(root.resolve("paper/runtime/paper-runtime.ndjson")).size());
        // Signals from controlled production carry sourceType CONTROLLED, which the summary filter
        // below depends on.
        assertTrue(signals.get(0).contains("\"sourceType\":\"CONTROLLED\""));
    }

    @Test
    void strategyDerivedEvidenceFollowsTheDescriptor() throws Exception {
        // Both descriptors share the same strategy body and differ only in status and paper
        // approval.
        Path approved = descriptor("approved", "true");
        Path candidate = descriptor("candidate", "false");

        // The approved descriptor yields a BUY signal and exit code 0, while the candidate one
        // yields NO_SIGNAL and exit code 1.
        assertEquals(0, new StrategyDerivedPaperEvidenceMain()
                .run(new String[] {approved.toString(), root.toString()}, stream, stream));
        assertEquals(1, new StrategyDerivedPaperEvidenceMain()
                .run(new String[] {candidate.toString(), root.toString()}, stream, stream));

        String text = out.toString();
        assertTrue(text.contains("strategyDerivedPaperEvidence.signalAction=BUY"));
        assertTrue(text.contains("strategyDerivedPaperEvidence.status=NO_SIGNAL"));
        // Only one signal line exists after both runs, so the candidate run appended nothing to
        // the signal file.
        List<String> signals = Files.readAllLines(root.resolve("paper/signals/paper-signals.ndjson"));
        assertEquals(1, signals.size());
        assertTrue(signals.get(0).contains("\"sourceType\":\"STRATEGY_DERIVED\""));
    }

    @Test
    void summaryAppendsOneLinePerRunWithItsFilter() throws Exception {
        // One controlled production run seeds exactly one signal for the summary to count.
        PaperArtifactProductionRunner.local(root).run();

        // The unfiltered summary counts that one signal, and the STRATEGY_DERIVED filter counts 0,
        // because the only signal is CONTROLLED.
        assertEquals(0, new PaperEvidenceSummaryMain().run(new String[] {root.toString()}, stream, stream));
        assertEquals(0, new PaperEvidenceSummaryMain()
                .run(new String[] {root.toString(), "--source-type=STRATEGY_DERIVED"}, stream, stream));
        // An unknown source type is refused with exit code 1, and the summary file ends with two
        // lines, so this failed run appended none.
        assertEquals(1, new PaperEvidenceSummaryMain().run(new String[] {root.toString(), "--source-type=x"}, stream, stream));

        assertTrue(out.toString().contains("paperEvidenceSummary.totalSignals=1"));
        assertTrue(out.toString().contains("paperEvidenceSummary.totalSignals=0"));
        // Both successful runs appended one line each to the summary file.
        assertEquals(2, Files.readAllLines(root.resolve("paper/evidence/evidence-summary.ndjson")).size());
    }

    /**
     * A descriptor in the form the lab's compile-descriptor writes, with status and paper approval
     * given.
     */
    private Path descriptor(String status, String approvedForPaper) throws Exception {
        // The text block is filled with String.formatted; status goes in as a quoted JSON string,
        // while approvedForPaper is unquoted, so it must be the literal true or false to stay a
        // JSON boolean.
        return Files.writeString(root.resolve(status + ".strategy.json"), """
                {"id":"rsi-buy","name":"RSI buy","version":"0.1.0","status":"%s",
                 "market":{"symbol":"BTCUSDT","timeframe":"5m","side":"BUY","tradingMode":"PAPER"},
                 "entry":{"indicators":[{"indicatorId":"rsi","params":{"period":14}}]},
                 "risk":{},"exit":{},"cost":{},"promotion":{"approvedForPaper":%s},
                 "runtime":{"enabled":true,"adapter":"LAB_AUTHORED_DESCRIPTOR","liveEnabled":false},
                 "metadata":{}}
                """.formatted(status, approvedForPaper));
    }
}
