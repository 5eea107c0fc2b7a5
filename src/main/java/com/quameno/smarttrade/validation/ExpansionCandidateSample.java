/*
 * One expansion candidate: the scenario and side it came from, the regime, trend and entry window
 * classifications at that moment, and its cost coverage, reward-risk and favourable and adverse
 * excursion in points.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;

public record ExpansionCandidateSample(
        String scenario,
        SignalType side,
        MarketRegime marketRegime,
        TrendStrengthClassification trendClassification,
        EntryWindowState entryWindowState,
        BigDecimal costCoverageRatio,
        BigDecimal rewardRisk,
        BigDecimal mfePoints,
        BigDecimal maePoints) {
}
