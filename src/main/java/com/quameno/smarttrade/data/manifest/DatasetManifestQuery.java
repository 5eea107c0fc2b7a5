/*
 * Filter over manifest records in which a null field matches any value and a non-null field must
 * equal the record's value exactly. all() matches every record. The reader finds one dataset's
 * manifests with a query that sets only datasetId.
 */
package com.quameno.smarttrade.data.manifest;

import java.util.Objects;

public record DatasetManifestQuery(
        String datasetId,
        String datasetType,
        DatasetRole datasetRole,
        OwnerLayer ownerLayer,
        String artifactType,
        DatasetLifecycleState lifecycleState,
        DatasetTracePolicy tracePolicy
) {
    /**
     * Blank text filters become null, that is wildcards, and the rest are trimmed, so "
     * paper-signals " matches paper-signals; enum filters are kept as given.
     */
    public DatasetManifestQuery {
        datasetId = normalize(datasetId);
        datasetType = normalize(datasetType);
        artifactType = normalize(artifactType);
    }

    public static DatasetManifestQuery all() {
        return new DatasetManifestQuery(null, null, null, null, null, null, null);
    }

    /**
     * All set fields must match, and text comparison is exact and case-sensitive.
     */
    public boolean matches(DatasetManifestArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");
        return matchesText(datasetId, artifact.datasetId())
                && matchesText(datasetType, artifact.datasetType())
                && matchesValue(datasetRole, artifact.datasetRole())
                && matchesValue(ownerLayer, artifact.ownerLayer())
                && matchesText(artifactType, artifact.artifactType())
                && matchesValue(lifecycleState, artifact.lifecycleState())
                && matchesValue(tracePolicy, artifact.tracePolicy());
    }

    private boolean matchesText(String expected, String actual) {
        return expected == null || expected.equals(actual);
    }

    private boolean matchesValue(Object expected, Object actual) {
        return expected == null || expected.equals(actual);
    }

    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
