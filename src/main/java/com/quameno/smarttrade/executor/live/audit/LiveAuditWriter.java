/*
 * Builds audit trails and grows them one entry at a time without mutating an existing trail.
 * createTrail stamps an empty trail with the clock. appendEntry checks the request against the
 * trail, the activity flags and the existing audit ids. It then returns a new trail with the entry
 * added, which the trail constructor validates again and re-sorts. Callers must keep the returned
 * trail, since the trail passed in is left unchanged.
 */
package com.quameno.smarttrade.executor.live.audit;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LiveAuditWriter {

    /**
     * Used only by createTrail; appended entries keep their own occurredAt and the trail keeps its
     * createdAt.
     */
    private final Clock clock;

    public LiveAuditWriter() {
        this(Clock.systemUTC());
    }

    public LiveAuditWriter(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public LiveAuditTrailArtifact createTrail(String trailId, String executionId, String strategyId) {
        return new LiveAuditTrailArtifact(
                trailId,
                executionId,
                strategyId,
                List.of(),
                Instant.now(clock)
        );
    }

    public LiveAuditTrailArtifact appendEntry(LiveAuditTrailArtifact trail, LiveAuditRequest request) {
        Objects.requireNonNull(trail, "trail");
        Objects.requireNonNull(request, "request");

        // The order of checks decides which error is reported first: an id mismatch wins over a
        // forbidden flag, which wins over a duplicate audit id.
        validateRequestMatchesTrail(trail, request);
        validateLiveReadinessSafety(request);
        validateAppendOnly(trail, request);

        // Copied because trail.entries() is always the unmodifiable list from List.of or toList.
        ArrayList<LiveAuditEntry> entries = new ArrayList<>(trail.entries());
        entries.add(LiveAuditEntry.from(request));

        return new LiveAuditTrailArtifact(
                trail.trailId(),
                trail.executionId(),
                trail.strategyId(),
                entries,
                trail.createdAt()
        );
    }

    /**
     * Alias of appendEntry with identical behaviour.
     */
    public LiveAuditTrailArtifact append(LiveAuditTrailArtifact trail, LiveAuditRequest request) {
        return appendEntry(trail, request);
    }

    private void validateRequestMatchesTrail(LiveAuditTrailArtifact trail, LiveAuditRequest request) {
        if (!trail.executionId().equals(request.executionId())) {
            throw new IllegalArgumentException("live audit request executionId must match trail executionId");
        }
        if (!trail.strategyId().equals(request.strategyId())) {
            throw new IllegalArgumentException("live audit request strategyId must match trail strategyId");
        }
    }

    private void validateLiveReadinessSafety(LiveAuditRequest request) {
        if (request.live()) {
            throw new IllegalArgumentException("live audit entry must not be live in MVP");
        }
        if (request.orderSent()) {
            throw new IllegalArgumentException("live audit entry must not send orders");
        }
        if (request.exchangeAdapterInvoked()) {
            throw new IllegalArgumentException("live audit entry must not invoke exchange adapter");
        }
    }

    /**
     * Both compared ids were trimmed by their constructors, so " a1 " in a request collides with
     * an existing "a1".
     */
    private void validateAppendOnly(LiveAuditTrailArtifact trail, LiveAuditRequest request) {
        boolean duplicateAuditId = trail.entries().stream()
                .anyMatch(entry -> entry.auditId().equals(request.auditId()));
        if (duplicateAuditId) {
            throw new IllegalArgumentException("live audit entry already exists and cannot be replaced");
        }
    }
}
