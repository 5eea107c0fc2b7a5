/*
 * Test of the hybrid sizing report totals: leg counts, structural and cost-dominated exits,
 * starter displacement and calibration counts come from the comparisons, legacy net PnL,
 * expectancy, profit factor and drawdown from the legacy-approved comparisons in order, and the
 * hybrid figures from the scenario's own trades.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Three candidate outcomes carry hybrid comparisons, and two paper trades supply the hybrid-side
 * figures.
 */
class HybridSizingReportGeneratorTest {

    @Test
    void totalsComeFromComparisonsAndTrades() {
        // The first two are legacy-approved, with legacy nets of 10 and -15 and hybrid nets of 4
        // and -3. The third is not approved, has no legs, and is the one flagged as thesis without
        // displacement and prevented by calibration.
        List<CandidateOutcomeDiagnostics> outcomes = List.of(
                outcome(comparison(true, "10", "4", List.of(leg("STARTER"), leg("ADD_1")), null, false, false, false, 6, "0.50")),
                outcome(comparison(true, "-15", "-3", List.of(leg("MICRO_PROBE")), "FAILED_RETEST", true, false, false, 0, "1")),
                outcome(comparison(false, "0", "0", List.of(), null, false, true, true, 8, "0.70")));
        // These trades repeat the two hybrid nets, 4 and -3, and the same service computes their
        // breakdown and drawdown for the generator.
        List<PaperTrade> trades = List.of(trade("4"), trade("-3"));
        ExpectancyReportService service = new ExpectancyReportService();

        HybridSizingReport report = new HybridSizingReportGenerator().generate("hybrid_breakout_sizing_replay",
                Map.of("executionMode", "NORMAL"), outcomes, trades, service.breakdown(trades), service.maxDrawdown(trades));

        assertEquals("NORMAL", report.executionMode());
        assertEquals(3, report.evaluatedCandidates());
        assertEquals(List.of(1L, 1L, 1L, 0L), List.of(report.microProbesOpened(), report.startersOpened(),
                report.add1Opened(), report.add2Opened()));
        // The hybrid net is 4 - 3 = 1.
        assertEquals(0, new BigDecimal("1").compareTo(report.hybridNetPnl()));
        // The legacy net is 10 - 15 = -5 over the two approved comparisons, and the expectancy
        // below is -5 / 2 = -2.5.
        assertEquals(0, new BigDecimal("-5").compareTo(report.legacyNetPnl()));
        assertEquals(0, new BigDecimal("-2.5").compareTo(report.legacyExpectancy()));
        // The profit factor is gains of 10 over losses of 15, written to eight decimal places.
        assertEquals(0, new BigDecimal("0.66666667").compareTo(report.legacyProfitFactor()));
        // The running legacy total goes 10 then -5, a fall of 15 from its peak; the hybrid total
        // goes 4 then 1, a fall of 3.
        assertEquals(0, new BigDecimal("15").compareTo(report.legacyMaxDrawdown()));
        assertEquals(0, new BigDecimal("3").compareTo(report.hybridMaxDrawdown()));
        // Only the second comparison has a structural reason (FAILED_RETEST) and is
        // cost-dominated.
        assertEquals(1, report.structuralInvalidationExits());
        assertEquals(1, report.costDominatedTrades());
        assertEquals(1, report.startersBlockedByNetDisplacement());
        // The comparisons with 6 and 8 samples count as calibrated, and their factors give (0.50 +
        // 0.70) / 2 = 0.6; the one with 0 samples and factor 1 is left out of both.
        assertEquals(2, report.displacementCalibratedCandidates());
        assertEquals(1, report.startersPreventedByCalibration());
        assertEquals(0, new BigDecimal("0.6").compareTo(report.averageDisplacementCalibrationFactor()));
        // ADD_1 appears only in the first comparison, whose nets are positive, so it counts once
        // among winners and never among losses.
        assertEquals(List.of(1L, 0L), List.of(report.add1InWinners(), report.add1InLosses()));
        assertEquals("HYBRID_IMPROVES_LEGACY_CONTINUE_REPLAY", report.recommendation());
    }

    /**
     * The leg flag is true only when there are legs. The hybrid net fills two slots, and the
     * thesis-without-displacement flag is followed by its negation.
     */
    private HybridSizingComparison comparison(boolean legacyApproved, String legacyNet, String hybridNet,
                                              List<HybridPositionLeg> legs, String structuralReason,
                                              boolean costDominated, boolean thesisWithoutDisplacement,
                                              boolean preventedByCalibration, int samples, String factor) {
        BigDecimal zero = BigDecimal.ZERO;
        return new HybridSizingComparison(legacyApproved, true, true, !legs.isEmpty(), false, false, false,
                HybridEntryTimingQuality.EARLY, "HEALTHY", "VALID", List.of(), structuralReason, "TRAILING", legs,
                new BigDecimal(legacyNet), new BigDecimal(hybridNet), zero, zero, zero, zero, zero,
                new BigDecimal(hybridNet), zero, zero, zero, zero, zero, zero, zero, zero, 1, zero, zero,
                costDominated, false, -1, thesisWithoutDisplacement, !thesisWithoutDisplacement, false,
                zero, zero, zero, zero, zero, new BigDecimal(factor), samples, "TEST", preventedByCalibration);
    }

    private HybridPositionLeg leg(String type) {
        BigDecimal zero = BigDecimal.ZERO;
        // Every leg gets a fraction of 0.30 and a count of 1; only the type string differs.
        return new HybridPositionLeg(type, new BigDecimal("0.30"), 1, zero, zero, zero, zero, zero, zero, zero);
    }

    /**
     * All three outcomes share this reason code, so only the comparison's legacyApproved flag
     * tells the legacy-approved ones apart.
     */
    private CandidateOutcomeDiagnostics outcome(HybridSizingComparison comparison) {
        BigDecimal zero = BigDecimal.ZERO;
        return new CandidateOutcomeDiagnostics("c", 1, SignalType.BUY, CandidateSource.EXPANSION_EDGE, zero, zero,
                zero, zero, zero, zero, zero, 0, 0, false, false, false, false, zero, zero, zero, zero, zero,
                null, null, null, null, null, "EXECUTABLE_PLAN_APPROVED", null, null, zero)
                .withHybridSizingComparison(comparison);
    }

    /**
     * The net amount fills two PnL slots, while prices and times are the same for every trade.
     */
    private PaperTrade trade(String net) {
        BigDecimal pnl = new BigDecimal(net);
        return new PaperTrade(1, "t", SignalType.BUY, SignalStrength.MEDIUM, Instant.EPOCH, Instant.EPOCH,
                BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE,
                pnl, BigDecimal.ZERO, pnl, 1, "TRAILING", null);
    }
}
