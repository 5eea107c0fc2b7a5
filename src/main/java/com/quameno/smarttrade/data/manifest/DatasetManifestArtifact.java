/*
 * Immutable record describing one dataset's manifest: its identity, role, owning layer, lifecycle
 * state, canonical path, trace policy and free-form metadata. The compact constructor validates
 * and normalizes every component. As a result, every instance has trimmed non-blank required text,
 * non-null enums and instants, and a positive version. The optional predecessor id collapses to
 * null, and the list and map are always unmodifiable and never null.
 */
package com.quameno.smarttrade.data.manifest;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record DatasetManifestArtifact(
        String schemaVersion,
        String manifestId,
        long manifestVersion,
        String datasetId,
        String datasetType,
        DatasetRole datasetRole,
        OwnerLayer ownerLayer,
        String artifactType,
        DatasetLifecycleState lifecycleState,
        Instant declaredAt,
        Instant createdAt,
        String createdBy,
        String canonicalPath,
        DatasetTracePolicy tracePolicy,
        boolean appendOnly,
        String compatibility,
        String description,
        String supersedesManifestId,
        List<String> relatedDatasets,
        Map<String, Object> metadata
) {
    /**
     * Schema tag stamped by the bootstrap; the constructor only requires a non-blank value, not
     * this exact one.
     */
    public static final String SCHEMA_VERSION = "dataset-manifest.v1";

    public DatasetManifestArtifact {
        schemaVersion = requireText(schemaVersion, "schemaVersion");
        manifestId = requireText(manifestId, "manifestId");
        if (manifestVersion < 1) {
            throw new IllegalArgumentException("manifestVersion must be positive");
        }
        datasetId = requireText(datasetId, "datasetId");
        datasetType = requireText(datasetType, "datasetType");
        datasetRole = Objects.requireNonNull(datasetRole, "datasetRole must not be null");
        ownerLayer = Objects.requireNonNull(ownerLayer, "ownerLayer must not be null");
        artifactType = requireText(artifactType, "artifactType");
        lifecycleState = Objects.requireNonNull(lifecycleState, "lifecycleState must not be null");
        declaredAt = Objects.requireNonNull(declaredAt, "declaredAt must not be null");
        createdAt = Objects.requireNonNull(createdAt, "createdAt must not be null");
        createdBy = requireText(createdBy, "createdBy");
        canonicalPath = requireText(canonicalPath, "canonicalPath");
        tracePolicy = Objects.requireNonNull(tracePolicy, "tracePolicy must not be null");
        compatibility = requireText(compatibility, "compatibility");
        description = requireText(description, "description");
        // Null or blank means there is no predecessor, and it is stored as null, never as an empty
        // string.
        supersedesManifestId = normalizeOptional(supersedesManifestId);
        relatedDatasets = immutableTextList(relatedDatasets);
        metadata = immutableMap(metadata);
    }

    /**
     * Trims surrounding whitespace, so " x " is stored as "x"; null or whitespace-only input
     * throws IllegalArgumentException naming the field.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String normalizeOptional(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Each related id is trimmed and must be non-blank, so a single null or blank entry rejects
     * the whole record; null or empty input yields List.of().
     */
    private static List<String> immutableTextList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        return values.stream()
                .map(value -> requireText(value, "relatedDataset"))
                .toList();
    }

    /**
     * Copying into a LinkedHashMap keeps insertion order and stops later changes to the caller's
     * map from showing through; null or empty input yields Map.of().
     */
    private static <K, V> Map<K, V> immutableMap(Map<K, V> map) {
        if (map == null || map.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
