/*
 * Records which run, source type, origin and strategy produced a paper signal. The trace travels
 * inside a signal's metadata map under the trace.* keys: toMetadata writes it and fromMetadata,
 * used by PaperSignalConsumer, reads it back. Every component is normalized on construction, so no
 * field is ever null or blank. The matches* methods act as filters in which a null expectation
 * matches anything.
 */
package com.quameno.smarttrade.core.signal;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public record PaperEvidenceTrace(
        String runId,
        EvidenceSourceType sourceType,
        String origin,
        String strategyId
) {

    public static final String UNKNOWN_VALUE = "UNKNOWN";
    public static final String AGGREGATE_VALUE = "AGGREGATE";
    public static final String METADATA_RUN_ID = "trace.runId";
    public static final String METADATA_SOURCE_TYPE = "trace.sourceType";
    public static final String METADATA_ORIGIN = "trace.origin";
    public static final String METADATA_STRATEGY_ID = "trace.strategyId";

    /**
     * Null or blank text becomes UNKNOWN and other text is trimmed, so runId "  r1 " is stored as
     * "r1"; a null source type becomes EvidenceSourceType.UNKNOWN.
     */
    public PaperEvidenceTrace {
        runId = normalize(runId, UNKNOWN_VALUE);
        sourceType = sourceType == null ? EvidenceSourceType.UNKNOWN : sourceType;
        origin = normalize(origin, UNKNOWN_VALUE);
        strategyId = normalize(strategyId, UNKNOWN_VALUE);
    }

    public static PaperEvidenceTrace unknown(String strategyId) {
        return new PaperEvidenceTrace(UNKNOWN_VALUE, EvidenceSourceType.UNKNOWN, UNKNOWN_VALUE, strategyId);
    }

    public static PaperEvidenceTrace aggregate(String strategyId) {
        return new PaperEvidenceTrace(AGGREGATE_VALUE, EvidenceSourceType.UNKNOWN, AGGREGATE_VALUE, strategyId);
    }

    /**
     * A null or empty map gives the same result as unknown(fallbackStrategyId). Otherwise an
     * absent or non-string value falls back through the constructor, and the strategy id comes
     * from the map only when it is a non-blank string.
     */
    public static PaperEvidenceTrace fromMetadata(Map<String, Object> metadata, String fallbackStrategyId) {
        if (metadata == null || metadata.isEmpty()) {
            return unknown(fallbackStrategyId);
        }
        return new PaperEvidenceTrace(
                text(metadata.get(METADATA_RUN_ID)),
                sourceType(metadata.get(METADATA_SOURCE_TYPE)),
                text(metadata.get(METADATA_ORIGIN)),
                textOrDefault(metadata.get(METADATA_STRATEGY_ID), fallbackStrategyId)
        );
    }

    /**
     * The source type is written as its enum name so that fromMetadata can parse it back; the
     * LinkedHashMap keeps key order stable.
     */
    public Map<String, Object> toMetadata() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put(METADATA_RUN_ID, runId);
        metadata.put(METADATA_SOURCE_TYPE, sourceType.name());
        metadata.put(METADATA_ORIGIN, origin);
        metadata.put(METADATA_STRATEGY_ID, strategyId);
        return metadata;
    }

    /**
     * Compares against the normalized value, so a trace built with a blank run id matches
     * "UNKNOWN", and a null expectation matches any trace.
     */
    public boolean matchesRunId(String expected) {
        return matches(expected, runId);
    }

    public boolean matchesSourceType(EvidenceSourceType expected) {
        return expected == null || expected == sourceType;
    }

    public boolean matchesOrigin(String expected) {
        return matches(expected, origin);
    }

    public boolean matchesStrategyId(String expected) {
        return matches(expected, strategyId);
    }

    private static String normalize(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    private static boolean matches(String expected, String actual) {
        return expected == null || Objects.equals(expected, actual);
    }

    /**
     * Case and surrounding spaces are ignored, so " fixture " maps to FIXTURE; an unrecognised
     * name or a non-string value gives UNKNOWN instead of throwing.
     */
    private static EvidenceSourceType sourceType(Object value) {
        if (value instanceof String text && !text.isBlank()) {
            try {
                return EvidenceSourceType.valueOf(text.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return EvidenceSourceType.UNKNOWN;
            }
        }
        return EvidenceSourceType.UNKNOWN;
    }

    private static String text(Object value) {
        return value instanceof String text ? text : null;
    }

    private static String textOrDefault(Object value, String fallback) {
        String text = text(value);
        return text == null || text.isBlank() ? fallback : text;
    }
}
