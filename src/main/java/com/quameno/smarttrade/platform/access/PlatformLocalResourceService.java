/*
 * Builds the public catalog, the dashboard and per-area artifact resources by probing fixed paths
 * under a configured data root, picking the newest file of a given name where a directory tree
 * holds many runs, and lifting a few top-level JSON fields into string maps. Every public call
 * rereads the file system and stamps its result with the injected clock, so results reflect disk
 * state at call time and nothing is cached. Missing files and JSON that fails to read are left out
 * rather than raised. A resource whose artifact map ends up empty is reported as EMPTY with a
 * single EMPTY error. Safety flags start from conservative defaults and change only when values
 * are read from the session or signal JSON.
 */
package com.quameno.smarttrade.platform.access;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.platform.access.dto.PublicAccessError;
import com.quameno.smarttrade.platform.access.dto.PublicAccessErrorCode;
import com.quameno.smarttrade.platform.access.dto.PublicArtifactResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicDashboardResourceV1;
import com.quameno.smarttrade.platform.access.dto.PublicResourceCatalogV1;
import com.quameno.smarttrade.platform.access.dto.PublicResourceDescriptorV1;
import com.quameno.smarttrade.platform.access.dto.PublicResourceStatus;
import com.quameno.smarttrade.platform.access.dto.PublicResourceType;
import com.quameno.smarttrade.platform.access.dto.PublicSourceReferenceV1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Read-only resource facade over local consumable artifacts.
 *
 * <p>It only reads JSON/text artifacts already produced by Lab, Core, Paper and
 * operational pipelines, then maps them into public DTOs.</p>
 */
public final class PlatformLocalResourceService {
    /**
     * Envelope version stamped on every resource built here. It is separate from each resource's
     * own version string, such as dashboard.v1.
     */
    private static final String ACCESS_VERSION = "platform-access.v1";

    private final Path dataRoot;
    private final ObjectMapper objectMapper;
    private final Clock clock;

    /**
     * Uses the relative directory data, resolved against the process working directory.
     */
    public PlatformLocalResourceService() {
        this(Path.of("data"));
    }

