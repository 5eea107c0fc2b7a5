/*
 * Immutable snapshot of a dataset manifest inventory: the query used, overall totals, per-category
 * count maps, the current manifests and any findings. The compact constructor checks the identity
 * fields and fills in a default for a missing query. It also replaces every collection with an
 * unmodifiable copy, so readers of an instance never see a null collection and cannot change it
 * through the accessors.
 */
package com.quameno.smarttrade.consumer.datasetinventory;

import com.quameno.smarttrade.data.manifest.DatasetLifecycleState;
import com.quameno.smarttrade.data.manifest.DatasetManifestArtifact;
import com.quameno.smarttrade.data.manifest.DatasetManifestQuery;
import com.quameno.smarttrade.data.manifest.DatasetRole;
import com.quameno.smarttrade.data.manifest.DatasetTracePolicy;
import com.quameno.smarttrade.data.manifest.OwnerLayer;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record DatasetInventoryArtifact(
        String schemaVersion,
        String artifactId,
        Instant generatedAt,
        DatasetInventoryStatus status,
        DatasetManifestQuery query,
        long totalManifests,
        long totalDatasets,
        long activeCount,
        long sealedCount,
        long archivedCount,
        Map<DatasetRole, Long> countByDatasetRole,
        Map<OwnerLayer, Long> countByOwnerLayer,
        Map<String, Long> countByArtifactType,
        Map<DatasetLifecycleState, Long> countByLifecycleState,
        Map<DatasetTracePolicy, Long> countByTracePolicy,
        List<DatasetManifestArtifact> currentManifests,
        List<String> findings,
        Map<String, Object> metadata
) {

    /**
     * This value is not enforced: the constructor only requires schemaVersion to be non-blank, not
     * to equal this value.
     */
    public static final String SCHEMA_VERSION = "dataset-inventory.v1";

    public DatasetInventoryArtifact {
        schemaVersion = requireText(schemaVersion, "schemaVersion");
        artifactId = requireText(artifactId, "artifactId");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        // A null query is replaced by DatasetManifestQuery.all(), so the query accessor never
        // returns null.
        query = query == null ? DatasetManifestQuery.all() : query;
        // Each count is checked only on its own. No relation between the totals and the lifecycle
        // counts is enforced, so activeCount plus sealedCount plus archivedCount need not equal
        // totalDatasets.
        requireNonNegative(totalManifests, "totalManifests");
        requireNonNegative(totalDatasets, "totalDatasets");
        requireNonNegative(activeCount, "activeCount");
        requireNonNegative(sealedCount, "sealedCount");
        requireNonNegative(archivedCount, "archivedCount");
        countByDatasetRole = immutableMap(countByDatasetRole);
        countByOwnerLayer = immutableMap(countByOwnerLayer);
        countByArtifactType = immutableMap(countByArtifactType);
        countByLifecycleState = immutableMap(countByLifecycleState);
        countByTracePolicy = immutableMap(countByTracePolicy);
        // List.copyOf throws NullPointerException on a null element. The maps, by contrast, are
        // copied through LinkedHashMap and tolerate null values.
        currentManifests = currentManifests == null ? List.of() : List.copyOf(currentManifests);
        findings = findings == null ? List.of() : List.copyOf(findings);
        metadata = immutableMap(metadata);
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    private static void requireNonNegative(long value, String field) {
        if (value < 0) {
            throw new IllegalArgumentException(field + " must not be negative");
        }
    }

    /**
     * Null or empty input yields the shared empty Map.of(). Otherwise the copy keeps the iteration
     * order of the source map.
     */
    private static <K, V> Map<K, V> immutableMap(Map<K, V> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
