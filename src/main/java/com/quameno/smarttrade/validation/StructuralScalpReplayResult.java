/*
 * Bundles one structural-scalp replay: the signal count, the trades, the rejections, the
 * cost-coverage samples and the summary report.
 */
package com.quameno.smarttrade.validation;

import java.util.List;

public record StructuralScalpReplayResult(
        int totalSignals,
        List<PaperTrade> trades,
        List<RejectionEvent> rejections,
        List<CostCoverageSample> costCoverageSamples,
        StructuralScalpReport report
) {
}
