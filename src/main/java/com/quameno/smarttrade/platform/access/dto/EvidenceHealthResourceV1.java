/*
 * Carries the health diagnostic of runtime evidence as an immutable record. It holds the shared
 * public envelope, an optional artifact id and schema version, a required health status and trace,
 * signal and artifact counts, first and last seen times, rejection reason counts and findings. The
 * compact constructor normalises every component before the record stores it. A null scope query
 * is replaced by the result of PlatformEvidenceScopeRequestV1.all().
 */
package com.quameno.smarttrade.platform.access.dto;

import com.quameno.smarttrade.platform.access.PlatformEvidenceScopeRequestV1;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Ressource V1 de diagnostic health/trace du monitoring Paper evidence.
 *
 * <p>Ce DTO public représente uniquement le health-status de l'évidence runtime.
 * Il n'expose ni ordre, ni position, ni ledger runtime, ni pricing, ni ExecutionIntent, ni signal
 * exécutable.</p>
 */
public record EvidenceHealthResourceV1(
    String accessVersion,
    String resourceId,
    PublicResourceType resourceType,
    String resourceVersion,
    Instant generatedAt,
    PublicResourceStatus status,
    PlatformEvidenceScopeRequestV1 appliedQuery,
    List<PublicSourceReferenceV1> sourceReferences,
    List<PublicAccessError> errors,
    String artifactId,
    String artifactSchemaVersion,
    EvidenceHealthStatusV1 healthStatus,
    EvidenceTraceResourceV1 trace,
    long totalSignals,
    long totalRuntimeArtifacts,
    long acceptedCount,
    long rejectedCount,
    long failedCount,
    long recordedCount,
    Instant firstSeenAt,
    Instant lastSeenAt,
    Map<String, Long> rejectionReasons,
    List<String> diagnosticFindings,
    Map<String, String> publicMetadata
) {

    /**
     * Unlike the other instants, firstSeenAt and lastSeenAt are stored unchecked, so they may be
     * null. They are not compared either, so a lastSeenAt earlier than firstSeenAt is accepted.
     */
    public EvidenceHealthResourceV1 {
        accessVersion = PublicDtoSupport.requireText(accessVersion, "accessVersion");
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        resourceType = Objects.requireNonNull(resourceType, "resourceType must not be null");
        resourceVersion = PublicDtoSupport.requireText(resourceVersion, "resourceVersion");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        appliedQuery = appliedQuery == null ? PlatformEvidenceScopeRequestV1.all() : appliedQuery;
        sourceReferences = PublicDtoSupport.immutableList(sourceReferences);
        errors = PublicDtoSupport.immutableList(errors);
        artifactId = PublicDtoSupport.optionalText(artifactId);
        artifactSchemaVersion = PublicDtoSupport.optionalText(artifactSchemaVersion);
        healthStatus = Objects.requireNonNull(healthStatus, "healthStatus must not be null");
        // trace is required whatever the health status, so even an EMPTY status needs an
        // EvidenceTraceResourceV1, whose own constructor demands runId, origin and strategyId
        // text.
        trace = Objects.requireNonNull(trace, "trace must not be null");
        // Counts are checked one by one, so acceptedCount 2 and rejectedCount 1 with totalSignals
        // 0 still pass, since no sum is compared.
        totalSignals = PublicDtoSupport.nonNegative(totalSignals, "totalSignals");
        totalRuntimeArtifacts = PublicDtoSupport.nonNegative(totalRuntimeArtifacts, "totalRuntimeArtifacts");
        acceptedCount = PublicDtoSupport.nonNegative(acceptedCount, "acceptedCount");
        rejectedCount = PublicDtoSupport.nonNegative(rejectedCount, "rejectedCount");
        failedCount = PublicDtoSupport.nonNegative(failedCount, "failedCount");
        recordedCount = PublicDtoSupport.nonNegative(recordedCount, "recordedCount");
        // rejectionReasons maps a reason key to a count. Its values are not passed through
        // nonNegative the way the scalar counts are.
        rejectionReasons = PublicDtoSupport.immutableMap(rejectionReasons);
        diagnosticFindings = PublicDtoSupport.immutableList(diagnosticFindings);
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
