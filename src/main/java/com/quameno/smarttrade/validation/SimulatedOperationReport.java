/*
 * Immutable snapshot of one simulated-trading evaluation. It holds counts of simulated fills,
 * win/loss tallies, summed profit and cost figures, readiness flags with a text assessment, and
 * the realized trades the figures were computed from.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.memory.store.TradeRecord;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public record SimulatedOperationReport(
        Instant generatedAt,
        int simulatedOpenFills,
        int simulatedManagementFills,
        int realizedSamples,
        int wins,
        int losses,
        int breakevens,
        BigDecimal grossPnl,
        BigDecimal estimatedCosts,
        BigDecimal netPnl,
        BigDecimal expectancyNet,
        BigDecimal profitFactor,
        int costDominatedTrades,
        Map<String, Long> managementActions,
        boolean lifecycleObserved,
        boolean costAwareSamples,
        boolean aptForOperationalSampling,
        String assessment,
        List<TradeRecord> realizedTrades
) {
}
