/*
 * Ranks research versions of one Strategy Package by simulated score and metrics, and wraps the
 * outcome in an artifact. compare handles an empty request first. It then validates every input:
 * live or non-simulated artifacts throw, and the first package or strategy mismatch ends the run
 * with INCONSISTENT_INPUT and no ranking. Valid inputs become rank-0 items, which are sorted and
 * then copied with ranks 1..n. The injected clock supplies both the timestamp and any generated
 * comparison id.
 */
package com.quameno.smarttrade.research.comparison;

import com.quameno.smarttrade.lab.paper.RunComparisonArtifact;
import com.quameno.smarttrade.lab.paper.StrategyMetricsArtifact;
import com.quameno.smarttrade.lab.paper.StrategyScoreArtifact;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ResearchVersionComparisonEngine {

    /**
     * A fixed clock makes generatedAt and generated ids reproducible.
     */
    private final Clock clock;

    public ResearchVersionComparisonEngine() {
        this(Clock.systemUTC());
    }

    public ResearchVersionComparisonEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public ResearchVersionComparisonArtifact compare(ResearchVersionComparisonRequest request) {
        Objects.requireNonNull(request, "request");
        List<String> warnings = new ArrayList<>();
        if (request.items().isEmpty()) {
            warnings.add("Insufficient research versions for comparison.");
            // An empty request yields INSUFFICIENT_DATA with empty package, best and weakest ids
            // rather than an exception.
            return artifact(request, "", List.of(), warnings, ResearchVersionComparisonStatus.INSUFFICIENT_DATA);
        }
        ValidationResult validation = validateInputs(request.items(), warnings);
        if (validation.status() != ResearchVersionComparisonStatus.COMPLETED) {
            // Failure artifacts carry an empty ranking but keep the package id found so far and
            // the warning explaining the stop.
            return artifact(request, validation.packageId(), List.of(), warnings, validation.status());
        }
        List<ResearchVersionComparisonItem> ranking = new ArrayList<>();
        for (ResearchVersionComparisonRequest.InputItem input : request.items()) {
            ranking.add(item(input));
        }
        // Highest score, PnL and win rate first; ties favour shallower lineage, then version id.
        ranking.sort(Comparator
                .comparingInt(ResearchVersionComparisonItem::score).reversed()
                .thenComparing(ResearchVersionComparisonItem::totalNetPnl, Comparator.reverseOrder())
                .thenComparing(ResearchVersionComparisonItem::aggregatedWinRate, Comparator.reverseOrder())
                .thenComparingInt(ResearchVersionComparisonItem::lineageDepth)
                .thenComparing(ResearchVersionComparisonItem::researchVersionId));
        // Items are immutable, so ranks are set on copies after sorting. reversed() follows
        // comparingInt directly, so it flips only the score key. Example: for scores 80, 80 and 70
        // where the two 80s have PnL 50 and 120, the 120 version gets rank 1, the 50 version rank
        // 2 and the 70 version rank 3.
        List<ResearchVersionComparisonItem> ranked = new ArrayList<>();
        for (int index = 0; index < ranking.size(); index++) {
            ranked.add(ranking.get(index).withRank(index + 1));
        }
        // A single version still completes, with a warning, and is then both best and weakest.
        if (ranked.size() == 1) {
            warnings.add("Only one research version was compared; historical comparison is limited.");
        }
        return artifact(request, validation.packageId(), ranked, warnings, ResearchVersionComparisonStatus.COMPLETED);
    }

    /**
     * Inputs are checked in request order against the first package id seen. Safety runs before
     * the consistency checks, so a live artifact throws even where a mismatch would otherwise be
     * reported.
     */
    private ValidationResult validateInputs(
            List<ResearchVersionComparisonRequest.InputItem> inputs,
            List<String> warnings
    ) {
        String packageId = "";
        for (ResearchVersionComparisonRequest.InputItem input : inputs) {
            ResearchVersionArtifact version = input.researchVersion();
            StrategyMetricsArtifact metrics = input.strategyMetrics();
            StrategyScoreArtifact score = input.strategyScore();
            RunComparisonArtifact runComparison = input.runComparison();
            validateSafety(metrics, score, runComparison);
            // If a version's package id is blank, the reference stays unset and the next input
            // supplies it.
            if (packageId.isBlank()) {
                packageId = version.packageId();
            } else if (!packageId.equals(version.packageId())) {
                warnings.add("Research versions belong to different Strategy Packages.");
                return new ValidationResult(packageId, ResearchVersionComparisonStatus.INCONSISTENT_INPUT);
            }
            if (!metrics.strategyId().equals(score.strategyId())) {
                warnings.add("Strategy metrics and score strategyId mismatch.");
                return new ValidationResult(packageId, ResearchVersionComparisonStatus.INCONSISTENT_INPUT);
            }
        }
        return new ValidationResult(packageId, ResearchVersionComparisonStatus.COMPLETED);
    }

    /**
     * runComparison is optional, so its flags are checked only when it is present. Any live or
     * non-simulated artifact throws instead of producing an artifact.
     */
    private void validateSafety(
            StrategyMetricsArtifact metrics,
            StrategyScoreArtifact score,
            RunComparisonArtifact runComparison
    ) {
        if (metrics.live() || score.live() || (runComparison != null && runComparison.live())) {
            throw new IllegalArgumentException("Research version comparison artifacts must not be live.");
        }
        if (!metrics.simulated() || !score.simulated() || (runComparison != null && !runComparison.simulated())) {
            throw new IllegalArgumentException("Research version comparison artifacts must be simulated.");
        }
    }

    /**
     * Builds an unranked item (rank 0) whose reason string records the raw score, PnL, win rate
     * and lineage depth.
     */
    private ResearchVersionComparisonItem item(ResearchVersionComparisonRequest.InputItem input) {
        ResearchVersionArtifact version = input.researchVersion();
        StrategyMetricsArtifact metrics = input.strategyMetrics();
        StrategyScoreArtifact score = input.strategyScore();
        String reason = "score=" + score.score()
                + ", netPnl=" + metrics.totalNetPnl()
                + ", winRate=" + metrics.aggregatedWinRate()
                + ", lineageDepth=" + version.lineageDepth();
        return new ResearchVersionComparisonItem(
                version.researchVersionId(),
                version.packageId(),
                version.parentVersionId(),
                version.versionLabel(),
                version.lineageDepth(),
                metrics.strategyId(),
                metrics.totalNetPnl(),
                metrics.aggregatedWinRate(),
                metrics.consistencyStatus(),
                score.score(),
                score.scoreBand(),
                score.recommendation(),
                0,
                reason
        );
    }

    /**
     * Best and weakest are read from the two ends of the ranking, so it must already be in rank
     * order. An empty ranking gives empty ids.
     */
    private ResearchVersionComparisonArtifact artifact(
            ResearchVersionComparisonRequest request,
            String packageId,
            List<ResearchVersionComparisonItem> ranking,
            List<String> warnings,
            ResearchVersionComparisonStatus status
    ) {
        ResearchVersionComparisonItem best = ranking.isEmpty() ? null : ranking.get(0);
        ResearchVersionComparisonItem weakest = ranking.isEmpty() ? null : ranking.get(ranking.size() - 1);
        return new ResearchVersionComparisonArtifact(
                comparisonId(request),
                packageId,
                ranking.size(),
                best == null ? "" : best.researchVersionId(),
                weakest == null ? "" : weakest.researchVersionId(),
                status,
                ranking,
                warnings,
                true,
                Instant.now(clock)
        );
    }

    /**
     * The request's trimmed id wins when present. Otherwise an id suffixed with the clock's epoch
     * milliseconds is built.
     */
    private String comparisonId(ResearchVersionComparisonRequest request) {
        if (!request.comparisonId().isBlank()) {
            return request.comparisonId();
        }
        return "research-version-comparison-" + Instant.now(clock).toEpochMilli();
    }

    /**
     * Pairs the reference package id with the status, so failure artifacts can still name the
     * package.
     */
    private record ValidationResult(String packageId, ResearchVersionComparisonStatus status) {
    }
}
