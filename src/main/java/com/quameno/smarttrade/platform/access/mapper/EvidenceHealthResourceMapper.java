/*
 * Projects an evidence health artifact into the versioned public diagnostic DTO, or builds a fixed
 * failure envelope when no artifact exists. map computes the echoed scope once. It then maps the
 * trace, counts, first and last seen times, rejection reasons, diagnostic findings and allowlisted
 * metadata. sourceReferences links back to the single upstream evidence summary only when its
 * identity is complete. Internal enums become V1 enums by constant name, and the mapper holds no
 * state.
 */
package com.quameno.smarttrade.platform.access.mapper;

import com.quameno.smarttrade.consumer.evidencehealth.EvidenceHealthArtifact;
import com.quameno.smarttrade.consumer.evidencehealth.EvidenceHealthStatus;
import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.platform.access.PlatformEvidenceScopeRequestV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceHealthResourceV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceHealthStatusV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceSourceTypeV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceTraceResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicAccessError;
import com.quameno.smarttrade.platform.access.dto.PublicAccessErrorCode;
import com.quameno.smarttrade.platform.access.dto.PublicResourceStatus;
import com.quameno.smarttrade.platform.access.dto.PublicResourceType;
import com.quameno.smarttrade.platform.access.dto.PublicSourceReferenceV1;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Converts an Evidence Health Artifact into the public platform-access DTO.
 */
public class EvidenceHealthResourceMapper {
    public static final String ACCESS_VERSION = "platform-access.v1";
    public static final String RESOURCE_ID = "evidence-health";
    public static final String RESOURCE_VERSION = "evidence-health.v1";

    /**
     * Metadata keys allowed into the DTO; any other key is dropped.
     */
    private static final Set<String> METADATA_ALLOWLIST = Set.of("reason", "source");

    /**
     * Throws NullPointerException on a null artifact. An EMPTY health status gives an EMPTY
     * envelope status plus one EMPTY error, and every other status gives SUCCESS with no errors.
     * Counts, time bounds, rejection reasons and findings are copied unchanged.
     */
    public EvidenceHealthResourceV1 map(EvidenceHealthArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");

        PlatformEvidenceScopeRequestV1 query = query(artifact);
        return new EvidenceHealthResourceV1(
                ACCESS_VERSION,
                RESOURCE_ID,
                PublicResourceType.DIAGNOSTIC,
                RESOURCE_VERSION,
                artifact.generatedAt(),
                artifact.status() == EvidenceHealthStatus.EMPTY
                        ? PublicResourceStatus.EMPTY
                        : PublicResourceStatus.SUCCESS,
                query,
                sourceReferences(artifact),
                errors(artifact.status()),
                artifact.artifactId(),
                artifact.schemaVersion(),
                EvidenceHealthStatusV1.valueOf(artifact.status().name()),
                trace(artifact),
                artifact.totalSignals(),
                artifact.totalRuntimeArtifacts(),
                artifact.acceptedCount(),
                artifact.rejectedCount(),
                artifact.failedCount(),
                artifact.recordedCount(),
                artifact.firstSeenAt(),
                artifact.lastSeenAt(),
                artifact.rejectionReasons(),
                artifact.diagnosticFindings(),
                PublicMappingSupport.metadata(artifact.metadata(), METADATA_ALLOWLIST)
        );
    }

    /**
     * Failure response used when evidence health cannot be produced. A null request becomes all(),
     * and that same scope seeds the placeholder trace, so the requested strategy id survives. For
     * example, a request for strategy s1 yields the trace (UNKNOWN, UNKNOWN, UNKNOWN, s1). Counts
     * are zero, ids and time bounds are null, and the status is UNKNOWN.
     */
    public EvidenceHealthResourceV1 internalFailure(
            PlatformEvidenceScopeRequestV1 request,
            Instant generatedAt
    ) {
        PlatformEvidenceScopeRequestV1 query = request == null ? PlatformEvidenceScopeRequestV1.all() : request;
        return new EvidenceHealthResourceV1(
                ACCESS_VERSION,
                RESOURCE_ID,
                PublicResourceType.DIAGNOSTIC,
                RESOURCE_VERSION,
                generatedAt,
                PublicResourceStatus.FAILED,
                query,
                List.of(),
                List.of(PublicAccessError.of(
                        PublicAccessErrorCode.INTERNAL_FAILURE,
                        "Evidence Health is unavailable.",
                        RESOURCE_ID
                )),
                null,
                null,
                EvidenceHealthStatusV1.UNKNOWN,
                PublicMappingSupport.unknownTrace(query),
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                null,
                null,
                Map.of(),
                List.of("INTERNAL_FAILURE"),
                Map.of()
        );
    }

    /**
     * Rebuilds the applied evidence scope, and a null query means all(). A null source type stays
     * null and any other source type is converted by name. Run id, origin and strategy id are
     * copied.
     */
    private PlatformEvidenceScopeRequestV1 query(EvidenceHealthArtifact artifact) {
        EvidenceSummaryQuery query = artifact.query();
        if (query == null) {
            return PlatformEvidenceScopeRequestV1.all();
        }
        return new PlatformEvidenceScopeRequestV1(
                query.runId(),
                query.sourceType() == null ? null : EvidenceSourceTypeV1.valueOf(query.sourceType().name()),
                query.origin(),
                query.strategyId()
        );
    }

    /**
     * Unlike query, this method reads the trace and its source type without null checks, so the
     * artifact must carry a trace with a source type set.
     */
    private EvidenceTraceResourceV1 trace(EvidenceHealthArtifact artifact) {
        PaperEvidenceTrace trace = artifact.trace();
        return new EvidenceTraceResourceV1(
                trace.runId(),
                EvidenceSourceTypeV1.valueOf(trace.sourceType().name()),
                trace.origin(),
                trace.strategyId()
        );
    }

    /**
     * Reports the upstream summary only when id, schema version and generation time are all
     * present. If any of them is null, the list is empty rather than partly filled.
     */
    private List<PublicSourceReferenceV1> sourceReferences(EvidenceHealthArtifact artifact) {
        if (artifact.sourceArtifactId() == null
                || artifact.sourceSchemaVersion() == null
                || artifact.sourceGeneratedAt() == null) {
            return List.of();
        }
        return List.of(new PublicSourceReferenceV1(
                artifact.sourceArtifactId(),
                "EvidenceSummaryArtifact",
                artifact.sourceSchemaVersion(),
                artifact.sourceGeneratedAt()
        ));
    }

    /**
     * Returns one EMPTY error for an EMPTY status and none otherwise.
     */
    private List<PublicAccessError> errors(EvidenceHealthStatus status) {
        if (status != EvidenceHealthStatus.EMPTY) {
            return List.of();
        }
        return List.of(PublicAccessError.of(
                PublicAccessErrorCode.EMPTY,
                "No Evidence Health data is available for the applied query.",
                RESOURCE_ID
        ));
    }
}
