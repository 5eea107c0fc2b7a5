/*
 * Holds one setup type's results under one cost model: candidate and pass counts, the
 * cost-dominated rate, average moves and capture, average cost-component ratios, the change in
 * average net versus the current model, and a decision.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record CostStructureComparisonAggregate(
        StructuralScalpSetupType setupType,
        CostStructureModel costModel,
        long candidateCount,
        long operationalPass,
        long economicPass,
        long shadowQualified,
        long costDominated,
        BigDecimal costDominatedRate,
        BigDecimal avgGrossMoveBeforeMeanReversion,
        BigDecimal avgNetMoveAfterCost,
        BigDecimal avgCaptureEfficiency,
        BigDecimal medianCaptureEfficiency,
        BigDecimal feeRatio,
        BigDecimal interestRatio,
        BigDecimal spreadSlippageRatio,
        BigDecimal modelDeltaVsCurrent,
        CostStructureDecision decision
) {
}
