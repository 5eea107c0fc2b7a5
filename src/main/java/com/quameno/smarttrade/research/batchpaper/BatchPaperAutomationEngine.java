/*
 * Runs paper automation for every item of a READY batch research artifact and aggregates the
 * outcomes into a BatchPaperAutomationArtifact. run first gates on the batch status, then indexes
 * the supplied versions by id. For each batch item it either records a BLOCKED item (missing
 * version or package mismatch) or calls the request factory and executor through executeItem.
 * Per-item exceptions become FAILED items so the batch continues, while duplicate version ids end
 * the run with an exception. Counters and the overall status are computed from the finished item
 * list.
 */
package com.quameno.smarttrade.research.batchpaper;

import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.lab.paper.PaperAutomationRequest;
import com.quameno.smarttrade.lab.paper.PaperAutomationResult;
import com.quameno.smarttrade.lab.paper.PaperAutomationService;
import com.quameno.smarttrade.lab.paper.PaperAutomationStatus;
import com.quameno.smarttrade.research.batch.BatchResearchArtifact;
import com.quameno.smarttrade.research.batch.BatchResearchItem;
import com.quameno.smarttrade.research.batch.BatchResearchStatus;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * BatchPaperAutomationEngine ejecuta Paper Automation item por item.
 * La falla de una versión no aborta el lote.
 */
public class BatchPaperAutomationEngine {

    /**
     * Abstraction over the single-item runner, so callers or tests can supply any function instead
     * of PaperAutomationService.
     */
    private final PaperAutomationExecutor paperAutomationExecutor;
    private final Clock clock;

    public BatchPaperAutomationEngine(PaperAutomationService paperAutomationService) {
        // The bound method reference evaluates the service immediately, so a null service throws
        // NullPointerException here rather than on first use.
        this(paperAutomationService::run, Clock.systemUTC());
    }

    public BatchPaperAutomationEngine(PaperAutomationExecutor paperAutomationExecutor) {
        this(paperAutomationExecutor, Clock.systemUTC());
    }

