/*
 * Carries a promotion-readiness verdict for the guarded sell variant. It groups evidence from
 * entries, out-of-sample runs and cost and exit tests into nested records, alongside a risk
 * summary, the recommended decision and next experiment, the gate thresholds, and a pass/fail map
 * per gate. empty builds a placeholder when no evidence exists, and defaultThresholds supplies the
 * gate values it uses.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.Map;

/**
 * promotionGateResults maps gate names to pass flags. This file defines no keys, and empty leaves
 * the map empty.
 */
public record SellVwapGuardPromotionReadinessReport(
        String studyName,
        EntryEvidence entryEvidence,
        OutOfSampleEvidence outOfSampleEvidence,
        CostExitEvidence costExitEvidence,
        RiskAssessment risks,
        ReadinessDecision recommendedDecision,
        PromotionGateThresholds promotionGateThresholds,
        Map<String, Boolean> promotionGateResults,
        NextExperiment recommendedNextExperiment,
        String conclusion) {

    public static final String STUDY_NAME = "SELL_5M_VWAP_GUARD_PROMOTION_READINESS_REPORT";

    public enum ReadinessDecision {
        NOT_LIVE_READY,
        PAPER_RUNTIME_SHADOW_READY,
        NEEDS_MORE_HISTORY,
        NEEDS_EXECUTION_COST_VALIDATION,
        REJECTED
    }

    public enum NextExperiment {
        RUN_PAPER_RUNTIME_SHADOW_WITH_NO_ORDER_EXECUTION,
        COLLECT_MORE_5M_HISTORY,
        COMPARE_SPOT_MARGIN_VS_PERP_MAKER_TAKER_COST,
        TEST_ON_OTHER_SYMBOLS,
        EXIT_STRUCTURE_INVALIDATION_REFINEMENT
    }

    public record EntryEvidence(
            long totalCandidates,
            long acceptedByVwapGuard,
            long rejectedByVwapExtreme,
            boolean whetherLowRsiWorksAsBearishMomentum,
            boolean whetherCurrentSellRsiWasOverRestrictive) {
    }

    /**
     * overfitRiskLevel is free text; empty sets it to UNKNOWN.
     */
    public record OutOfSampleEvidence(
            BigDecimal oosForwardNetPnl,
            BigDecimal oosForwardProfitFactor,
            BigDecimal oosForwardFeeRatio,
            BigDecimal oosBackwardNetPnl,
            BigDecimal oosBackwardProfitFactor,
            BigDecimal oosBackwardFeeRatio,
            long walkForwardProfitableSplits,
            long walkForwardLosingSplits,
            String overfitRiskLevel) {
    }

    /**
     * The two counts compare how many trades have a fee ratio above 1.00 before and after the exit
     * change.
     */
    public record CostExitEvidence(
            BigDecimal baselineFeeRatio,
            BigDecimal bestHoldWinnersFeeRatio,
            long tradesWithFeeRatioAbove_1_00Before,
            long tradesWithFeeRatioAbove_1_00After,
            boolean whetherHoldWinnersGeneralizes,
            boolean whetherAggressiveOverholds,
            boolean whetherStructureInvalidationImprovesRobustness) {
    }

    public record RiskAssessment(
            String sampleSizeRisk,
            String feeRatioRisk,
            String executionModelRisk,
            String shortBorrowRisk,
            String overfitRisk,
            String liveSafetyRisk) {
    }

    /**
     * maxDrawdown is stored as a negative number, the same sign the auditor uses when it reports
     * drawdown. maxOverfitRisk is a level name held as a string.
     */
    public record PromotionGateThresholds(
            long minTrades,
            long minOosTrades,
            long minWalkForwardSplits,
            BigDecimal maxFeeRatio,
            BigDecimal minProfitFactor,
            BigDecimal minExpectancy,
            BigDecimal maxDrawdown,
            long maxTradesFeeRatioAbove1,
            String maxOverfitRisk) {
    }

    /**
     * All amounts are zero at scale 8 and all counts 0. Risks are unknown or high except live
     * safety, which is marked low. The decision NEEDS_MORE_HISTORY is paired with the
     * COLLECT_MORE_5M_HISTORY step.
     */
    public static SellVwapGuardPromotionReadinessReport empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new SellVwapGuardPromotionReadinessReport(
                STUDY_NAME,
                new EntryEvidence(0, 0, 0, false, false),
                new OutOfSampleEvidence(zero, zero, zero, zero, zero, zero, 0, 0, "UNKNOWN"),
                new CostExitEvidence(zero, zero, 0, 0, false, false, false),
                new RiskAssessment(
                        "HIGH_NO_SAMPLE",
                        "UNKNOWN",
                        "HIGH_NOT_VALIDATED_LIVE",
                        "HIGH_NOT_VALIDATED",
                        "UNKNOWN",
                        "LOW_LAB_ONLY_NO_LIVE_WIRING"),
                ReadinessDecision.NEEDS_MORE_HISTORY,
                defaultThresholds(),
                Map.of(),
                NextExperiment.COLLECT_MORE_5M_HISTORY,
                "No SELL_5M VWAP guard readiness evidence is available yet.");
    }

    /**
     * Values follow field order: at least 20 trades, 6 out-of-sample trades and 4 walk-forward
     * splits; a fee ratio of 0.60; a profit factor of 1.20, the same bar the auditor's core check
     * uses; zero expectancy; a drawdown of -25; no trades with a fee ratio above 1; and an overfit
     * risk of LOW.
     */
    public static PromotionGateThresholds defaultThresholds() {
        return new PromotionGateThresholds(
                20,
                6,
                4,
                new BigDecimal("0.60"),
                new BigDecimal("1.20"),
                BigDecimal.ZERO.setScale(8),
                new BigDecimal("-25.00000000"),
                0,
                "LOW");
    }
}
