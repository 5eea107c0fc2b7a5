/*
 * Serves a fixed set of GET routes under /platform/v1 and returns a PlatformHttpResponse for every
 * request instead of throwing. handle maps the path to a resource id, rejects unknown paths with
 * 404 and non-GET methods with 405, and then dispatches. Three routes parse the query and call the
 * application service; the rest call the local resource service. The result's status and first
 * error decide the HTTP code. Every body, whether success or failure, is serialized by json with
 * the same no-store and nosniff headers.
 */
package com.quameno.smarttrade.platform.access.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.platform.access.PlatformAccessApplicationService;
import com.quameno.smarttrade.platform.access.PlatformLocalResourceService;
import com.quameno.smarttrade.platform.access.dto.DatasetInventoryResourceV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceHealthResourceV1;
import com.quameno.smarttrade.platform.access.dto.OperatorReportResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicAccessError;
import com.quameno.smarttrade.platform.access.dto.PublicAccessErrorCode;
import com.quameno.smarttrade.platform.access.dto.PublicArtifactResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicDashboardResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicResourceCatalogV1;
import com.quameno.smarttrade.platform.access.dto.PublicResourceStatus;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Maps GET routes to the public application and local resource services and serializes the results as JSON.
 */
public final class PlatformHttpReadAdapter {

    /**
     * Each path constant appears in both resourceId and the dispatch switch in handle. A route
     * added to only one of them becomes a 404, or hits the IllegalStateException and turns into a
     * 500.
     */
    public static final String OPERATOR_REPORT_PATH = "/platform/v1/operator-report";
    public static final String EVIDENCE_HEALTH_PATH = "/platform/v1/evidence-health";
    public static final String DATASET_INVENTORY_PATH = "/platform/v1/dataset-inventory";
    public static final String RESOURCES_PATH = "/platform/v1/resources";
    public static final String DASHBOARD_PATH = "/platform/v1/dashboard";
    public static final String LAB_PATH = "/platform/v1/lab";
    public static final String CORE_SIGNAL_PATH = "/platform/v1/core-signal";
    public static final String PAPER_SESSION_PATH = "/platform/v1/paper-session";
    public static final String REPORTS_PATH = "/platform/v1/reports";

    /**
     * Written into every adapter-made error body and into the hard-coded serialization fallback.
     */
    private static final String ACCESS_VERSION = "platform-access.v1";
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * Base headers for every response. json copies them into a new map before adding extras, so
     * this shared map is never changed.
     */
    private static final Map<String, String> READ_HEADERS = Map.of(
            "Cache-Control", "no-store",
            "X-Content-Type-Options", "nosniff"
    );

    private final PlatformAccessApplicationService applicationService;
    private final PlatformLocalResourceService localResourceService;
    private final ObjectMapper objectMapper;
    private final PlatformHttpQueryParser queryParser;
    private final Clock clock;

    /**
     * The public constructors use the system UTC clock and the shared mapper settings. The
     * package-private ones accept a fixed clock or a custom mapper.
     */
    public PlatformHttpReadAdapter(PlatformAccessApplicationService applicationService) {
        this(applicationService, new PlatformLocalResourceService(),
                PlatformHttpJsonSupport.objectMapper(), Clock.systemUTC());
    }

    public PlatformHttpReadAdapter(
            PlatformAccessApplicationService applicationService,
            PlatformLocalResourceService localResourceService
    ) {
        this(applicationService, localResourceService,
                PlatformHttpJsonSupport.objectMapper(), Clock.systemUTC());
    }

    PlatformHttpReadAdapter(
            PlatformAccessApplicationService applicationService,
            ObjectMapper objectMapper,
            Clock clock
    ) {
        this(applicationService, new PlatformLocalResourceService(), objectMapper, clock);
    }

