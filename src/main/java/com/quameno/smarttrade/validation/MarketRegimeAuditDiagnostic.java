/*
 * Audit of one setup's regime: its side, regime label, confirmation outcomes, reason list, capture
 * and cost measures, and the full classification behind them.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

public record MarketRegimeAuditDiagnostic(
        StructuralScalpSetupType setupType,
        SignalType side,
        MarketRegimeLabel regime,
        String retestVelocityBucket,
        boolean operationalConfirmationPassed,
        boolean economicConfirmationPassed,
        boolean shadowQualified,
        boolean costDominated,
        List<String> diagnosticReasons,
        String captureEfficiencyBucket,
        BigDecimal captureEfficiency,
        BigDecimal costToExpansionRatio,
        BigDecimal moveBeforeMeanReversion,
        BigDecimal expansionPersistence,
        MarketRegimeClassification classification) {

    /**
     * True only when operational confirmation passed, economic confirmation failed, the setup was
     * not shadow-qualified and the cost-to-expansion ratio is at most 1.50 (1.50 counts, 1.51 does
     * not). The ratio must be non-null whenever the first three conditions hold.
     */
    public boolean nearMiss() {
        return operationalConfirmationPassed
                && !economicConfirmationPassed
                && !shadowQualified
                && costToExpansionRatio.compareTo(new BigDecimal("1.50")) <= 0;
    }
}
