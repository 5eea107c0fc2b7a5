/*
 * Condenses a list of simulated Paper PnL run results for one strategy into a single aggregate
 * metrics artifact. calculate first resolves the strategy id, then validates every run against it,
 * then derives totals, ratios, extremes and run counts, and finally classifies consistency from
 * those totals. The injected clock is the only state; it stamps the result and feeds any generated
 * id. StrategyScoreEngine consumes the resulting artifact.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class StrategyMetricsEngine {

    private static final String UNKNOWN_STRATEGY = "UNKNOWN";
    /**
     * Decimal places kept by the two divisions, the win rate and the average net PnL per run,
     * rounded HALF_UP.
     */
    private static final int SCALE = 8;

    /**
     * Read both for the generation timestamp and for a generated metrics id, so a fixed Clock
     * makes both repeatable in tests.
     */
    private final Clock clock;

    public StrategyMetricsEngine() {
        this(Clock.systemUTC());
    }

    public StrategyMetricsEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public StrategyMetricsArtifact calculate(StrategyMetricsRequest request) {
        Objects.requireNonNull(request, "request");
        List<PaperPnlMetricsArtifact> paperMetrics = request.paperPnlMetrics();
        // The id must be settled before validation, because every run is compared against it by
        // exact equality.
        String strategyId = expectedStrategyId(request);
        // All runs are checked before any arithmetic, so a bad entry throws before any partial
        // result is produced.
        validateMetrics(strategyId, paperMetrics);

        int sampleSize = paperMetrics.size();
        int totalTrades = paperMetrics.stream().mapToInt(PaperPnlMetricsArtifact::numberOfTrades).sum();
        int totalWinningTrades = paperMetrics.stream().mapToInt(PaperPnlMetricsArtifact::winningTrades).sum();

        BigDecimal totalNetPnl = sum(paperMetrics, PaperPnlMetricsArtifact::netPnl);
        BigDecimal totalFees = sum(paperMetrics, PaperPnlMetricsArtifact::totalFees);
        BigDecimal totalSlippage = sum(paperMetrics, PaperPnlMetricsArtifact::totalSlippage);
        // Pooled over trades, not averaged per run: runs with 3 of 4 and 4 of 6 winning give 7/10
        // = 0.70000000. Zero trades yields zero instead of a division error.
        BigDecimal aggregatedWinRate = totalTrades == 0
                ? BigDecimal.ZERO
                : BigDecimal.valueOf(totalWinningTrades).divide(BigDecimal.valueOf(totalTrades), SCALE, RoundingMode.HALF_UP);
        // An empty list gives sampleSize 0 and therefore ZERO; otherwise, for example, a total of
        // 10 over 3 runs gives 3.33333333.
        BigDecimal averageNetPnlPerRun = sampleSize == 0
                ? BigDecimal.ZERO
                : totalNetPnl.divide(BigDecimal.valueOf(sampleSize), SCALE, RoundingMode.HALF_UP);
        // The ZERO fallbacks apply only to an empty list, where no run exists to be best or worst.
        BigDecimal bestRunNetPnl = paperMetrics.stream().map(PaperPnlMetricsArtifact::netPnl).max(Comparator.naturalOrder()).orElse(BigDecimal.ZERO);
        BigDecimal worstRunNetPnl = paperMetrics.stream().map(PaperPnlMetricsArtifact::netPnl).min(Comparator.naturalOrder()).orElse(BigDecimal.ZERO);

        // A run whose net PnL is exactly zero counts as neither profitable nor losing, so these
        // two counts can sum to less than sampleSize.
        int profitableRuns = (int) paperMetrics.stream().filter(metric -> metric.netPnl().signum() > 0).count();
        int losingRuns = (int) paperMetrics.stream().filter(metric -> metric.netPnl().signum() < 0).count();

        return new StrategyMetricsArtifact(
                metricsId(request, strategyId),
                strategyId,
                sampleSize,
                totalTrades,
                totalNetPnl,
                totalFees,
                totalSlippage,
                aggregatedWinRate,
                averageNetPnlPerRun,
                bestRunNetPnl,
                worstRunNetPnl,
                profitableRuns,
                losingRuns,
                consistencyStatus(sampleSize, totalTrades, totalNetPnl, profitableRuns, losingRuns),
                Instant.now(clock),
                true,
                false
        );
    }

    /**
     * A non-blank request id wins. Otherwise the first non-blank id among the runs is used, or
     * UNKNOWN when there is none.
     */
    private String expectedStrategyId(StrategyMetricsRequest request) {
        if (!request.strategyId().isBlank()) {
            return request.strategyId();
        }
        return request.paperPnlMetrics().stream()
                .map(PaperPnlMetricsArtifact::strategyId)
                .filter(value -> value != null && !value.isBlank())
                .findFirst()
                .orElse(UNKNOWN_STRATEGY);
    }

    /**
     * Each run must be non-null, carry exactly the resolved strategy id, be simulated and not be
     * live. The first violation throws and stops the loop.
     */
    private void validateMetrics(String strategyId, List<PaperPnlMetricsArtifact> paperMetrics) {
        for (PaperPnlMetricsArtifact metric : paperMetrics) {
            Objects.requireNonNull(metric, "paperPnlMetric");
            if (!strategyId.equals(metric.strategyId())) {
                throw new IllegalArgumentException("Paper PnL metric strategyId does not match request strategyId.");
            }
            if (!metric.simulated()) {
                throw new IllegalArgumentException("Paper PnL metric must be simulated.");
            }
            if (metric.live()) {
                throw new IllegalArgumentException("Paper PnL metric must not be live.");
            }
        }
    }

    /**
     * Rules are tried in order and the first match wins. For example, 5 runs with 3 profitable, 2
     * losing and a positive total skip the WEAK test (2 is not above 3) and pass CONSISTENT
     * because 3 > 5/2, which is 2 in integer division.
     */
    private StrategyMetricsConsistencyStatus consistencyStatus(
            int sampleSize,
            int totalTrades,
            BigDecimal totalNetPnl,
            int profitableRuns,
            int losingRuns
    ) {
        if (sampleSize == 0 || totalTrades == 0) {
            return StrategyMetricsConsistencyStatus.INSUFFICIENT_DATA;
        }
        if (totalNetPnl.signum() < 0 || losingRuns > profitableRuns) {
            return StrategyMetricsConsistencyStatus.WEAK;
        }
        if (profitableRuns > sampleSize / 2 && totalNetPnl.signum() > 0) {
            return StrategyMetricsConsistencyStatus.CONSISTENT;
        }
        // Reached only when the total is non-negative and losses do not outnumber wins, so this
        // mainly catches a zero total or a bare half of profitable runs.
        if (profitableRuns > 0 && losingRuns > 0 && totalNetPnl.signum() >= 0) {
            return StrategyMetricsConsistencyStatus.MIXED;
        }
        // Covers the remaining cases, such as no losing runs with too few profitable ones.
        return StrategyMetricsConsistencyStatus.WEAK;
    }

    /**
     * Adds the chosen amount over every run starting from ZERO, so an empty list sums to zero.
     */
    private BigDecimal sum(List<PaperPnlMetricsArtifact> metrics, MetricAmount amount) {
        return metrics.stream()
                .map(amount::value)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * A generated id combines the strategy id with the clock's epoch milliseconds; two calls in
     * the same millisecond produce the same id.
     */
    private String metricsId(StrategyMetricsRequest request, String strategyId) {
        if (!request.metricsId().isBlank()) {
            return request.metricsId();
        }
        return "strategy-metrics-" + strategyId + "-" + Instant.now(clock).toEpochMilli();
    }

    /**
     * Lets sum take any BigDecimal accessor of a run as a method reference.
     */
    @FunctionalInterface
    private interface MetricAmount {
        BigDecimal value(PaperPnlMetricsArtifact metric);
    }
}
