/*
 * Input to BatchPaperAutomationEngine.run: a prepared batch research artifact, the full version
 * objects it refers to, and a factory that builds one paper request per version. The constructor
 * trims the id and requires the artifact, the factory and the timestamp.
 */
package com.quameno.smarttrade.research.batchpaper;

import com.quameno.smarttrade.research.batch.BatchResearchArtifact;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * BatchPaperAutomationRequest provee Research Versions y una factoría supervisada.
 * La factoría debe construir PaperSignalArtifact en modo PAPER y nunca autorizar broker execution.
 */
public record BatchPaperAutomationRequest(
        String batchAutomationId,
        BatchResearchArtifact batchResearch,
        List<ResearchVersionArtifact> researchVersions,
        BatchPaperAutomationRequestFactory requestFactory,
        Instant requestedAt
) {

    public BatchPaperAutomationRequest {
        batchAutomationId = requireText(batchAutomationId, "batchAutomationId");
        batchResearch = Objects.requireNonNull(batchResearch, "batchResearch");
        // The list may be null or empty; the engine then marks every batch item BLOCKED as
        // missing. List.copyOf rejects null elements.
        researchVersions = researchVersions == null ? List.of() : List.copyOf(researchVersions);
        requestFactory = Objects.requireNonNull(requestFactory, "requestFactory");
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
