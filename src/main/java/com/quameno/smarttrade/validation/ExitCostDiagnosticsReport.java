/*
 * Summarises one exit-policy variant's paper trades: trade count, net and gross PnL, fees, mean
 * net per trade, fee ratio, cost aggregates per exit reason, the per-trade diagnostics, and nested
 * reports for other exit policies. empty() gives a zero-trade baseline report with no comparisons.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record ExitCostDiagnosticsReport(
        String variant,
        int tradeCount,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancyNet,
        BigDecimal feeRatio,
        Map<String, ExitReasonCostAggregate> byExitReason,
        List<ExitCostTradeDiagnostic> trades,
        Map<String, ExitCostDiagnosticsReport> exitPolicyComparisons
) {
    public static ExitCostDiagnosticsReport empty() {
        return new ExitCostDiagnosticsReport(
                ExitPolicyVariant.EXIT_BASELINE_CURRENT.name(),
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                Map.of(),
                List.of(),
                Map.of()
        );
    }
}
