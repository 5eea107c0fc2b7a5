/*
 * Holds an inventory snapshot of datasets as an immutable record. It starts with the shared public
 * envelope (access version, resource id, type and version, generation time, status, applied query,
 * source references and errors). It then holds counts broken down by role, owner layer, artifact
 * type, lifecycle state and trace policy, and the current DatasetIdentityResourceV1 entries. The
 * compact constructor checks each count on its own and never compares the totals with the maps or
 * with the size of currentDatasets.
 */
package com.quameno.smarttrade.platform.access.dto;

import com.quameno.smarttrade.platform.access.PlatformDatasetInventoryRequestV1;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record DatasetInventoryResourceV1(
    String accessVersion,
    String resourceId,
    PublicResourceType resourceType,
    String resourceVersion,
    Instant generatedAt,
    PublicResourceStatus status,
    PlatformDatasetInventoryRequestV1 appliedQuery,
    List<PublicSourceReferenceV1> sourceReferences,
    List<PublicAccessError> errors,
    String artifactId,
    String artifactSchemaVersion,
    DatasetInventoryStatusV1 inventoryStatus,
    long totalManifests,
    long totalDatasets,
    long activeCount,
    long sealedCount,
    long archivedCount,
    Map<String, Long> countByDatasetRole,
    Map<String, Long> countByOwnerLayer,
    Map<String, Long> countByArtifactType,
    Map<String, Long> countByLifecycleState,
    Map<String, Long> countByTracePolicy,
    List<DatasetIdentityResourceV1> currentDatasets,
    List<String> findings,
    Map<String, String> publicMetadata
) {

    /**
     * Validation follows component order, so the first invalid component in the list determines
     * which exception and message the caller sees.
     */
    public DatasetInventoryResourceV1 {
        accessVersion = PublicDtoSupport.requireText(accessVersion, "accessVersion");
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        resourceType = Objects.requireNonNull(resourceType, "resourceType must not be null");
        resourceVersion = PublicDtoSupport.requireText(resourceVersion, "resourceVersion");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        // A null query becomes whatever PlatformDatasetInventoryRequestV1.all() returns. This is
        // the only component here that gets a default instead of a check; an explicit query is
        // kept as passed.
        appliedQuery = appliedQuery == null ? PlatformDatasetInventoryRequestV1.all() : appliedQuery;
        sourceReferences = PublicDtoSupport.immutableList(sourceReferences);
        errors = PublicDtoSupport.immutableList(errors);
        // artifactId and artifactSchemaVersion are optional text, unlike the envelope strings
        // above, which all go through requireText.
        artifactId = PublicDtoSupport.optionalText(artifactId);
        artifactSchemaVersion = PublicDtoSupport.optionalText(artifactSchemaVersion);
        inventoryStatus = Objects.requireNonNull(inventoryStatus, "inventoryStatus must not be null");
        // Each count is checked alone against nonNegative, so totalDatasets 3 with activeCount 5
        // still passes because no sum or comparison between counts is made.
        totalManifests = PublicDtoSupport.nonNegative(totalManifests, "totalManifests");
        totalDatasets = PublicDtoSupport.nonNegative(totalDatasets, "totalDatasets");
        activeCount = PublicDtoSupport.nonNegative(activeCount, "activeCount");
        sealedCount = PublicDtoSupport.nonNegative(sealedCount, "sealedCount");
        archivedCount = PublicDtoSupport.nonNegative(archivedCount, "archivedCount");
        countByDatasetRole = PublicDtoSupport.immutableMap(countByDatasetRole);
        countByOwnerLayer = PublicDtoSupport.immutableMap(countByOwnerLayer);
        countByArtifactType = PublicDtoSupport.immutableMap(countByArtifactType);
        countByLifecycleState = PublicDtoSupport.immutableMap(countByLifecycleState);
        countByTracePolicy = PublicDtoSupport.immutableMap(countByTracePolicy);
        currentDatasets = PublicDtoSupport.immutableList(currentDatasets);
        findings = PublicDtoSupport.immutableList(findings);
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
