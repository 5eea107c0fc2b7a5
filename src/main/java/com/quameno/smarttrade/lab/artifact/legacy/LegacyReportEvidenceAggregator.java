/*
 * Combines several legacy reports for one strategy into validation, evidence and promotion-review
 * artifacts for manual review. Each report is parsed and passed through the same metrics and
 * finding extractors as the single-report export. aggregateEvidence then merges metrics, warnings
 * and findings, and scores the merged metrics into an evidence level, a recommended decision, a
 * next action, a review status and a validation status, along with blockers and reference paths.
 * The three build methods map that one AggregatedEvidence onto artifacts sharing one timestamp,
 * and the writer stores them. Run-specific paths are returned only when a run id is present.
 */
package com.quameno.smarttrade.lab.artifact.legacy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.lab.artifact.EvidenceArtifact;
import com.quameno.smarttrade.lab.artifact.LabArtifactStatus;
import com.quameno.smarttrade.lab.artifact.LabArtifactWriter;
import com.quameno.smarttrade.lab.artifact.PromotionReviewArtifact;
import com.quameno.smarttrade.lab.artifact.ValidationArtifact;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Agrege plusieurs rapports legacy en artefacts de revue de promotion manuels.
 */
public class LegacyReportEvidenceAggregator {

    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    /**
     * Profit factor of at least 1.2 can make evidence MODERATE. At least 1.5, together with
     * approval, a valid scenario and no critical risk, makes it STRONG.
     */
    private static final BigDecimal PROFIT_FACTOR_MODERATE = new BigDecimal("1.2");
    private static final BigDecimal PROFIT_FACTOR_STRONG = new BigDecimal("1.5");
    /**
     * This is the share of trades with a fee ratio above 1 beyond which fee outliers count as
     * high. The comparison is strict, so exactly 30% is not high.
     */
    private static final BigDecimal HIGH_FEE_RATIO_SHARE = new BigDecimal("0.30");

    /**
     * Used to read every report and, through the writer, to serialize all three artifacts.
     */
    private final ObjectMapper objectMapper;
    private final LegacyReportMetricsExtractor metricsExtractor;
    private final LegacyReportFindingExtractor findingExtractor;

