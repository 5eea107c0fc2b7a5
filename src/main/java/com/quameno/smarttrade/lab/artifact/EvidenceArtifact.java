/*
 * Immutable record of the evidence gathered for one strategy run: a summary, positive and negative
 * findings, risks, a suggested next step and references. Its constructor turns missing values into
 * defaults, so no component is ever null.
 */
package com.quameno.smarttrade.lab.artifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record EvidenceArtifact(
        String strategyId,
        String runId,
        Instant generatedAt,
        String evidenceLevel,
        String summary,
        List<String> positiveFindings,
        List<String> negativeFindings,
        List<String> risks,
        String recommendedNextAction,
        List<String> references
) {
    /**
     * Construction fails unless strategyId is non-blank and generatedAt is non-null. A null or
     * blank evidenceLevel becomes "NONE", and the other nulls become "" or an empty list.
     */
    public EvidenceArtifact {
        strategyId = requireText(strategyId, "strategyId");
        runId = runId == null ? "" : runId;
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
        evidenceLevel = evidenceLevel == null || evidenceLevel.isBlank() ? "NONE" : evidenceLevel;
        summary = summary == null ? "" : summary;
        positiveFindings = copyList(positiveFindings);
        negativeFindings = copyList(negativeFindings);
        risks = copyList(risks);
        recommendedNextAction = recommendedNextAction == null ? "" : recommendedNextAction;
        references = copyList(references);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    /**
     * List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not show up
     * here.
     */
    private static List<String> copyList(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
