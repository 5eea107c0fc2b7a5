/*
 * Turns a BatchResearchRequest into a BatchResearchArtifact by checking the versions and copying
 * each one's id and lineage fields into an item. prepare returns EMPTY when there are no versions,
 * throws on duplicate ids, returns INCONSISTENT on the first package mismatch, and otherwise
 * returns READY. The timestamp comes from the injected clock.
 */
package com.quameno.smarttrade.research.batch;

import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * BatchResearchEngine valida y normaliza Research Versions antes de Paper Trading.
 * No ejecuta paper trading.
 */
public class BatchResearchEngine {

    private final Clock clock;

    public BatchResearchEngine() {
        this(Clock.systemUTC());
    }

    /**
     * Injecting a fixed Clock makes createdAt deterministic.
     */
    public BatchResearchEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public BatchResearchArtifact prepare(BatchResearchRequest request) {
        Objects.requireNonNull(request, "request");

        List<String> warnings = new ArrayList<>();
        // An empty batch is not an error: it yields an EMPTY artifact with a warning and zero
        // counts.
        if (request.researchVersions().isEmpty()) {
            warnings.add("Batch Research has no Research Versions.");
            return artifact(request, List.of(), List.of(), BatchResearchStatus.EMPTY, warnings);
        }

        // Uniqueness is checked over the whole list before any package check, so a duplicate id
        // throws even when a later version would have made the batch INCONSISTENT.
        validateUniqueResearchVersionIds(request.researchVersions());

        List<String> researchVersionIds = new ArrayList<>();
        List<BatchResearchItem> items = new ArrayList<>();
        for (ResearchVersionArtifact version : request.researchVersions()) {
            if (!request.packageId().equals(version.packageId())) {
                warnings.add("Research Version packageId does not match Batch Research packageId.");
                // One mismatched version discards everything collected so far, so the INCONSISTENT
                // artifact carries empty lists rather than a partial batch.
                return artifact(request, List.of(), List.of(), BatchResearchStatus.INCONSISTENT, warnings);
            }
            // Ids and items are appended together so their sizes stay equal, which the artifact
            // constructor requires.
            researchVersionIds.add(version.researchVersionId());
            items.add(item(version));
        }

        return artifact(request, researchVersionIds, items, BatchResearchStatus.READY, warnings);
    }

    private void validateUniqueResearchVersionIds(List<ResearchVersionArtifact> versions) {
        Set<String> seen = new HashSet<>();
        for (ResearchVersionArtifact version : versions) {
            // HashSet.add returns false for an id already seen, so the second occurrence triggers
            // the exception.
            if (!seen.add(version.researchVersionId())) {
                throw new IllegalArgumentException("researchVersionId must be unique inside Batch Research");
            }
        }
    }

    private BatchResearchItem item(ResearchVersionArtifact version) {
        return new BatchResearchItem(
                version.researchVersionId(),
                version.versionLabel(),
                version.parentVersionId(),
                version.lineageDepth(),
                version.status()
        );
    }

    private BatchResearchArtifact artifact(
            BatchResearchRequest request,
            List<String> researchVersionIds,
            List<BatchResearchItem> items,
            BatchResearchStatus status,
            List<String> warnings
    ) {
        return new BatchResearchArtifact(
                request.batchResearchId(),
                request.packageId(),
                researchVersionIds,
                items,
                researchVersionIds.size(),
                status,
                Instant.now(clock),
                warnings,
                true
        );
    }
}
