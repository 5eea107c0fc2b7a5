/*
 * Serves the three versioned read resources (operator report, evidence health, dataset inventory)
 * by turning a public request record into a domain query, handing it to the matching consumer
 * service and passing the result through the matching mapper. Each public method first substitutes
 * an unfiltered request for null. It then runs query building, the service call and mapping inside
 * one try block, so any RuntimeException in that chain becomes the mapper's internal-failure
 * resource, stamped with the injected clock's time, instead of propagating. The services, mappers
 * and clock are fixed at construction and shared by every call, and nothing else is kept between
 * calls.
 */
package com.quameno.smarttrade.platform.access;

import com.quameno.smarttrade.consumer.datasetinventory.DatasetInventoryService;
import com.quameno.smarttrade.consumer.evidencehealth.EvidenceHealthService;
import com.quameno.smarttrade.consumer.operator.OperatorReportService;
import com.quameno.smarttrade.data.manifest.DatasetLifecycleState;
import com.quameno.smarttrade.data.manifest.DatasetManifestQuery;
import com.quameno.smarttrade.data.manifest.DatasetRole;
import com.quameno.smarttrade.data.manifest.DatasetTracePolicy;
import com.quameno.smarttrade.data.manifest.OwnerLayer;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;
import com.quameno.smarttrade.platform.access.dto.DatasetInventoryResourceV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceHealthResourceV1;
import com.quameno.smarttrade.platform.access.dto.OperatorReportResourceV1;
import com.quameno.smarttrade.platform.access.mapper.DatasetInventoryResourceMapper;
import com.quameno.smarttrade.platform.access.mapper.EvidenceHealthResourceMapper;
import com.quameno.smarttrade.platform.access.mapper.OperatorReportResourceMapper;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

/**
 * Public read service that maps consumer results into versioned resource DTOs,
 * falling back to an internal-failure resource when a lookup fails.
 */
public class PlatformAccessApplicationService {
    /**
     * All collaborators are required and final and there is no mutable state, so calls are
     * independent of one another.
     */
    private final OperatorReportService operatorReportService;
    private final EvidenceHealthService evidenceHealthService;
    private final DatasetInventoryService datasetInventoryService;
    private final OperatorReportResourceMapper operatorReportMapper;
    private final EvidenceHealthResourceMapper evidenceHealthMapper;
    private final DatasetInventoryResourceMapper datasetInventoryMapper;
    private final Clock clock;

    /**
     * Builds default mappers and a UTC system clock, so failure timestamps come from real UTC
     * time.
     */
    public PlatformAccessApplicationService(
            OperatorReportService operatorReportService,
            EvidenceHealthService evidenceHealthService,
            DatasetInventoryService datasetInventoryService
    ) {
        this(
                operatorReportService,
                evidenceHealthService,
                datasetInventoryService,
                new OperatorReportResourceMapper(),
                new EvidenceHealthResourceMapper(),
                new DatasetInventoryResourceMapper(),
                Clock.systemUTC()
        );
    }

