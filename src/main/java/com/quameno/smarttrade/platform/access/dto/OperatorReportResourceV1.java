/*
 * Holds a read-only operator report of evidence as an immutable record. It has the shared public
 * envelope, an optional report id, schema version and summary title, a required report status and
 * trace, and outcome counts. It also has breakdowns by strategy, symbol, action, mode and status,
 * plus the seen-time window and rejection reasons. It repeats the counts, seen times, rejection
 * reasons and trace of EvidenceHealthResourceV1 under the same PlatformEvidenceScopeRequestV1
 * query type. The compact constructor normalises each component before storage.
 */
package com.quameno.smarttrade.platform.access.dto;

import com.quameno.smarttrade.platform.access.PlatformEvidenceScopeRequestV1;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Ressource V1 de présentation opérateur pour le monitoring Paper evidence.
 *
 * <p>Ce DTO public expose uniquement un affichage lecture seule : synthèse,
 * diagnostics et traçabilité minimaux.</p>
 *
 * <p>Il ne contient ni ordre, ni position, ni ledger runtime, ni pricing, ni ExecutionIntent,
 * ni signal exécutable.</p>
 */
public record OperatorReportResourceV1(
    String accessVersion,
    String resourceId,
    PublicResourceType resourceType,
    String resourceVersion,
    Instant generatedAt,
    PublicResourceStatus status,
    PlatformEvidenceScopeRequestV1 appliedQuery,
    List<PublicSourceReferenceV1> sourceReferences,
    List<PublicAccessError> errors,
    String reportId,
    String artifactSchemaVersion,
    OperatorReportStatusV1 reportStatus,
    String summaryTitle,
    long totalSignals,
    long totalRuntimeArtifacts,
    long acceptedCount,
    long rejectedCount,
    long failedCount,
    long recordedCount,
    Map<String, Long> countByStrategyId,
    Map<String, Long> countBySymbol,
    Map<String, Long> countByAction,
    Map<String, Long> countByMode,
    Map<String, Long> countByStatus,
    Instant firstSeenAt,
    Instant lastSeenAt,
    Map<String, Long> rejectionReasons,
    EvidenceTraceResourceV1 trace,
    Map<String, String> publicMetadata
) {

    /**
     * Checks run in component order, so a null resourceType is reported before a bad
     * resourceVersion or a null status.
     */
    public OperatorReportResourceV1 {
        accessVersion = PublicDtoSupport.requireText(accessVersion, "accessVersion");
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        resourceType = Objects.requireNonNull(resourceType, "resourceType must not be null");
        resourceVersion = PublicDtoSupport.requireText(resourceVersion, "resourceVersion");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        // A null query becomes the result of PlatformEvidenceScopeRequestV1.all(), the same
        // default EvidenceHealthResourceV1 applies.
        appliedQuery = appliedQuery == null ? PlatformEvidenceScopeRequestV1.all() : appliedQuery;
        sourceReferences = PublicDtoSupport.immutableList(sourceReferences);
        errors = PublicDtoSupport.immutableList(errors);
        // reportId is optional text even though resourceId above is required, so the report's own
        // id may be absent while the resource id may not.
        reportId = PublicDtoSupport.optionalText(reportId);
        artifactSchemaVersion = PublicDtoSupport.optionalText(artifactSchemaVersion);
        reportStatus = Objects.requireNonNull(reportStatus, "reportStatus must not be null");
        // summaryTitle is optional here, whereas PublicDashboardResourceV1 passes its
        // operatorSummary through requireText.
        summaryTitle = PublicDtoSupport.optionalText(summaryTitle);
        // Each count is checked alone, so recordedCount 4 with totalSignals 1 still passes.
        totalSignals = PublicDtoSupport.nonNegative(totalSignals, "totalSignals");
        totalRuntimeArtifacts = PublicDtoSupport.nonNegative(totalRuntimeArtifacts, "totalRuntimeArtifacts");
        acceptedCount = PublicDtoSupport.nonNegative(acceptedCount, "acceptedCount");
        rejectedCount = PublicDtoSupport.nonNegative(rejectedCount, "rejectedCount");
        failedCount = PublicDtoSupport.nonNegative(failedCount, "failedCount");
        recordedCount = PublicDtoSupport.nonNegative(recordedCount, "recordedCount");
        // The five breakdown maps are only handed to immutableMap. Their values are not passed
        // through nonNegative, and nothing ties their sums to the totals above.
        countByStrategyId = PublicDtoSupport.immutableMap(countByStrategyId);
        countBySymbol = PublicDtoSupport.immutableMap(countBySymbol);
        countByAction = PublicDtoSupport.immutableMap(countByAction);
        countByMode = PublicDtoSupport.immutableMap(countByMode);
        countByStatus = PublicDtoSupport.immutableMap(countByStatus);
        // firstSeenAt and lastSeenAt, listed just before rejectionReasons, are stored without any
        // check and may be null.
        rejectionReasons = PublicDtoSupport.immutableMap(rejectionReasons);
        // trace is checked after the maps. So with both a null trace and a null reportStatus, the
        // reportStatus message is the one thrown.
        trace = Objects.requireNonNull(trace, "trace must not be null");
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