    public PlatformLocalResourceService(Path dataRoot) {
        this(dataRoot, new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
    }

    public PlatformLocalResourceService(Path dataRoot, ObjectMapper objectMapper, Clock clock) {
        this.dataRoot = Objects.requireNonNull(dataRoot, "dataRoot");
        // The supplied mapper is copied before modules are registered, so the caller's instance is
        // not modified by this service.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy().findAndRegisterModules();
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * The catalog is static. Its descriptors do not depend on which artifacts exist, so status is
     * always SUCCESS and the error list always empty; only the timestamp varies between calls.
     */
    public PublicResourceCatalogV1 resources() {
        Instant now = Instant.now(clock);
        return new PublicResourceCatalogV1(
                ACCESS_VERSION,
                "resources",
                PublicResourceType.MONITORING,
                "resources.v1",
                now,
                PublicResourceStatus.SUCCESS,
                List.of(
                        descriptor("operator-report", "/platform/v1/operator-report", "operator-report.v1", "Operator report public DTO."),
                        descriptor("evidence-health", "/platform/v1/evidence-health", "evidence-health.v1", "Evidence health public DTO."),
                        descriptor("dataset-inventory", "/platform/v1/dataset-inventory", "dataset-inventory.v1", "Dataset inventory public DTO."),
                        descriptor("dashboard", "/platform/v1/dashboard", "dashboard.v1", "Unified local dashboard DTO for operator and GUI."),
                        descriptor("lab", "/platform/v1/lab", "lab.v1", "Latest Lab replay/evidence/report references."),
                        descriptor("core-signal", "/platform/v1/core-signal", "core-signal.v1", "Latest Core StrategyDecision to TradeSignal result."),
                        descriptor("paper-session", "/platform/v1/paper-session", "paper-session.v1", "Latest Paper execution session summary."),
                        descriptor("reports", "/platform/v1/reports", "reports.v1", "Report and export references.")
                ),
                List.of(),
                Map.of("readOnly", "true", "loopbackOnly", "true")
        );
    }

    public PublicDashboardResourceV1 dashboard() {
        Instant now = Instant.now(clock);
        Map<String, String> components = new LinkedHashMap<>();
        Map<String, String> artifacts = new LinkedHashMap<>();
        Map<String, String> session = new LinkedHashMap<>();
        Map<String, String> safety = safetyDefaults();

        // Lab and Core runs are found by newest modification time within their trees, whereas
        // Paper and operational artifacts live at fixed current or latest paths.
        Optional<Path> labReport = latestRegularFile(dataRoot.resolve("lab/replays"), "report.json");
        Optional<Path> coreSignal = latestRegularFile(dataRoot.resolve("core/evaluations"), "signal.json");
        Path paperSession = dataRoot.resolve("paper/execution/current/session.json");
        Path timeline = dataRoot.resolve("operational/intelligence/latest/timeline.json");
        Path alerts = dataRoot.resolve("operational/intelligence/latest/alerts.json");
        Path pipeline = dataRoot.resolve("operational/latest/pipeline-result.json");
        Path paperReport = dataRoot.resolve("paper/execution/current/report.json");

        // Components record READY or EMPTY per area. The pipeline result has no entry here, so it
        // can appear in artifacts and session but cannot by itself make the dashboard SUCCESS.
        components.put("lab", labReport.isPresent() ? "READY" : "EMPTY");
        components.put("coreSignal", coreSignal.isPresent() ? "READY" : "EMPTY");
        components.put("paperSession", Files.isRegularFile(paperSession) ? "READY" : "EMPTY");
        components.put("operationalTimeline", Files.isRegularFile(timeline) ? "READY" : "EMPTY");
        components.put("operationalAlerts", Files.isRegularFile(alerts) ? "READY" : "EMPTY");
        components.put("reports", Files.isRegularFile(paperReport) ? "READY" : "EMPTY");

        // Only files that exist are added, so artifacts, and therefore sourceReferences, list just
        // the files found, in this insertion order.
        putPath(artifacts, "labReport", labReport);
        putPath(artifacts, "coreSignal", coreSignal);
        putPath(artifacts, "paperSession", paperSession);
        putPath(artifacts, "paperReport", paperReport);
        putPath(artifacts, "operationalTimeline", timeline);
        putPath(artifacts, "operationalAlerts", alerts);
        putPath(artifacts, "pipelineResult", pipeline);

        // Text fields are added only when non-blank. Positions and fills always appear once the
        // file parses, because size() of a missing node is 0, giving "0". Safety flags from the
        // file replace the defaults, and a flag missing from the file becomes false.
        readJson(paperSession).ifPresent(json -> {
            put(session, "paperSessionId", json.path("sessionId").asText(""));
            put(session, "paperStatus", json.path("status").asText(""));
            put(session, "capital", json.path("startingCapital").asText(""));
            put(session, "equity", json.path("equity").asText(""));
            put(session, "positions", String.valueOf(json.path("positions").size()));
            put(session, "fills", String.valueOf(json.path("fills").size()));
            safety.put("live", String.valueOf(json.path("live").asBoolean(false)));
            safety.put("orderSent", String.valueOf(json.path("orderSent").asBoolean(false)));
            safety.put("exchangeAdapterInvoked", String.valueOf(json.path("exchangeAdapterInvoked").asBoolean(false)));
        });
        // coreSignal may be absent; orElse(null) relies on readJson treating null as no file.
        readJson(coreSignal.orElse(null)).ifPresent(json -> {
            put(session, "strategyId", json.path("strategyId").asText(""));
            put(session, "signalAction", json.path("action").asText(""));
        });
        readJson(pipeline).ifPresent(json -> {
            put(session, "pipelineStatus", json.path("pipelineStatus").asText(""));
            put(session, "validationStatus", json.path("validationStatus").asText(""));
        });

        // If only session.json exists, paperSession is READY, so status is SUCCESS with no errors.
        // If nothing exists, status is EMPTY plus one EMPTY error for dashboard.
        boolean hasAny = components.values().stream().anyMatch(component -> "READY".equals(component));
        PublicResourceStatus status = hasAny ? PublicResourceStatus.SUCCESS : PublicResourceStatus.EMPTY;
        String summary = hasAny
                ? "Operator can inspect Lab, Core, Paper, Reports and operational observability from public DTOs."
                : "No local consumable artifacts found yet. Run Lab/Core/Paper/Pipeline commands first.";

        return new PublicDashboardResourceV1(
                ACCESS_VERSION,
                "dashboard",
                PublicResourceType.PRESENTATION,
                "dashboard.v1",
                now,
                status,
                sourceReferences(artifacts, now),
                status == PublicResourceStatus.EMPTY ? List.of(empty("dashboard")) : List.of(),
                summary,
                components,
                session,
                safety,
                artifacts,
                Map.of("readOnly", "true", "guiReady", "true")
        );
    }

    public PublicArtifactResourceV1 lab() {
        // Each of the three lab files is chosen by its own modification time, so they can come
        // from different replay runs.
        Optional<Path> report = latestRegularFile(dataRoot.resolve("lab/replays"), "report.json");
        Optional<Path> evidence = latestRegularFile(dataRoot.resolve("lab/replays"), "evidence.json");
        Optional<Path> replay = latestRegularFile(dataRoot.resolve("lab/replays"), "replay.json");
        Map<String, String> artifacts = new LinkedHashMap<>();
        putPath(artifacts, "replay", replay);
        putPath(artifacts, "evidence", evidence);
        putPath(artifacts, "report", report);
        Map<String, String> summary = new LinkedHashMap<>();
        // Only report.json contributes summary fields; replay and evidence are listed as paths
        // only.
        readJson(report.orElse(null)).ifPresent(json -> {
            put(summary, "strategyId", json.path("strategyId").asText(""));
            put(summary, "reportStatus", json.path("reportStatus").asText(""));
            put(summary, "recommendation", json.path("recommendation").asText(""));
        });
        return artifact("lab", "lab.v1", artifacts, summary, safetyDefaults());
    }

    public PublicArtifactResourceV1 coreSignal() {
        Optional<Path> signal = latestRegularFile(dataRoot.resolve("core/evaluations"), "signal.json");
        // explanation.txt is only referenced, never parsed.
        Optional<Path> explanation = latestRegularFile(dataRoot.resolve("core/evaluations"), "explanation.txt");
        Map<String, String> artifacts = new LinkedHashMap<>();
        putPath(artifacts, "signal", signal);
        putPath(artifacts, "explanation", explanation);
        Map<String, String> summary = new LinkedHashMap<>();
        Map<String, String> safety = safetyDefaults();
        readJson(signal.orElse(null)).ifPresent(json -> {
            put(summary, "strategyId", json.path("strategyId").asText(""));
            put(summary, "symbol", json.path("symbol").asText(""));
            put(summary, "action", json.path("action").asText(""));
            put(summary, "reasonCode", json.path("reasonCode").asText(""));
            // Only live is read from the signal. orderSent and exchangeAdapterInvoked keep their
            // false defaults, and humanReviewRequired stays true.
            safety.put("live", String.valueOf(json.path("live").asBoolean(false)));
        });
        return artifact("core-signal", "core-signal.v1", artifacts, summary, safety);
    }

    public PublicArtifactResourceV1 paperSession() {
        Path session = dataRoot.resolve("paper/execution/current/session.json");
        Path report = dataRoot.resolve("paper/execution/current/report.json");
        Map<String, String> artifacts = new LinkedHashMap<>();
        putPath(artifacts, "session", session);
        putPath(artifacts, "report", report);
        Map<String, String> summary = new LinkedHashMap<>();
        Map<String, String> safety = safetyDefaults();
        // Same extraction as the dashboard's paper block, but the keys are sessionId and status
        // rather than paperSessionId and paperStatus.
        readJson(session).ifPresent(json -> {
            put(summary, "sessionId", json.path("sessionId").asText(""));
            put(summary, "status", json.path("status").asText(""));
            put(summary, "capital", json.path("startingCapital").asText(""));
            put(summary, "equity", json.path("equity").asText(""));
            put(summary, "positions", String.valueOf(json.path("positions").size()));
            put(summary, "fills", String.valueOf(json.path("fills").size()));
            safety.put("live", String.valueOf(json.path("live").asBoolean(false)));
            safety.put("orderSent", String.valueOf(json.path("orderSent").asBoolean(false)));
            safety.put("exchangeAdapterInvoked", String.valueOf(json.path("exchangeAdapterInvoked").asBoolean(false)));
        });
        return artifact("paper-session", "paper-session.v1", artifacts, summary, safety);
    }

    public PublicArtifactResourceV1 reports() {
        Map<String, String> artifacts = new LinkedHashMap<>();
        putPath(artifacts, "paperReport", dataRoot.resolve("paper/execution/current/report.json"));
        putPath(artifacts, "paperReportText", dataRoot.resolve("paper/execution/current/report.txt"));
        putPath(artifacts, "pipelineSummary", dataRoot.resolve("operational/latest/summary.txt"));
        putPath(artifacts, "operatorReport", dataRoot.resolve("reports/operator/operator-report.md"));
        Map<String, String> summary = new LinkedHashMap<>();
        // reportTypes lists the keys of the files actually found, comma-joined in insertion order.
        // For example, if only the paper report JSON and the pipeline summary exist, it is
        // paperReport,pipelineSummary. If none exist it is an empty string, which is still stored
        // because summary.put bypasses the blank check.
        summary.put("reportTypes", String.join(",", artifacts.keySet()));
        summary.put("exportable", "true");
        return artifact("reports", "reports.v1", artifacts, summary, safetyDefaults());
    }

    /**
     * Shared envelope for the artifact resources. Status depends only on whether any artifact path
     * was found, not on whether JSON parsed or summary fields were filled, so a present but
     * unreadable file still yields SUCCESS.
     */
    private PublicArtifactResourceV1 artifact(String resourceId, String version, Map<String, String> artifacts, Map<String, String> summary, Map<String, String> safety) {
        Instant now = Instant.now(clock);
        PublicResourceStatus status = artifacts.isEmpty() ? PublicResourceStatus.EMPTY : PublicResourceStatus.SUCCESS;
        return new PublicArtifactResourceV1(
                ACCESS_VERSION,
                resourceId,
                PublicResourceType.MONITORING,
                version,
                now,
                status,
                sourceReferences(artifacts, now),
                status == PublicResourceStatus.EMPTY ? List.of(empty(resourceId)) : List.of(),
                summary,
                artifacts,
                safety,
                Map.of("readOnly", "true", "guiReady", "true")
        );
    }

    private PublicResourceDescriptorV1 descriptor(String id, String path, String version, String description) {
        return new PublicResourceDescriptorV1(id, path, PublicResourceType.MONITORING, version, description, Map.of("readOnly", "true"));
    }

    /**
     * Every source reference gets the same generatedAt timestamp as the enclosing resource, not
     * the file's own modification time.
     */
    private List<PublicSourceReferenceV1> sourceReferences(Map<String, String> artifacts, Instant generatedAt) {
        return artifacts.entrySet().stream()
                .map(entry -> new PublicSourceReferenceV1(entry.getKey(), entry.getValue(), "local-artifact", generatedAt))
                .toList();
    }

    /**
     * The message is fixed; only the resource id varies between empty errors.
     */
    private PublicAccessError empty(String resourceId) {
        return new PublicAccessError(PublicAccessErrorCode.EMPTY, "No local artifact is available for this public resource.", resourceId, null, Map.of());
    }

    /**
     * Returns a new mutable map on every call because callers overwrite entries from JSON, and a
     * shared map would carry one resource's flags into another.
     */
    private Map<String, String> safetyDefaults() {
        Map<String, String> safety = new LinkedHashMap<>();
        safety.put("live", "false");
        safety.put("orderSent", "false");
        safety.put("exchangeAdapterInvoked", "false");
        safety.put("humanReviewRequired", "true");
        return safety;
    }

    /**
     * Returns empty for null, a non-regular path, or content that fails to read or parse (Jackson
     * parse errors are IOExceptions), so callers can chain ifPresent without further checks.
     */
    private Optional<JsonNode> readJson(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try {
            return Optional.of(objectMapper.readTree(path.toFile()));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /** Most recently modified file with the given name, at most five levels below root. */
    private Optional<Path> latestRegularFile(Path root, String filename) {
        if (root == null || !Files.isDirectory(root)) {
            return Optional.empty();
        }
        // Depth counts from root, so root/a/b/c/d/report.json is found, but a file one directory
        // deeper is not.
        try (Stream<Path> stream = Files.walk(root, 5)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equals(filename))
                    .max(Comparator.comparing(path -> {
                        // A file whose timestamp cannot be read ranks as EPOCH, the oldest
                        // possible, and wins only if no other match has a readable time.
                        try {
                            return Files.getLastModifiedTime(path).toInstant();
                        } catch (IOException ioException) {
                            return Instant.EPOCH;
                        }
                    }));
        } catch (IOException | UncheckedIOException exception) {
            return Optional.empty();
        }
    }

    private void putPath(Map<String, String> values, String key, Optional<Path> path) {
        path.ifPresent(value -> values.put(key, value.toString()));
    }

    /**
     * This overload checks existence itself, matching the Optional overload, whose paths were
     * already filtered to regular files; either way a missing artifact leaves the map untouched.
     */
    private void putPath(Map<String, String> values, String key, Path path) {
        if (Files.isRegularFile(path)) {
            values.put(key, path.toString());
        }
    }

    /**
     * Skips null or blank values, so a missing JSON field, which asText("") turns into an empty
     * string, leaves no key rather than an empty entry.
     */
    private void put(Map<String, String> values, String key, String value) {
        if (value != null && !value.isBlank()) {
            values.put(key, value);
        }
    }
}
