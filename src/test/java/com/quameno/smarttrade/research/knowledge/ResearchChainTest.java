/*
 * Test of the research engines in the order their artifacts feed each other: research versions
 * (root and derived), a batch of them, batch paper automation through PaperAutomationService,
 * strategy score evolution and version comparison from paper fills scored by the lab engines, and
 * the knowledge evolution that consolidates them.
 */
package com.quameno.smarttrade.research.knowledge;

import com.quameno.smarttrade.core.signal.PaperRuntime;
import com.quameno.smarttrade.core.signal.PaperSignalArtifact;
import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.lab.artifact.LabArtifactWriter;
import com.quameno.smarttrade.lab.artifact.ResearchReportGenerator;
import com.quameno.smarttrade.lab.paper.PaperAutomationRequest;
import com.quameno.smarttrade.lab.paper.PaperAutomationService;
import com.quameno.smarttrade.lab.paper.PaperFillArtifact;
import com.quameno.smarttrade.lab.paper.PaperFillStatus;
import com.quameno.smarttrade.lab.paper.PaperPnlMetricsEngine;
import com.quameno.smarttrade.lab.paper.PaperPnlMetricsRequest;
import com.quameno.smarttrade.lab.paper.StrategyMetricsArtifact;
import com.quameno.smarttrade.lab.paper.StrategyMetricsEngine;
import com.quameno.smarttrade.lab.paper.StrategyMetricsRequest;
import com.quameno.smarttrade.lab.paper.StrategyScoreArtifact;
import com.quameno.smarttrade.lab.paper.StrategyScoreEngine;
import com.quameno.smarttrade.lab.paper.StrategyScoreRequest;
import com.quameno.smarttrade.research.batch.BatchResearchArtifact;
import com.quameno.smarttrade.research.batch.BatchResearchEngine;
import com.quameno.smarttrade.research.batch.BatchResearchRequest;
import com.quameno.smarttrade.research.batch.BatchResearchStatus;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationArtifact;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationEngine;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationRequest;
import com.quameno.smarttrade.research.batchpaper.BatchPaperAutomationStatus;
import com.quameno.smarttrade.research.comparison.ResearchVersionComparisonArtifact;
import com.quameno.smarttrade.research.comparison.ResearchVersionComparisonEngine;
import com.quameno.smarttrade.research.comparison.ResearchVersionComparisonRequest;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionArtifact;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionEngine;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionRequest;
import com.quameno.smarttrade.research.score.StrategyScoreEvolutionStatus;
import com.quameno.smarttrade.research.version.ResearchVersionArtifact;
import com.quameno.smarttrade.research.version.ResearchVersionEngine;
import com.quameno.smarttrade.research.version.ResearchVersionRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each engine's output is passed to the next engine: versions, batch, batch paper run, scores,
 * evolution, comparison, and then knowledge.
 */
class ResearchChainTest {

    private final Instant now = Instant.parse("2025-01-01T00:00:00Z");
    /**
     * A fixed clock at the same instant used as each request time keeps every timestamp the
     * engines produce deterministic.
     */
    private final Clock clock = Clock.fixed(now, ZoneOffset.UTC);

    /**
     * LabArtifactWriter writes the paper evidence under this directory, where the test checks that
     * it exists.
     */
    @TempDir
    Path dataRoot;

