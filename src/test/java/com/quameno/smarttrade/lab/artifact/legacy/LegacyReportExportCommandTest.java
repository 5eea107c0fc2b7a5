/*
 * Test of the legacy report export program on report files written by hand in the format of the
 * validation lab: from a directory it takes replay-gate-latest.json before paper-test-*.json, never
 * the replay-approval file beside them, and
 * writes the validation and evidence artifacts; without a report it fails with its message.
 */
package com.quameno.smarttrade.lab.artifact.legacy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command is driven through run with an argument array and two print streams and returns an
 * exit code, so the test reads its output without starting a process.
 */
class LegacyReportExportCommandTest {

    @Test
    void exportsTheChosenReportAsValidationAndEvidence(@TempDir Path root) throws Exception {
        Path reports = Files.createDirectories(root.resolve("reports"));
        // A valid paper-test report sits beside the replay-gate report, so the assertion below
        // proves replay-gate-latest.json wins even when both are present.
        Files.writeString(reports.resolve("paper-test-20240101T000000Z.json"), """
                {"generatedAt":"2024-01-01T00:00:00Z","scenarios":[{"scenario":"baseline","tradesExecuted":42,
                 "netPnL":24.8,"profitFactor":1.34,"scenarioValid":true}]}
                """);
        Files.writeString(reports.resolve("replay-gate-latest.json"), """
                {"trades":42,"profitFactor":1.34,"selectedScenario":"baseline","approved":false}
                """);
        // Separate buffers let the test find the chosen path on the output stream and the error
        // message on the error stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        String[] args = {"--strategyId=alpha", "--runId=r1", "--reportDir=" + reports,
                "--validationRoot=" + root.resolve("validations"), "--evidenceRoot=" + root.resolve("evidence")};

        assertEquals(0, new LegacyReportExportCommand().run(args, new PrintStream(out, true), new PrintStream(err, true)));
        assertTrue(out.toString().contains("legacyReportExport.reportPath=" + reports.resolve("replay-gate-latest.json")));
        // The spaced " : " matches a pretty-printed validation file; a compact writer would make
        // this substring check fail.
        assertTrue(Files.readString(root.resolve("validations/alpha/runs/r1/validation.json")).contains("\"profitFactor\" : 1.34"));
        // The latest evidence file sits directly under the strategy folder, not under runs/r1.
        assertTrue(Files.isRegularFile(root.resolve("evidence/alpha/latest-evidence.json")));

        // With only a strategy id and no report path or directory, the command returns 1. The same
        // buffers are reused, so the error text accumulates after the first run.
        assertEquals(1, new LegacyReportExportCommand().run(new String[] {"--strategyId=alpha"},
                new PrintStream(out, true), new PrintStream(err, true)));
        assertTrue(err.toString().contains("REPORT_PATH or REPORT_DIR must be provided"));
    }

    @Test
    void replayApprovalFileInTheReportDirIsNotTakenAsTheReport(@TempDir Path root) throws Exception {
        Path reports = Files.createDirectories(root.resolve("reports"));
        Files.writeString(reports.resolve("replay-gate-latest.json"), """
                {"trades":42,"profitFactor":1.34,"selectedScenario":"baseline","approved":false}
                """);
        // This file says APPROVED and approved true, so if the command took it as the report, the
        // printed path would name it instead of the replay-gate file.
        Files.writeString(reports.resolve("replay-approval-latest.json"), """
                {"strategyId":"alpha","status":"APPROVED","approved":true,"scenarioValid":true}
                """);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] args = {"--strategyId=alpha", "--runId=r1", "--reportDir=" + reports,
                "--validationRoot=" + root.resolve("validations"), "--evidenceRoot=" + root.resolve("evidence")};

        // The error stream goes to a throwaway buffer because only the chosen path is checked
        // here.
        assertEquals(0, new LegacyReportExportCommand().run(args, new PrintStream(out, true), new PrintStream(new ByteArrayOutputStream(), true)));
        // The second argument prints the whole output when the assertion fails.
        assertTrue(out.toString().contains("legacyReportExport.reportPath=" + reports.resolve("replay-gate-latest.json")), out.toString());
    }
}
