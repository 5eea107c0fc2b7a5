/*
 * Runs a shadow audit over fast expansion retest diagnostics. The classifier labels each
 * diagnostic with a market regime from the candle series, and the diagnostic is then turned into
 * an audit diagnostic with a capture efficiency and buckets. The audited set is split into
 * eligible regimes (EXPANSION_BURST and TREND_EXPANSION). That split is compared with the whole
 * set on cost-dominated rate, economic pass rate and average capture efficiency to produce text
 * answers and a gating decision. The aggregate helper builds every aggregate and breakdown map,
 * and every ratio goes through rate, ratio, average or median at scale 8, so empty inputs give a
 * scaled zero instead of failing.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MarketRegimeClassifierShadowAudit {
    /**
     * Decimal places for every derived rate, average, median and ratio; all of them round HALF_UP.
     */
    private static final int SCALE = 8;

    /**
     * One classifier instance is reused for every diagnostic in every audit call.
     */
    private final MarketRegimeClassifier classifier = new MarketRegimeClassifier();

    /**
     * Builds the whole report in one pass. The audited list comes first, then the overall and
     * eligible aggregates, whose rates feed both the comparison strings and the decision. The
     * eligible share is eligible.size() over audited.size(), so 12 eligible of 40 audited gives
     * 0.30000000, and with no diagnostics every rate is a scaled zero.
     */
    public MarketRegimeShadowAuditReport audit(
            String scenario,
            ExecutionMode mode,
            List<FastExpansionRetestDiagnostic> diagnostics,
            List<MarketData> candles
    ) {
        List<MarketRegimeAuditDiagnostic> audited = diagnostics.stream()
                .map(diagnostic -> toAuditDiagnostic(diagnostic, candles))
                .toList();
        MarketRegimeAggregate overall = aggregate(audited);
        // Only these two regimes count as eligible; usefulCasesAnswer repeats the same pair, so
        // both places must change together.
        List<MarketRegimeAuditDiagnostic> eligible = audited.stream()
                .filter(item -> item.regime() == MarketRegimeLabel.EXPANSION_BURST
                        || item.regime() == MarketRegimeLabel.TREND_EXPANSION)
                .toList();
        MarketRegimeAggregate eligibleAggregate = aggregate(eligible);
        // Pass rates are computed here from counts because the aggregate carries ready-made rates
        // only for cost domination and near misses.
        BigDecimal overallEconomicPassRate = rate(overall.economicPassCount(), overall.candidateCount());
        BigDecimal eligibleEconomicPassRate = rate(eligibleAggregate.economicPassCount(), eligibleAggregate.candidateCount());
        BigDecimal overallCostDominatedRate = overall.costDominatedRate();
        BigDecimal eligibleCostDominatedRate = eligibleAggregate.costDominatedRate();
        BigDecimal overallCaptureEfficiency = overall.averageCaptureEfficiency();
        BigDecimal eligibleCaptureEfficiency = eligibleAggregate.averageCaptureEfficiency();
        String decision = decision(audited, eligibleAggregate, overall);
        // Arguments are positional, so their order must match the report record's components; the
        // breakdown maps follow the explanatory note, and the last argument is an immutable copy
        // of every audited diagnostic.
        return new MarketRegimeShadowAuditReport(
                scenario,
                mode.name(),
                audited.size(),
                eligible.size(),
                rate(eligible.size(), audited.size()),
                overallEconomicPassRate,
                eligibleEconomicPassRate,
                overallCostDominatedRate,
                eligibleCostDominatedRate,
                overallCaptureEfficiency,
                eligibleCaptureEfficiency,
                usefulCasesAnswer(audited),
                costBlocksAnswer(audited),
                compareRate("cost dominated", eligibleCostDominatedRate, overallCostDominatedRate, true),
                compareRate("economic pass", eligibleEconomicPassRate, overallEconomicPassRate, false),
                compareEfficiency(eligibleCaptureEfficiency, overallCaptureEfficiency),
                separationAnswer(audited, eligibleAggregate, overall),
                decision,
                "Regime labels use only closed candles through the candidate follow-through candle. "
                        + "moveBeforeMeanReversion and realized capture efficiency are report-only audit fields.",
                group(audited, item -> item.regime().name()),
                group(audited, item -> item.setupType().name()),
                group(audited, item -> item.side().name()),
                group(audited, MarketRegimeAuditDiagnostic::retestVelocityBucket),
                group(audited, item -> item.economicConfirmationPassed() ? "ECONOMIC_PASS" : "ECONOMIC_FAIL"),
                group(audited, item -> item.costDominated() ? "COST_DOMINATED" : "COST_NOT_DOMINATED"),
                groupReasons(audited),
                group(audited, MarketRegimeAuditDiagnostic::captureEfficiencyBucket),
                List.copyOf(audited)
        );
    }

    /**
     * The regime comes from the classifier, the velocity bucket and cost figures come from the
     * causal efficiency, and capture efficiency and persistence come from the realized efficiency.
     * Capture efficiency is moveBeforeMeanReversion divided by observedExpansion: 0.6 over 2.0
     * gives 0.30000000, bucketed MEDIUM_POSITIVE. A null, zero or negative observed expansion
     * yields zero, which lands in LOW_POSITIVE.
     */
    private MarketRegimeAuditDiagnostic toAuditDiagnostic(
            FastExpansionRetestDiagnostic diagnostic,
            List<MarketData> candles
    ) {
        MarketRegimeClassification classification = classifier.classify(candles, diagnostic);
        ExpansionEfficiencyAnalyzer.ExpansionEfficiency realized = diagnostic.realizedEfficiency();
        ExpansionEfficiencyAnalyzer.ExpansionEfficiency causal = diagnostic.causalEfficiency();
        BigDecimal captureEfficiency = ratio(realized.moveBeforeMeanReversion(), realized.observedExpansion());
        return new MarketRegimeAuditDiagnostic(
                diagnostic.setupType(),
                diagnostic.side(),
                classification.regime(),
                velocityBucket(causal.retestReactionSpeed()),
                diagnostic.operationalConfirmationPassed(),
                diagnostic.economicObservationPassed(),
                diagnostic.shadowQualified(),
                causal.costDominated(),
                diagnostic.blockedReasons(),
                captureBucket(captureEfficiency),
                captureEfficiency,
                causal.costToExpansionRatio(),
                realized.moveBeforeMeanReversion(),
                realized.expansionPersistence(),
                classification
        );
    }

    /**
     * Fewer than 30 eligible candidates or fewer than 10 eligible economic passes stop advancement
     * outright. Otherwise the eligible group must beat the overall set on all three measures at
     * once, and because the comparisons are strict, a tie counts as no improvement.
     */
    private String decision(
            List<MarketRegimeAuditDiagnostic> diagnostics,
            MarketRegimeAggregate eligible,
            MarketRegimeAggregate overall
    ) {
        if (eligible.candidateCount() < 30L || eligible.economicPassCount() < 10L) {
            return "DO_NOT_ADVANCE_PHASE_2";
        }
        boolean betterCost = eligible.costDominatedRate().compareTo(overall.costDominatedRate()) < 0;
        boolean betterEconomic = rate(eligible.economicPassCount(), eligible.candidateCount())
                .compareTo(rate(overall.economicPassCount(), overall.candidateCount())) > 0;
        // Efficiency also needs a strictly positive eligible median, so a few large captures
        // cannot carry a group whose typical case captures nothing.
        boolean betterEfficiency = eligible.averageCaptureEfficiency().compareTo(overall.averageCaptureEfficiency()) > 0
                && eligible.medianCaptureEfficiency().compareTo(BigDecimal.ZERO) > 0;
        return betterCost && betterEconomic && betterEfficiency
                ? "PHASE_2_CANDIDATE_ONLY_IF_OUT_OF_SAMPLE_CONFIRMS"
                : "CONTINUE_SHADOW_MORE_DATA";
    }

    /**
     * A case is useful if it passed economically, was shadow qualified or was a near miss. The
     * answer is concentrated only when every useful case sits in an eligible regime, so 9 of 10
     * still reports NOT_CONCENTRATED.
     */
    private String usefulCasesAnswer(List<MarketRegimeAuditDiagnostic> diagnostics) {
        List<MarketRegimeAuditDiagnostic> useful = diagnostics.stream()
                .filter(item -> item.economicConfirmationPassed() || item.shadowQualified() || item.nearMiss())
                .toList();
        if (useful.isEmpty()) {
            return "NO_USEFUL_OR_NEAR_MISS_CASES_FOUND";
        }
        long eligible = useful.stream()
                .filter(item -> item.regime() == MarketRegimeLabel.EXPANSION_BURST
                        || item.regime() == MarketRegimeLabel.TREND_EXPANSION)
                .count();
        return eligible == useful.size()
                ? "USEFUL_CASES_CONCENTRATED_IN_ELIGIBLE_REGIMES"
                : "USEFUL_CASES_NOT_CONCENTRATED_IN_ELIGIBLE_REGIMES";
    }

    /**
     * Among cost-dominated cases, counts those in DEAD_MARKET, CHOPPY or VOLATILITY_COLLAPSE; a
     * share of at least 0.60 counts as concentrated, so 6 hostile out of 10 qualifies and 5 does
     * not.
     */
    private String costBlocksAnswer(List<MarketRegimeAuditDiagnostic> diagnostics) {
        List<MarketRegimeAuditDiagnostic> costBlocks = diagnostics.stream()
                .filter(MarketRegimeAuditDiagnostic::costDominated)
                .toList();
        if (costBlocks.isEmpty()) {
            return "NO_COST_DOMINATED_CASES_FOUND";
        }
        long hostile = costBlocks.stream()
                .filter(item -> item.regime() == MarketRegimeLabel.DEAD_MARKET
                        || item.regime() == MarketRegimeLabel.CHOPPY
                        || item.regime() == MarketRegimeLabel.VOLATILITY_COLLAPSE)
                .count();
        BigDecimal share = rate(hostile, costBlocks.size());
        return share.compareTo(new BigDecimal("0.60")) >= 0
                ? "COST_BLOCKS_CONCENTRATED_IN_HOSTILE_REGIMES"
                : "COST_BLOCKS_NOT_CONCENTRATED_IN_HOSTILE_REGIMES";
    }

    /**
     * The label is built from the metric name with spaces turned into underscores: cost dominated
     * becomes ELIGIBLE_REGIMES_IMPROVE_COST_DOMINATED when the eligible rate is lower and
     * lowerIsBetter is true. Equality uses compareTo, so 0.1 and 0.10000000 count as unchanged.
     */
    private String compareRate(String name, BigDecimal eligible, BigDecimal overall, boolean lowerIsBetter) {
        int comparison = eligible.compareTo(overall);
        boolean better = lowerIsBetter ? comparison < 0 : comparison > 0;
        if (comparison == 0) {
            return "ELIGIBLE_REGIMES_DO_NOT_CHANGE_" + name.toUpperCase().replace(' ', '_');
        }
        return better ? "ELIGIBLE_REGIMES_IMPROVE_" + name.toUpperCase().replace(' ', '_')
                : "ELIGIBLE_REGIMES_WORSEN_" + name.toUpperCase().replace(' ', '_');
    }

    /**
     * A higher average capture efficiency is always the better direction here.
     */
    private String compareEfficiency(BigDecimal eligible, BigDecimal overall) {
        if (eligible.compareTo(overall) > 0) {
            return "ELIGIBLE_REGIMES_IMPROVE_AVERAGE_CAPTURE_EFFICIENCY";
        }
        if (eligible.compareTo(overall) < 0) {
            return "ELIGIBLE_REGIMES_WORSEN_AVERAGE_CAPTURE_EFFICIENCY";
        }
        return "ELIGIBLE_REGIMES_DO_NOT_CHANGE_AVERAGE_CAPTURE_EFFICIENCY";
    }

    /**
     * Stricter than decision on sample size, since it also needs at least 100 audited diagnostics,
     * but it judges separation on cost-dominated rate and average capture efficiency only,
     * ignoring the economic pass rate.
     */
    private String separationAnswer(
            List<MarketRegimeAuditDiagnostic> diagnostics,
            MarketRegimeAggregate eligible,
            MarketRegimeAggregate overall
    ) {
        if (diagnostics.size() < 100 || eligible.candidateCount() < 30L || eligible.economicPassCount() < 10L) {
            return "INSUFFICIENT_SAMPLE_FOR_PHASE_2_OPERATIONAL_GATE";
        }
        boolean useful = eligible.costDominatedRate().compareTo(overall.costDominatedRate()) < 0
                && eligible.averageCaptureEfficiency().compareTo(overall.averageCaptureEfficiency()) > 0;
        return useful
                ? "SEPARATION_OBSERVED_REQUIRES_OUT_OF_SAMPLE_CONFIRMATION"
                : "NO_STATISTICAL_SEPARATION_OBSERVED";
    }

    /**
     * Buckets diagnostics by the key function in first-seen order, aggregates each bucket and
     * returns an unmodifiable copy; each diagnostic lands in exactly one bucket.
     */
    private Map<String, MarketRegimeAggregate> group(
            List<MarketRegimeAuditDiagnostic> diagnostics,
            Function<MarketRegimeAuditDiagnostic, String> keyFn
    ) {
        Map<String, List<MarketRegimeAuditDiagnostic>> grouped = new LinkedHashMap<>();
        for (MarketRegimeAuditDiagnostic diagnostic : diagnostics) {
            grouped.computeIfAbsent(keyFn.apply(diagnostic), ignored -> new ArrayList<>())
                    .add(diagnostic);
        }
        Map<String, MarketRegimeAggregate> result = new LinkedHashMap<>();
        grouped.forEach((key, value) -> result.put(key, aggregate(value)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Unlike group, a diagnostic with several reasons is added to every matching bucket, so bucket
     * counts can sum to more than the number of diagnostics; a diagnostic with no reasons goes
     * under NONE.
     */
    private Map<String, MarketRegimeAggregate> groupReasons(List<MarketRegimeAuditDiagnostic> diagnostics) {
        Map<String, List<MarketRegimeAuditDiagnostic>> grouped = new LinkedHashMap<>();
        for (MarketRegimeAuditDiagnostic diagnostic : diagnostics) {
            if (diagnostic.diagnosticReasons().isEmpty()) {
                grouped.computeIfAbsent("NONE", ignored -> new ArrayList<>()).add(diagnostic);
            }
            for (String reason : diagnostic.diagnosticReasons()) {
                grouped.computeIfAbsent(reason, ignored -> new ArrayList<>()).add(diagnostic);
            }
        }
        Map<String, MarketRegimeAggregate> result = new LinkedHashMap<>();
        grouped.forEach((key, value) -> result.put(key, aggregate(value)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Counts each flag in a separate pass over the list, then takes the average and median of
     * cost-to-expansion ratio, move before mean reversion and capture efficiency. An empty list
     * gives zero counts and scaled zeros throughout.
     */
    private MarketRegimeAggregate aggregate(List<MarketRegimeAuditDiagnostic> diagnostics) {
        long candidates = diagnostics.size();
        long operational = diagnostics.stream()
                .filter(MarketRegimeAuditDiagnostic::operationalConfirmationPassed)
                .count();
        long economic = diagnostics.stream()
                .filter(MarketRegimeAuditDiagnostic::economicConfirmationPassed)
                .count();
        long qualified = diagnostics.stream()
                .filter(MarketRegimeAuditDiagnostic::shadowQualified)
                .count();
        long costDominated = diagnostics.stream()
                .filter(MarketRegimeAuditDiagnostic::costDominated)
                .count();
        long nearMiss = diagnostics.stream()
                .filter(MarketRegimeAuditDiagnostic::nearMiss)
                .count();
        return new MarketRegimeAggregate(
                candidates,
                operational,
                economic,
                qualified,
                costDominated,
                rate(costDominated, candidates),
                average(diagnostics.stream().map(MarketRegimeAuditDiagnostic::costToExpansionRatio).toList()),
                median(diagnostics.stream().map(MarketRegimeAuditDiagnostic::costToExpansionRatio).toList()),
                average(diagnostics.stream().map(MarketRegimeAuditDiagnostic::moveBeforeMeanReversion).toList()),
                median(diagnostics.stream().map(MarketRegimeAuditDiagnostic::moveBeforeMeanReversion).toList()),
                average(diagnostics.stream().map(MarketRegimeAuditDiagnostic::captureEfficiency).toList()),
                median(diagnostics.stream().map(MarketRegimeAuditDiagnostic::captureEfficiency).toList()),
                nearMiss,
                rate(nearMiss, candidates)
        );
    }

    /**
     * Each lower bound is inclusive: 0.25 is FAST, 0.10 is MEDIUM and 0.09 is SLOW.
     */
    private String velocityBucket(BigDecimal value) {
        if (value.compareTo(new BigDecimal("0.25")) >= 0) {
            return "FAST";
        }
        if (value.compareTo(new BigDecimal("0.10")) >= 0) {
            return "MEDIUM";
        }
        return "SLOW";
    }

    /**
     * Zero is LOW_POSITIVE, 0.25 is MEDIUM_POSITIVE and 0.60 is HIGH_POSITIVE; only strictly
     * negative values are NEGATIVE.
     */
    private String captureBucket(BigDecimal value) {
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            return "NEGATIVE";
        }
        if (value.compareTo(new BigDecimal("0.25")) < 0) {
            return "LOW_POSITIVE";
        }
        if (value.compareTo(new BigDecimal("0.60")) < 0) {
            return "MEDIUM_POSITIVE";
        }
        return "HIGH_POSITIVE";
    }

    /**
     * Sums exactly and divides once at the end, so rounding happens a single time; an empty list
     * yields a scaled zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        return values.isEmpty()
                ? zero()
                : values.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Works on a sorted copy. For an odd count the middle item is rescaled, and for an even count
     * the two middle items are averaged: 1, 3, 5, 7 gives middle 2 and (3 + 5) / 2 = 4.00000000.
     */
    private BigDecimal median(List<BigDecimal> values) {
        if (values.isEmpty()) {
            return zero();
        }
        List<BigDecimal> sorted = values.stream().sorted(Comparator.naturalOrder()).toList();
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(middle).setScale(SCALE, RoundingMode.HALF_UP);
        }
        return sorted.get(middle - 1)
                .add(sorted.get(middle))
                .divide(BigDecimal.valueOf(2), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A zero or negative denominator returns a scaled zero, so empty groups report 0 rather than
     * throwing on division.
     */
    private BigDecimal rate(long numerator, long denominator) {
        return denominator <= 0L ? zero() : BigDecimal.valueOf(numerator)
                .divide(BigDecimal.valueOf(denominator), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Divides only by a positive denominator; null, zero or negative returns a scaled zero.
     */
    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        return denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0
                ? zero()
                : numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Zero carries scale 8 so fallback results match the scale of computed values.
     */
    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
