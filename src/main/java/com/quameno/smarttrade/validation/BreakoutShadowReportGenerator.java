/*
 * Builds the BreakoutShadowReport from candidate outcome diagnostics. Only outcomes that carry a
 * breakout shadow comparison count. Stop-first and after-cost results come from the outcome
 * itself (didHitStopFirst, mfeAfterCost), the approvals and decisions from its comparison.
 * Breakdowns keep first-seen key order and file a missing label under UNKNOWN.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class BreakoutShadowReportGenerator {

    public BreakoutShadowReport generate(List<CandidateOutcomeDiagnostics> outcomes) {
        // Null entries and outcomes without a breakout shadow comparison are dropped here, so
        // every predicate and breakdown below can call breakoutShadowComparison() without a null
        // check, and a null list acts like an empty one.
        List<CandidateOutcomeDiagnostics> assessed = outcomes == null ? List.of() : outcomes.stream()
                .filter(outcome -> outcome != null && outcome.breakoutShadowComparison() != null)
                .toList();
        // An empty filtered list returns the shared empty report, whose breakdowns are immutable
        // Map.of(), instead of building four empty LinkedHashMaps.
        if (assessed.isEmpty()) {
            return BreakoutShadowReport.empty();
        }
        Predicate<CandidateOutcomeDiagnostics> legacy = outcome -> outcome.breakoutShadowComparison().legacyApproved();
        // Requires both legacy approval and the outcome's own stop-first flag; the stopped-subset
        // counts below extend it with and(), so each of them is at most
        // legacyApprovedStoppedCandidates.
        Predicate<CandidateOutcomeDiagnostics> legacyStopped = legacy.and(CandidateOutcomeDiagnostics::didHitStopFirst);
        Predicate<CandidateOutcomeDiagnostics> hybridAdd1 = outcome -> outcome.breakoutShadowComparison().hybridAdd1Allowed();
        // Arguments are positional and most are longs, so they must follow the record's component
        // order exactly; a swap still compiles. Example: three assessed outcomes, two
        // legacy-approved and one of those stopped first, give assessedCandidates 3,
        // legacyApprovedCandidates 2 and legacyApprovedStoppedCandidates 1.
        return new BreakoutShadowReport(
                assessed.size(),
                count(assessed, legacy),
                count(assessed, outcome -> outcome.breakoutShadowComparison().detectorProbeApprovedAtSignal()),
                count(assessed, outcome -> outcome.breakoutShadowComparison().detectorAdd1ApprovedAfterFollowThrough()),
                count(assessed, outcome -> outcome.breakoutShadowComparison().detectorAdd2ApprovedAfterFollowThrough()),
                count(assessed, legacy.and(outcome -> !outcome.breakoutShadowComparison().detectorProbeApprovedAtSignal())),
                count(assessed, legacyStopped),
                count(assessed, legacyStopped.and(outcome -> outcome.breakoutShadowComparison().exhaustionDetectedAtSignal())),
                count(assessed, legacyStopped.and(outcome -> outcome.breakoutShadowComparison().followThroughFailedBeforeStop())),
                count(assessed, outcome -> outcome.breakoutShadowComparison().hybridStarterAllowed()),
                count(assessed, outcome -> outcome.breakoutShadowComparison().hybridMicroProbeOnly()),
                count(assessed, hybridAdd1),
                count(assessed, outcome -> outcome.breakoutShadowComparison().hybridAdd2Allowed()),
                count(assessed, legacyStopped.and(outcome -> !outcome.breakoutShadowComparison().hybridStarterAllowed())),
                count(assessed, legacyStopped.and(hybridAdd1)),
                count(assessed, legacyStopped.and(outcome -> outcome.breakoutShadowComparison().hybridAdd2Allowed())),
                count(assessed, hybridAdd1.and(outcome -> outcome.mfeAfterCost() != null
                        && outcome.mfeAfterCost().compareTo(BigDecimal.ZERO) > 0)),
                count(assessed, hybridAdd1.and(CandidateOutcomeDiagnostics::didHitStopFirst)),
                breakdown(assessed, comparison -> comparison.qualityBand()),
                breakdown(assessed, comparison -> comparison.detectorVsSoftConfirmation()),
                breakdown(assessed, comparison -> comparison.hybridStarterDecision()),
                breakdown(assessed, comparison -> comparison.hybridScaleInDecision()));
    }

    /**
     * Each call is a full pass over the assessed list, one pass per count in generate.
     */
    private long count(List<CandidateOutcomeDiagnostics> outcomes, Predicate<CandidateOutcomeDiagnostics> filter) {
        return outcomes.stream().filter(filter).count();
    }

    private Map<String, Long> breakdown(List<CandidateOutcomeDiagnostics> outcomes,
                                        Function<BreakoutShadowComparison, String> label) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (CandidateOutcomeDiagnostics outcome : outcomes) {
            // The label function receives the comparison, never the outcome, so a breakdown can
            // only group by comparison fields.
            String key = label.apply(outcome.breakoutShadowComparison());
            // A null label is counted under UNKNOWN, merging with any real UNKNOWN label; labels
            // A, null, A give {A=2, UNKNOWN=1}, with A first because the LinkedHashMap keeps
            // first-seen order.
            result.merge(key == null ? "UNKNOWN" : key, 1L, Long::sum);
        }
        return result;
    }
}
