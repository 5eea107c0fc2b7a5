/*
 * Combines research versions, a strategy score evolution and a research version comparison for one
 * package into a KnowledgeEvolutionArtifact. consolidate first checks for missing evidence and
 * then runs validate. Only when both pass does it derive a trend from the score items and map that
 * trend to a recommendation. Every outcome goes through artifact, which stamps the time from the
 * injected clock and carries the warnings collected along the way.
 */
package com.quameno.smarttrade.research.knowledge;

import com.quameno.smarttrade.research.comparison.ResearchVersionComparisonArtifact;
import com.quameno.smarttrade.research.comparison.ResearchVersionComparisonStatus;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionArtifact;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionItem;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionStatus;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class KnowledgeEvolutionEngine {
    private final Clock clock;

    public KnowledgeEvolutionEngine() {
        this(Clock.systemUTC());
    }

    /**
     * Taking a Clock lets tests fix generatedAt; the no-argument constructor uses the system UTC
     * clock.
     */
    public KnowledgeEvolutionEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public KnowledgeEvolutionArtifact consolidate(KnowledgeEvolutionRequest request) {
        Objects.requireNonNull(request, "request");
        List<String> warnings = new ArrayList<>();
        // The evidence check runs before validation, so a request with an empty list returns
        // INSUFFICIENT_DATA even if its package ids also disagree.
        if (insufficient(request)) {
            warnings.add("Insufficient evidence to consolidate Knowledge Evolution.");
            return artifact(request, "", "", "", KnowledgeEvolutionTrend.INCONCLUSIVE, "COLLECT_MORE_EVIDENCE", KnowledgeEvolutionStatus.INSUFFICIENT_DATA, warnings);
        }
        ValidationResult validation = validate(request, warnings);
        if (validation.blocked()) {
            // A blocked result leaves best and weakest empty but still reports the latest version
            // and all supporting ids.
            return artifact(request, "", "", latestResearchVersionId(request.researchVersions()), KnowledgeEvolutionTrend.INCONCLUSIVE, "HUMAN_REVIEW_REQUIRED", KnowledgeEvolutionStatus.BLOCKED, warnings);
        }
        KnowledgeEvolutionTrend trend = trend(request.scoreEvolution().items());
        // Best and weakest ids are taken straight from the comparison artifact; only the trend and
        // the latest id are computed here.
        return artifact(
                request,
                request.researchVersionComparison().bestResearchVersionId(),
                request.researchVersionComparison().weakestResearchVersionId(),
                latestResearchVersionId(request.researchVersions()),
                trend,
                recommendation(trend),
                KnowledgeEvolutionStatus.COMPLETED,
                warnings
        );
    }

    private boolean insufficient(KnowledgeEvolutionRequest request) {
        return request.researchVersions().isEmpty()
                || request.scoreEvolution().items().isEmpty()
                || request.researchVersionComparison().ranking().isEmpty();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each adding one warning. The
     * order is: the package ids of the score evolution and the comparison, their COMPLETED
     * statuses, then each version's package id. A repeated researchVersionId throws instead of
     * blocking, but only if it is reached before a version with a mismatched package.
     */
    private ValidationResult validate(KnowledgeEvolutionRequest request, List<String> warnings) {
        if (!request.packageId().equals(request.scoreEvolution().packageId())
                || !request.packageId().equals(request.researchVersionComparison().packageId())) {
            warnings.add("Knowledge Evolution inputs do not belong to the same Strategy Package.");
            return new ValidationResult(true);
        }
        if (request.scoreEvolution().status() != StrategyScoreEvolutionStatus.COMPLETED) {
            warnings.add("Strategy Score Evolution is not completed: " + request.scoreEvolution().status() + ".");
            return new ValidationResult(true);
        }
        if (request.researchVersionComparison().comparisonStatus() != ResearchVersionComparisonStatus.COMPLETED) {
            warnings.add("Research Version Comparison is not completed: " + request.researchVersionComparison().comparisonStatus() + ".");
            return new ValidationResult(true);
        }
        Set<String> seen = new HashSet<>();
        for (ResearchVersionArtifact version : request.researchVersions()) {
            if (!request.packageId().equals(version.packageId())) {
                warnings.add("Research Version packageId does not match Knowledge Evolution packageId.");
                return new ValidationResult(true);
            }
            if (!seen.add(version.researchVersionId())) {
                throw new IllegalArgumentException("researchVersionId must be unique inside Knowledge Evolution");
            }
        }
        return new ValidationResult(false);
    }

    /**
     * Compares only the first and last items in list order and ignores those between: scores 60,
     * 55, 72 give 72 > 60, so IMPROVING despite the dip. StrategyScoreEvolutionEngine adds items
     * in lineage order, so the last one is treated as the latest. A single item gives
     * INCONCLUSIVE.
     */
    private KnowledgeEvolutionTrend trend(List<StrategyScoreEvolutionItem> items) {
        if (items.size() < 2) {
            return KnowledgeEvolutionTrend.INCONCLUSIVE;
        }
        int firstScore = items.get(0).score();
        int latestScore = items.get(items.size() - 1).score();
        if (latestScore > firstScore) {
            return KnowledgeEvolutionTrend.IMPROVING;
        }
        if (latestScore < firstScore) {
            return KnowledgeEvolutionTrend.DECLINING;
        }
        return KnowledgeEvolutionTrend.STABLE;
    }

    /**
     * STABLE and INCONCLUSIVE share a recommendation. The switch expression must cover every
     * constant, so a new trend constant needs a case here before this compiles.
     */
    private String recommendation(KnowledgeEvolutionTrend trend) {
        return switch (trend) {
            case IMPROVING -> "CONTINUE_RESEARCH";
            case STABLE -> "COLLECT_MORE_EVIDENCE";
            case DECLINING -> "REVIEW_HYPOTHESIS";
            case INCONCLUSIVE -> "COLLECT_MORE_EVIDENCE";
        };
    }

    /**
     * Picks the deepest lineage, breaking ties by later createdAt and then by the greater id, so a
     * depth-2 version wins over a depth-1 version created later. An empty list gives an empty
     * string.
     */
    private String latestResearchVersionId(List<ResearchVersionArtifact> versions) {
        return versions.stream()
                .max(Comparator.comparingInt(ResearchVersionArtifact::lineageDepth)
                        .thenComparing(ResearchVersionArtifact::createdAt)
                        .thenComparing(ResearchVersionArtifact::researchVersionId))
                .map(ResearchVersionArtifact::researchVersionId)
                .orElse("");
    }

    private KnowledgeEvolutionArtifact artifact(
            KnowledgeEvolutionRequest request,
            String bestResearchVersionId,
            String weakestResearchVersionId,
            String latestResearchVersionId,
            KnowledgeEvolutionTrend trend,
            String recommendation,
            KnowledgeEvolutionStatus status,
            List<String> warnings
    ) {
        // Supporting ids are filled in for every status, including insufficient and blocked
        // results.
        return new KnowledgeEvolutionArtifact(
                request.knowledgeEvolutionId(),
                request.packageId(),
                bestResearchVersionId,
                weakestResearchVersionId,
                latestResearchVersionId,
                trend,
                recommendation,
                supportingResearchVersions(request.researchVersions()),
                supportingComparisons(request.researchVersionComparison()),
                supportingScores(request.scoreEvolution()),
                status,
                warnings,
                true,
                Instant.now(clock)
        );
    }

    private List<String> supportingResearchVersions(List<ResearchVersionArtifact> versions) {
        return versions.stream().map(ResearchVersionArtifact::researchVersionId).toList();
    }

    private List<String> supportingComparisons(ResearchVersionComparisonArtifact comparison) {
        return List.of(comparison.comparisonId());
    }

    private List<String> supportingScores(StrategyScoreEvolutionArtifact scoreEvolution) {
        return scoreEvolution.items().stream().map(StrategyScoreEvolutionItem::scoreId).toList();
    }

    private record ValidationResult(boolean blocked) {
    }
}