    /**
     * Use this constructor to inject mappers and a fixed clock. Each argument is checked here, so
     * a null fails at construction with a NullPointerException naming the parameter, not later
     * inside a request.
     */
    public PlatformAccessApplicationService(
            OperatorReportService operatorReportService,
            EvidenceHealthService evidenceHealthService,
            DatasetInventoryService datasetInventoryService,
            OperatorReportResourceMapper operatorReportMapper,
            EvidenceHealthResourceMapper evidenceHealthMapper,
            DatasetInventoryResourceMapper datasetInventoryMapper,
            Clock clock
    ) {
        this.operatorReportService = Objects.requireNonNull(operatorReportService, "operatorReportService must not be null");
        this.evidenceHealthService = Objects.requireNonNull(evidenceHealthService, "evidenceHealthService must not be null");
        this.datasetInventoryService = Objects.requireNonNull(datasetInventoryService, "datasetInventoryService must not be null");
        this.operatorReportMapper = Objects.requireNonNull(operatorReportMapper, "operatorReportMapper must not be null");
        this.evidenceHealthMapper = Objects.requireNonNull(evidenceHealthMapper, "evidenceHealthMapper must not be null");
        this.datasetInventoryMapper = Objects.requireNonNull(datasetInventoryMapper, "datasetInventoryMapper must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public OperatorReportResourceV1 getOperatorReport() {
        return getOperatorReport(PlatformEvidenceScopeRequestV1.all());
    }

    public OperatorReportResourceV1 getOperatorReport(PlatformEvidenceScopeRequestV1 request) {
        // A null request is treated as all(), and the same effective request goes to
        // internalFailure, so the failure resource reflects the scope that was actually attempted.
        PlatformEvidenceScopeRequestV1 effectiveRequest = request == null ? PlatformEvidenceScopeRequestV1.all() : request;
        try {
            return operatorReportMapper.map(operatorReportService.build(evidenceQuery(effectiveRequest)));
        } catch (RuntimeException exception) {
            // Catches RuntimeException thrown by evidenceQuery, the service or the mapper alike;
            // Errors still propagate. The caught exception is not passed into the returned
            // resource.
            return operatorReportMapper.internalFailure(effectiveRequest, Instant.now(clock));
        }
    }

    public EvidenceHealthResourceV1 getEvidenceHealth() {
        return getEvidenceHealth(PlatformEvidenceScopeRequestV1.all());
    }

    public EvidenceHealthResourceV1 getEvidenceHealth(PlatformEvidenceScopeRequestV1 request) {
        PlatformEvidenceScopeRequestV1 effectiveRequest = request == null ? PlatformEvidenceScopeRequestV1.all() : request;
        try {
            // Evidence health uses the same evidenceQuery translation as the operator report, so
            // both resources accept identical scope filters.
            return evidenceHealthMapper.map(evidenceHealthService.assess(evidenceQuery(effectiveRequest)));
        } catch (RuntimeException exception) {
            return evidenceHealthMapper.internalFailure(effectiveRequest, Instant.now(clock));
        }
    }

    public DatasetInventoryResourceV1 getDatasetInventory() {
        return getDatasetInventory(PlatformDatasetInventoryRequestV1.all());
    }

    public DatasetInventoryResourceV1 getDatasetInventory(PlatformDatasetInventoryRequestV1 request) {
        PlatformDatasetInventoryRequestV1 effectiveRequest = request == null
                ? PlatformDatasetInventoryRequestV1.all()
                : request;
        try {
            // datasetQuery runs inside the try. If a V1 enum constant's name has no counterpart in
            // the domain enum, valueOf throws IllegalArgumentException and the caller gets the
            // internal-failure resource rather than an exception.
            return datasetInventoryMapper.map(datasetInventoryService.inventory(datasetQuery(effectiveRequest)));
        } catch (RuntimeException exception) {
            return datasetInventoryMapper.internalFailure(effectiveRequest, Instant.now(clock));
        }
    }

    /**
     * Maps the public scope onto a trace-scope summary query. sourceType travels as its enum
     * constant name, so a constant SOME_TYPE becomes the string SOME_TYPE, and a null sourceType
     * stays null.
     */
    private EvidenceSummaryQuery evidenceQuery(PlatformEvidenceScopeRequestV1 request) {
        return EvidenceSummaryQuery.traceScope(
                request.runId(),
                request.sourceType() == null ? null : request.sourceType().name(),
                request.origin(),
                request.strategyId()
        );
    }

    /**
     * Arguments follow the manifest query's positional order, which differs from the request
     * record's: datasetType and artifactType are interleaved with the enum filters, so reorder
     * either side with care. Each V1 enum is converted by constant name to its domain enum, and
     * null passes through as null.
     */
    private DatasetManifestQuery datasetQuery(PlatformDatasetInventoryRequestV1 request) {
        return new DatasetManifestQuery(
                request.datasetId(),
                request.datasetType(),
                request.datasetRole() == null ? null : DatasetRole.valueOf(request.datasetRole().name()),
                request.ownerLayer() == null ? null : OwnerLayer.valueOf(request.ownerLayer().name()),
                request.artifactType(),
                request.lifecycleState() == null ? null : DatasetLifecycleState.valueOf(request.lifecycleState().name()),
                request.tracePolicy() == null ? null : DatasetTracePolicy.valueOf(request.tracePolicy().name())
        );
    }
}
