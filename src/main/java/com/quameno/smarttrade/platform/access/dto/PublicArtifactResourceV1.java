/*
 * Presents an artifact through the shared public envelope plus four string maps for summary,
 * artifact references, safety and metadata, whose values are plain text rather than typed fields.
 * Unlike the evidence and inventory resources it has no appliedQuery, so no default query is
 * supplied.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record PublicArtifactResourceV1(
    String accessVersion,
    String resourceId,
    PublicResourceType resourceType,
    String resourceVersion,
    Instant generatedAt,
    PublicResourceStatus status,
    List<PublicSourceReferenceV1> sourceReferences,
    List<PublicAccessError> errors,
    Map<String, String> summary,
    Map<String, String> artifactReferences,
    Map<String, String> safety,
    Map<String, String> publicMetadata
) {

    /**
     * Only the envelope strings, type, time and status are validated. Every list and map is only
     * passed to the immutable helpers, with no size or key check here.
     */
    public PublicArtifactResourceV1 {
        accessVersion = PublicDtoSupport.requireText(accessVersion, "accessVersion");
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        resourceType = Objects.requireNonNull(resourceType, "resourceType must not be null");
        resourceVersion = PublicDtoSupport.requireText(resourceVersion, "resourceVersion");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        sourceReferences = PublicDtoSupport.immutableList(sourceReferences);
        errors = PublicDtoSupport.immutableList(errors);
        summary = PublicDtoSupport.immutableMap(summary);
        artifactReferences = PublicDtoSupport.immutableMap(artifactReferences);
        safety = PublicDtoSupport.immutableMap(safety);
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
