/*
 * Represents an immutable audit trail for a single execution and strategy. The constructor trims
 * and requires its identifiers, then validates and orders the entries. Any trail that exists
 * therefore holds entries that all belong to it, carry unique audit ids, never claim live activity
 * and are sorted by time. LiveAuditWriter relies on this by rebuilding the trail on every append.
 */
package com.quameno.smarttrade.executor.live.audit;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record LiveAuditTrailArtifact(
        String trailId,
        String executionId,
        String strategyId,
        List<LiveAuditEntry> entries,
        Instant createdAt
) {

    public LiveAuditTrailArtifact {
        trailId = requireText(trailId, "trailId");
        executionId = requireText(executionId, "executionId");
        strategyId = requireText(strategyId, "strategyId");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        // A null entries list becomes an empty one. Normalisation uses the already trimmed ids,
        // and each entry's own trimmed ids must equal them exactly.
        entries = entries == null ? List.of() : normalizeEntries(executionId, strategyId, entries);
    }

    private static List<LiveAuditEntry> normalizeEntries(
            String executionId,
            String strategyId,
            List<LiveAuditEntry> entries
    ) {
        // Created fresh for each construction, so uniqueness is checked only within this list.
        Set<String> auditIds = new HashSet<>();
        // Each element is null-checked and validated as it flows into the sort, so any bad entry
        // throws before a list is produced. Ties on occurredAt fall back to auditId, so entries
        // c@5, b@10 and a@10 come out as c, a, b. toList yields an unmodifiable list.
        return entries.stream()
                .map(entry -> Objects.requireNonNull(entry, "entry"))
                .peek(entry -> validateEntry(executionId, strategyId, auditIds, entry))
                .sorted(Comparator.comparing(LiveAuditEntry::occurredAt).thenComparing(LiveAuditEntry::auditId))
                .toList();
    }

    private static void validateEntry(
            String executionId,
            String strategyId,
            Set<String> auditIds,
            LiveAuditEntry entry
    ) {
        if (!entry.executionId().equals(executionId)) {
            throw new IllegalArgumentException("live audit entry executionId must match trail executionId");
        }
        if (!entry.strategyId().equals(strategyId)) {
            throw new IllegalArgumentException("live audit entry strategyId must match trail strategyId");
        }
        // Set.add returns false for an id already seen, which marks the duplicate.
        if (!auditIds.add(entry.auditId())) {
            throw new IllegalArgumentException("live audit entry auditId must be unique");
        }
        if (entry.live()) {
            throw new IllegalArgumentException("live audit entry must not be live in MVP");
        }
        if (entry.orderSent()) {
            throw new IllegalArgumentException("live audit entry must not send orders");
        }
        if (entry.exchangeAdapterInvoked()) {
            throw new IllegalArgumentException("live audit entry must not invoke exchange adapter");
        }
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
