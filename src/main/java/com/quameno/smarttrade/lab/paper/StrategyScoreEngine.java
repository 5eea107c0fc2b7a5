/*
 * Converts aggregate strategy metrics into a bounded 0 to 100 score with a band, a recommendation
 * and human-readable reasons and warnings. score validates the input, returns an INSUFFICIENT_DATA
 * artifact at once when there is no usable evidence, and otherwise adds four independent
 * contributions. It then caps small samples, clamps the total and maps it to a band. Each
 * contribution helper appends its own explanation to the shared reasons or warnings lists, so the
 * order of calls sets the order of the messages.
 */
package com.quameno.smarttrade.lab.paper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StrategyScoreEngine {

    /**
     * Samples below this size earn a reduced sample bonus and have their total capped at
     * SMALL_SAMPLE_SCORE_CAP.
     */
    private static final int SMALL_SAMPLE_THRESHOLD = 3;
    private static final int SMALL_SAMPLE_SCORE_CAP = 60;

    private final Clock clock;

    public StrategyScoreEngine() {
        this(Clock.systemUTC());
    }

    public StrategyScoreEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public StrategyScoreArtifact score(StrategyScoreRequest request) {
        Objects.requireNonNull(request, "request");
        StrategyMetricsArtifact metrics = Objects.requireNonNull(request.strategyMetrics(), "strategyMetrics");
        validate(metrics);

        List<String> reasons = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Short-circuits with score 0. This is the only path that produces the INSUFFICIENT_DATA
        // band, since band never returns it.
        if (insufficient(metrics)) {
            reasons.add("Insufficient Paper data for strategy score.");
            warnings.add("Score cannot evaluate strategy quality without sample and trades.");
            return artifact(request, metrics, 0, StrategyScoreBand.INSUFFICIENT_DATA, reasons, warnings);
        }

        // The maximum is 30 + 30 + 30 + 10 = 100. For example, a positive total, a 0.7 win rate,
        // CONSISTENT and 5 runs give 30 + 21 + 30 + 10 = 91, which is STRONG.
        int score = 0;
        score += netPnlContribution(metrics.totalNetPnl(), reasons);
        score += winRateContribution(metrics.aggregatedWinRate(), reasons);
        score += consistencyContribution(metrics.consistencyStatus(), reasons);
        score += sampleContribution(metrics.sampleSize(), warnings);

        // The cap runs after summing. Two runs with a positive total, a 1.0 win rate and
        // CONSISTENT reach 30 + 30 + 30 + 5 = 95 but end at 60, which is MODERATE.
        if (metrics.sampleSize() < SMALL_SAMPLE_THRESHOLD) {
            score = Math.min(score, SMALL_SAMPLE_SCORE_CAP);
            warnings.add("Small sample size limits score confidence.");
        }
        // Keeps the value inside the range that the StrategyScoreArtifact constructor enforces by
        // throwing.
        score = clamp(score);
        return artifact(request, metrics, score, band(score), reasons, warnings);
    }

    private void validate(StrategyMetricsArtifact metrics) {
        if (!metrics.simulated()) {
            throw new IllegalArgumentException("Strategy metrics must be simulated.");
        }
        if (metrics.live()) {
            throw new IllegalArgumentException("Strategy metrics must not be live.");
        }
    }

    private boolean insufficient(StrategyMetricsArtifact metrics) {
        return metrics.sampleSize() == 0
                || metrics.totalTrades() == 0
                || metrics.consistencyStatus() == StrategyMetricsConsistencyStatus.INSUFFICIENT_DATA;
    }

    private int netPnlContribution(BigDecimal totalNetPnl, List<String> reasons) {
        if (totalNetPnl.signum() > 0) {
            reasons.add("Positive total Paper net PnL contributed to score.");
            return 30;
        }
        if (totalNetPnl.signum() == 0) {
            reasons.add("Flat total Paper net PnL contributed limited score.");
            return 10;
        }
        reasons.add("Negative total Paper net PnL reduced score.");
        return 0;
    }

    /**
     * Scales the rate to at most 30 points for rates up to 1, rounding HALF_UP: 0.55 gives 16.5,
     * which becomes 17.
     */
    private int winRateContribution(BigDecimal aggregatedWinRate, List<String> reasons) {
        int contribution = aggregatedWinRate
                .multiply(BigDecimal.valueOf(30))
                .setScale(0, RoundingMode.HALF_UP)
                .intValue();
        reasons.add("Aggregated Paper win rate contributed " + contribution + " score points.");
        return contribution;
    }

    /**
     * The INSUFFICIENT_DATA case is unreachable from score, because insufficient already returned
     * early for that status.
     */
    private int consistencyContribution(StrategyMetricsConsistencyStatus consistencyStatus, List<String> reasons) {
        return switch (consistencyStatus) {
            case CONSISTENT -> {
                reasons.add("Consistent Paper metrics increased score.");
                yield 30;
            }
            case MIXED -> {
                reasons.add("Mixed Paper metrics contributed an intermediate score.");
                yield 18;
            }
            case WEAK -> {
                reasons.add("Weak Paper consistency limited score.");
                yield 5;
            }
            case INSUFFICIENT_DATA -> {
                reasons.add("Insufficient consistency data contributed no score.");
                yield 0;
            }
        };
    }

    /**
     * Three or more runs earn 10 points, two runs earn 5 with a warning, and anything smaller
     * earns 0 with a warning. Zero runs never reach this point.
     */
    private int sampleContribution(int sampleSize, List<String> warnings) {
        if (sampleSize >= SMALL_SAMPLE_THRESHOLD) {
            return 10;
        }
        if (sampleSize == 2) {
            warnings.add("Sample size is below preferred threshold.");
            return 5;
        }
        warnings.add("Single-run sample is not enough for strong confidence.");
        return 0;
    }

    /**
     * Boundaries: 0 to 39 is WEAK, 40 to 69 is MODERATE and 70 to 100 is STRONG.
     */
    private StrategyScoreBand band(int score) {
        if (score < 40) {
            return StrategyScoreBand.WEAK;
        }
        if (score < 70) {
            return StrategyScoreBand.MODERATE;
        }
        return StrategyScoreBand.STRONG;
    }

    /**
     * Copies the identifying and summary fields from the metrics and always marks the result as
     * requiring human review.
     */
    private StrategyScoreArtifact artifact(
            StrategyScoreRequest request,
            StrategyMetricsArtifact metrics,
            int score,
            StrategyScoreBand band,
            List<String> reasons,
            List<String> warnings
    ) {
        return new StrategyScoreArtifact(
                scoreId(request, metrics),
                metrics.strategyId(),
                score,
                band,
                reasons,
                warnings,
                recommendation(band),
                metrics.consistencyStatus(),
                metrics.sampleSize(),
                metrics.totalTrades(),
                metrics.totalNetPnl(),
                metrics.aggregatedWinRate(),
                Instant.now(clock),
                true,
                false,
                true
        );
    }

    /**
     * Falls back to a clock-based id in the same format as the metrics id, using a strategy-score
     * prefix.
     */
    private String scoreId(StrategyScoreRequest request, StrategyMetricsArtifact metrics) {
        if (!request.scoreId().isBlank()) {
            return request.scoreId();
        }
        return "strategy-score-" + metrics.strategyId() + "-" + Instant.now(clock).toEpochMilli();
    }

    private int clamp(int score) {
        return Math.max(0, Math.min(100, score));
    }

    /**
     * Gives each band the same text that StrategyScoreArtifact would derive, so the stored
     * recommendation matches either way.
     */
    private String recommendation(StrategyScoreBand band) {
        return switch (band) {
            case INSUFFICIENT_DATA -> "COLLECT_MORE_EVIDENCE";
            case WEAK -> "REVIEW_OR_REJECT_STRATEGY";
            case MODERATE -> "CONTINUE_RESEARCH";
            case STRONG -> "CONTINUE_PAPER_RESEARCH_WITH_HUMAN_REVIEW";
        };
    }
}
