/*
 * Creates audit trails and appends entries to them without changing an existing trail. createTrail
 * starts an empty trail stamped with the injected clock. appendEntry checks the request against
 * the trail's ids, the sandbox flags and the existing audit ids, then returns a new trail holding
 * the old entries plus one RECORDED entry. Callers must keep the returned trail, because the trail
 * passed in is never modified.
 */
package com.quameno.smarttrade.executor.audit;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Point d'entree pour enregistrer une trace sandbox Executor.
 *
 * Les ecritures passent toujours par append-only.
 * Une entree existante ne peut pas etre remplacee : cela preserve
 * l'immutabilite de l'audit sandbox et evite les ajustements silencieux.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - no Live execution
 * - enforces simulated=true, live=false and orderSent=false
 */
public class SandboxAuditWriter {

    /**
     * Used only for a trail's creation time; entry times come from the request. The no-argument
     * constructor uses the UTC system clock, while a fixed Clock makes createdAt reproducible.
     */
    private final Clock clock;

    public SandboxAuditWriter() {
        this(Clock.systemUTC());
    }

    public SandboxAuditWriter(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public SandboxAuditTrailArtifact createTrail(String trailId, String executionId, String strategyId) {
        return new SandboxAuditTrailArtifact(trailId, executionId, strategyId, List.of(), Instant.now(clock));
    }

    /**
     * These checks give writer-specific messages before the trail constructor repeats the id and
     * flag checks. Their order decides only which message a caller sees: a request for another
     * execution that is also live fails on the id check.
     */
    public SandboxAuditTrailArtifact appendEntry(SandboxAuditTrailArtifact trail, SandboxAuditRequest request) {
        Objects.requireNonNull(trail, "trail");
        Objects.requireNonNull(request, "request");

        validateRequestMatchesTrail(trail, request);
        validateSandboxSafety(request);
        validateAppendOnly(trail, request);

        // Copies into a mutable list because trail.entries() is unmodifiable. The new entry is
        // added last, but the trail constructor re-sorts, so an entry with an earlier occurredAt
        // ends up before existing ones.
        var entries = new ArrayList<>(trail.entries());
        entries.add(SandboxAuditEntry.from(request));

        // trailId, both ids and createdAt are carried over, so the result is the same trail with
        // one more entry.
        return new SandboxAuditTrailArtifact(
                trail.trailId(),
                trail.executionId(),
                trail.strategyId(),
                entries,
                trail.createdAt()
        );
    }

    /**
     * Alias semantique de {@link #appendEntry(SandboxAuditTrailArtifact, SandboxAuditRequest)}.
     */
    public SandboxAuditTrailArtifact append(SandboxAuditTrailArtifact trail, SandboxAuditRequest request) {
        return appendEntry(trail, request);
    }

    private void validateRequestMatchesTrail(SandboxAuditTrailArtifact trail, SandboxAuditRequest request) {
        if (!trail.executionId().equals(request.executionId())) {
            throw new IllegalArgumentException("audit request executionId must match trail executionId");
        }

        if (!trail.strategyId().equals(request.strategyId())) {
            throw new IllegalArgumentException("audit request strategyId must match trail strategyId");
        }
    }

    private void validateSandboxSafety(SandboxAuditRequest request) {
        if (!request.simulated()) {
            throw new IllegalArgumentException("sandbox audit entry must be simulated");
        }

        if (request.live()) {
            throw new IllegalArgumentException("sandbox audit entry must not be live");
        }

        if (request.orderSent()) {
            throw new IllegalArgumentException("sandbox audit entry must not send orders");
        }

        if (request.exchangeAdapterInvoked()) {
            throw new IllegalArgumentException("sandbox audit entry must not invoke exchange adapter");
        }
    }

    private void validateAppendOnly(SandboxAuditTrailArtifact trail, SandboxAuditRequest request) {
        // Linear scan of the existing entries. Both records trim their ids, so " a-1" counts as a
        // duplicate of "a-1".
        var duplicateAuditId = trail.entries().stream()
                .anyMatch(entry -> entry.auditId().equals(request.auditId()));

        if (duplicateAuditId) {
            throw new IllegalArgumentException("audit entry already exists and cannot be replaced");
        }
    }
}
