/*
 * Test of the promotion review program on a replay gate report written by hand in the format the
 * validation lab writes: the review is printed and its three artifacts land under the given
 * roots; a missing report directory fails with its message.
 */
package com.quameno.smarttrade.app;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LabReviewStrategyPromotionCommandTest {

    /**
     * The two runs share one pair of output buffers, so later checks see text from both runs, and
     * the second run's error check works only because the first run wrote nothing to err.
     */
    @Test
    void reviewsTheReplayGateReportIntoPromotionArtifacts(@TempDir Path root) throws Exception {
        Path reports = Files.createDirectories(root.resolve("reports"));
        // A hand-written report in the lab's latest-report file, with a profitFactor of 1.34 that
        // the printed review must echo. approved is false, so the review still has to say it is
        // not automatic approval.
        Files.writeString(reports.resolve("replay-gate-latest.json"), """
                {"generatedAt":"2024-01-01T00:00:00Z","trades":42,"winRate":0.55,"profitFactor":1.34,
                 "feeRatio":0.21,"bestScenarioValid":true,"selectedScenario":"baseline","approved":false,
                 "approvalReason":"blocked: scenario=baseline"}
                """);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Roots, strategy id and run id are the same for both runs. The artifacts are expected
        // under strategy alpha and run r1 of the evidence and validation roots.
        String[] roots = {"--validationRoot=" + root.resolve("validations"), "--evidenceRoot=" + root.resolve("evidence"),
                "--reportRoot=" + reports, "--strategiesDirectory=" + root.resolve("strategies"), "--strategyId=alpha", "--runId=r1"};
        LabReviewStrategyPromotionCommand command = new LabReviewStrategyPromotionCommand();

        assertEquals(0, command.run(concat(roots, "--reportDir=" + reports), new PrintStream(out, true), new PrintStream(err, true)));
        assertTrue(out.toString().contains("- profitFactor: 1.34"));
        assertTrue(out.toString().contains("This is NOT automatic approval."));
        assertTrue(Files.readString(root.resolve("evidence/alpha/runs/r1/promotion-review.json")).contains("\"humanReviewRequired\" : true"));
        assertTrue(Files.isRegularFile(root.resolve("validations/alpha/latest-validation.json")));

        // Pointing --reportDir at a directory that was never created must give exit code 1 and the
        // REPORT_DIR message on err.
        assertEquals(1, command.run(concat(roots, "--reportDir=" + root.resolve("none")), new PrintStream(out, true), new PrintStream(err, true)));
        assertTrue(err.toString().contains("REPORT_DIR not found"));
    }

    /**
     * Builds a new array one slot longer, so roots is never changed and can be reused with a
     * different --reportDir.
     */
    private static String[] concat(String[] values, String last) {
        String[] all = java.util.Arrays.copyOf(values, values.length + 1);
        all[values.length] = last;
        return all;
    }
}
