/*
 * Tests of the SELL VWAP guard audit comparison job: two walk-forward audits made by
 * SellVwapGuardTemporalCostWalkForwardAuditor from small sets of accepted guard trades are written
 * as JSON, SellVwapGuardTemporalAuditComparisonRunner compares them and writes the comparison and
 * its latest copy; a missing --expanded argument fails with the usage message. The auditor's
 * temporal totals are checked on the same trades.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.config.AgentConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SellVwapGuardTemporalAuditComparisonRunnerTest {

    private static final String GUARD = "SELL_5M_VWAP_DISTANCE_GUARD";
    /**
     * The two timestamps fall in different months, so the audits see two monthly buckets.
     */
    private static final Instant JAN = Instant.parse("2024-01-10T10:00:00Z");
    private static final Instant FEB = Instant.parse("2024-02-10T10:00:00Z");

    @TempDir
    Path tempDir;

    @Test
    void comparesTwoAuditFilesAndRejectsMissingArgument() throws IOException {
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule()).findAndRegisterModules();
        Path baseline = tempDir.resolve("baseline.json");
        Path expanded = tempDir.resolve("expanded.json");
        // The baseline has two January trades netting 30 - 10 = 20. The expanded audit adds
        // February trades of 12 and 8, for four trades netting 40.
        mapper.writeValue(baseline.toFile(), audit(List.of(trade(JAN, "30"), trade(JAN, "-10"))));
        mapper.writeValue(expanded.toFile(), audit(List.of(trade(JAN, "30"), trade(JAN, "-10"), trade(FEB, "12"), trade(FEB, "8"))));
        // The out folder does not exist yet. The runner must create it and write the latest copy
        // beside the named output.
        Path output = tempDir.resolve("out").resolve("comparison.json");

        SellVwapGuardTemporalAuditComparisonReport comparison = new SellVwapGuardTemporalAuditComparisonRunner().run(new String[]{
                "--baseline=" + baseline, "--expanded=" + expanded, "--output=" + output});

        assertTrue(Files.exists(output));
        assertTrue(Files.exists(output.getParent().resolve("sell-5m-vwap-guard-temporal-audit-comparison-latest.json")));
        // metricChanges is keyed by metric name. Trades go from 2 to 4, and netPnl rising from 20
        // to 40 is reported as improved.
        assertEquals(0, new BigDecimal("2").compareTo(comparison.metricChanges().get("trades").baseline()));
        assertEquals(0, new BigDecimal("4").compareTo(comparison.metricChanges().get("trades").expanded()));
        assertEquals("improved", comparison.metricChanges().get("netPnl").status());
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> new SellVwapGuardTemporalAuditComparisonRunner().run(new String[]{"--baseline=" + baseline}));
        // With only --baseline given, run fails on the missing --expanded before it reads any
        // file.
        assertEquals("Missing required --expanded=<path>", missing.getMessage());
    }

    @Test
    void temporalTotalsSumAcceptedGuardTradesAndCountPositiveMonths() {
        // January nets 30 - 10 = 20 and February nets -5 - 5 = -10, so the total is 10 over four
        // trades. One of the two months is positive, giving a rate of 0.5. The extra 400 and 500
        // rows from audit() would change these numbers if they were counted.
        SellVwapGuardTemporalRobustnessReport temporal = audit(List.of(
                trade(JAN, "30"), trade(JAN, "-10"), trade(FEB, "-5"), trade(FEB, "-5"))).temporalRobustness();

        assertEquals(4, temporal.totalTrades());
        assertEquals(0, new BigDecimal("10").compareTo(temporal.netPnl()));
        assertEquals(2, temporal.monthlyReports().size());
        assertEquals(0, new BigDecimal("0.5").compareTo(temporal.monthlyPositiveRate()));
    }

    /**
     * The trades are wrapped in an out-of-sample report whose other maps and sub-reports are
     * empty, then audited with the default config and an empty list.
     */
    private static SellVwapGuardTemporalCostWalkForwardAuditReport audit(List<SellVwapDistanceGuardTradeDiagnostic> trades) {
        List<SellVwapDistanceGuardTradeDiagnostic> diagnostics = new ArrayList<>(trades);
        // A rejected row of the guard variant and a row of another variant stay out of the audit.
        diagnostics.add(trade(GUARD, JAN, "400", false));
        diagnostics.add(trade("SELL_5M_RSI_DISABLED_NO_GUARD", JAN, "500", true));
        // diagnostics.size() includes the two extra rows as well as the given trades.
        SellVwapDistanceGuardOutOfSampleReport oos = new SellVwapDistanceGuardOutOfSampleReport(
                SellVwapDistanceGuardOutOfSampleReport.STUDY_NAME, diagnostics.size(), false, Map.of(), Map.of(), Map.of(),
                SellVwapDistanceGuardAggregateValidationReport.empty(), Map.of(), diagnostics,
                SellVwapGuardOutlierRobustnessAuditReport.empty(), SellVwapDistanceGuardOutOfSampleSummary.empty());
        return new SellVwapGuardTemporalCostWalkForwardAuditor().audit(AgentConfig.defaultConfig(), List.of(), oos);
    }

    private static SellVwapDistanceGuardTradeDiagnostic trade(Instant timestamp, String netPnl) {
        return trade(GUARD, timestamp, netPnl, true);
    }

    /**
     * Only variant, timestamp, the accepted flag and net PnL vary between rows. Every other field
     * is fixed, so any difference between audits comes from those four.
     */
    private static SellVwapDistanceGuardTradeDiagnostic trade(String variant, Instant timestamp, String netPnl, boolean accepted) {
        return new SellVwapDistanceGuardTradeDiagnostic(variant, 1, timestamp, "TRAIN", "NO_SPLIT",
                new BigDecimal("28"), new BigDecimal("100"), new BigDecimal("101"), new BigDecimal("-1"), new BigDecimal("0.8"),
                accepted, null, true, BigDecimal.ONE, BigDecimal.ONE, new BigDecimal("2"), BigDecimal.ZERO,
                new BigDecimal("100"), new BigDecimal("99"), new BigDecimal(netPnl), new BigDecimal("0.2"), "TAKE_PROFIT");
    }
}
