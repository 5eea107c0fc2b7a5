/*
 * Summarises cost diagnostics as distribution statistics for coverage ratio, expected move and
 * trading cost. It also holds rejection totals with string-keyed breakdowns for the cost filter,
 * structural gate and expansion edge, plus entry-window rejection counts. Finally it holds
 * coverage-ratio distributions split by side, market regime, trend classification and entry
 * window.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.model.SignalType;

import java.util.Map;

public record CostDiagnosticsReport(
        CostDistributionStats costCoverageRatio,
        CostDistributionStats expectedMovePoints,
        CostDistributionStats estimatedTradingCost,
        long rejectedByCostFilter,
        Map<String, Long> costRejectionBreakdown,
        long rejectedByStructuralGate,
        Map<String, Long> structuralRejectionBreakdown,
        long rejectedByExpansionEdge,
        Map<String, Long> expansionEdgeRejectionBreakdown,
        Map<String, Long> entryWindowRejectionBreakdown,
        Map<SignalType, CostDistributionStats> costCoverageBySide,
        Map<MarketRegime, CostDistributionStats> costCoverageByMarketRegime,
        Map<TrendStrengthClassification, CostDistributionStats> costCoverageByTrendClassification,
        Map<EntryWindowState, CostDistributionStats> costCoverageByEntryWindow
) {
}
