/*
 * Result of the checks run on an order before live execution: the strategy it belongs to, its
 * status, and the names of the checks that failed or are still pending, which
 * LiveExecutionOrchestrator quotes in its reason. strategyId becomes empty text when null or
 * blank; the status is required; the lists are copied (null becomes empty).
 */
package com.quameno.smarttrade.executor.preflight;

import java.util.List;
import java.util.Objects;

public record OrderPreflightArtifact(
        String strategyId,
        OrderPreflightStatus status,
        List<String> failedChecks,
        List<String> pendingChecks
) {

    public OrderPreflightArtifact {
        strategyId = strategyId == null || strategyId.isBlank() ? "" : strategyId.trim();
        status = Objects.requireNonNull(status, "status");
        failedChecks = failedChecks == null ? List.of() : List.copyOf(failedChecks);
        pendingChecks = pendingChecks == null ? List.of() : List.copyOf(pendingChecks);
    }
}
