/*
 * Bundles one scenario's cost-structure comparison: its samples, its per-setup and per-model
 * aggregates, a fixed causality note and the overall decision.
 */
package com.quameno.smarttrade.validation;

import java.util.List;

public record CostStructureComparisonReport(
        String scenario,
        String executionMode,
        long candidateCount,
        long tradesCreated,
        List<CostStructureComparisonAggregate> aggregates,
        List<CostStructureComparisonSample> samples,
        String causalityNote,
        CostStructureDecision decision
) {
    /**
     * An empty report has no scenario or mode, no rows and an empty note, and it defaults to
     * DO_NOT_ADVANCE.
     */
    public static CostStructureComparisonReport empty() {
        return new CostStructureComparisonReport(null, null, 0, 0, List.of(), List.of(), "",
                CostStructureDecision.DO_NOT_ADVANCE);
    }
}
