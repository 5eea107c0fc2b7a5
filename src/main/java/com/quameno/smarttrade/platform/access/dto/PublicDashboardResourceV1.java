/*
 * Presents a dashboard view through the shared public envelope and a required operator summary
 * text. It adds string maps for component status, session summary, safety, artifact references and
 * metadata. It has no appliedQuery, and its component and session states are free-form strings in
 * maps rather than the typed enums used elsewhere.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record PublicDashboardResourceV1(
    String accessVersion,
    String resourceId,
    PublicResourceType resourceType,
    String resourceVersion,
    Instant generatedAt,
    PublicResourceStatus status,
    List<PublicSourceReferenceV1> sourceReferences,
    List<PublicAccessError> errors,
    String operatorSummary,
    Map<String, String> componentStatus,
    Map<String, String> sessionSummary,
    Map<String, String> safety,
    Map<String, String> artifactReferences,
    Map<String, String> publicMetadata
) {

    public PublicDashboardResourceV1 {
        accessVersion = PublicDtoSupport.requireText(accessVersion, "accessVersion");
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        resourceType = Objects.requireNonNull(resourceType, "resourceType must not be null");
        resourceVersion = PublicDtoSupport.requireText(resourceVersion, "resourceVersion");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        sourceReferences = PublicDtoSupport.immutableList(sourceReferences);
        errors = PublicDtoSupport.immutableList(errors);
        // operatorSummary goes through requireText like the envelope strings, whatever the status,
        // so even a FAILED or EMPTY dashboard must supply it.
        operatorSummary = PublicDtoSupport.requireText(operatorSummary, "operatorSummary");
        // Component and session states are strings keyed by name, and nothing here limits them to
        // PublicResourceStatus constants.
        componentStatus = PublicDtoSupport.immutableMap(componentStatus);
        sessionSummary = PublicDtoSupport.immutableMap(sessionSummary);
        safety = PublicDtoSupport.immutableMap(safety);
        artifactReferences = PublicDtoSupport.immutableMap(artifactReferences);
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
