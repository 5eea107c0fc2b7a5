/*
 * Holds the locations a Legacy compatibility report points back to, and derives the per-strategy
 * status and run-event paths beneath the validation root. The compact constructor normalizes the
 * fields before the derived-path methods and existingReferencePaths read them.
 */
package com.quameno.smarttrade.lab.artifact.legacy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Source references retained by a Legacy compatibility report.
 */
public record LegacyReportReference(
        String strategyId,
        String runId,
        Path sourceReportPath,
        Path validationRoot,
        Path evidenceRoot,
        Path replayApprovalPath) {

    /**
     * strategyId must carry text and the three root paths must be non-null. A null runId becomes
     * an empty string so the isBlank check below works, while replayApprovalPath may stay null.
     */
    public LegacyReportReference {
        strategyId = requireText(strategyId, "strategyId");
        runId = runId == null ? "" : runId;
        sourceReportPath = Objects.requireNonNull(sourceReportPath, "sourceReportPath");
        validationRoot = Objects.requireNonNull(validationRoot, "validationRoot");
        evidenceRoot = Objects.requireNonNull(evidenceRoot, "evidenceRoot");
    }

    public Path latestRunStatusPath() {
        return validationRoot.resolve(strategyId).resolve("latest-run-status.json");
    }

    public Path runEventsPath() {
        // With strategyId "s" and runId "r1" this resolves to
        // validationRoot/s/runs/r1/events.ndjson.
        return validationRoot.resolve(strategyId).resolve("runs").resolve(runId).resolve("events.ndjson");
    }

    /**
     * The source report path is always listed, even if it is absent on disk. The other three are
     * listed only when they exist as regular files, in a fixed order.
     */
    public List<String> existingReferencePaths() {
        List<String> references = new ArrayList<>();
        references.add(sourceReportPath.toString());
        if (!runId.isBlank() && runEventsPath().toFile().isFile()) {
            references.add(runEventsPath().toString());
        }
        if (latestRunStatusPath().toFile().isFile()) {
            references.add(latestRunStatusPath().toString());
        }
        if (replayApprovalPath != null && replayApprovalPath.toFile().isFile()) {
            references.add(replayApprovalPath.toString());
        }
        return references;
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }
}
