/*
 * Full result of one scenario's expectancy run. It holds candle, signal and trade counts,
 * rejections by stage, the headline performance and cost metrics, and breakdowns by side, signal
 * strength, regime, trend classification and entry window. It also carries a long list of attached
 * diagnostic and study reports. The canonical constructor takes every component, and the shorter
 * constructor fills the same record from the core metrics alone. Records store the maps and lists
 * they are given by reference, so later changes to a passed collection show up in the report.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Every caller builds this record by position, including the shorter constructor below, so
 * inserting or reordering a component shifts every later argument.
 */
public record ExpectancyReport(
        String scenario,
        Map<String, Object> scenarioEffectiveConfig,
        Instant generatedAt,
        int totalCandles,
        int totalSignals,
        int tradesExecuted,
        long signalRejectCount,
        long aiRejectCount,
        long riskRejectCount,
        long executorRejectCount,
        BigDecimal winRate,
        BigDecimal avgWin,
        BigDecimal avgLoss,
        BigDecimal payoffRatio,
        BigDecimal grossPnL,
        BigDecimal netPnL,
        BigDecimal profitFactor,
        BigDecimal maxDrawdown,
        BigDecimal expectancyGross,
        BigDecimal expectancyNet,
        BigDecimal pnlBeforeFees,
        BigDecimal pnlAfterFees,
        BigDecimal feeRatio,
        BigDecimal borrowCost,
        BigDecimal avgFavorableExcursion,
        BigDecimal avgAdverseExcursion,
        BigDecimal avgMfeCaptureRatio,
        BigDecimal avgExitEfficiency,
        BigDecimal avgGivebackFromMfe,
        BigDecimal closedBeforeCostPaidRatio,
        BigDecimal lateEntryRatio,
        BigDecimal compressionEntryRatio,
        BigDecimal averageTimeInPosition,
        BigDecimal exposureTime,
        Map<SignalType, ExpectancyBreakdown> sideBreakdown,
        Map<SignalStrength, ExpectancyBreakdown> signalStrengthBreakdown,
        Map<MarketRegime, ExpectancyBreakdown> tradesByMarketRegime,
        Map<TrendStrengthClassification, ExpectancyBreakdown> tradesByTrendClassification,
        Map<EntryWindowState, ExpectancyBreakdown> tradesByEntryWindow,
        long rejectedByCostFilter,
        long rejectedByStructuralGate,
        Map<MarketRegime, BigDecimal> profitFactorByRegime,
        Map<TrendStrengthClassification, BigDecimal> profitFactorByTrendClassification,
        Map<EntryWindowState, BigDecimal> profitFactorByEntryWindow,
        CostDiagnosticsReport costDiagnostics,
        ExpansionCandidateDiagnostics preCostExpansionCandidates,
        CandidateOutcomeSummary candidateOutcomeDiagnostics,
        AIObserverDiagnostics aiObserverDiagnostics,
        Map<String, AIShadowApprovalGroupStats> aiShadowApprovalGroups,
        AiShadowPromotionReport aiShadowPromotionReport,
        CandidateFunnelDeltaReport candidateFunnelDeltaReport,
        RewardRiskCalibrationReport rewardRiskCalibrationReport,
        BreakoutShadowReport breakoutShadowReport,
        HybridSizingReport hybridSizingReport,
        StructuralScalpReport structuralScalpReport,
        StructuralScalpComparison structuralScalpComparison,
        ProfileExecutablePlanReport profileExecutablePlanReport,
        ExitCostDiagnosticsReport exitCostDiagnosticsReport,
        EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
        SellPipelineBlockageReport sellPipelineBlockageReport,
        ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
        SellRsiStructuralStudyReport sellRsiStructuralStudyReport,
        SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport,
        SellVwapDistanceGuardOutOfSampleReport sellVwapDistanceGuardOutOfSampleReport,
        SellVwapGuardForwardPaperShadowReport sellVwapGuardForwardPaperShadowReport,
        SellVwapGuardExitCostReductionReport sellVwapGuardExitCostReductionReport,
        SellVwapGuardHoldWinnersRobustnessReport sellVwapGuardHoldWinnersRobustnessReport,
        SellVwapGuardPromotionReadinessReport sellVwapGuardPromotionReadinessReport,
        SellVwapGuardTemporalCostWalkForwardAuditReport sellVwapGuardTemporalCostWalkForwardAuditReport,
        ShadowRuntimeReport shadowRuntimeReport,
        List<PaperTrade> tradeDiagnostics,
        List<ExecutableCandidatePlan> executableCandidatePlans,
        List<CandidateOutcomeDiagnostics> candidateOutcomeRecords,
        boolean scenarioValid,
        String scenarioValidityReason,
        List<ExpectancyBlock> expectancyByHundredTrades,
        Map<RejectionStage, Long> rejectionBreakdown) {

    // For callers that have only core metrics. It copies grossPnL into pnlBeforeFees and netPnL
    // into pnlAfterFees, and sets the ten fee, excursion, exit and entry ratio fields to zero.
    // Every breakdown map and list is empty and immutable, and every nested report except
    // costDiagnostics is its empty() instance.
    public ExpectancyReport(String scenario, Instant generatedAt, int totalCandles, int totalSignals,
                            int tradesExecuted, long signalRejectCount, long aiRejectCount, long riskRejectCount,
                            long executorRejectCount, BigDecimal winRate, BigDecimal avgWin, BigDecimal avgLoss,
                            BigDecimal payoffRatio, BigDecimal grossPnL, BigDecimal netPnL, BigDecimal profitFactor,
                            BigDecimal maxDrawdown, BigDecimal expectancyGross, BigDecimal expectancyNet,
                            BigDecimal averageTimeInPosition, BigDecimal exposureTime, Map<SignalType, ExpectancyBreakdown> sideBreakdown,
                            Map<SignalStrength, ExpectancyBreakdown> signalStrengthBreakdown,
                            List<ExpectancyBlock> expectancyByHundredTrades, Map<RejectionStage, Long> rejectionBreakdown) {
        // The result is always marked invalid with reason TRADES_EXECUTED_BELOW_MINIMUM_10,
        // whatever tradesExecuted is; a valid report needs the canonical constructor.
        // costDiagnostics is the only nested report left null, so readers of this shape must check
        // it for null.
        this(scenario, Map.of(), generatedAt, totalCandles, totalSignals, tradesExecuted, signalRejectCount,
                aiRejectCount, riskRejectCount, executorRejectCount, winRate, avgWin, avgLoss,
                payoffRatio, grossPnL, netPnL, profitFactor, maxDrawdown, expectancyGross, expectancyNet,
                grossPnL, netPnL, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                averageTimeInPosition, exposureTime, sideBreakdown, signalStrengthBreakdown, Map.of(), Map.of(), Map.of(),
                0, 0, Map.of(), Map.of(), Map.of(), null, ExpansionCandidateDiagnostics.empty(),
                CandidateOutcomeSummary.empty(), AIObserverDiagnostics.empty(), Map.of(), AiShadowPromotionReport.empty(), CandidateFunnelDeltaReport.empty(), RewardRiskCalibrationReport.empty(),
                BreakoutShadowReport.empty(),
                HybridSizingReport.empty(),
                StructuralScalpReport.empty(),
                StructuralScalpComparison.empty(),
                ProfileExecutablePlanReport.empty(), ExitCostDiagnosticsReport.empty(), EconomicRecoveryScaledEntryReport.empty(), SellPipelineBlockageReport.empty(), ShadowSellOperationalMirrorReport.empty(), SellRsiStructuralStudyReport.empty(), SellLowRsiMomentumExhaustionStudyReport.empty(), SellVwapDistanceGuardOutOfSampleReport.empty(), SellVwapGuardForwardPaperShadowReport.empty(), SellVwapGuardExitCostReductionReport.empty(), SellVwapGuardHoldWinnersRobustnessReport.empty(), SellVwapGuardPromotionReadinessReport.empty(), SellVwapGuardTemporalCostWalkForwardAuditReport.empty(),
                ShadowRuntimeReport.empty(), List.of(), List.of(), List.of(),
                false, "TRADES_EXECUTED_BELOW_MINIMUM_10", expectancyByHundredTrades, rejectionBreakdown);
    }
}
