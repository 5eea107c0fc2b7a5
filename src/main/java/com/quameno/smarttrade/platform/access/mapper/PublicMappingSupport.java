/*
 * Static helpers shared by the mappers: they copy allowlisted metadata as strings, give count maps
 * string keys, and build a placeholder trace for failure responses.
 */
package com.quameno.smarttrade.platform.access.mapper;

import com.quameno.smarttrade.platform.access.PlatformEvidenceScopeRequestV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceSourceTypeV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceTraceResourceV1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class PublicMappingSupport {
    private PublicMappingSupport() {
    }

    /**
     * Walks the allowlist rather than the source, so output order follows the allowlist's
     * iteration and absent or null values are skipped. For example, {reason=42, other=x} with
     * allowlist {reason, currentResolution} gives {reason="42"}.
     */
    static Map<String, String> metadata(Map<String, Object> source, Set<String> allowlist) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : allowlist) {
            Object value = source.get(key);
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        }
        return result;
    }

    /**
     * Each key becomes its String.valueOf text, in source order. If two keys produce the same
     * text, the later value wins.
     */
    static Map<String, Long> stringCounts(Map<?, Long> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, Long> result = new LinkedHashMap<>();
        source.forEach((key, value) -> result.put(String.valueOf(key), value));
        return result;
    }

    /**
     * Every field except the strategy id is UNKNOWN, and the strategy id also falls back to
     * UNKNOWN when the query or its strategy id is null.
     */
    static EvidenceTraceResourceV1 unknownTrace(PlatformEvidenceScopeRequestV1 query) {
        String strategyId = query == null || query.strategyId() == null ? "UNKNOWN" : query.strategyId();
        return new EvidenceTraceResourceV1(
                "UNKNOWN",
                EvidenceSourceTypeV1.UNKNOWN,
                "UNKNOWN",
                strategyId
        );
    }
}
