/*
 * Compares two temporal cost/walk-forward audit reports, a baseline and an expanded run, and
 * builds a comparison report with per-metric deltas, per-scenario cost-stress verdict changes, a
 * final-verdict change, status tallies, regression flags and one recommendation. compare() first
 * replaces null inputs with empty reports, then computes the metric and cost-stress comparisons,
 * derives regression flags from their statuses plus the expanded run's safety state, and picks a
 * recommendation from those flags. Every number is normalised to eight decimal places and every
 * verdict string is mapped to an integer rank, so each comparison reduces to improved, degraded or
 * unchanged.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SellVwapGuardTemporalAuditComparator {

    /**
     * Values are rounded HALF_UP to this scale before comparing, so differences past the eighth
     * decimal vanish: 1.000000001 and 1.000000004 both become 1.00000000 and compare unchanged.
     */
    private static final int SCALE = 8;

    /**
     * The two path strings are stored in the result as given and are not read here; the setup name
     * comes from the expanded report only.
     */
    public SellVwapGuardTemporalAuditComparisonReport compare(SellVwapGuardTemporalCostWalkForwardAuditReport baseline,
                                                              SellVwapGuardTemporalCostWalkForwardAuditReport expanded,
                                                              String baselineReportPath,
                                                              String expandedReportPath) {
        // Null reports become empty() so the helpers can read sub-reports without null checks;
        // that side then compares as zero metrics with a NEEDS_MORE_DATA verdict.
        SellVwapGuardTemporalCostWalkForwardAuditReport safeBaseline = baseline == null
                ? SellVwapGuardTemporalCostWalkForwardAuditReport.empty()
                : baseline;
        SellVwapGuardTemporalCostWalkForwardAuditReport safeExpanded = expanded == null
                ? SellVwapGuardTemporalCostWalkForwardAuditReport.empty()
                : expanded;

        Map<String, SellVwapGuardAuditMetricComparison> metrics = metrics(safeBaseline, safeExpanded);
        Map<String, SellVwapGuardAuditCostStressComparison> costStress = costStress(safeBaseline, safeExpanded);
        // The final verdict is compared by rank, not text, so PASS and
        // LIVE_MICRO_EXPERIMENTAL_CANDIDATE, which share a rank, count as unchanged.
        SellVwapGuardAuditStringComparison finalVerdict = stringComparison("finalVerdict",
                safeBaseline.finalVerdict(),
                safeExpanded.finalVerdict(),
                this::verdictRank);
        List<String> regressions = regressionFlags(safeBaseline, safeExpanded, metrics, costStress, finalVerdict);
        // Each comparison is tallied once: every metric, every scenario's verdict status and the
        // final verdict. Every status is one of the three values, so the three tallies sum to nine
        // metrics plus the scenario count plus one; three scenarios give 13.
        int improved = (int) metrics.values().stream().filter(item -> "improved".equals(item.status())).count()
                + (int) costStress.values().stream().filter(item -> "improved".equals(item.verdictStatus())).count()
                + ("improved".equals(finalVerdict.status()) ? 1 : 0);
        int degraded = (int) metrics.values().stream().filter(item -> "degraded".equals(item.status())).count()
                + (int) costStress.values().stream().filter(item -> "degraded".equals(item.verdictStatus())).count()
                + ("degraded".equals(finalVerdict.status()) ? 1 : 0);
        int unchanged = (int) metrics.values().stream().filter(item -> "unchanged".equals(item.status())).count()
                + (int) costStress.values().stream().filter(item -> "unchanged".equals(item.verdictStatus())).count()
                + ("unchanged".equals(finalVerdict.status()) ? 1 : 0);

        // generatedAt comes from the clock, so identical inputs give different timestamps. The
        // hash match uses the same blank-to-UNKNOWN mapping as the regression check, so this field
        // and the PARAMETERS_HASH_CHANGED flag always agree.
        return new SellVwapGuardTemporalAuditComparisonReport(
                SellVwapGuardTemporalAuditComparisonReport.COMPARISON_NAME,
                Instant.now(),
                baselineReportPath,
                expandedReportPath,
                safeExpanded.setupName(),
                safeBaseline.parametersHash(),
                safeExpanded.parametersHash(),
                string(safeBaseline.parametersHash()).equals(string(safeExpanded.parametersHash())),
                safeBaseline.dataRange(),
                safeExpanded.dataRange(),
                metrics,
                costStress,
                finalVerdict,
                improved,
                degraded,
                unchanged,
                regressions,
                recommendation(regressions, safeExpanded, metrics, finalVerdict));
    }

    /**
     * Builds nine comparisons in a fixed order that the LinkedHashMap keeps for output. Both
     * sides' temporal and walk-forward sub-reports are read directly, so they are expected to be
     * non-null. Fee ratio and top-5 contribution are lower-is-better; all others, trade count
     * included, are higher-is-better.
     */
    private Map<String, SellVwapGuardAuditMetricComparison> metrics(SellVwapGuardTemporalCostWalkForwardAuditReport baseline,
                                                                    SellVwapGuardTemporalCostWalkForwardAuditReport expanded) {
        SellVwapGuardTemporalRobustnessReport baseTemporal = baseline.temporalRobustness();
        SellVwapGuardTemporalRobustnessReport nextTemporal = expanded.temporalRobustness();
        SellVwapGuardWalkForwardReport baseWalkForward = baseline.walkForward();
        SellVwapGuardWalkForwardReport nextWalkForward = expanded.walkForward();
        Map<String, SellVwapGuardAuditMetricComparison> result = new LinkedHashMap<>();
        result.put("trades", compareHigherBetter("trades", BigDecimal.valueOf(baseTemporal.totalTrades()), BigDecimal.valueOf(nextTemporal.totalTrades())));
        result.put("netPnl", compareHigherBetter("netPnl", baseTemporal.netPnl(), nextTemporal.netPnl()));
        result.put("profitFactor", compareHigherBetter("profitFactor", baseTemporal.profitFactor(), nextTemporal.profitFactor()));
        result.put("expectancy", compareHigherBetter("expectancy", baseTemporal.expectancy(), nextTemporal.expectancy()));
        result.put("feeRatio", compareLowerBetter("feeRatio", baseTemporal.feeRatio(), nextTemporal.feeRatio()));
        result.put("monthlyPositiveRate", compareHigherBetter("monthlyPositiveRate", baseTemporal.monthlyPositiveRate(), nextTemporal.monthlyPositiveRate()));
        result.put("top5Contribution", compareLowerBetter("top5Contribution", baseTemporal.top5Contribution(), nextTemporal.top5Contribution()));
        result.put("netPnlWithoutTop5", compareHigherBetter("netPnlWithoutTop5", baseTemporal.netPnlWithoutTop5(), nextTemporal.netPnlWithoutTop5()));
        result.put("walkForwardPositiveRate", compareHigherBetter("walkForwardPositiveRate", baseWalkForward.positiveValidationRate(), nextWalkForward.positiveValidationRate()));
        return result;
    }

    private Map<String, SellVwapGuardAuditCostStressComparison> costStress(SellVwapGuardTemporalCostWalkForwardAuditReport baseline,
                                                                           SellVwapGuardTemporalCostWalkForwardAuditReport expanded) {
        Map<String, SellVwapGuardCostStressScenarioReport> base = stressByScenario(baseline.costStress());
        Map<String, SellVwapGuardCostStressScenarioReport> next = stressByScenario(expanded.costStress());
        // Union of scenario names from both sides without duplicates, so a scenario present on
        // only one side still gets an entry.
        List<String> keys = new ArrayList<>();
        keys.addAll(base.keySet());
        for (String key : next.keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        // Sorting before collecting into a LinkedHashMap makes output order alphabetical
        // regardless of which report listed a scenario first; the keys are already unique, so the
        // merge function never runs.
        return keys.stream()
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toMap(
                        key -> key,
                        key -> costStressComparison(key, base.get(key), next.get(key)),
                        (left, right) -> left,
                        LinkedHashMap::new));
    }

    private SellVwapGuardAuditCostStressComparison costStressComparison(String scenario,
                                                                        SellVwapGuardCostStressScenarioReport baseline,
                                                                        SellVwapGuardCostStressScenarioReport expanded) {
        // A missing side gets verdict MISSING, which ranks 0 like any unknown string, and zero
        // numbers. A scenario added in the expanded run with a known verdict therefore counts as
        // improved, and a dropped one as degraded, which yields a COST_STRESS_DEGRADED flag for
        // it.
        String baseVerdict = baseline == null ? "MISSING" : baseline.costStressVerdict();
        String nextVerdict = expanded == null ? "MISSING" : expanded.costStressVerdict();
        return new SellVwapGuardAuditCostStressComparison(
                scenario,
                baseVerdict,
                nextVerdict,
                compareRanks(verdictRank(baseVerdict), verdictRank(nextVerdict)),
                baseline == null ? zero() : value(baseline.netPnl()),
                expanded == null ? zero() : value(expanded.netPnl()),
                baseline == null ? zero() : value(baseline.profitFactor()),
                expanded == null ? zero() : value(expanded.profitFactor()),
                baseline == null ? zero() : value(baseline.feeRatio()),
                expanded == null ? zero() : value(expanded.feeRatio()));
    }

    /**
     * When a scenario name repeats, the first entry is kept; a null report or scenario list gives
     * an empty map, so that side contributes only MISSING entries.
     */
    private Map<String, SellVwapGuardCostStressScenarioReport> stressByScenario(SellVwapGuardCostStressReport report) {
        if (report == null || report.scenarios() == null) {
            return Map.of();
        }
        return report.scenarios().stream()
                .collect(Collectors.toMap(
                        SellVwapGuardCostStressScenarioReport::costScenario,
                        item -> item,
                        (left, right) -> left,
                        LinkedHashMap::new));
    }

    private List<String> regressionFlags(SellVwapGuardTemporalCostWalkForwardAuditReport baseline,
                                         SellVwapGuardTemporalCostWalkForwardAuditReport expanded,
                                         Map<String, SellVwapGuardAuditMetricComparison> metrics,
                                         Map<String, SellVwapGuardAuditCostStressComparison> costStress,
                                         SellVwapGuardAuditStringComparison finalVerdict) {
        // Flags are appended in a fixed order: hash change, metric degradations, cost-stress
        // degradations, final verdict, then safety state.
        List<String> flags = new ArrayList<>();
        if (!string(baseline.parametersHash()).equals(string(expanded.parametersHash()))) {
            flags.add("PARAMETERS_HASH_CHANGED");
        }
        addIfDegraded(flags, metrics, "netPnl", "NET_PNL_DEGRADED");
        addIfDegraded(flags, metrics, "profitFactor", "PROFIT_FACTOR_DEGRADED");
        addIfDegraded(flags, metrics, "expectancy", "EXPECTANCY_DEGRADED");
        addIfDegraded(flags, metrics, "feeRatio", "FEE_RATIO_DEGRADED");
        addIfDegraded(flags, metrics, "monthlyPositiveRate", "MONTHLY_POSITIVE_RATE_DEGRADED");
        addIfDegraded(flags, metrics, "top5Contribution", "OUTLIER_DEPENDENCY_DEGRADED");
        addIfDegraded(flags, metrics, "netPnlWithoutTop5", "NET_PNL_WITHOUT_TOP5_DEGRADED");
        addIfDegraded(flags, metrics, "walkForwardPositiveRate", "WALK_FORWARD_POSITIVE_RATE_DEGRADED");
        costStress.values().stream()
                .filter(item -> "degraded".equals(item.verdictStatus()))
                .map(item -> "COST_STRESS_DEGRADED_" + item.costScenario())
                .forEach(flags::add);
        if ("degraded".equals(finalVerdict.status())) {
            flags.add("FINAL_VERDICT_DEGRADED");
        }
        // Only the expanded report's safety state is checked: the flag is raised if the state is
        // null, if the live-execution, order-sent or executor-touched flag is true, or if the
        // promotion gate status is anything other than exactly BLOCKED, null included.
        if (expanded.safetyState() == null
                || expanded.safetyState().liveExecutionAllowed()
                || expanded.safetyState().bybitOrderSent()
                || expanded.safetyState().executorTouched()
                || !"BLOCKED".equals(expanded.safetyState().promotionGateStatus())) {
            flags.add("SAFETY_STATE_NOT_BLOCKED");
        }
        return flags;
    }

    private void addIfDegraded(List<String> flags,
                               Map<String, SellVwapGuardAuditMetricComparison> metrics,
                               String metric,
                               String flag) {
        SellVwapGuardAuditMetricComparison comparison = metrics.get(metric);
        if (comparison != null && "degraded".equals(comparison.status())) {
            flags.add(flag);
        }
    }

    /**
     * The first matching rule wins: a safety or hash flag stops everything; any other flag means
     * shadow with review; otherwise an improved final verdict, or an expanded verdict of
     * LIVE_MICRO_EXPERIMENTAL_CANDIDATE even when unchanged, means freeze; only then is the trade
     * count checked.
     */
    private String recommendation(List<String> regressionFlags,
                                  SellVwapGuardTemporalCostWalkForwardAuditReport expanded,
                                  Map<String, SellVwapGuardAuditMetricComparison> metrics,
                                  SellVwapGuardAuditStringComparison finalVerdict) {
        if (regressionFlags.contains("SAFETY_STATE_NOT_BLOCKED") || regressionFlags.contains("PARAMETERS_HASH_CHANGED")) {
            return "STOP_AND_AUDIT_INPUTS";
        }
        if (!regressionFlags.isEmpty()) {
            return "CONTINUE_SHADOW_WITH_REGRESSION_REVIEW";
        }
        if ("improved".equals(finalVerdict.status()) || "LIVE_MICRO_EXPERIMENTAL_CANDIDATE".equals(expanded.finalVerdict())) {
            return "FREEZE_EXPANDED_BASELINE_AND_PREPARE_SEPARATE_PROMOTION_REVIEW";
        }
        SellVwapGuardAuditMetricComparison trades = metrics.get("trades");
        // Example: no flags, WARN on both sides and 250 expanded trades give
        // IMPORT_MORE_HISTORY_AND_RERUN; 300 or more falls through to CONTINUE_SHADOW. compareTo
        // ignores scale, so the eight-decimal value compares cleanly with 300.
        if (trades != null && trades.expanded().compareTo(new BigDecimal("300")) < 0) {
            return "IMPORT_MORE_HISTORY_AND_RERUN";
        }
        return "CONTINUE_SHADOW";
    }

    private SellVwapGuardAuditMetricComparison compareHigherBetter(String metric, BigDecimal baseline, BigDecimal expanded) {
        return numericComparison(metric, baseline, expanded, true);
    }

    private SellVwapGuardAuditMetricComparison compareLowerBetter(String metric, BigDecimal baseline, BigDecimal expanded) {
        return numericComparison(metric, baseline, expanded, false);
    }

    private SellVwapGuardAuditMetricComparison numericComparison(String metric,
                                                                 BigDecimal baseline,
                                                                 BigDecimal expanded,
                                                                 boolean higherIsBetter) {
        BigDecimal base = value(baseline);
        BigDecimal next = value(expanded);
        BigDecimal delta = next.subtract(base).setScale(SCALE, RoundingMode.HALF_UP);
        // deltaPercent is a fraction, not times 100, and divides by the baseline's absolute value
        // so its sign follows the delta: base 100, next 80 gives delta -20 and -0.2; base -50,
        // next -25 gives 25 and 0.5. A zero baseline gives zero instead of dividing by zero.
        BigDecimal deltaPercent = BigDecimal.ZERO.compareTo(base) == 0
                ? zero()
                : delta.divide(base.abs(), SCALE, RoundingMode.HALF_UP);
        // Null inputs were turned into zero above, so a metric missing on one side is judged
        // against 0; the direction flag decides whether a rise is improved or degraded.
        int compare = next.compareTo(base);
        String status;
        if (compare == 0) {
            status = "unchanged";
        } else if ((compare > 0 && higherIsBetter) || (compare < 0 && !higherIsBetter)) {
            status = "improved";
        } else {
            status = "degraded";
        }
        return new SellVwapGuardAuditMetricComparison(metric, base, next, delta, deltaPercent, status);
    }

    /**
     * Stores normalised strings but ranks the raw inputs; verdictRank normalises them itself, so
     * the ranks are the same.
     */
    private SellVwapGuardAuditStringComparison stringComparison(String metric,
                                                                String baseline,
                                                                String expanded,
                                                                Function<String, Integer> ranker) {
        return new SellVwapGuardAuditStringComparison(
                metric,
                string(baseline),
                string(expanded),
                compareRanks(ranker.apply(baseline), ranker.apply(expanded)));
    }

    private String compareRanks(int baselineRank, int expandedRank) {
        if (expandedRank == baselineRank) {
            return "unchanged";
        }
        return expandedRank > baselineRank ? "improved" : "degraded";
    }

    /**
     * Maps audit and cost-stress verdicts onto one scale from 4 down to 1; null, blank, MISSING
     * and any unrecognised string get 0, below FAIL, so moving from an unknown verdict to any
     * known one counts as improved.
     */
    private int verdictRank(String verdict) {
        return switch (string(verdict)) {
            case "PASS", "LIVE_MICRO_EXPERIMENTAL_CANDIDATE" -> 4;
            case "WARN", "ADVANCED_SHADOW_CANDIDATE" -> 3;
            case "NEEDS_MORE_DATA" -> 2;
            case "FAIL", "REJECTED" -> 1;
            default -> 0;
        };
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null or blank becomes UNKNOWN, so two absent values compare equal.
     */
    private String string(String value) {
        return value == null || value.isBlank() ? "UNKNOWN" : value;
    }
}