    PlatformHttpReadAdapter(
            PlatformAccessApplicationService applicationService,
            PlatformLocalResourceService localResourceService,
            ObjectMapper objectMapper,
            Clock clock
    ) {
        this.applicationService = Objects.requireNonNull(applicationService, "applicationService must not be null");
        this.localResourceService = Objects.requireNonNull(localResourceService, "localResourceService must not be null");
        // The mapper is copied, so configuration changes made later to the caller's instance do
        // not change this adapter's output.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
        this.queryParser = new PlatformHttpQueryParser();
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public PlatformHttpResponse handle(String method, URI requestUri) {
        // A null URI gives an empty path, which matches no route and returns 404 before the query
        // is ever read.
        String path = requestUri == null ? "" : requestUri.getPath();
        String resourceId = resourceId(path);
        if (resourceId == null) {
            // Paths match exactly, so /platform/v1/lab/ with a trailing slash is a 404. An unknown
            // path has no route id, so the body uses the generic id platform-access.
            return error(404, PublicAccessErrorCode.NOT_FOUND, "Resource was not found.",
                    "platform-access", null);
        }
        // The route is checked before the method, so DELETE on an unknown path gives 404, while on
        // a known path it gives 405 with Allow: GET. The comparison ignores case, so get is
        // accepted.
        if (!"GET".equalsIgnoreCase(method)) {
            return error(405, PublicAccessErrorCode.READ_ONLY_VIOLATION,
                    "Only GET is supported by this read-only adapter.",
                    resourceId, null, Map.of("Allow", "GET"));
        }
        try {
            // Only the operator-report, evidence-health and dataset-inventory routes read the
            // query. The other routes ignore it, so /platform/v1/lab?x=1 still succeeds.
            Object resource = switch (path) {
                case OPERATOR_REPORT_PATH -> applicationService.getOperatorReport(
                        queryParser.evidence(requestUri.getRawQuery()));
                case EVIDENCE_HEALTH_PATH -> applicationService.getEvidenceHealth(
                        queryParser.evidence(requestUri.getRawQuery()));
                case DATASET_INVENTORY_PATH -> applicationService.getDatasetInventory(
                        queryParser.datasetInventory(requestUri.getRawQuery()));
                case RESOURCES_PATH -> localResourceService.resources();
                case DASHBOARD_PATH -> localResourceService.dashboard();
                case LAB_PATH -> localResourceService.lab();
                case CORE_SIGNAL_PATH -> localResourceService.coreSignal();
                case PAPER_SESSION_PATH -> localResourceService.paperSession();
                case REPORTS_PATH -> localResourceService.reports();
                // Unreachable while both switches list the same paths. If they diverge, the
                // RuntimeException catch below turns this into a 500.
                default -> throw new IllegalStateException("Known route has no handler");
            };
            // statusCode runs inside the try, so a failure while inspecting the resource also ends
            // in the 500 branch.
            return json(statusCode(resource), resource, Map.of());
        } catch (PlatformHttpQueryParser.InvalidQueryException exception) {
            return error(400, PublicAccessErrorCode.INVALID_QUERY,
                    "The public query is invalid.", resourceId, exception.field());
        } catch (RuntimeException exception) {
            return error(500, PublicAccessErrorCode.INTERNAL_FAILURE,
                    "The HTTP read adapter could not complete the request.", resourceId, null);
        }
    }

    /**
     * Only the six known resource types carry a status and an error list. Any other object,
     * including null, yields 500, although json still serializes it as the body.
     */
    private int statusCode(Object resource) {
        PublicResourceStatus status;
        java.util.List<PublicAccessError> errors;
        if (resource instanceof OperatorReportResourceV1 resource1) {
            status = resource1.status();
            errors = resource1.errors();
        } else if (resource instanceof EvidenceHealthResourceV1 resource1) {
            status = resource1.status();
            errors = resource1.errors();
        } else if (resource instanceof DatasetInventoryResourceV1 resource1) {
            status = resource1.status();
            errors = resource1.errors();
        } else if (resource instanceof PublicResourceCatalogV1 catalog) {
            status = catalog.status();
            errors = catalog.errors();
        } else if (resource instanceof PublicDashboardResourceV1 dashboard) {
            status = dashboard.status();
            errors = dashboard.errors();
        } else if (resource instanceof PublicArtifactResourceV1 artifact) {
            status = artifact.status();
            errors = artifact.errors();
        } else {
            return 500;
        }
        // A FAILED resource takes its HTTP code from its first error only; for example, a first
        // error of SOURCE_UNAVAILABLE gives 503. FAILED with no errors, and any other status,
        // gives 200.
        if (status == PublicResourceStatus.FAILED && !errors.isEmpty()) {
            return PlatformHttpStatusMapper.statusCode(errors.get(0).code());
        }
        return 200;
    }

    /**
     * Gives the id placed in error bodies; null marks a path that is not a route.
     */
    private String resourceId(String path) {
        return switch (path) {
            case OPERATOR_REPORT_PATH -> "operator-report";
            case EVIDENCE_HEALTH_PATH -> "evidence-health";
            case DATASET_INVENTORY_PATH -> "dataset-inventory";
            case RESOURCES_PATH -> "resources";
            case DASHBOARD_PATH -> "dashboard";
            case LAB_PATH -> "lab";
            case CORE_SIGNAL_PATH -> "core-signal";
            case PAPER_SESSION_PATH -> "paper-session";
            case REPORTS_PATH -> "reports";
            default -> null;
        };
    }

    private PlatformHttpResponse error(
            int statusCode,
            PublicAccessErrorCode code,
            String message,
            String resourceId,
            String field
    ) {
        return error(statusCode, code, message, resourceId, field, Map.of());
    }

    /**
     * Every adapter-made error has status FAILED and exactly one error with empty details. The
     * request's resource id appears both at the top level and inside that error.
     */
    private PlatformHttpResponse error(
            int statusCode,
            PublicAccessErrorCode code,
            String message,
            String resourceId,
            String field,
            Map<String, String> extraHeaders
    ) {
        PublicAccessError error = new PublicAccessError(code, message, resourceId, field, Map.of());
        PlatformHttpErrorResponse response = new PlatformHttpErrorResponse(
                ACCESS_VERSION,
                resourceId,
                Instant.now(clock),
                PublicResourceStatus.FAILED,
                java.util.List.of(error)
        );
        // Error bodies go through the same serializer and headers as successful ones, so they also
        // carry no-store and nosniff.
        return json(statusCode, response, extraHeaders);
    }

    private PlatformHttpResponse json(
            int statusCode,
            Object body,
            Map<String, String> extraHeaders
    ) {
        // Extras are added after the base headers, so an extra with the same name replaces the
        // base value.
        Map<String, String> headers = new LinkedHashMap<>(READ_HEADERS);
        headers.putAll(extraHeaders);
        try {
            return new PlatformHttpResponse(statusCode, CONTENT_TYPE, headers,
                    objectMapper.writeValueAsString(body));
        } catch (JsonProcessingException exception) {
            String fallback = "{\"accessVersion\":\"" + ACCESS_VERSION + "\","
                    + "\"resourceId\":\"platform-access\",\"status\":\"FAILED\","
                    + "\"errors\":[{\"code\":\"INTERNAL_FAILURE\","
                    + "\"message\":\"Response serialization failed.\","
                    + "\"resourceId\":\"platform-access\"}]}";
            return new PlatformHttpResponse(500, CONTENT_TYPE, READ_HEADERS, fallback);
        }
    }
}