    public LegacyReportEvidenceAggregator() {
        this(new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS));
    }

    public LegacyReportEvidenceAggregator(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.metricsExtractor = new LegacyReportMetricsExtractor();
        this.findingExtractor = new LegacyReportFindingExtractor();
    }

    /**
     * All reports are read and extracted before anything is written, so one missing or unreadable
     * path aborts the run with no output. Input order matters, because later reports override the
     * scenario, decision and metric values of earlier ones.
     */
    public PromotionReviewAggregationResult aggregate(PromotionReviewAggregationRequest request) throws Exception {
        Objects.requireNonNull(request, "request");
        if (request.reportPaths().isEmpty()) {
            throw new IllegalArgumentException("At least one report path is required");
        }
        List<LegacyReportMetricsExtractor.LegacyReportMetrics> reports = new java.util.ArrayList<>();
        List<LegacyReportFindingExtractor.LegacyReportFindings> findings = new java.util.ArrayList<>();
        for (Path reportPath : request.reportPaths()) {
            // Checked up front so a missing path raises IllegalArgumentException naming that path
            // instead of a parse error.
            if (!Files.isRegularFile(reportPath)) {
                throw new IllegalArgumentException("Report path not found: " + reportPath);
            }
            JsonNode report = objectMapper.readTree(reportPath.toFile());
            LegacyReportMetricsExtractor.LegacyReportMetrics metrics =
                    metricsExtractor.extract(report, reportPath);
            reports.add(metrics);
            // Metrics and findings are kept in parallel lists that aggregateEvidence pairs by
            // index, so both must be appended together.
            findings.add(findingExtractor.extract(metrics));
        }

        Instant generatedAt = Instant.now();
        AggregatedEvidence aggregated = aggregateEvidence(request, reports, findings);
        ValidationArtifact validation = buildValidation(request, reports, aggregated, generatedAt);
        EvidenceArtifact evidence = buildEvidence(request, aggregated, generatedAt);
        PromotionReviewArtifact review = buildPromotionReview(request, aggregated, generatedAt);

        LabArtifactWriter writer = new LabArtifactWriter(
                request.validationRoot(),
                request.evidenceRoot(),
                request.strategiesDirectory(),
                objectMapper
        );
        // Files are written in the order validation, evidence, review, so a failure partway leaves
        // the earlier files in place.
        Path validationPath = writer.writeValidation(validation);
        Path evidencePath = writer.writeEvidence(evidence);
        Path promotionReviewPath = writer.writePromotionReview(review);
        // With a blank run id these three paths are null, and only the paths returned by the write
        // calls are meaningful.
        Path validationRunPath = request.runId().isBlank()
                ? null
                : writer.validationRunPath(request.strategyId(), request.runId());
        Path evidenceRunPath = request.runId().isBlank()
                ? null
                : writer.evidenceRunPath(request.strategyId(), request.runId());
        Path promotionReviewRunPath = request.runId().isBlank()
                ? null
                : writer.promotionReviewRunPath(request.strategyId(), request.runId());
        return new PromotionReviewAggregationResult(
                validation,
                evidence,
                review,
                validationPath,
                evidencePath,
                promotionReviewPath,
                validationRunPath,
                evidenceRunPath,
                promotionReviewRunPath
        );
    }

    /**
     * Sets keep first-seen order and drop findings, risks and references repeated across reports.
     * Warnings and reportsUsed are lists, so every per-report entry stays, and each warning is
     * prefixed with its source path.
     */
    private AggregatedEvidence aggregateEvidence(PromotionReviewAggregationRequest request,
                                                 List<LegacyReportMetricsExtractor.LegacyReportMetrics> reports,
                                                 List<LegacyReportFindingExtractor.LegacyReportFindings> findings) {
        Map<String, Object> metricsSummary = new LinkedHashMap<>();
        List<String> warnings = new java.util.ArrayList<>();
        Set<String> positive = new LinkedHashSet<>();
        Set<String> negative = new LinkedHashSet<>();
        Set<String> risks = new LinkedHashSet<>();
        Set<String> references = new LinkedHashSet<>();
        List<String> reportsUsed = new java.util.ArrayList<>();
        // These defaults survive only if every report has a blank or default scenario or decision.
        // Otherwise the last report with a real value wins.
        String scenario = "unknown";
        String decision = "UNKNOWN";

        for (int index = 0; index < reports.size(); index++) {
            LegacyReportMetricsExtractor.LegacyReportMetrics report = reports.get(index);
            LegacyReportFindingExtractor.LegacyReportFindings reportFindings = findings.get(index);
            reportsUsed.add(report.sourceReportPath());
            references.add(report.sourceReportPath());
            if (!report.scenario().isBlank() && !"unknown".equals(report.scenario())) {
                scenario = report.scenario();
            }
            if (!report.decision().isBlank() && !"UNKNOWN".equals(report.decision())) {
                decision = report.decision();
            }
            warnings.addAll(report.warnings().stream()
                    .map(warning -> report.sourceReportPath() + ": " + warning)
                    .toList());
            positive.addAll(reportFindings.positiveFindings());
            negative.addAll(reportFindings.negativeFindings());
            risks.addAll(reportFindings.risks());
            // Conflict warnings from this merge land in the same list, after this report's own
            // warnings.
            mergeMetrics(metricsSummary, report, warnings);
        }

        // Added after merging because hasUsefulMetrics skips this key; otherwise every summary
        // would look non-empty.
        metricsSummary.put("reportsCount", reports.size());
        // Data-pack files are added after the report paths, so the references list starts with the
        // reports in input order.
        addDataPackReferences(request, references);

        boolean highFeeOutliers = hasHighFeeOutliers(metricsSummary);
        // HIGH is matched in any case, so "high" and "High" both count. A missing or blank value
        // counts as not high.
        boolean highOutlierDependency = text(metricsSummary, "outlierDependency")
                .map(value -> "HIGH".equals(value.toUpperCase(Locale.ROOT)))
                .orElse(false);
        // The fee-ratio risk goes into risks only for this strategy id. remainingBlockers lists
        // the same text for any strategy whenever fee outliers are high.
        if ("sell-5m-vwap-guard".equals(request.strategyId()) && highFeeOutliers) {
            risks.add("Fee ratio outlier impact not yet isolated.");
        }
        if (highOutlierDependency) {
            risks.add("Outlier dependency remains high.");
        }

        // Order matters here. evidenceLevel feeds recommendedDecision, which in turn feeds the
        // next action and the review status, while validation status and blockers read the level
        // and flags directly.
        String evidenceLevel = evidenceLevel(metricsSummary, positive, negative, highFeeOutliers, highOutlierDependency);
        boolean clearlyBad = clearlyBad(metricsSummary);
        String recommendedDecision = recommendedDecision(evidenceLevel, clearlyBad, highFeeOutliers, highOutlierDependency, positive);
        String recommendedNextAction = recommendedNextAction(recommendedDecision, highFeeOutliers, highOutlierDependency);
        String reviewStatus = reviewStatus(recommendedDecision, evidenceLevel);
        LabArtifactStatus validationStatus = validationStatus(evidenceLevel, clearlyBad, highFeeOutliers, highOutlierDependency);
        List<String> remainingBlockers = remainingBlockers(metricsSummary, highFeeOutliers, highOutlierDependency);
        List<String> notes = List.of(
                "This is NOT automatic approval.",
                "Human review is required.",
                "Runtime remains disabled."
        );

        return new AggregatedEvidence(
                scenario,
                decision,
                evidenceLevel,
                reviewStatus,
                validationStatus,
                recommendedDecision,
                recommendedNextAction,
                reportsUsed,
                metricsSummary,
                List.copyOf(positive),
                List.copyOf(negative),
                List.copyOf(risks),
                remainingBlockers,
                warnings,
                List.copyOf(references),
                notes
        );
    }

    /**
     * Null values are skipped, so they never erase an earlier value. A later non-null value always
     * replaces the earlier one, and a warning is added only when the two differ numerically or
     * textually.
     */
    private void mergeMetrics(Map<String, Object> metricsSummary,
                              LegacyReportMetricsExtractor.LegacyReportMetrics report,
                              List<String> warnings) {
        for (Map.Entry<String, Object> entry : report.metrics().entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            Object previous = metricsSummary.put(entry.getKey(), value);
            if (previous != null && !sameValue(previous, value)) {
                warnings.add("Metric conflict for " + entry.getKey() + ": " + previous + " -> " + value
                        + " from " + report.sourceReportPath());
            }
        }
    }

    /**
     * Numbers compare by value, not by scale, so Integer 3 and the string "3.0" match. If either
     * side is not numeric, their string forms are compared, so true and "true" match but 3 and
     * "three" do not.
     */
    private boolean sameValue(Object first, Object second) {
        Optional<BigDecimal> firstDecimal = decimal(first);
        Optional<BigDecimal> secondDecimal = decimal(second);
        if (firstDecimal.isPresent() && secondDecimal.isPresent()) {
            return firstDecimal.get().compareTo(secondDecimal.get()) == 0;
        }
        return String.valueOf(first).equals(String.valueOf(second));
    }

    /**
     * Candidate files come from the validation, evidence and report roots under the strategy id.
     * Only those that exist as regular files are recorded.
     */
    private void addDataPackReferences(PromotionReviewAggregationRequest request, Set<String> references) {
        Path latestRunStatus = request.validationRoot()
                .resolve(request.strategyId())
                .resolve("latest-run-status.json");
        Path events = request.validationRoot()
                .resolve(request.strategyId())
                .resolve("runs")
                .resolve(request.runId())
                .resolve("events.ndjson");
        Path replayApproval = request.reportRoot().resolve("replay-approval-latest.json");
        Path latestValidation = request.validationRoot()
                .resolve(request.strategyId())
                .resolve("latest-validation.json");
        Path latestEvidence = request.evidenceRoot()
                .resolve(request.strategyId())
                .resolve("latest-evidence.json");
        addIfExists(references, latestRunStatus);
        // With a blank run id, resolve("") returns the runs directory itself, so the path would
        // point at runs/events.ndjson; this guard skips it.
        if (!request.runId().isBlank()) {
            addIfExists(references, events);
        }
        addIfExists(references, replayApproval);
        addIfExists(references, latestValidation);
        addIfExists(references, latestEvidence);
    }

    private void addIfExists(Set<String> references, Path path) {
        if (path != null && Files.isRegularFile(path)) {
            references.add(path.toString());
        }
    }

    /**
     * Checks run top down and the first match wins. Approved true, scenarioValid true,
     * profitFactor 1.6 and no critical risk gives STRONG. The same metrics with profitFactor 1.3
     * give MODERATE, unless both positive and negative findings exist, which gives MIXED first.
     */
    private String evidenceLevel(Map<String, Object> metrics,
                                 Set<String> positive,
                                 Set<String> negative,
                                 boolean highFeeOutliers,
                                 boolean highOutlierDependency) {
        if (!hasUsefulMetrics(metrics)) {
            return "NONE";
        }
        boolean approved = bool(metrics, "approved").orElse(false);
        boolean scenarioValid = bool(metrics, "scenarioValid").orElse(false);
        BigDecimal profitFactor = decimal(metrics.get("profitFactor")).orElse(null);
        boolean criticalRisk = highFeeOutliers || highOutlierDependency;
        if (approved && scenarioValid && profitFactor != null && profitFactor.compareTo(PROFIT_FACTOR_STRONG) >= 0 && !criticalRisk) {
            return "STRONG";
        }
        // && binds tighter than ||, so the level is MIXED when findings point both ways, or
        // whenever a critical risk is present regardless of findings.
        if (!positive.isEmpty() && !negative.isEmpty() || criticalRisk) {
            return "MIXED";
        }
        if (scenarioValid && profitFactor != null && profitFactor.compareTo(PROFIT_FACTOR_MODERATE) >= 0 && !criticalRisk) {
            return "MODERATE";
        }
        return "WEAK";
    }

    /**
     * If only reportsCount is present, no report contributed a non-null metric, and the level
     * becomes NONE.
     */
    private boolean hasUsefulMetrics(Map<String, Object> metrics) {
        return metrics.entrySet().stream()
                .anyMatch(entry -> !"reportsCount".equals(entry.getKey()) && entry.getValue() != null);
    }

    /**
     * Each clause fires only when its metric is present, so a missing approved, scenarioValid,
     * profitFactor or netPnl never makes the result bad. A profitFactor of 0.9 or a netPnl of -5
     * alone is enough.
     */
    private boolean clearlyBad(Map<String, Object> metrics) {
        return bool(metrics, "approved").map(value -> !value).orElse(false)
                || bool(metrics, "scenarioValid").map(value -> !value).orElse(false)
                || decimal(metrics.get("profitFactor")).map(value -> value.compareTo(ONE) < 0).orElse(false)
                || decimal(metrics.get("netPnl")).map(value -> value.compareTo(ZERO) < 0).orElse(false);
    }

    /**
     * Bad metrics override everything, then risk flags or mixed evidence, then the level. A WEAK
     * level without positive findings, or NONE, falls through to RUN_MORE_VALIDATION.
     */
    private String recommendedDecision(String evidenceLevel,
                                       boolean clearlyBad,
                                       boolean highFeeOutliers,
                                       boolean highOutlierDependency,
                                       Set<String> positive) {
        if (clearlyBad) {
            return "DO_NOT_PROMOTE";
        }
        if (highFeeOutliers || highOutlierDependency || "MIXED".equals(evidenceLevel)) {
            return "INVESTIGATE_RISK";
        }
        if ("STRONG".equals(evidenceLevel) || "MODERATE".equals(evidenceLevel)) {
            return "READY_FOR_HUMAN_REVIEW";
        }
        if ("WEAK".equals(evidenceLevel) && !positive.isEmpty()) {
            return "KEEP_CANDIDATE";
        }
        return "RUN_MORE_VALIDATION";
    }

    private String recommendedNextAction(String recommendedDecision,
                                         boolean highFeeOutliers,
                                         boolean highOutlierDependency) {
        // Risk flags take precedence over the decision, fee outliers first. A DO_NOT_PROMOTE
        // decision with high fee outliers still yields INVESTIGATE_FEE_RATIO_OUTLIERS.
        if (highFeeOutliers) {
            return "INVESTIGATE_FEE_RATIO_OUTLIERS";
        }
        if (highOutlierDependency) {
            return "REVIEW_OUTLIER_DEPENDENCY";
        }
        return switch (recommendedDecision) {
            case "READY_FOR_HUMAN_REVIEW" -> "HUMAN_REVIEW_REQUIRED";
            case "DO_NOT_PROMOTE" -> "DO_NOT_PROMOTE";
            case "KEEP_CANDIDATE" -> "KEEP_RUNTIME_DISABLED";
            default -> "RUN_MORE_OOS";
        };
    }

    /**
     * Other decisions map by level: NONE or WEAK gives INSUFFICIENT_EVIDENCE, and anything else
     * gives GENERATED, so INVESTIGATE_RISK with MIXED ends as GENERATED.
     */
    private String reviewStatus(String recommendedDecision, String evidenceLevel) {
        if ("DO_NOT_PROMOTE".equals(recommendedDecision)) {
            return "DO_NOT_PROMOTE";
        }
        if ("READY_FOR_HUMAN_REVIEW".equals(recommendedDecision)) {
            return "READY_FOR_HUMAN_REVIEW";
        }
        return "NONE".equals(evidenceLevel) || "WEAK".equals(evidenceLevel)
                ? "INSUFFICIENT_EVIDENCE"
                : "GENERATED";
    }

    /**
     * A level of NONE or WEAK that is not clearly bad ends as INSUFFICIENT_EVIDENCE.
     */
    private LabArtifactStatus validationStatus(String evidenceLevel,
                                               boolean clearlyBad,
                                               boolean highFeeOutliers,
                                               boolean highOutlierDependency) {
        if (clearlyBad) {
            return LabArtifactStatus.DO_NOT_PROMOTE;
        }
        if ("STRONG".equals(evidenceLevel) && !highFeeOutliers && !highOutlierDependency) {
            return LabArtifactStatus.PROMOTION_RECOMMENDED;
        }
        if ("MODERATE".equals(evidenceLevel) || "MIXED".equals(evidenceLevel)) {
            return LabArtifactStatus.CANDIDATE;
        }
        return LabArtifactStatus.INSUFFICIENT_EVIDENCE;
    }

    /**
     * Unlike clearlyBad, a missing approved or scenarioValid counts as a blocker here, because
     * absence defaults to true. An empty summary therefore yields two blockers.
     */
    private List<String> remainingBlockers(Map<String, Object> metrics,
                                           boolean highFeeOutliers,
                                           boolean highOutlierDependency) {
        List<String> blockers = new java.util.ArrayList<>();
        if (bool(metrics, "approved").map(value -> !value).orElse(true)) {
            blockers.add("Laboratory approval is not confirmed.");
        }
        if (bool(metrics, "scenarioValid").map(value -> !value).orElse(true)) {
            blockers.add("Scenario validity is not confirmed.");
        }
        if (highFeeOutliers) {
            blockers.add("Fee ratio outlier impact not yet isolated.");
        }
        if (highOutlierDependency) {
            blockers.add("Outlier dependency remains high.");
        }
        return blockers;
    }

    /**
     * 4 outlier trades out of 10 gives 0.40000000, above 0.30, so high; 3 of 10 gives exactly 0.30
     * and is not. Outliers with a missing or zero trade count are treated as high, which also
     * avoids dividing by zero.
     */
    private boolean hasHighFeeOutliers(Map<String, Object> metrics) {
        BigDecimal count = decimal(metrics.get("tradesWithFeeRatioAbove1")).orElse(ZERO);
        if (count.compareTo(ZERO) <= 0) {
            return false;
        }
        BigDecimal trades = decimal(metrics.get("trades")).orElse(ZERO);
        if (trades.compareTo(ZERO) <= 0) {
            return true;
        }
        return count.divide(trades, 8, RoundingMode.HALF_UP).compareTo(HIGH_FEE_RATIO_SHARE) > 0;
    }

    /**
     * The source field holds all report paths joined by commas in input order; the reports list
     * itself is not read.
     */
    private ValidationArtifact buildValidation(PromotionReviewAggregationRequest request,
                                               List<LegacyReportMetricsExtractor.LegacyReportMetrics> reports,
                                               AggregatedEvidence aggregated,
                                               Instant generatedAt) {
        return new ValidationArtifact(
                request.strategyId(),
                aggregated.scenario(),
                request.runId(),
                generatedAt,
                aggregated.validationStatus(),
                String.join(",", aggregated.reportsUsed()),
                aggregated.metricsSummary(),
                aggregated.warnings(),
                aggregated.decision()
        );
    }

    /**
     * The summary is built from level and decision, for example "Multi-source promotion review
     * produced evidenceLevel=MIXED recommendedDecision=INVESTIGATE_RISK."
     */
    private EvidenceArtifact buildEvidence(PromotionReviewAggregationRequest request,
                                           AggregatedEvidence aggregated,
                                           Instant generatedAt) {
        return new EvidenceArtifact(
                request.strategyId(),
                request.runId(),
                generatedAt,
                aggregated.evidenceLevel(),
                "Multi-source promotion review produced evidenceLevel=" + aggregated.evidenceLevel()
                        + " recommendedDecision=" + aggregated.recommendedDecision() + ".",
                aggregated.positiveFindings(),
                aggregated.negativeFindings(),
                aggregated.risks(),
                aggregated.recommendedNextAction(),
                aggregated.references()
        );
    }

    /**
     * The two boolean arguments are fixed as true and false for every review this class builds.
     */
    private PromotionReviewArtifact buildPromotionReview(PromotionReviewAggregationRequest request,
                                                         AggregatedEvidence aggregated,
                                                         Instant generatedAt) {
        return new PromotionReviewArtifact(
                request.strategyId(),
                request.runId(),
                generatedAt,
                aggregated.reviewStatus(),
                aggregated.evidenceLevel(),
                aggregated.recommendedDecision(),
                aggregated.recommendedNextAction(),
                true,
                false,
                aggregated.reportsUsed(),
                aggregated.metricsSummary(),
                aggregated.positiveFindings(),
                aggregated.negativeFindings(),
                aggregated.risks(),
                aggregated.remainingBlockers(),
                aggregated.warnings(),
                aggregated.references(),
                aggregated.notes()
        );
    }

    /**
     * Strings go through Boolean.parseBoolean, so only "true" in any case gives true, and "yes" or
     * "1" give false rather than empty. Other types, such as numbers, give empty.
     */
    private Optional<Boolean> bool(Map<String, Object> metrics, String key) {
        Object value = metrics.get(key);
        if (value instanceof Boolean bool) {
            return Optional.of(bool);
        }
        if (value instanceof String text && !text.isBlank()) {
            return Optional.of(Boolean.parseBoolean(text));
        }
        return Optional.empty();
    }

    /**
     * Any non-null value is turned into a string, so numbers and booleans match too. Blank text
     * counts as absent.
     */
    private Optional<String> text(Map<String, Object> metrics, String key) {
        Object value = metrics.get(key);
        if (value == null) {
            return Optional.empty();
        }
        String text = String.valueOf(value);
        return text.isBlank() ? Optional.empty() : Optional.of(text);
    }

    /**
     * Non-BigDecimal numbers pass through their double value, so a long beyond double precision
     * may lose digits. An unparseable string gives empty instead of throwing.
     */
    private Optional<BigDecimal> decimal(Object value) {
        if (value instanceof BigDecimal decimal) {
            return Optional.of(decimal);
        }
        if (value instanceof Number number) {
            return Optional.of(BigDecimal.valueOf(number.doubleValue()));
        }
        if (value instanceof String text && !text.isBlank()) {
            try {
                return Optional.of(new BigDecimal(text));
            } catch (NumberFormatException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * The compact constructor rejects a blank strategyId and turns a null runId into an empty
     * string. It copies the report list so later caller changes have no effect, and falls back to
     * working-directory paths for null report or strategies roots. An empty report list passes
     * here and is rejected by aggregate.
     */
    public record PromotionReviewAggregationRequest(String strategyId,
                                                    String runId,
                                                    List<Path> reportPaths,
                                                    Path validationRoot,
                                                    Path evidenceRoot,
                                                    Path reportRoot,
                                                    Path strategiesDirectory) {

        public PromotionReviewAggregationRequest {
            if (strategyId == null || strategyId.isBlank()) {
                throw new IllegalArgumentException("strategyId must not be blank");
            }
            runId = runId == null ? "" : runId;
            reportPaths = reportPaths == null ? List.of() : List.copyOf(reportPaths);
            validationRoot = Objects.requireNonNull(validationRoot, "validationRoot");
            evidenceRoot = Objects.requireNonNull(evidenceRoot, "evidenceRoot");
            reportRoot = reportRoot == null ? Path.of("data/reports") : reportRoot;
            strategiesDirectory = strategiesDirectory == null ? Path.of("data/strategies") : strategiesDirectory;
        }
    }

    /**
     * The three run paths are null when the request's run id is blank.
     */
    public record PromotionReviewAggregationResult(ValidationArtifact validation,
                                                   EvidenceArtifact evidence,
                                                   PromotionReviewArtifact promotionReview,
                                                   Path validationPath,
                                                   Path evidencePath,
                                                   Path promotionReviewPath,
                                                   Path validationRunPath,
                                                   Path evidenceRunPath,
                                                   Path promotionReviewRunPath) {
    }

    /**
     * Holds everything aggregateEvidence computes once, so all three artifact builders share
     * identical values.
     */
    private record AggregatedEvidence(String scenario,
                                      String decision,
                                      String evidenceLevel,
                                      String reviewStatus,
                                      LabArtifactStatus validationStatus,
                                      String recommendedDecision,
                                      String recommendedNextAction,
                                      List<String> reportsUsed,
                                      Map<String, Object> metricsSummary,
                                      List<String> positiveFindings,
                                      List<String> negativeFindings,
                                      List<String> risks,
                                      List<String> remainingBlockers,
                                      List<String> warnings,
                                      List<String> references,
                                      List<String> notes) {
    }
}
