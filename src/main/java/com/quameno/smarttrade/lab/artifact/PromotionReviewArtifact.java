/*
 * Immutable record of one promotion review for a strategy: the review status, evidence level,
 * recommended decision and next action, the two review flags, the reports used, a metrics summary,
 * findings, risks, remaining blockers, warnings, references and notes. It is advice for a human
 * reviewer and approves nothing by itself. The constructor requires strategyId and generatedAt and
 * turns every other null into "" or an empty list or map.
 */
package com.quameno.smarttrade.lab.artifact;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record PromotionReviewArtifact(
        String strategyId,
        String runId,
        Instant generatedAt,
        String reviewStatus,
        String evidenceLevel,
        String recommendedDecision,
        String recommendedNextAction,
        boolean humanReviewRequired,
        boolean approvalAutomatic,
        List<String> reportsUsed,
        Map<String, Object> metricsSummary,
        List<String> positiveFindings,
        List<String> negativeFindings,
        List<String> risks,
        List<String> remainingBlockers,
        List<String> warnings,
        List<String> references,
        List<String> notes
) {
    public PromotionReviewArtifact {
        if (strategyId == null || strategyId.isBlank()) {
            throw new IllegalArgumentException("strategyId must not be blank");
        }
        runId = runId == null ? "" : runId;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
        reviewStatus = reviewStatus == null ? "" : reviewStatus;
        evidenceLevel = evidenceLevel == null ? "" : evidenceLevel;
        recommendedDecision = recommendedDecision == null ? "" : recommendedDecision;
        recommendedNextAction = recommendedNextAction == null ? "" : recommendedNextAction;
        reportsUsed = copyList(reportsUsed);
        metricsSummary = metricsSummary == null || metricsSummary.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metricsSummary));
        positiveFindings = copyList(positiveFindings);
        negativeFindings = copyList(negativeFindings);
        risks = copyList(risks);
        remainingBlockers = copyList(remainingBlockers);
        warnings = copyList(warnings);
        references = copyList(references);
        notes = copyList(notes);
    }

    private static List<String> copyList(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
