/*
 * Describes one dataset's identity and manifest as an immutable record whose compact constructor
 * checks or normalises every component before it is stored. Required strings go through
 * PublicDtoSupport.requireText, enums and instants through Objects.requireNonNull, and the list
 * and map go through the immutable helpers. The manifest version must be at least 1.
 * DatasetInventoryResourceV1 carries lists of these records in currentDatasets.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record DatasetIdentityResourceV1(
    String datasetId,
    String datasetType,
    DatasetRoleV1 datasetRole,
    OwnerLayerV1 ownerLayer,
    String artifactType,
    String manifestSchemaVersion,
    String manifestId,
    long manifestVersion,
    DatasetLifecycleStateV1 lifecycleState,
    Instant declaredAt,
    Instant createdAt,
    String createdBy,
    String canonicalPath,
    DatasetTracePolicyV1 tracePolicy,
    boolean appendOnly,
    String compatibility,
    String description,
    String supersedesManifestId,
    List<String> relatedDatasetIds,
    Map<String, String> publicMetadata
) {

    /**
     * Checks run in component order, so when several values are bad the first one listed decides
     * the exception. For example, a null datasetRole together with a null ownerLayer throws the
     * datasetRole message.
     */
    public DatasetIdentityResourceV1 {
        datasetId = PublicDtoSupport.requireText(datasetId, "datasetId");
        datasetType = PublicDtoSupport.requireText(datasetType, "datasetType");
        datasetRole = Objects.requireNonNull(datasetRole, "datasetRole must not be null");
        ownerLayer = Objects.requireNonNull(ownerLayer, "ownerLayer must not be null");
        artifactType = PublicDtoSupport.requireText(artifactType, "artifactType");
        manifestSchemaVersion = PublicDtoSupport.requireText(manifestSchemaVersion, "manifestSchemaVersion");
        manifestId = PublicDtoSupport.requireText(manifestId, "manifestId");
        // Version 1 and above pass, while 0 or any negative value throws IllegalArgumentException.
        // appendOnly gets no check because a primitive boolean cannot be null.
        if (manifestVersion < 1) {
            throw new IllegalArgumentException("manifestVersion must be positive");
        }
        lifecycleState = Objects.requireNonNull(lifecycleState, "lifecycleState must not be null");
        declaredAt = Objects.requireNonNull(declaredAt, "declaredAt must not be null");
        createdAt = Objects.requireNonNull(createdAt, "createdAt must not be null");
        createdBy = PublicDtoSupport.requireText(createdBy, "createdBy");
        canonicalPath = PublicDtoSupport.requireText(canonicalPath, "canonicalPath");
        tracePolicy = Objects.requireNonNull(tracePolicy, "tracePolicy must not be null");
        compatibility = PublicDtoSupport.requireText(compatibility, "compatibility");
        description = PublicDtoSupport.requireText(description, "description");
        // supersedesManifestId is the only text here that goes through optionalText instead of
        // requireText, so it is not required like manifestId.
        supersedesManifestId = PublicDtoSupport.optionalText(supersedesManifestId);
        relatedDatasetIds = PublicDtoSupport.immutableList(relatedDatasetIds);
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
