/*
 * Input to BatchResearchEngine.prepare: the constructor trims and requires both ids, copies the
 * version list (null becomes empty) and requires a timestamp.
 */
package com.quameno.smarttrade.research.batch;

import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * BatchResearchRequest representa contenedor de Research Versions para Paper Trading.
 * No es fondo, portfolio ni broker execution.
 */
public record BatchResearchRequest(
        String batchResearchId,
        String packageId,
        List<ResearchVersionArtifact> researchVersions,
        Instant requestedAt
) {

    public BatchResearchRequest {
        batchResearchId = requireText(batchResearchId, "batchResearchId");
        packageId = requireText(packageId, "packageId");
        // The copy isolates the request from later changes to the caller's list, and List.copyOf
        // rejects null elements. An empty list leads prepare to an EMPTY result.
        researchVersions = researchVersions == null ? List.of() : List.copyOf(researchVersions);
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
