/*
 * Ranks simulated strategies. Each metrics artifact is paired with the score artifact at the same
 * index, each pair is validated, and the list is sorted; best and weakest are read from its two
 * ends. compare is the entry point, and artifact builds the result for both the empty and the
 * ranked case. An empty request therefore yields zero values and a warning instead of an
 * exception. The Clock supplies both the timestamp and any generated comparison id.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RunComparisonEngine {

    private final Clock clock;

    public RunComparisonEngine() {
        // Defaults to the UTC system clock.
        this(Clock.systemUTC());
    }

    public RunComparisonEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public RunComparisonArtifact compare(RunComparisonRequest request) {
        Objects.requireNonNull(request, "request");
        // Pairing is by position, so the lists must be the same length and in matching order;
        // validate catches a pair whose strategy ids differ.
        if (request.strategyMetrics().size() != request.strategyScores().size()) {
            throw new IllegalArgumentException("Strategy metrics and score lists must have the same size.");
        }

        List<String> warnings = new ArrayList<>();
        // An empty request is not an error: it returns no ranking, zero scores and amounts, and
        // this single warning.
        if (request.strategyMetrics().isEmpty()) {
            warnings.add("Insufficient Paper data for run comparison.");
            return artifact(request, List.of(), warnings);
        }

        List<RunComparisonRankingItem> ranking = new ArrayList<>();
        for (int i = 0; i < request.strategyMetrics().size(); i++) {
            StrategyMetricsArtifact metrics = Objects.requireNonNull(request.strategyMetrics().get(i), "strategyMetrics");
            StrategyScoreArtifact score = Objects.requireNonNull(request.strategyScores().get(i), "strategyScore");
            validate(metrics, score);
            ranking.add(item(metrics, score));
        }

        // Highest score first, then highest net PnL, then strategy id.
        ranking.sort(Comparator
                .comparingInt(RunComparisonRankingItem::score).reversed()
                .thenComparing(RunComparisonRankingItem::totalNetPnl, Comparator.reverseOrder())
                .thenComparing(RunComparisonRankingItem::strategyId));
        // For A (score 80, PnL 10), B (80, 25) and C (90, -5) the sorted order is C, B, A, so C is
        // best and A weakest.
        return artifact(request, ranking, warnings);
    }

    /**
     * Both halves of a pair must name the same strategy, be simulated and not be live. Any breach
     * throws an IllegalArgumentException and aborts the whole comparison.
     */
    private void validate(StrategyMetricsArtifact metrics, StrategyScoreArtifact score) {
        if (!metrics.strategyId().equals(score.strategyId())) {
            throw new IllegalArgumentException("Strategy score strategyId does not match strategy metrics strategyId.");
        }
        if (!metrics.simulated() || !score.simulated()) {
            throw new IllegalArgumentException("Run comparison artifacts must be simulated.");
        }
        if (metrics.live() || score.live()) {
            throw new IllegalArgumentException("Run comparison artifacts must not be live.");
        }
    }

    /**
     * Identity, PnL, win rate, consistency and counts come from the metrics, and score and band
     * from the score artifact; the ranking item constructor checks the score range again.
     */
    private RunComparisonRankingItem item(StrategyMetricsArtifact metrics, StrategyScoreArtifact score) {
        return new RunComparisonRankingItem(
                metrics.metricsId(),
                score.scoreId(),
                metrics.strategyId(),
                score.score(),
                score.scoreBand(),
                metrics.totalNetPnl(),
                metrics.aggregatedWinRate(),
                metrics.consistencyStatus(),
                metrics.sampleSize(),
                metrics.totalTrades());
    }

    private RunComparisonArtifact artifact(
            RunComparisonRequest request,
            List<RunComparisonRankingItem> ranking,
            List<String> warnings) {
        // With a single item, best and weakest are the same entry.
        RunComparisonRankingItem best = ranking.isEmpty() ? null : ranking.get(0);
        RunComparisonRankingItem weakest = ranking.isEmpty() ? null : ranking.get(ranking.size() - 1);
        return new RunComparisonArtifact(
                comparisonId(request),
                ranking.size(),
                best == null ? "" : best.strategyId(),
                best == null ? 0 : best.score(),
                best == null ? BigDecimal.ZERO : best.totalNetPnl(),
                weakest == null ? "" : weakest.strategyId(),
                weakest == null ? 0 : weakest.score(),
                weakest == null ? BigDecimal.ZERO : weakest.totalNetPnl(),
                ranking,
                warnings,
                Instant.now(clock),
                true,
                false,
                true);
    }

    /**
     * A non-blank request id is kept. Otherwise an id is built from the clock's epoch
     * milliseconds, read separately from the generatedAt reading.
     */
    private String comparisonId(RunComparisonRequest request) {
        if (!request.comparisonId().isBlank()) {
            return request.comparisonId();
        }
        return "run-comparison-" + Instant.now(clock).toEpochMilli();
    }
}
