/*
 * Turns a raw URL query string into the typed request objects for the two evidence routes and the
 * dataset-inventory route. Each entry point parses against its own whitelist of names, passes
 * plain values through and converts enum-typed ones case-insensitively. An unknown name, a missing
 * or blank value, a repeated name, bad percent-encoding or an unknown enum constant raises
 * InvalidQueryException with the offending field, and the read adapter turns that into a 400.
 */
package com.quameno.smarttrade.platform.access.http;

import com.quameno.smarttrade.platform.access.PlatformDatasetInventoryRequestV1;
import com.quameno.smarttrade.platform.access.PlatformEvidenceScopeRequestV1;
import com.quameno.smarttrade.platform.access.dto.DatasetLifecycleStateV1;
import com.quameno.smarttrade.platform.access.dto.DatasetRoleV1;
import com.quameno.smarttrade.platform.access.dto.DatasetTracePolicyV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceSourceTypeV1;
import com.quameno.smarttrade.platform.access.dto.OwnerLayerV1;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PlatformHttpQueryParser {

    private static final Set<String> EVIDENCE_PARAMETERS =
            Set.of("runId", "sourceType", "origin", "strategyId");

    private static final Set<String> DATASET_PARAMETERS = Set.of(
            "datasetId",
            "datasetType",
            "datasetRole",
            "ownerLayer",
            "artifactType",
            "lifecycleState",
            "tracePolicy"
    );

    PlatformHttpQueryParser() {
    }

    /**
     * Parameters that are absent become null fields. For example, runId=r1 gives runId r1 with a
     * null source type, origin and strategy.
     */
    PlatformEvidenceScopeRequestV1 evidence(String rawQuery) {
        Map<String, String> values = parse(rawQuery, EVIDENCE_PARAMETERS);
        return new PlatformEvidenceScopeRequestV1(
                values.get("runId"),
                enumValue(EvidenceSourceTypeV1.class, values.get("sourceType"), "sourceType"),
                values.get("origin"),
                values.get("strategyId")
        );
    }

    PlatformDatasetInventoryRequestV1 datasetInventory(String rawQuery) {
        Map<String, String> values = parse(rawQuery, DATASET_PARAMETERS);
        return new PlatformDatasetInventoryRequestV1(
                values.get("datasetId"),
                enumValue(DatasetRoleV1.class, values.get("datasetRole"), "datasetRole"),
                enumValue(OwnerLayerV1.class, values.get("ownerLayer"), "ownerLayer"),
                enumValue(DatasetLifecycleStateV1.class, values.get("lifecycleState"), "lifecycleState"),
                values.get("datasetType"),
                values.get("artifactType"),
                enumValue(DatasetTracePolicyV1.class, values.get("tracePolicy"), "tracePolicy")
        );
    }

    /**
     * A null or blank query gives an empty map. Pairs are split on & and then on the first = only,
     * so a=b=c has name a and value b=c.
     */
    private Map<String, String> parse(String rawQuery, Set<String> allowed) {
        if (rawQuery == null || rawQuery.isBlank()) {
            return Map.of();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String parameter : rawQuery.split("&")) {
            String[] parts = parameter.split("=", 2);
            // Names are checked after decoding, so a percent-encoded name matches its plain form.
            // An empty segment, such as the gap in a&&b, has an empty name, fails the whitelist
            // and is reported with field query.
            String name = decode(parts[0]);
            if (!allowed.contains(name)) {
                throw new InvalidQueryException(name, "Unsupported query parameter");
            }
            // A bare name, an empty value after =, or a value that decodes to only spaces is
            // rejected. For example, runId=%20 decodes to a space and fails.
            if (parts.length != 2 || decode(parts[1]).isBlank()) {
                throw new InvalidQueryException(name, "Query parameter must have a non-empty value");
            }
            // Values are trimmed after decoding. URLDecoder turns + into a space, so runId=+r1+
            // becomes r1.
            String value = decode(parts[1]).trim();
            // putIfAbsent returns the earlier value when the name was already seen, so a second
            // occurrence is rejected instead of overwriting the first.
            if (values.putIfAbsent(name, value) != null) {
                throw new InvalidQueryException(name, "Query parameter must not be repeated");
            }
        }
        return Map.copyOf(values);
    }

    private String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            throw new InvalidQueryException("query", "Query parameter encoding is invalid");
        }
    }

    /**
     * Null means the parameter was absent and stays null. Otherwise the value is upper-cased with
     * Locale.ROOT before lookup, so a lower-case value matches an upper-case constant name
     * regardless of the default locale's casing rules.
     */
    private <E extends Enum<E>> E enumValue(Class<E> type, String value, String field) {
        if (value == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new InvalidQueryException(field, "Query parameter value is invalid");
        }
    }

    /**
     * Carries the offending parameter name for the 400 body. A null or blank name falls back to
     * query. Because it extends IllegalArgumentException, it is also a RuntimeException.
     */
    static final class InvalidQueryException extends IllegalArgumentException {

        private final String field;

        InvalidQueryException(String field, String message) {
            super(message);
            this.field = field == null || field.isBlank() ? "query" : field;
        }

        String field() {
            return field;
        }
    }
}
