/*
 * Tests of the replay job through PaperTestRunner on a candle file made in the test: one scenario
 * of each family and the default battery write the suite JSON, the replay gate and the lab-run
 * progress and events, each scenario runs on the timeframe its name implies, a history option
 * alone names the candle file, a sell continuation context rejection keeps its outcome sample, and
 * a missing candle file fails with its message and a FAILED lab-run summary.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.storage.StoragePaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PaperTestRunnerTest {

    /**
     * 1500 divides by 5, so a scenario run on 5-minute candles expects exactly 300 of them.
     */
    private static final int MINUTES = 1500;

    @TempDir
    Path tempDir;

    /**
     * Both storage roots point into this test's temp dir, so every file a run writes lands there.
     * The properties are cleared after each test so they do not leak into later tests in the same
     * JVM.
     */
    @BeforeEach
    void isolateStorage() {
        System.setProperty(StoragePaths.DATA_ROOT_PROPERTY, tempDir.resolve("data").toString());
        System.setProperty(StoragePaths.CONFIG_ROOT_PROPERTY, tempDir.resolve("config").toString());
    }

    @AfterEach
    void restoreStorage() {
        System.clearProperty(StoragePaths.DATA_ROOT_PROPERTY);
        System.clearProperty(StoragePaths.CONFIG_ROOT_PROPERTY);
    }

    /**
     * The columns are the scenario name, the number of scenario reports expected in the suite, and
     * the minutes per candle of the first report. For example, "all" runs 23 scenarios and the
     * first of them uses 1-minute candles.
     */
    @ParameterizedTest
    @CsvSource({
            "baseline, 1, 1",
            "candidate-selection-top1, 1, 1",
            "ai-observer, 1, 1",
            "hybrid-breakout-sizing-replay, 1, 5",
            "structural-scalp-normal, 1, 5",
            "market-regime-shadow-audit-normal, 1, 5",
            "sell-5m-vwap-distance-guard-oos-shadow, 1, 5",
            "all, 23, 1"
    })
    void scenarioFamilyWritesReportsGateAndLabRun(String scenario, int reports, int minutesPerCandle) throws IOException {
        Path candles = ReplayTestCandles.write(tempDir.resolve("candles.ndjson"), MINUTES, 7L);
        Path reportDir = tempDir.resolve("reports");

        PaperTestReportSuite suite = new PaperTestRunner().run(args(candles, reportDir, scenario));

        assertEquals(reports, suite.scenarios().size());
        // totalCandles follows the scenario's timeframe: 1500 one-minute candles read as 5-minute
        // bars give 300. processedCandles in progress.json is still 1500, because it counts the
        // candles in the file.
        assertEquals(MINUTES / minutesPerCandle, suite.scenarios().get(0).totalCandles());
        try (Stream<Path> files = Files.list(reportDir)) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("paper-test-")));
        }
        assertTrue(Files.exists(reportDir.resolve("replay-gate-latest.json")));
        // The run directory sits under validations/replay-test/runs, as set by --validationRoot
        // and --strategyId in args().
        Path runDir = onlyRunDir();
        JsonNode progress = new ObjectMapper().readTree(runDir.resolve("progress.json").toFile());
        assertEquals("COMPLETED", progress.path("status").asText());
        assertEquals(MINUTES, progress.path("processedCandles").asLong());
        List<String> events = Files.readAllLines(runDir.resolve("events.ndjson"));
        // The first event must be the boot stage and the last must carry COMPLETED, so the events
        // file is written in order from start to end.
        assertTrue(events.get(0).contains("\"stage\":\"boot\""));
        assertTrue(events.get(events.size() - 1).contains("\"status\":\"COMPLETED\""));
    }

    @Test
    void historyOptionAloneNamesTheCandleFile() throws IOException {
        Path candles = ReplayTestCandles.write(tempDir.resolve("candles.ndjson"), MINUTES, 7L);
        String[] args = args(candles, tempDir.resolve("reports"), "baseline");
        // Overwriting index 0 removes --candles from the options, so the candle file can only come
        // from --history. The suite reports that path unchanged as its source.
        args[0] = "--history=" + candles;

        PaperTestReportSuite suite = new PaperTestRunner().run(args);

        assertEquals(candles.toString(), suite.source());
        assertEquals(MINUTES, suite.scenarios().get(0).totalCandles());
    }

    @Test
    void sellContinuationContextRejectionKeepsItsOutcomeSample() throws IOException {
        // This test uses seed 6 instead of 7, and it needs that walk to produce at least one
        // PROFILE_REJECT_SELL_CONTEXT rejection. A different seed may give none, and then the
        // anyMatch below fails.
        Path candles = ReplayTestCandles.write(tempDir.resolve("candles.ndjson"), MINUTES, 6L);

        ExpectancyReport report = new PaperTestRunner()
                .run(args(candles, tempDir.resolve("reports"), "scalp-sell-continuation-context-safe"))
                .scenarios().get(0);

        assertTrue(report.profileExecutablePlanReport().rejectionReasons().keySet().stream()
                .anyMatch(reason -> reason.startsWith("PROFILE_REJECT_SELL_CONTEXT")));
        // Rejected candidates still count: the number of outcome records must equal
        // candidatesGenerated, not only the accepted ones.
        assertEquals(report.profileExecutablePlanReport().candidatesGenerated(), report.candidateOutcomeRecords().size());
    }

    @Test
    void missingCandleFileFailsAndMarksLabRunFailed() throws IOException {
        Path missing = tempDir.resolve("missing.ndjson");

        // The exact message includes the path as given. Even though run throws, a run directory is
        // created and its summary.json ends with status FAILED.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> new PaperTestRunner().run(args(missing, tempDir.resolve("reports"), "baseline")));

        assertEquals("Candle source not found: " + missing, error.getMessage());
        JsonNode summary = new ObjectMapper().readTree(onlyRunDir().resolve("summary.json").toFile());
        assertEquals("FAILED", summary.path("status").asText());
    }

    /**
     * Index 0 is always the --candles option, and historyOptionAloneNamesTheCandleFile depends on
     * that position.
     */
    private String[] args(Path candles, Path reportDir, String scenario) {
        return new String[]{
                "--candles=" + candles,
                "--scenario=" + scenario,
                "--reportDir=" + reportDir,
                "--config=" + tempDir.resolve("config/agent_config.json"),
                "--validationRoot=" + tempDir.resolve("validations"),
                "--strategyId=replay-test"
        };
    }

    /**
     * Each test gets a fresh tempDir, so a single runner call must leave exactly one run
     * directory. A second call within one test would make the size check fail.
     */
    private Path onlyRunDir() throws IOException {
        try (Stream<Path> runs = Files.list(tempDir.resolve("validations/replay-test/runs"))) {
            List<Path> dirs = runs.toList();
            assertEquals(1, dirs.size());
            return dirs.get(0);
        }
    }
}
