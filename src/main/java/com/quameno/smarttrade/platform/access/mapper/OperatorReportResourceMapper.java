/*
 * Projects an operator report artifact into the versioned public presentation DTO, or builds a
 * fixed failure envelope when no report exists. All four report statuses are handled:
 * resourceStatus and errors each switch over the same status, so the envelope status and error
 * code always agree. For example, INVALID_SOURCE gives a FAILED status with an INVALID_SOURCE
 * error. Scope, trace and source reference are built the same way as for evidence health, and
 * metadata goes through the allowlist in PublicMappingSupport.
 */
package com.quameno.smarttrade.platform.access.mapper;

import com.quameno.smarttrade.consumer.operator.OperatorReportArtifact;
import com.quameno.smarttrade.consumer.operator.OperatorReportStatus;
import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.platform.access.PlatformEvidenceScopeRequestV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceSourceTypeV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceTraceResourceV1;
import com.quameno.smarttrade.platform.access.dto.OperatorReportResourceV1;
import com.quameno.smarttrade.platform.access.dto.OperatorReportStatusV1;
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
 * Converts an Operator Report Artifact into the public platform-access DTO.
 *
 * <p>The mapper only projects consumer-produced values. It does not calculate
 * weights, aggregate lower-level artifacts, infer readiness, interpret Evidence
 * Health diagnostics, or convert evidence into decision intent.</p>
 */
public class OperatorReportResourceMapper {
    public static final String ACCESS_VERSION = "platform-access.v1";
    public static final String RESOURCE_ID = "operator-report";
    public static final String RESOURCE_VERSION = "operator-report.v1";

    /**
     * Only these metadata keys are published; all others are dropped.
     */
    private static final Set<String> METADATA_ALLOWLIST = Set.of("reason", "source");

    /**
     * Throws NullPointerException on a null artifact. reportStatus must also be non-null, because
     * both switches and the name-based conversion read it. The count-by maps pass through without
     * key conversion. The trace is read from the artifact whatever the status, so even an EMPTY or
     * FAILED report must carry one.
     */
    public OperatorReportResourceV1 map(OperatorReportArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");

        PlatformEvidenceScopeRequestV1 query = query(artifact);
        return new OperatorReportResourceV1(
                ACCESS_VERSION,
                RESOURCE_ID,
                PublicResourceType.PRESENTATION,
                RESOURCE_VERSION,
                artifact.generatedAt(),
                resourceStatus(artifact.reportStatus()),
                query,
                sourceReferences(artifact),
                errors(artifact.reportStatus()),
                artifact.reportId(),
                artifact.schemaVersion(),
                OperatorReportStatusV1.valueOf(artifact.reportStatus().name()),
                artifact.summaryTitle(),
                artifact.totalSignals(),
                artifact.totalRuntimeArtifacts(),
                artifact.acceptedCount(),
                artifact.rejectedCount(),
                artifact.failedCount(),
                artifact.recordedCount(),
                artifact.countByStrategyId(),
                artifact.countBySymbol(),
                artifact.countByAction(),
                artifact.countByMode(),
                artifact.countByStatus(),
                artifact.firstSeenAt(),
                artifact.lastSeenAt(),
                artifact.rejectionReasons(),
                trace(artifact),
                PublicMappingSupport.metadata(artifact.metadata(), METADATA_ALLOWLIST)
        );
    }

    /**
     * Failure response built without any report. A null request becomes all(), and its strategy id
     * feeds the placeholder trace. The report status is FAILED, not UNKNOWN. Title, ids and time
     * bounds are null, counts are zero and maps are empty.
     */
    public OperatorReportResourceV1 internalFailure(PlatformEvidenceScopeRequestV1 request, Instant generatedAt) {
        PlatformEvidenceScopeRequestV1 query = request == null ? PlatformEvidenceScopeRequestV1.all() : request;
        return new OperatorReportResourceV1(
                ACCESS_VERSION,
                RESOURCE_ID,
                PublicResourceType.PRESENTATION,
                RESOURCE_VERSION,
                generatedAt,
                PublicResourceStatus.FAILED,
                query,
                List.of(),
                List.of(PublicAccessError.of(
                        PublicAccessErrorCode.INTERNAL_FAILURE,
                        "Operator Report is unavailable.",
                        RESOURCE_ID
                )),
                null,
                null,
                OperatorReportStatusV1.FAILED,
                null,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                null,
                null,
                Map.of(),
                PublicMappingSupport.unknownTrace(query),
                Map.of()
        );
    }

    /**
     * Rebuilds the applied scope, with null meaning all(). A null source type stays null and any
     * other source type is converted by name.
     */
    private PlatformEvidenceScopeRequestV1 query(OperatorReportArtifact artifact) {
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
     * This method reads the trace and its source type without null checks, so both must be
     * present.
     */
    private EvidenceTraceResourceV1 trace(OperatorReportArtifact artifact) {
        PaperEvidenceTrace trace = artifact.trace();
        return new EvidenceTraceResourceV1(
                trace.runId(),
                EvidenceSourceTypeV1.valueOf(trace.sourceType().name()),
                trace.origin(),
                trace.strategyId()
        );
    }

    /**
     * Links the upstream evidence summary only when its id, schema version and generation time are
     * all present; otherwise it returns an empty list.
     */
    private List<PublicSourceReferenceV1> sourceReferences(OperatorReportArtifact artifact) {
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
     * The switch expression has no default and covers every OperatorReportStatus constant, so
     * adding a constant breaks compilation here until it is mapped. INVALID_SOURCE and FAILED
     * share the FAILED envelope status, and errors() keeps them apart.
     */
    private PublicResourceStatus resourceStatus(OperatorReportStatus status) {
        return switch (status) {
            case READY -> PublicResourceStatus.SUCCESS;
            case EMPTY -> PublicResourceStatus.EMPTY;
            case INVALID_SOURCE, FAILED -> PublicResourceStatus.FAILED;
        };
    }

    /**
     * Yields at most one error, with a code matching the status from resourceStatus. FAILED is
     * reported as INTERNAL_FAILURE, which separates it from INVALID_SOURCE even though both have a
     * FAILED envelope status.
     */
    private List<PublicAccessError> errors(OperatorReportStatus status) {
        return switch (status) {
            case READY -> List.of();
            case EMPTY -> List.of(PublicAccessError.of(
                    PublicAccessErrorCode.EMPTY,
                    "No Operator Report data is available for the applied query.",
                    RESOURCE_ID
            ));
            case INVALID_SOURCE -> List.of(PublicAccessError.of(
                    PublicAccessErrorCode.INVALID_SOURCE,
                    "The Operator Report source is invalid.",
                    RESOURCE_ID
            ));
            case FAILED -> List.of(PublicAccessError.of(
                    PublicAccessErrorCode.INTERNAL_FAILURE,
                    "Operator Report generation failed.",
                    RESOURCE_ID
            ));
        };
    }
}
