/*
 * Holds one candidate in a common form for cost comparison: its setup and side, the current
 * model's pass and dominance flags, entry price, gross and net move, current round-trip cost, and
 * a source label.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

public record CostStructureComparisonSample(
        StructuralScalpSetupType setupType,
        SignalType side,
        boolean operationalPass,
        boolean currentEconomicPass,
        boolean currentShadowQualified,
        boolean currentCostDominated,
        BigDecimal entryPrice,
        BigDecimal grossMoveBeforeMeanReversion,
        BigDecimal currentNetMoveAfterCost,
        BigDecimal currentRoundTripCost,
        String source
) {
}
