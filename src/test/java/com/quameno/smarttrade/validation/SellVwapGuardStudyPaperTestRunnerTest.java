/*
 * Test of the SELL 5m VWAP guard study job through PaperTestRunner: on two days of 1-minute
 * candles with sharp, high-volume breakdowns and a config whose expansion-edge reward/risk floor
 * blocks them, the promotion-readiness study finds economic SELL candidates, accounts for each
 * SELL candidate in the pipeline blockage totals, and writes its out-of-sample Markdown and the
 * temporal/cost walk-forward audit JSON under the report directory; the combined validation fee
 * ratio is the two validation windows' fees over their gross.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SellVwapGuardStudyPaperTestRunnerTest {

    @TempDir
    Path tempDir;

    @Test
    void sellVwapGuardStudyWritesOutOfSampleAndWalkForwardReports() throws IOException {
        Path candles = writeBreakdownCandles(tempDir.resolve("candles.ndjson"), 2 * 1440, 7L);
        // The trade history points into the temp dir, so no live-vs-replay input is read from ./data.
        Path config = Files.writeString(tempDir.resolve("study-config.json"), "{\"expansionEdgeMinRewardRisk\": 25, "
                + "\"tradeHistoryFilePath\": \"" + tempDir.resolve("trade-history.ndjson") + "\"}");
        Path reportDir = tempDir.resolve("reports");

        PaperTestReportSuite suite = new PaperTestRunner().run(new String[]{
                "--candles=" + candles,
                "--config=" + config,
                "--scenario=sell-5m-vwap-guard-promotion-readiness-report",
                "--reportDir=" + reportDir,
                "--validationRoot=" + tempDir.resolve("validations")
        });

        ExpectancyReport report = suite.scenarios().get(0);
        SellVwapDistanceGuardOutOfSampleReport oos = report.sellVwapDistanceGuardOutOfSampleReport();
        assertTrue(oos.totalSellEconomicCandidates() > 0);
        // Every audited SELL candidate is either counted at its first blocking stage or went on.
        SellPipelineBlockageReport pipeline = report.sellPipelineBlockageReport();
        long passed = pipeline.candidateAudits().stream().filter(audit -> "NONE".equals(audit.finalBlockReason())).count();
        assertEquals(pipeline.sellCandidates(), pipeline.candidateAudits().size());
        assertEquals(pipeline.sellCandidates(), passed + pipeline.blockedByStage().values().stream().mapToLong(Long::longValue).sum());
        assertEquals(oos.totalSellEconomicCandidates(), pipeline.sellEconomicCandidates());
        String markdown = Files.readString(reportDir.resolve("sell-5m-vwap-distance-guard-oos-latest.md"));
        assertTrue(markdown.contains("| totalTradeCount | " + oos.aggregateValidationReport().totalTradeCount() + " |"));
        JsonNode audit = new ObjectMapper().readTree(
                reportDir.resolve("sell-5m-vwap-guard-temporal-cost-walkforward-audit-latest.json").toFile());
        assertTrue(audit.path("temporalRobustness").path("totalTrades").asLong() > 0);
        assertEquals("SELL_5M_VWAP_DISTANCE_GUARD", audit.path("setupName").asText());
    }

    @Test
    void combinedValidationFeeRatioComesFromBothWindowsTotals() throws IOException {
        Path candles = writeBreakdownCandles(tempDir.resolve("candles.ndjson"), 2 * 1440, 7L);
        Path config = Files.writeString(tempDir.resolve("study-config.json"), "{\"expansionEdgeMinRewardRisk\": 25, "
                + "\"tradeHistoryFilePath\": \"" + tempDir.resolve("trade-history.ndjson") + "\"}");

        SellVwapDistanceGuardOutOfSampleReport oos = new PaperTestRunner().run(new String[]{
                "--candles=" + candles,
                "--config=" + config,
                "--scenario=sell-5m-vwap-guard-promotion-readiness-report",
                "--reportDir=" + tempDir.resolve("reports"),
                "--validationRoot=" + tempDir.resolve("validations")
        }).scenarios().get(0).sellVwapDistanceGuardOutOfSampleReport();

        SellVwapDistanceGuardOutOfSampleVariantReport a = oos.windowReports().get("VALIDATION_A").get("SELL_5M_VWAP_DISTANCE_GUARD");
        SellVwapDistanceGuardOutOfSampleVariantReport b = oos.windowReports().get("VALIDATION_B").get("SELL_5M_VWAP_DISTANCE_GUARD");
        assertTrue(a.trades() > 0 && b.trades() > 0);
        BigDecimal expected = a.totalFees().add(b.totalFees())
                .divide(a.grossPnl().add(b.grossPnl()).abs(), 8, RoundingMode.HALF_UP);
        assertEquals(0, expected.compareTo(oos.summary().validationFeeRatio()));
    }

    /**
     * Six-hour down phases, where each hour holds a five-minute high-volume breakdown followed by
     * a steady decline, alternate with six-hour recoveries; upper wicks are wide, lower wicks
     * narrow.
     */
    private static Path writeBreakdownCandles(Path file, int minutes, long seed) throws IOException {
        Random random = new Random(seed);
        List<String> lines = new ArrayList<>();
        double price = 60_000.0;
        for (int i = 0; i < minutes; i++) {
            boolean down = (i / 360) % 2 == 0;
            int minuteOfHour = i % 60;
            double volume = 8 + random.nextDouble() * 4;
            double drift;
            if (!down) {
                drift = 0.00035;
            } else if (minuteOfHour >= 30 && minuteOfHour < 35) {
                drift = -0.001;
                volume *= 4;
            } else {
                drift = minuteOfHour >= 35 ? -0.0006 : 0.00002;
            }
            double open = price;
            double close = open + open * drift + random.nextGaussian() * open * 0.0001;
            double high = Math.max(open, close) + Math.abs(random.nextGaussian() * open * 0.003);
            double low = Math.min(open, close) - Math.abs(random.nextGaussian() * open * 0.0003);
            lines.add(String.format(Locale.ROOT,
                    "{\"timestamp\":%d,\"open\":%.2f,\"high\":%.2f,\"low\":%.2f,\"close\":%.2f,\"volume\":%.4f}",
                    1_704_067_200L + 60L * i, open, high, low, close, volume));
            price = close;
        }
        return Files.write(file, lines);
    }
}
