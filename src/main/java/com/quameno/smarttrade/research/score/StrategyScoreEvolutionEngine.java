/*
 * Turns the strategy scores of several research versions from one batch paper automation run into
 * an ordered score history with deltas. consolidate rejects unusable batches and empty input,
 * validates every item, then sorts the items by lineage. It walks them once, carrying the previous
 * score and a map of scores by version id, so each item reports its change against the previous
 * item and against its parent. artifact picks the best and weakest items and stamps the time from
 * the injected clock.
 */
package com.quameno.smarttrade.research.score;

import com.quameno.smarttrade.lab.paper.PaperAutomationStatus;
import com.quameno.smarttrade.lab.paper.StrategyScoreArtifact;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationArtifact;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationItem;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationStatus;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class StrategyScoreEvolutionEngine {
    private final Clock clock;

    public StrategyScoreEvolutionEngine() {
        this(Clock.systemUTC());
    }

    /**
     * Injecting a Clock fixes generatedAt in tests; the default constructor uses the system UTC
     * clock.
     */
    public StrategyScoreEvolutionEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public StrategyScoreEvolutionArtifact consolidate(StrategyScoreEvolutionRequest request) {
        Objects.requireNonNull(request, "request");
        BatchPaperAutomationArtifact batch = request.batchPaperAutomation();
        List<String> warnings = new ArrayList<>();

        // Batch status is checked before the request items, so an EMPTY, BLOCKED or FAILED batch
        // ends the run with no items even when scores were supplied.
        if (batch.status() == BatchPaperAutomationStatus.EMPTY) {
            warnings.add("Batch Paper Automation is empty. No Strategy Scores can be consolidated.");
            return artifact(request, List.of(), warnings, StrategyScoreEvolutionStatus.EMPTY);
        }
        if (batch.status() == BatchPaperAutomationStatus.BLOCKED
                || batch.status() == BatchPaperAutomationStatus.FAILED) {
            warnings.add("Batch Paper Automation is not usable for Score Evolution: " + batch.status() + ".");
            return artifact(request, List.of(), warnings, StrategyScoreEvolutionStatus.BLOCKED);
        }
        if (request.items().isEmpty()) {
            warnings.add("No Strategy Scores were provided for Score Evolution.");
            return artifact(request, List.of(), warnings, StrategyScoreEvolutionStatus.EMPTY);
        }

        ValidationResult validation = validate(request, warnings);
        // Any validation status other than COMPLETED returns an artifact with no items, keeping
        // the warning that validate added.
        if (validation.status() != StrategyScoreEvolutionStatus.COMPLETED) {
            return artifact(request, List.of(), warnings, validation.status());
        }

        // Sorting by lineage depth handles shallower versions before deeper ones, so a parent at a
        // smaller depth already has its score in the map when its child is reached. createdAt and
        // then id break ties, so the order does not depend on input order.
        List<StrategyScoreEvolutionRequest.InputItem> ordered = new ArrayList<>(request.items());
        ordered.sort(Comparator
                .comparingInt((StrategyScoreEvolutionRequest.InputItem input) -> input.researchVersion().lineageDepth())
                .thenComparing(input -> input.researchVersion().createdAt())
                .thenComparing(input -> input.researchVersion().researchVersionId()));

        Map<String, Integer> scoreByVersionId = new HashMap<>();
        List<StrategyScoreEvolutionItem> items = new ArrayList<>();
        Integer previousScore = null;
        for (StrategyScoreEvolutionRequest.InputItem input : ordered) {
            ResearchVersionArtifact version = input.researchVersion();
            StrategyScoreArtifact score = input.strategyScore();
            // A blank parent id, or a parent that is not among the inputs, gives a null parent
            // score and a null parent delta.
            Integer parentScore = version.parentVersionId().isBlank()
                    ? null
                    : scoreByVersionId.get(version.parentVersionId());
            items.add(item(version, score, previousScore, parentScore));
            // previousScore follows sort order, not lineage: with sorted scores 60 then 72, the
            // second item gets previous 60 and delta 12 even if 60 belongs to a sibling.
            previousScore = score.score();
            scoreByVersionId.put(version.researchVersionId(), score.score());
        }
        return artifact(request, items, warnings, StrategyScoreEvolutionStatus.COMPLETED);
    }

    /**
     * Stops at the first problem and returns INCONSISTENT with one warning. The problems are a
     * version whose package differs from the batch, a version with no completed batch item, or a
     * score whose strategyId differs from the first item's. Live or non-simulated scores and
     * duplicate version ids throw IllegalArgumentException instead.
     */
    private ValidationResult validate(StrategyScoreEvolutionRequest request, List<String> warnings) {
        BatchPaperAutomationArtifact batch = request.batchPaperAutomation();
        Map<String, BatchPaperAutomationItem> completedBatchItems = completedBatchItems(batch);
        Set<String> seenResearchVersionIds = new java.util.HashSet<>();
        // Starts blank and takes the first item's strategyId; every later item must match it.
        String strategyId = "";
        for (StrategyScoreEvolutionRequest.InputItem input : request.items()) {
            ResearchVersionArtifact version = input.researchVersion();
            StrategyScoreArtifact score = input.strategyScore();
            validateSafety(score);
            if (!batch.packageId().equals(version.packageId())) {
                warnings.add("Research Version packageId does not match Batch Paper Automation packageId.");
                return new ValidationResult(StrategyScoreEvolutionStatus.INCONSISTENT);
            }
            if (!completedBatchItems.containsKey(version.researchVersionId())) {
                warnings.add("Research Version does not have a completed Batch Paper Automation item.");
                return new ValidationResult(StrategyScoreEvolutionStatus.INCONSISTENT);
            }
            if (!seenResearchVersionIds.add(version.researchVersionId())) {
                throw new IllegalArgumentException("researchVersionId must be unique inside Strategy Score Evolution");
            }
            if (strategyId.isBlank()) {
                strategyId = score.strategyId();
            } else if (!strategyId.equals(score.strategyId())) {
                warnings.add("Strategy Scores belong to different strategyId values.");
                return new ValidationResult(StrategyScoreEvolutionStatus.INCONSISTENT);
            }
        }
        return new ValidationResult(StrategyScoreEvolutionStatus.COMPLETED);
    }

    /**
     * Only items whose paperAutomationStatus is COMPLETED are indexed by researchVersionId. If two
     * share an id the later replaces the earlier, which does not change the outcome because
     * validate only checks for the key.
     */
    private Map<String, BatchPaperAutomationItem> completedBatchItems(BatchPaperAutomationArtifact batch) {
        Map<String, BatchPaperAutomationItem> completed = new HashMap<>();
        for (BatchPaperAutomationItem item : batch.items()) {
            if (item.paperAutomationStatus() == PaperAutomationStatus.COMPLETED) {
                completed.put(item.researchVersionId(), item);
            }
        }
        return completed;
    }

    /**
     * Runs for each item before the package and batch checks, so a score with live() true or
     * simulated() false throws even when the item would otherwise be reported as inconsistent.
     */
    private void validateSafety(StrategyScoreArtifact score) {
        if (score.live()) {
            throw new IllegalArgumentException("Strategy Score Evolution artifacts must not be live.");
        }
        if (!score.simulated()) {
            throw new IllegalArgumentException("Strategy Score Evolution artifacts must be simulated.");
        }
    }

    private StrategyScoreEvolutionItem item(
            ResearchVersionArtifact version,
            StrategyScoreArtifact score,
            Integer previousScore,
            Integer parentScore
    ) {
        // Both deltas are the current score minus the earlier one, so 55 after a parent of 70
        // gives -15; with no earlier score the delta stays null.
        Integer deltaFromPrevious = previousScore == null ? null : score.score() - previousScore;
        Integer deltaFromParent = parentScore == null ? null : score.score() - parentScore;
        return new StrategyScoreEvolutionItem(
                version.researchVersionId(),
                version.parentVersionId(),
                version.versionLabel(),
                version.lineageDepth(),
                score.strategyId(),
                score.scoreId(),
                score.score(),
                score.scoreBand(),
                previousScore,
                deltaFromPrevious,
                parentScore,
                deltaFromParent,
                score.recommendation(),
                score.generatedAt()
        );
    }

    private StrategyScoreEvolutionArtifact artifact(
            StrategyScoreEvolutionRequest request,
            List<StrategyScoreEvolutionItem> items,
            List<String> warnings,
            StrategyScoreEvolutionStatus status
    ) {
        // With no items, best and weakest are null and the artifact records empty ids.
        StrategyScoreEvolutionItem best = best(items);
        StrategyScoreEvolutionItem weakest = weakest(items);
        return new StrategyScoreEvolutionArtifact(
                request.evolutionId(),
                request.batchPaperAutomation().packageId(),
                request.batchPaperAutomation().batchAutomationId(),
                items.size(),
                best == null ? "" : best.researchVersionId(),
                weakest == null ? "" : weakest.researchVersionId(),
                status,
                items,
                warnings,
                true,
                Instant.now(clock)
        );
    }

    /**
     * The highest score wins, and among equal scores the greater researchVersionId: two items at
     * 80 with ids v-a and v-b give v-b.
     */
    private StrategyScoreEvolutionItem best(List<StrategyScoreEvolutionItem> items) {
        return items.stream()
                .max(Comparator.comparingInt(StrategyScoreEvolutionItem::score)
                        .thenComparing(StrategyScoreEvolutionItem::researchVersionId))
                .orElse(null);
    }

    /**
     * The lowest score wins, and among equal scores the smaller researchVersionId: two items at 40
     * with ids v-a and v-b give v-a.
     */
    private StrategyScoreEvolutionItem weakest(List<StrategyScoreEvolutionItem> items) {
        return items.stream()
                .min(Comparator.comparingInt(StrategyScoreEvolutionItem::score)
                        .thenComparing(StrategyScoreEvolutionItem::researchVersionId))
                .orElse(null);
    }

    private record ValidationResult(StrategyScoreEvolutionStatus status) {
    }
}