    public BatchPaperAutomationEngine(PaperAutomationExecutor paperAutomationExecutor, Clock clock) {
        this.paperAutomationExecutor = Objects.requireNonNull(paperAutomationExecutor, "paperAutomationExecutor");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public BatchPaperAutomationArtifact run(BatchPaperAutomationRequest request) {
        Objects.requireNonNull(request, "request");

        BatchResearchArtifact batchResearch = request.batchResearch();
        List<String> warnings = new ArrayList<>();
        // Each non-READY status returns before any factory or executor call, with no items and a
        // warning naming the reason.
        if (batchResearch.status() == BatchResearchStatus.EMPTY) {
            warnings.add("Batch Research is empty. No Paper Automation was executed.");
            return artifact(request, List.of(), BatchPaperAutomationStatus.EMPTY, warnings);
        }
        if (batchResearch.status() == BatchResearchStatus.INCONSISTENT || batchResearch.status() == BatchResearchStatus.BLOCKED) {
            warnings.add("Batch Research is not ready for Paper Automation: " + batchResearch.status() + ".");
            return artifact(request, List.of(), BatchPaperAutomationStatus.BLOCKED, warnings);
        }
        // Catches any status not handled above, so a value added to BatchResearchStatus is blocked
        // rather than executed.
        if (batchResearch.status() != BatchResearchStatus.READY) {
            warnings.add("Batch Research status is unsupported for Paper Automation: " + batchResearch.status() + ".");
            return artifact(request, List.of(), BatchPaperAutomationStatus.BLOCKED, warnings);
        }

        // Lookup is by id, so the request's version list may be in any order and may hold extra
        // versions that no batch item references; those are ignored.
        Map<String, ResearchVersionArtifact> versionsById = versionsById(request.researchVersions());
        List<BatchPaperAutomationItem> items = new ArrayList<>();
        // Iteration follows the batch items, so the output keeps the batch research order with
        // exactly one output item per batch item.
        for (BatchResearchItem batchItem : batchResearch.items()) {
            ResearchVersionArtifact version = versionsById.get(batchItem.researchVersionId());
            // A referenced version absent from the request is recorded as BLOCKED instead of
            // stopping the loop.
            if (version == null) {
                items.add(blockedItem(
                        batchItem.researchVersionId(),
                        batchItem.versionLabel(),
                        "Research Version artifact is missing from Batch Paper Automation request.",
                        "Provide the ResearchVersionArtifact referenced by the Batch Research before retrying."
                ));
                continue;
            }
            // The package is checked again because the supplied versions are separate objects; the
            // batch research artifact only holds their ids.
            if (!batchResearch.packageId().equals(version.packageId())) {
                items.add(blockedItem(
                        version.researchVersionId(),
                        version.versionLabel(),
                        "Research Version packageId does not match Batch Research packageId.",
                        "Align Research Versions with the Batch Research package before retrying."
                ));
                continue;
            }
            items.add(executeItem(request, version));
        }

        return artifact(request, items, statusFor(items), warnings);
    }

    /**
     * Builds the id lookup and throws IllegalArgumentException on a repeated id. Because this
     * happens before any item executes, it aborts the whole run.
     */
    private Map<String, ResearchVersionArtifact> versionsById(List<ResearchVersionArtifact> versions) {
        Map<String, ResearchVersionArtifact> versionsById = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (ResearchVersionArtifact version : versions) {
            if (!seen.add(version.researchVersionId())) {
                throw new IllegalArgumentException("researchVersionId must be unique inside Batch Paper Automation");
            }
            versionsById.put(version.researchVersionId(), version);
        }
        return versionsById;
    }

    /**
     * Runs one version through the factory, the mode check and the executor. Every outcome,
     * including exceptions, becomes a single item, so one bad version cannot abort the batch.
     */
    private BatchPaperAutomationItem executeItem(BatchPaperAutomationRequest request, ResearchVersionArtifact version) {
        try {
            PaperAutomationRequest paperRequest = request.requestFactory().create(version);
            // A null request is recorded as a BLOCKED item rather than passed to the executor.
            if (paperRequest == null) {
                return blockedItem(
                        version.researchVersionId(),
                        version.versionLabel(),
                        "Paper Automation request factory returned null.",
                        "Provide a valid PaperAutomationRequest for this Research Version."
                );
            }

            // Only PAPER-mode signals reach the executor. Any other mode becomes a BLOCKED item
            // that still records the strategy and laboratory run ids.
            if (paperRequest.paperSignal().mode() != PaperSignalMode.PAPER) {
                return new BatchPaperAutomationItem(
                        version.researchVersionId(),
                        version.versionLabel(),
                        paperRequest.strategyId(),
                        paperRequest.laboratoryRunId(),
                        PaperAutomationStatus.BLOCKED,
                        "",
                        "",
                        "",
                        "Batch Paper Automation accepts only PAPER signal artifacts. Received: "
                                + paperRequest.paperSignal().mode(),
                        "Submit a PaperSignalArtifact in PAPER mode before running Batch Paper Automation."
                );
            }

            PaperAutomationResult result = paperAutomationExecutor.run(paperRequest);
            return itemFrom(version, result);
        } catch (RuntimeException exception) {
            return new BatchPaperAutomationItem(
                    version.researchVersionId(),
                    version.versionLabel(),
                    "",
                    "",
                    PaperAutomationStatus.FAILED,
                    "",
                    "",
                    "",
                    "Paper Automation failed for Research Version " + version.researchVersionId()
                            + ": " + exception.getMessage(),
                    "Inspect the Paper Automation request factory and Paper Automation Service before retrying."
            );
        }
    }

    /**
     * Copies the executor's status and references; readinessRef is always left empty in this path.
     */
    private BatchPaperAutomationItem itemFrom(ResearchVersionArtifact version, PaperAutomationResult result) {
        return new BatchPaperAutomationItem(
                version.researchVersionId(),
                version.versionLabel(),
                result.strategyId(),
                result.laboratoryRunId(),
                result.status(),
                evidenceRef(result),
                reportRef(result),
                "",
                result.outcomeReason(),
                result.recommendedNextStep()
        );
    }

    /**
     * Prefers the evidence path as text and falls back to the evidence id; a null id becomes an
     * empty string in the item constructor.
     */
    private String evidenceRef(PaperAutomationResult result) {
        if (result.evidencePath() != null) {
            return result.evidencePath().toString();
        }
        return result.evidenceId();
    }

    /**
     * Same precedence for the report: the path first, then the report's id, and an empty string
     * when neither exists.
     */
    private String reportRef(PaperAutomationResult result) {
        if (result.researchReportPath() != null) {
            return result.researchReportPath().toString();
        }
        return result.researchReport() == null ? "" : result.researchReport().reportId();
    }

    private BatchPaperAutomationItem blockedItem(
            String researchVersionId,
            String versionLabel,
            String reason,
            String nextStep
    ) {
        return new BatchPaperAutomationItem(
                researchVersionId,
                versionLabel,
                "",
                "",
                PaperAutomationStatus.BLOCKED,
                "",
                "",
                "",
                reason,
                nextStep
        );
    }

    /**
     * Order of checks matters. All COMPLETED gives COMPLETED, and any completion mixed with
     * blocked or failed items gives PARTIALLY_COMPLETED. All BLOCKED gives BLOCKED, and anything
     * else, such as 1 BLOCKED plus 1 FAILED, gives FAILED. For example, 2 COMPLETED and 1 BLOCKED
     * gives PARTIALLY_COMPLETED.
     */
    private BatchPaperAutomationStatus statusFor(List<BatchPaperAutomationItem> items) {
        // Reached, for example, with a READY batch research artifact that has zero items.
        if (items.isEmpty()) {
            return BatchPaperAutomationStatus.EMPTY;
        }
        int completed = count(items, PaperAutomationStatus.COMPLETED);
        int blocked = count(items, PaperAutomationStatus.BLOCKED);
        int failed = failedCount(items);
        if (completed == items.size()) {
            return BatchPaperAutomationStatus.COMPLETED;
        }
        if (completed > 0 && blocked + failed > 0) {
            return BatchPaperAutomationStatus.PARTIALLY_COMPLETED;
        }
        if (blocked == items.size()) {
            return BatchPaperAutomationStatus.BLOCKED;
        }
        return BatchPaperAutomationStatus.FAILED;
    }

    private BatchPaperAutomationArtifact artifact(
            BatchPaperAutomationRequest request,
            List<BatchPaperAutomationItem> items,
            BatchPaperAutomationStatus status,
            List<String> warnings
    ) {
        // Counters are recomputed from the item list so they match what the constructor checks. An
        // item whose status is none of COMPLETED, BLOCKED, FAILED, INCONCLUSIVE or STARTED would
        // leave the sum short of totalItems, and the constructor would throw.
        return new BatchPaperAutomationArtifact(
                request.batchAutomationId(),
                request.batchResearch().batchResearchId(),
                request.batchResearch().packageId(),
                items.size(),
                count(items, PaperAutomationStatus.COMPLETED),
                count(items, PaperAutomationStatus.BLOCKED),
                failedCount(items),
                status,
                items,
                warnings,
                true,
                Instant.now(clock)
        );
    }

    private int count(List<BatchPaperAutomationItem> items, PaperAutomationStatus status) {
        int count = 0;
        for (BatchPaperAutomationItem item : items) {
            if (item.paperAutomationStatus() == status) {
                count++;
            }
        }
        return count;
    }

    /**
     * INCONCLUSIVE and STARTED are counted as failed alongside FAILED, so an undecided or
     * unfinished run is never reported as completed or blocked.
     */
    private int failedCount(List<BatchPaperAutomationItem> items) {
        int count = 0;
        for (BatchPaperAutomationItem item : items) {
            if (item.paperAutomationStatus() == PaperAutomationStatus.FAILED
                    || item.paperAutomationStatus() == PaperAutomationStatus.INCONCLUSIVE
                    || item.paperAutomationStatus() == PaperAutomationStatus.STARTED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Single-method contract compatible with PaperAutomationService.run, so the engine can be
     * built from the service or from a lambda.
     */
    @FunctionalInterface
    public interface PaperAutomationExecutor {
        PaperAutomationResult run(PaperAutomationRequest request);
    }
}
