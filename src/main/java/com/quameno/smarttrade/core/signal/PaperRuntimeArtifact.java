/*
 * Immutable outcome of one paper runtime decision: the signal fields it came from, when it was
 * received, its status and an optional rejection reason. Unlike PaperSignalArtifact, the
 * identifying fields may be null, so a rejected input can still be recorded.
 */
package com.quameno.smarttrade.core.signal;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record PaperRuntimeArtifact(
        String signalId,
        String strategyId,
        String symbol,
        TradeSignalAction action,
        PaperSignalMode mode,
        Instant receivedAt,
        PaperRuntimeStatus runtimeStatus,
        String rejectionReason,
        Map<String, Object> metadata,
        PaperEvidenceTrace trace
) {

    /**
     * Text fields are trimmed and blanks become null. Metadata is copied into an unmodifiable map,
     * so later changes to the caller's map do not leak in. A missing trace defaults from the
     * already-normalized strategy id.
     */
    public PaperRuntimeArtifact {
        signalId = normalizeOptional(signalId);
        strategyId = normalizeOptional(strategyId);
        symbol = normalizeOptional(symbol);
        receivedAt = Objects.requireNonNull(receivedAt, "receivedAt must not be null");
        runtimeStatus = Objects.requireNonNull(runtimeStatus, "runtimeStatus must not be null");
        rejectionReason = normalizeOptional(rejectionReason);
        metadata = metadata == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        trace = trace == null ? PaperEvidenceTrace.unknown(strategyId) : trace;
    }

    /**
     * Convenience form for callers without provenance; it always attaches an unknown trace.
     */
    public PaperRuntimeArtifact(
            String signalId,
            String strategyId,
            String symbol,
            TradeSignalAction action,
            PaperSignalMode mode,
            Instant receivedAt,
            PaperRuntimeStatus runtimeStatus,
            String rejectionReason,
            Map<String, Object> metadata
    ) {
        this(
                signalId,
                strategyId,
                symbol,
                action,
                mode,
                receivedAt,
                runtimeStatus,
                rejectionReason,
                metadata,
                PaperEvidenceTrace.unknown(strategyId)
        );
    }

    private static String normalizeOptional(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }
}
