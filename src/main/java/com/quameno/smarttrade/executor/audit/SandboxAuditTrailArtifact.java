/*
 * Represents one immutable audit trail bound to a single executionId and strategyId. The
 * constructor checks every entry against the trail's ids and the sandbox flags, rejects repeated
 * audit ids, and stores entries sorted by occurredAt, then auditId. SandboxAuditWriter builds each
 * appended version by passing the old entries plus one new entry back through this constructor, so
 * every version is revalidated in full.
 */
package com.quameno.smarttrade.executor.audit;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Chaine d'audit sandbox :
 * - attachee a une seule execution/strategie ;
 * - triee chronologiquement de facon deterministe ;
 * - append-only sans suppression ;
 * - simulated=true ;
 * - live=false ;
 * - orderSent=false ;
 * - exchangeAdapterInvoked=false.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - builds audit artifacts only
 */
public record SandboxAuditTrailArtifact(
        String trailId,
        String executionId,
        String strategyId,
        List<SandboxAuditEntry> entries,
        Instant createdAt
) {

    public SandboxAuditTrailArtifact {
        trailId = requireText(trailId, "trailId");
        executionId = requireText(executionId, "executionId");
        strategyId = requireText(strategyId, "strategyId");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        // Runs after executionId and strategyId are trimmed, so entries are compared against the
        // normalized ids. A null list becomes an empty list instead of failing.
        entries = entries == null ? List.of() : normalizeEntries(executionId, strategyId, entries);
    }

    private static List<SandboxAuditEntry> normalizeEntries(
            String executionId,
            String strategyId,
            List<SandboxAuditEntry> entries
    ) {
        var auditIdsSeen = new HashSet<String>();

        // Each element is null-checked and validated as the stream feeds the sort, and
        // construction stops at the first failing entry. Ties on occurredAt are broken by auditId:
        // two entries at the same instant with ids a-2 and a-1 always come out as a-1 then a-2.
        // toList returns an unmodifiable list.
        return entries.stream()
                .map(entry -> Objects.requireNonNull(entry, "entry"))
                .peek(entry -> validateEntry(executionId, strategyId, auditIdsSeen, entry))
                .sorted(Comparator
                        .comparing(SandboxAuditEntry::occurredAt)
                        .thenComparing(SandboxAuditEntry::auditId))
                .toList();
    }

    private static void validateEntry(
            String executionId,
            String strategyId,
            Set<String> auditIdsSeen,
            SandboxAuditEntry entry
    ) {
        // Exact, case-sensitive comparison; both sides were already trimmed by their own
        // constructors.
        if (!entry.executionId().equals(executionId)) {
            throw new IllegalArgumentException("audit entry executionId must match trail executionId");
        }

        if (!entry.strategyId().equals(strategyId)) {
            throw new IllegalArgumentException("audit entry strategyId must match trail strategyId");
        }

        // auditIdsSeen is new for each construction, so uniqueness is checked within one entries
        // list; Set.add returns false on the second occurrence of an id.
        if (!auditIdsSeen.add(entry.auditId())) {
            throw new IllegalArgumentException("audit entry auditId must be unique");
        }

        if (!entry.simulated()) {
            throw new IllegalArgumentException("audit entry must be simulated");
        }

        if (entry.live()) {
            throw new IllegalArgumentException("audit entry must not be live");
        }

        if (entry.orderSent()) {
            throw new IllegalArgumentException("audit entry must not send orders");
        }

        if (entry.exchangeAdapterInvoked()) {
            throw new IllegalArgumentException("audit entry must not invoke exchange adapter");
        }
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }

        return value.trim();
    }
}
