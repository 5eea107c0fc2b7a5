/*
 * Builds the HybridSizingReport from the candidate outcomes that carry a hybrid sizing
 * comparison. Hybrid figures come from the scenario's own trades (the hybrid positions that
 * filled), legacy figures from the legacy net PnL of every legacy-approved comparison in candle
 * order. Leg counts, exits and the starter displacement counts come from the comparisons; an add
 * counts in a winner or loser by the sign of its position's hybrid net PnL. Money and ratios are
 * rounded HALF_UP to 8 places.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class HybridSizingReportGenerator {

    private static final int SCALE = 8;

    public HybridSizingReport generate(String scenario,
                                       Map<String, Object> scenarioEffectiveConfig,
                                       List<CandidateOutcomeDiagnostics> outcomes,
                                       List<PaperTrade> trades,
                                       ExpectancyBreakdown allTrades,
                                       BigDecimal maxDrawdown) {
        List<HybridSizingComparison> comparisons = outcomes == null ? List.of() : outcomes.stream()
                .filter(outcome -> outcome != null && outcome.hybridSizingComparison() != null)
                .map(CandidateOutcomeDiagnostics::hybridSizingComparison)
                .toList();
        if (comparisons.isEmpty()) {
            return HybridSizingReport.empty();
        }
        List<BigDecimal> legacy = comparisons.stream()
                .filter(HybridSizingComparison::legacyApproved)
                .map(comparison -> value(comparison.legacyNetPnl()))
                .toList();
        BigDecimal hybridNet = allTrades == null ? zero() : value(allTrades.netPnL());
        BigDecimal hybridExpectancy = allTrades == null ? zero() : value(allTrades.expectancyNet());
        BigDecimal legacyExpectancy = average(legacy);
        BigDecimal hybridDrawdown = value(maxDrawdown);
        BigDecimal legacyDrawdown = drawdown(legacy);
        List<HybridSizingComparison> calibrated = comparisons.stream()
                .filter(comparison -> comparison.calibrationSamples() > 0)
                .toList();
        Object mode = scenarioEffectiveConfig == null ? null : scenarioEffectiveConfig.get("executionMode");
        return new HybridSizingReport(
                mode == null ? null : String.valueOf(mode),
                comparisons.size(),
                count(comparisons, withLeg("MICRO_PROBE")),
                count(comparisons, withLeg("STARTER")),
                count(comparisons, withLeg("ADD_1")),
                count(comparisons, withLeg("ADD_2")),
                hybridNet,
                sum(legacy),
                hybridExpectancy,
                legacyExpectancy,
                allTrades == null ? zero() : value(allTrades.profitFactor()),
                profitFactor(legacy),
                hybridDrawdown,
                legacyDrawdown,
                count(comparisons, comparison -> !comparison.positionFractionsUsed().isEmpty()
                        && comparison.structuralInvalidationReason() != null),
                count(comparisons, HybridSizingComparison::costDominated),
                count(comparisons, HybridSizingComparison::starterConvertedToProbe),
                count(comparisons, comparison -> comparison.starterThesisAllowed() && !comparison.starterDisplacementApproved()),
                calibrated.size(),
                count(comparisons, HybridSizingComparison::starterPreventedByCalibration),
                average(calibrated.stream().map(comparison -> value(comparison.calibrationFactor())).toList()),
                count(comparisons, withLeg("ADD_1").and(comparison -> value(comparison.hybridNetPnl()).signum() > 0)),
                count(comparisons, withLeg("ADD_1").and(comparison -> value(comparison.hybridNetPnl()).signum() < 0)),
                count(comparisons, withLeg("ADD_2").and(comparison -> value(comparison.hybridNetPnl()).signum() > 0)),
                count(comparisons, withLeg("ADD_2").and(comparison -> value(comparison.hybridNetPnl()).signum() < 0)),
                recommendation(trades, hybridExpectancy, legacyExpectancy, hybridDrawdown, legacyDrawdown));
    }

    /**
     * No filled hybrid position keeps the study in shadow; otherwise the hybrid entry must beat the
     * legacy expectancy without a deeper drawdown to be worth carrying on.
     */
    private String recommendation(List<PaperTrade> trades,
                                  BigDecimal hybridExpectancy,
                                  BigDecimal legacyExpectancy,
                                  BigDecimal hybridDrawdown,
                                  BigDecimal legacyDrawdown) {
        if (trades == null || trades.isEmpty()) {
            return "HYBRID_NO_POSITION_OPENED_KEEP_SHADOW";
        }
        if (hybridExpectancy.compareTo(legacyExpectancy) > 0 && hybridDrawdown.compareTo(legacyDrawdown) <= 0) {
            return "HYBRID_IMPROVES_LEGACY_CONTINUE_REPLAY";
        }
        return "HYBRID_DOES_NOT_IMPROVE_LEGACY_KEEP_LEGACY";
    }

    private Predicate<HybridSizingComparison> withLeg(String legType) {
        return comparison -> comparison.positionFractionsUsed().stream()
                .anyMatch(leg -> legType.equals(leg.legType()));
    }

    private long count(List<HybridSizingComparison> comparisons, Predicate<HybridSizingComparison> filter) {
        return comparisons.stream().filter(filter).count();
    }

    /**
     * Gross profit over gross loss; with no losses the factor is the gross profit, as in the
     * expectancy report.
     */
    private BigDecimal profitFactor(List<BigDecimal> pnl) {
        BigDecimal profit = sum(pnl.stream().filter(value -> value.signum() > 0).toList());
        BigDecimal loss = sum(pnl.stream().filter(value -> value.signum() < 0).toList()).abs();
        return loss.signum() == 0 ? profit : profit.divide(loss, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Deepest fall of cumulative PnL below its running peak, starting from zero.
     */
    private BigDecimal drawdown(List<BigDecimal> pnl) {
        BigDecimal equity = BigDecimal.ZERO;
        BigDecimal peak = BigDecimal.ZERO;
        BigDecimal drawdown = BigDecimal.ZERO;
        for (BigDecimal value : pnl) {
            equity = equity.add(value);
            peak = peak.max(equity);
            drawdown = drawdown.max(peak.subtract(equity));
        }
        return drawdown.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal average(List<BigDecimal> values) {
        return values.isEmpty() ? zero()
                : sum(values).divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal sum(List<BigDecimal> values) {
        return values.stream().reduce(BigDecimal.ZERO, BigDecimal::add).setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