    @Test
    void versionsBatchPaperScoresAndComparisonConsolidateIntoKnowledge() {
        ResearchVersionEngine versions = new ResearchVersionEngine(clock);
        // v1 is a root version with no parent list, and v2 below is derived from it.
        ResearchVersionArtifact v1 = versions.create(ResearchVersionRequest.root("v1", "pkg", "first", "ema cross", "", List.of(), now));
        ResearchVersionArtifact v2 = versions.create(ResearchVersionRequest.derived("v2", v1, "second", "ema cross + rsi", "", List.of(v1), now));
        // Derived once from a root, v2 sits one step down its lineage, so its depth is 1.
        assertEquals(1, v2.lineageDepth());

        // The batch holds both versions and must be READY before batch paper automation receives
        // it.
        BatchResearchArtifact batch = new BatchResearchEngine(clock).prepare(new BatchResearchRequest("batch-1", "pkg", List.of(v1, v2), now));
        assertEquals(BatchResearchStatus.READY, batch.status());

        // The paper service shares the fixed clock and writes its artifacts under dataRoot through
        // the lab writer.
        PaperAutomationService paper = new PaperAutomationService(new PaperRuntime(clock),
                new LabArtifactWriter(dataRoot), new ResearchReportGenerator(), clock);
        // paperRequest is passed as a method reference, so the engine builds one paper request per
        // version; both runs must complete and leave evidence files on disk.
        BatchPaperAutomationArtifact batchPaper = new BatchPaperAutomationEngine(paper).run(new BatchPaperAutomationRequest(
                "auto-1", batch, List.of(v1, v2), this::paperRequest, now));
        assertEquals(BatchPaperAutomationStatus.COMPLETED, batchPaper.status());
        assertEquals(2, batchPaper.completedItems());
        assertTrue(Files.exists(Path.of(batchPaper.items().get(0).evidenceRef())));

        // Both fixtures buy at 100, and the "losing" one sells at 90 while the "winning" one sells
        // at 120.
        StrategyMetricsArtifact losing = metrics("90");
        StrategyMetricsArtifact winning = metrics("120");
        StrategyScoreArtifact s1 = new StrategyScoreEngine(clock).score(StrategyScoreRequest.of(losing));
        StrategyScoreArtifact s2 = new StrategyScoreEngine(clock).score(StrategyScoreRequest.of(winning));

        // Items are given as v2 then v1, but index 1 is expected to carry v2's delta from its
        // parent, s2 minus s1, so the result does not keep input order.
        StrategyScoreEvolutionArtifact evolution = new StrategyScoreEvolutionEngine(clock).consolidate(new StrategyScoreEvolutionRequest(
                "evo-1", batchPaper, List.of(new StrategyScoreEvolutionRequest.InputItem(v2, s2),
                new StrategyScoreEvolutionRequest.InputItem(v1, s1)), now));
        assertEquals(StrategyScoreEvolutionStatus.COMPLETED, evolution.status());
        assertEquals(s2.score() - s1.score(), evolution.items().get(1).scoreDeltaFromParent());

        // Each comparison input pairs a version with its metrics and score; the last part is null
        // for both, and v2 is expected to rank best.
        ResearchVersionComparisonArtifact comparison = new ResearchVersionComparisonEngine(clock).compare(ResearchVersionComparisonRequest.of(
                "cmp-1", List.of(new ResearchVersionComparisonRequest.InputItem(v1, losing, s1, null),
                        new ResearchVersionComparisonRequest.InputItem(v2, winning, s2, null)), now));
        assertEquals("v2", comparison.bestResearchVersionId());

        // Knowledge takes the versions, the score evolution and the comparison together; with v2
        // scoring above v1 the trend is IMPROVING and research continues.
        KnowledgeEvolutionArtifact knowledge = new KnowledgeEvolutionEngine(clock).consolidate(
                new KnowledgeEvolutionRequest("k-1", "pkg", List.of(v1, v2), evolution, comparison, now));
        assertEquals(KnowledgeEvolutionStatus.COMPLETED, knowledge.status());
        assertEquals(KnowledgeEvolutionTrend.IMPROVING, knowledge.trend());
        assertEquals("CONTINUE_RESEARCH", knowledge.recommendation());
        assertEquals("v2", knowledge.latestResearchVersionId());
    }

    /**
     * The version id goes into the signal id and the run id, so the two versions' paper runs never
     * share ids; the hypothesis comes from the version.
     */
    private PaperAutomationRequest paperRequest(ResearchVersionArtifact version) {
        PaperSignalArtifact signal = new PaperSignalArtifact("sig-" + version.researchVersionId(), "s1", "BTCUSDT", "1m",
                TradeSignalAction.BUY, "ema cross", "EMA_CROSS", now, PaperSignalMode.PAPER, Map.of(), null);
        return new PaperAutomationRequest(null, "s1", "", "", "", "run-" + version.researchVersionId(), null, now,
                "BTCUSDT momentum", version.hypothesis(), "", List.of(), List.of(), "", signal, List.of());
    }

    /**
     * Builds a one-unit round trip with zero fees, a BUY at 100 then a SELL at the exit price, and
     * feeds its PnL metrics into the strategy metrics. The price moves are -10 for "90" and +20
     * for "120".
     */
    private StrategyMetricsArtifact metrics(String exitPrice) {
        var pnl = new PaperPnlMetricsEngine(clock).calculate(PaperPnlMetricsRequest.of("s1",
                List.of(fill(1, TradeSignalAction.BUY, "100"), fill(2, TradeSignalAction.SELL, exitPrice))));
        return new StrategyMetricsEngine(clock).calculate(StrategyMetricsRequest.of("s1", List.of(pnl)));
    }

    private PaperFillArtifact fill(int second, TradeSignalAction action, String price) {
        BigDecimal executed = new BigDecimal(price);
        // The one price fills every price slot, and the timestamp is now plus the given second, so
        // the BUY at second 1 comes before the SELL at second 2.
        return new PaperFillArtifact("f" + second, "s1", "sig" + second, "BTCUSDT", action, executed, executed,
                BigDecimal.ONE, BigDecimal.ONE, executed, executed, PaperFillStatus.FILLED, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, true, false, false, false, "", now.plusSeconds(second));
    }
}
