/*
 * Summarizes stored paper evidence by reading the signal and runtime artifacts that match a query
 * and tallying them into count maps, status totals and a time span. Both artifact lists feed the
 * shared maps for strategy, symbol, action, mode and trace fields. Status and rejection-reason
 * counts come from runtime artifacts alone. Every map is a LinkedHashMap, so keys keep the order
 * in which they were first met: signals first, then runtime artifacts.
 */
package com.quameno.smarttrade.data.paper;

import com.quameno.smarttrade.core.signal.PaperEvidenceTrace;
import com.quameno.smarttrade.core.signal.PaperRuntimeArtifact;
import com.quameno.smarttrade.core.signal.PaperRuntimeStatus;
import com.quameno.smarttrade.core.signal.PaperSignalArtifact;
import com.quameno.smarttrade.core.signal.PaperSignalMode;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LocalPaperEvidenceAnalyzer implements PaperEvidenceAnalyzer {

    private final PaperArtifactReader reader;

    public LocalPaperEvidenceAnalyzer(PaperArtifactReader reader) {
        this.reader = Objects.requireNonNull(reader, "reader must not be null");
    }

    @Override
    public PaperEvidenceAnalysis analyze(PaperArtifactQuery query) {
        // Falling back to PaperArtifactQuery.all() lets callers pass null, and the same query
        // object is then used for both reads.
        PaperArtifactQuery checkedQuery = query == null ? PaperArtifactQuery.all() : query;
        List<PaperSignalArtifact> signals = reader.listSignalArtifacts(checkedQuery);
        List<PaperRuntimeArtifact> runtimeArtifacts = reader.listRuntimeArtifacts(checkedQuery);

        Map<String, Long> countByStrategyId = new LinkedHashMap<>();
        Map<String, Long> countBySymbol = new LinkedHashMap<>();
        Map<TradeSignalAction, Long> countByAction = new LinkedHashMap<>();
        Map<PaperSignalMode, Long> countByMode = new LinkedHashMap<>();
        Map<PaperRuntimeStatus, Long> countByStatus = new LinkedHashMap<>();
        Map<String, Long> countByRunId = new LinkedHashMap<>();
        Map<String, Long> countBySourceType = new LinkedHashMap<>();
        Map<String, Long> countByOrigin = new LinkedHashMap<>();
        Map<String, Long> rejectionReasons = new LinkedHashMap<>();

        // Signals and runtime artifacts count into the same maps: one signal plus its one runtime
        // record for strategy s gives countByStrategyId {s=2}, not 1.
        signals.forEach(signal -> {
            increment(countByStrategyId, signal.strategyId());
            increment(countBySymbol, signal.symbol());
            increment(countByAction, signal.action());
            increment(countByMode, signal.mode());
            incrementTrace(countByRunId, countBySourceType, countByOrigin, signal.trace());
        });

        runtimeArtifacts.forEach(artifact -> {
            increment(countByStrategyId, artifact.strategyId());
            increment(countBySymbol, artifact.symbol());
            increment(countByAction, artifact.action());
            increment(countByMode, artifact.mode());
            increment(countByStatus, artifact.runtimeStatus());
            incrementTrace(countByRunId, countBySourceType, countByOrigin, artifact.trace());
            if (artifact.rejectionReason() != null) {
                increment(rejectionReasons, artifact.rejectionReason());
            }
        });

        // Each of the four status totals defaults to 0 when no runtime artifact had that status.
        // With no artifacts at all, firstSeenAt and lastSeenAt are null.
        return new PaperEvidenceAnalysis(
                signals.size(),
                runtimeArtifacts.size(),
                countByStatus.getOrDefault(PaperRuntimeStatus.ACCEPTED, 0L),
                countByStatus.getOrDefault(PaperRuntimeStatus.REJECTED, 0L),
                countByStatus.getOrDefault(PaperRuntimeStatus.FAILED, 0L),
                countByStatus.getOrDefault(PaperRuntimeStatus.RECORDED, 0L),
                countByStrategyId,
                countBySymbol,
                countByAction,
                countByMode,
                countByStatus,
                countByRunId,
                countBySourceType,
                countByOrigin,
                firstSeenAt(signals, runtimeArtifacts),
                lastSeenAt(signals, runtimeArtifacts),
                rejectionReasons
        );
    }

    /**
     * Null keys are skipped rather than counted, so an artifact with no symbol leaves
     * countBySymbol untouched. Otherwise merge starts a key at 1 and adds 1 for each repeat.
     */
    private <K> void increment(Map<K, Long> counts, K key) {
        if (key == null) {
            return;
        }
        counts.merge(key, 1L, Long::sum);
    }

    /**
     * Expects a non-null trace with a non-null sourceType, because name() is called on it; a null
     * runId or origin is simply skipped. Source types are keyed by enum name, for example
     * CONTROLLED.
     */
    private void incrementTrace(
            Map<String, Long> countByRunId,
            Map<String, Long> countBySourceType,
            Map<String, Long> countByOrigin,
            PaperEvidenceTrace trace
    ) {
        increment(countByRunId, trace.runId());
        increment(countBySourceType, trace.sourceType().name());
        increment(countByOrigin, trace.origin());
    }

    private Instant firstSeenAt(
            List<PaperSignalArtifact> signals,
            List<PaperRuntimeArtifact> runtimeArtifacts
    ) {
        return timestamps(signals, runtimeArtifacts).stream()
                .min(Comparator.naturalOrder())
                .orElse(null);
    }

    private Instant lastSeenAt(
            List<PaperSignalArtifact> signals,
            List<PaperRuntimeArtifact> runtimeArtifacts
    ) {
        return timestamps(signals, runtimeArtifacts).stream()
                .max(Comparator.naturalOrder())
                .orElse(null);
    }

    /**
     * Signals contribute their timestamp and runtime artifacts their receivedAt, so the span
     * covers both signal times and reception times. Comparator.naturalOrder() throws on a null
     * entry, so every artifact must carry a time.
     */
    private List<Instant> timestamps(
            List<PaperSignalArtifact> signals,
            List<PaperRuntimeArtifact> runtimeArtifacts
    ) {
        List<Instant> timestamps = new ArrayList<>();
        signals.stream().map(PaperSignalArtifact::timestamp).forEach(timestamps::add);
        runtimeArtifacts.stream().map(PaperRuntimeArtifact::receivedAt).forEach(timestamps::add);
        return timestamps;
    }
}
