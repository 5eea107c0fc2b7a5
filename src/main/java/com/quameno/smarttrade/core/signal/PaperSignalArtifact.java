/*
 * Immutable record of one trade signal captured for paper or shadow use, together with its
 * provenance trace. The constructor enforces the required fields by throwing
 * IllegalArgumentException or NullPointerException. Any instance that exists therefore carries a
 * signal id, strategy, symbol, action, reason, reason code, timestamp and mode.
 */
package com.quameno.smarttrade.core.signal;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record PaperSignalArtifact(
        String signalId,
        String strategyId,
        String symbol,
        String timeframe,
        TradeSignalAction action,
        String reason,
        String reasonCode,
        Instant timestamp,
        PaperSignalMode mode,
        Map<String, Object> metadata,
        PaperEvidenceTrace trace
) {

    /**
     * Required text is checked but kept as given, without trimming. The optional timeframe is
     * trimmed and a blank one becomes null. Metadata is copied into an unmodifiable map.
     */
    public PaperSignalArtifact {
        signalId = requireText(signalId, "signalId");
        strategyId = requireText(strategyId, "strategyId");
        symbol = requireText(symbol, "symbol");
        timeframe = normalizeOptional(timeframe);
        action = Objects.requireNonNull(action, "action must not be null");
        reason = requireText(reason, "reason");
        reasonCode = requireText(reasonCode, "reasonCode");
        timestamp = Objects.requireNonNull(timestamp, "timestamp must not be null");
        mode = Objects.requireNonNull(mode, "mode must not be null");
        metadata = metadata == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        trace = trace == null ? PaperEvidenceTrace.unknown(strategyId) : trace;
    }

    /**
     * Used when no provenance is known; attaches PaperEvidenceTrace.unknown for the strategy.
     */
    public PaperSignalArtifact(
            String signalId,
            String strategyId,
            String symbol,
            String timeframe,
            TradeSignalAction action,
            String reason,
            String reasonCode,
            Instant timestamp,
            PaperSignalMode mode,
            Map<String, Object> metadata
    ) {
        this(signalId, strategyId, symbol, timeframe, action, reason, reasonCode, timestamp, mode, metadata,
                PaperEvidenceTrace.unknown(strategyId));
    }

    /**
     * A string of spaces counts as blank, so "  " is rejected just like null.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    private static String normalizeOptional(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }
}
