/*
 * Aggregated move-capture audit: the horizon, counts of confirmed and early-counterfactual
 * samples, summaries per setup and variant, the raw samples and a causality note.
 */
package com.quameno.smarttrade.validation;

import java.util.List;

public record StructuralScalpMoveCaptureAuditReport(
        int outcomeHorizonCandles,
        long auditedSignals,
        long earlyEntryCounterfactuals,
        List<MoveCaptureAuditSummary> bySetupAndEntryVariant,
        List<MoveCaptureAuditSample> samples,
        String causalityNote
) {

    /**
     * Zero counts, immutable empty lists and a note saying no samples were produced.
     */
    public static StructuralScalpMoveCaptureAuditReport empty() {
        return new StructuralScalpMoveCaptureAuditReport(
                0,
                0,
                0,
                List.of(),
                List.of(),
                "No move-capture audit samples were produced."
        );
    }
}
