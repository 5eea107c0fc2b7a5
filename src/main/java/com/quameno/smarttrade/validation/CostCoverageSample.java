/*
 * Holds one cost observation for a scenario: the side and the regime, trend and entry-window
 * states it was seen under, its cost-coverage ratio, expected move and estimated cost, and whether
 * and why cost rejected it.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

public record CostCoverageSample(
        String scenario,
        SignalType side,
        MarketRegime marketRegime,
        TrendStrengthClassification trendClassification,
        EntryWindowState entryWindowState,
        BigDecimal costCoverageRatio,
        BigDecimal expectedMovePoints,
        BigDecimal estimatedTradingCost,
        boolean rejectedByCost,
        String rejectionReason
) {
}
