/*
 * Runs one replay pipeline over a candle series. The fast expansion retest simulator produces the
 * diagnostics once, and that same list feeds the simulator's own report, the regime shadow audit
 * and the structural report, which takes both earlier reports. The result carries the diagnostic
 * count, the simulator's rejections for those diagnostics and the structural report, with the
 * other two list slots left empty.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.util.List;

public class MarketRegimeClassifierShadowAuditSimulator {
    private final FastExpansionRetestShadowReplaySimulator fastSimulator =
            new FastExpansionRetestShadowReplaySimulator();
    private final MarketRegimeClassifierShadowAudit audit =
            new MarketRegimeClassifierShadowAudit();

    public StructuralScalpReplayResult simulate(
            String scenario,
            ExecutionMode mode,
            List<MarketData> candles,
            PaperTestConfig config
    ) {
        List<FastExpansionRetestDiagnostic> diagnostics = fastSimulator.diagnostics(candles, config);
        FastExpansionRetestReport fastReport = fastSimulator.report(scenario, mode, diagnostics);
        // The audit must run before structuralReport, which consumes its report.
        MarketRegimeShadowAuditReport regimeReport = audit.audit(scenario, mode, diagnostics, candles);
        StructuralScalpReport structural = fastSimulator.structuralReport(
                scenario,
                mode,
                diagnostics,
                fastReport,
                regimeReport
        );
        return new StructuralScalpReplayResult(
                diagnostics.size(),
                List.of(),
                fastSimulator.rejections(diagnostics),
                List.of(),
                structural
        );
    }
}
