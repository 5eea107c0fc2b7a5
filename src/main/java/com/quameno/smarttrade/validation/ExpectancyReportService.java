/*
 * Turns the results of one backtest or paper-trading scenario into a single ExpectancyReport. The
 * full `build` overload replaces null lists with empty ones and computes the headline statistics
 * from the closed trades: win rate, payoff, profit factor, expectancy, drawdown and fee ratio. It
 * then breaks those statistics down by enum classifiers and groups rejection, cost,
 * candidate-outcome and AI-observer samples into counts and distributions. It adds a promotion
 * verdict whose rules depend on the scenario name, and passes prebuilt study reports through
 * unchanged, with empty defaults for nulls. Every shorter `build` overload only fills in defaults
 * and ends up in the full one.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.ai.AIMarketDossierDecision;
import com.quameno.smarttrade.brain.ai.AIMarketOpinion;
import com.quameno.smarttrade.brain.ai.AITimingAssessment;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Construye el {@link ExpectancyReport} de un escenario a partir de trades, rechazos y diagnosticos.
 */
public class ExpectancyReportService {
    /**
     * Decimal places for nearly every BigDecimal this class returns, always rounded HALF_UP. The
     * two exceptions are average time in position, which uses 2 places, and exposure time, which
     * uses 4.
     */
    private static final int SCALE = 8;

    /** Delega sin muestras de coste ni de expansion. */
    public ExpectancyReport build(
            String scenario,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections
    ) {
        // Supplies empty cost and expansion sample lists and goes straight to the seven-argument
        // overload. Each overload in the chain adds one or two defaults, so every call ends in the
        // 25-argument build.
        return build(scenario, totalCandles, totalSignals, trades, rejections, List.of(), List.of());
    }

    /** Delega sin muestras de expansion. */
    public ExpectancyReport build(
            String scenario,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples
    ) {
        // Adds only an empty expansion list and reaches the same seven-argument overload as the
        // shortest form.
        return build(scenario, totalCandles, totalSignals, trades, rejections, costCoverageSamples, List.of());
    }

    /** Delega sin outcomes de candidatos ni decisiones del AI observer. */
    public ExpectancyReport build(
            String scenario,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples
    ) {
        // Supplies empty candidate-outcome and AI-decision lists, moving to the nine-argument
        // overload.
        return build(
                scenario,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                List.of(),
                List.of()
        );
    }

    /** Delega con config efectiva vacia. */
    public ExpectancyReport build(
            String scenario,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions
    ) {
        // From here on the scenario's effective config is the second parameter. An empty map is
        // inserted there, and the other arguments shift one position.
        return build(
                scenario,
                Map.of(),
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions
        );
    }

    /** Delega sin planes ejecutables. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions
    ) {
        // An empty executable-plan list means the final validity check falls back to the ten-trade
        // minimum rather than the profile promotion rules.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                List.of()
        );
    }

    /** Delega con reporte Structural Scalp vacio. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans
    ) {
        // `StructuralScalpReport.empty()` is passed instead of null. The comparison step still
        // returns an empty comparison if that report's scenario is null.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                StructuralScalpReport.empty()
        );
    }

    /** Delega sin trades de variantes de exit policy. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport
    ) {
        // An empty variant map makes `exitPolicyComparisons` return an empty map, so the exit-cost
        // report carries only the baseline.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                Map.of()
        );
    }

    /** Delega sin economic-recovery ni SELL pipeline blockage. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades
    ) {
        // Supplies two empty reports and goes to the fifteen-parameter overload, which then adds
        // the mirror and RSI-study defaults itself.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                EconomicRecoveryScaledEntryReport.empty(),
                SellPipelineBlockageReport.empty()
        );
    }

    /** Delega sin SELL pipeline blockage, mirror shadow SELL ni SELL RSI study. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport
    ) {
        // Passes all three remaining SELL reports as empties, going straight to the
        // seventeen-parameter overload.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                SellPipelineBlockageReport.empty(),
                ShadowSellOperationalMirrorReport.empty(),
                SellRsiStructuralStudyReport.empty()
        );
    }

    /** Delega sin mirror shadow SELL ni SELL RSI study. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport
    ) {
        // Keeps the caller's blockage report and fills the next two slots with empties.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                ShadowSellOperationalMirrorReport.empty(),
                SellRsiStructuralStudyReport.empty()
        );
    }

    /** Delega sin SELL RSI structural study ni SELL low-RSI study. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport
    ) {
        // Adds two empty study reports and reaches the eighteen-parameter overload.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                SellRsiStructuralStudyReport.empty(),
                SellLowRsiMomentumExhaustionStudyReport.empty()
        );
    }

    /** Delega sin SELL low-RSI study ni validacion out-of-sample del guard VWAP-distance. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
            SellRsiStructuralStudyReport sellRsiStructuralStudyReport
    ) {
        // Fills the low-RSI and out-of-sample slots, reaching the nineteen-parameter overload.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                SellLowRsiMomentumExhaustionStudyReport.empty(),
                SellVwapDistanceGuardOutOfSampleReport.empty()
        );
    }

    /** Delega sin validacion out-of-sample del guard VWAP-distance. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
            SellRsiStructuralStudyReport sellRsiStructuralStudyReport,
            SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport
    ) {
        // Only the out-of-sample slot is defaulted here.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                SellVwapDistanceGuardOutOfSampleReport.empty()
        );
    }

    /** Delega sin forward paper shadow del guard VWAP. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
            SellRsiStructuralStudyReport sellRsiStructuralStudyReport,
            SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport,
            SellVwapDistanceGuardOutOfSampleReport sellVwapDistanceGuardOutOfSampleReport
    ) {
        // Appends an empty forward-paper-shadow report, reaching the twenty-parameter overload.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport,
                SellVwapGuardForwardPaperShadowReport.empty()
        );
    }

    /** Delega sin exit-cost-reduction study del guard VWAP. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
            SellRsiStructuralStudyReport sellRsiStructuralStudyReport,
            SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport,
            SellVwapDistanceGuardOutOfSampleReport sellVwapDistanceGuardOutOfSampleReport,
            SellVwapGuardForwardPaperShadowReport sellVwapGuardForwardPaperShadowReport
    ) {
        // Appends an empty exit-cost-reduction report, reaching the twenty-one-parameter overload.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport,
                sellVwapGuardForwardPaperShadowReport,
                SellVwapGuardExitCostReductionReport.empty()
        );
    }

    /** Delega sin hold-winners-robustness study del guard VWAP. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
            SellRsiStructuralStudyReport sellRsiStructuralStudyReport,
            SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport,
            SellVwapDistanceGuardOutOfSampleReport sellVwapDistanceGuardOutOfSampleReport,
            SellVwapGuardForwardPaperShadowReport sellVwapGuardForwardPaperShadowReport,
            SellVwapGuardExitCostReductionReport sellVwapGuardExitCostReductionReport
    ) {
        // Appends an empty hold-winners report, reaching the twenty-two-parameter overload.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport,
                sellVwapGuardForwardPaperShadowReport,
                sellVwapGuardExitCostReductionReport,
                SellVwapGuardHoldWinnersRobustnessReport.empty()
        );
    }

    /** Delega sin promotion-readiness del guard VWAP. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
            SellRsiStructuralStudyReport sellRsiStructuralStudyReport,
            SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport,
            SellVwapDistanceGuardOutOfSampleReport sellVwapDistanceGuardOutOfSampleReport,
            SellVwapGuardForwardPaperShadowReport sellVwapGuardForwardPaperShadowReport,
            SellVwapGuardExitCostReductionReport sellVwapGuardExitCostReductionReport,
            SellVwapGuardHoldWinnersRobustnessReport sellVwapGuardHoldWinnersRobustnessReport
    ) {
        // Appends an empty promotion-readiness report, reaching the twenty-three-parameter
        // overload.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport,
                sellVwapGuardForwardPaperShadowReport,
                sellVwapGuardExitCostReductionReport,
                sellVwapGuardHoldWinnersRobustnessReport,
                SellVwapGuardPromotionReadinessReport.empty()
        );
    }

    /** Delega sin audit temporal/walk-forward/cost del guard VWAP ni shadow runtime. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
            EconomicRecoveryScaledEntryReport economicRecoveryScaledEntryReport,
            SellPipelineBlockageReport sellPipelineBlockageReport,
            ShadowSellOperationalMirrorReport shadowSellOperationalMirrorReport,
            SellRsiStructuralStudyReport sellRsiStructuralStudyReport,
            SellLowRsiMomentumExhaustionStudyReport sellLowRsiMomentumExhaustionStudyReport,
            SellVwapDistanceGuardOutOfSampleReport sellVwapDistanceGuardOutOfSampleReport,
            SellVwapGuardForwardPaperShadowReport sellVwapGuardForwardPaperShadowReport,
            SellVwapGuardExitCostReductionReport sellVwapGuardExitCostReductionReport,
            SellVwapGuardHoldWinnersRobustnessReport sellVwapGuardHoldWinnersRobustnessReport,
            SellVwapGuardPromotionReadinessReport sellVwapGuardPromotionReadinessReport
    ) {
        // Jumps directly to the full 25-argument build, defaulting both the temporal audit report
        // and the shadow runtime report.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport,
                sellVwapGuardForwardPaperShadowReport,
                sellVwapGuardExitCostReductionReport,
                sellVwapGuardHoldWinnersRobustnessReport,
                sellVwapGuardPromotionReadinessReport,
                SellVwapGuardTemporalCostWalkForwardAuditReport.empty(),
                ShadowRuntimeReport.empty()
        );
    }

    /** Delega sin audit temporal/walk-forward/cost del guard VWAP. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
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
            ShadowRuntimeReport shadowRuntimeReport
    ) {
        // Also goes straight to the full build. The temporal audit is defaulted while the caller's
        // shadow runtime report is kept.
        return build(
                scenario,
                scenarioEffectiveConfig,
                totalCandles,
                totalSignals,
                trades,
                rejections,
                costCoverageSamples,
                expansionCandidateSamples,
                candidateOutcomeSamples,
                aiObserverDecisions,
                executableCandidatePlans,
                structuralScalpReport,
                exitPolicyVariantTrades,
                economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport,
                sellVwapGuardForwardPaperShadowReport,
                sellVwapGuardExitCostReductionReport,
                sellVwapGuardHoldWinnersRobustnessReport,
                sellVwapGuardPromotionReadinessReport,
                SellVwapGuardTemporalCostWalkForwardAuditReport.empty(),
                shadowRuntimeReport
        );
    }

    /** Construye el reporte completo; entradas nulas se tratan como vacias. */
    public ExpectancyReport build(
            String scenario,
            Map<String, Object> scenarioEffectiveConfig,
            int totalCandles,
            int totalSignals,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<CostCoverageSample> costCoverageSamples,
            List<ExpansionCandidateSample> expansionCandidateSamples,
            List<CandidateOutcomeDiagnostics> candidateOutcomeSamples,
            List<AIMarketDossierDecision> aiObserverDecisions,
            List<ExecutableCandidatePlan> executableCandidatePlans,
            StructuralScalpReport structuralScalpReport,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades,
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
            ShadowRuntimeReport shadowRuntimeReport
    ) {
        // Null inputs become immutable empty lists, so every helper below can stream them without
        // null checks. The nullable report arguments are instead replaced one by one when the
        // report is constructed.
        List<PaperTrade> safeTrades = trades == null ? List.of() : trades;
        List<RejectionEvent> safeRejections = rejections == null ? List.of() : rejections;
        List<CostCoverageSample> safeCostSamples = costCoverageSamples == null ? List.of() : costCoverageSamples;
        List<ExpansionCandidateSample> safeExpansionSamples = expansionCandidateSamples == null ? List.of() : expansionCandidateSamples;
        List<CandidateOutcomeDiagnostics> safeCandidateOutcomes = candidateOutcomeSamples == null ? List.of() : candidateOutcomeSamples;
        List<AIMarketDossierDecision> safeAiDecisions = aiObserverDecisions == null ? List.of() : aiObserverDecisions;
        List<ExecutableCandidatePlan> safeExecutablePlans = executableCandidatePlans == null ? List.of() : executableCandidatePlans;

        // Trades are used in the order given. That order matters for the drawdown curve and for
        // the 100-trade blocks, but not for these totals.
        ExpectancyBreakdown allTrades = breakdown(safeTrades);
        // The result holds every `RejectionStage` key, so the `getOrDefault` calls when the report
        // is constructed only guard against a stage with no events.
        Map<RejectionStage, Long> rejectionBreakdown = rejectionBreakdown(safeRejections);
        // `Collectors.groupingBy` throws NullPointerException when the classifier returns null, so
        // every trade needs a non-null regime, trend classification and entry window. The same
        // holds for side and signal strength further down.
        Map<MarketRegime, ExpectancyBreakdown> byRegime = breakdownBy(safeTrades, PaperTrade::marketRegime, MarketRegime.class);
        Map<TrendStrengthClassification, ExpectancyBreakdown> byTrend = breakdownBy(
                safeTrades,
                PaperTrade::trendClassification,
                TrendStrengthClassification.class
        );
        Map<EntryWindowState, ExpectancyBreakdown> byWindow = breakdownBy(safeTrades, PaperTrade::entryWindowState, EntryWindowState.class);
        // Computed once and shared by the report, the executable-plan verdict and the structural
        // scalp comparison, so all three judge the same fee figure.
        BigDecimal reportFeeRatio = feeRatio(safeTrades);
        BigDecimal closedBeforeCostPaid = closedBeforeCostPaidRatio(safeTrades);
        // The plan report has to be built before the validity check because that check reads its
        // promotable flag and reason. With no plans it is the empty report.
        ProfileExecutablePlanReport executablePlanReport = profileExecutablePlanReport(
                scenario, safeTrades, safeRejections, safeExecutablePlans, allTrades, reportFeeRatio, closedBeforeCostPaid, maxDrawdown(safeTrades)
        );
        // With plans present, validity follows the name-based promotion rules. Without plans, only
        // the trade count matters: 9 trades gives false with "TRADES_EXECUTED_BELOW_MINIMUM_10",
        // and 10 trades gives true.
        boolean scenarioValid = !safeExecutablePlans.isEmpty() ? executablePlanReport.promotable() : safeTrades.size() >= 10;
        String scenarioValidityReason = !safeExecutablePlans.isEmpty()
                ? executablePlanReport.promotionReason()
                : safeTrades.size() >= 10 ? "VALID_MIN_TRADES_REACHED" : "TRADES_EXECUTED_BELOW_MINIMUM_10";
        // A new instance per build, used twice: first for one comparison per exit-policy variant,
        // then for the baseline report that receives those comparisons.
        ExitCostDiagnosticsService exitCostDiagnosticsService = new ExitCostDiagnosticsService();
        // Must run before the baseline build, because the baseline report takes the finished
        // comparison map as its last argument.
        Map<String, ExitCostDiagnosticsReport> exitPolicyComparisons = exitPolicyComparisons(
                exitCostDiagnosticsService,
                scenarioEffectiveConfig,
                safeCandidateOutcomes,
                exitPolicyVariantTrades
        );
        // The real trades are labelled with the baseline variant's name, so they sit alongside the
        // variant comparisons under a consistent key scheme.
        ExitCostDiagnosticsReport exitCostDiagnosticsReport = exitCostDiagnosticsService.build(
                ExitPolicyVariant.EXIT_BASELINE_CURRENT.name(),
                scenarioEffectiveConfig,
                safeTrades,
                safeCandidateOutcomes,
                exitPolicyComparisons
        );

        // Stamps the report with the current wall-clock time, so two builds from identical inputs
        // differ in that field. SIZER and EXECUTOR rejections are added together into a single
        // count.
        return new ExpectancyReport(
                scenario,
                scenarioEffectiveConfig == null ? Map.of() : scenarioEffectiveConfig,
                Instant.now(),
                totalCandles,
                totalSignals,
                safeTrades.size(),
                rejectionBreakdown.getOrDefault(RejectionStage.SIGNAL, 0L),
                rejectionBreakdown.getOrDefault(RejectionStage.AI, 0L),
                rejectionBreakdown.getOrDefault(RejectionStage.RISK, 0L),
                rejectionBreakdown.getOrDefault(RejectionStage.SIZER, 0L) + rejectionBreakdown.getOrDefault(RejectionStage.EXECUTOR, 0L),
                allTrades.winRate(),
                allTrades.avgWin(),
                allTrades.avgLoss(),
                allTrades.payoffRatio(),
                allTrades.grossPnL(),
                allTrades.netPnL(),
                allTrades.profitFactor(),
                maxDrawdown(safeTrades),
                allTrades.expectancyGross(),
                allTrades.expectancyNet(),
                sum(safeTrades.stream().map(PaperTrade::pnlBeforeFees).toList()),
                sum(safeTrades.stream().map(PaperTrade::pnlAfterFees).toList()),
                reportFeeRatio,
                sum(safeTrades.stream().map(PaperTrade::borrowCost).toList()),
                average(safeTrades.stream().map(PaperTrade::avgFavorableExcursion).toList()),
                average(safeTrades.stream().map(PaperTrade::avgAdverseExcursion).toList()),
                average(safeTrades.stream().map(PaperTrade::mfeCaptureRatio).toList()),
                average(safeTrades.stream().map(PaperTrade::exitEfficiency).toList()),
                average(safeTrades.stream().map(PaperTrade::givebackFromMfe).toList()),
                closedBeforeCostPaid,
                lateEntryRatio(safeTrades),
                compressionEntryRatio(safeTrades),
                averageTimeInPosition(safeTrades),
                exposureTime(safeTrades, totalCandles),
                breakdownBy(safeTrades, PaperTrade::side, SignalType.class),
                breakdownBy(safeTrades, PaperTrade::signalStrength, SignalStrength.class),
                byRegime,
                byTrend,
                byWindow,
                rejectionCount(safeRejections, "COST_FILTER"),
                structuralRejectionCount(safeRejections),
                profitFactorBy(byRegime),
                profitFactorBy(byTrend),
                profitFactorBy(byWindow),
                costDiagnostics(safeCostSamples, safeRejections),
                expansionCandidateDiagnostics(safeExpansionSamples),
                candidateOutcomeSummary(safeCandidateOutcomes),
                aiObserverDiagnostics(safeAiDecisions, safeCandidateOutcomes),
                aiShadowApprovalGroups(safeCandidateOutcomes),
                new AiShadowReportGenerator().generate(safeCandidateOutcomes, AiPromotionPolicy.conservativeDefault()),
                new CandidateFunnelDeltaReportGenerator().generate(safeCandidateOutcomes),
                new RewardRiskCalibrationService().calibrate(safeCandidateOutcomes),
                new BreakoutShadowReportGenerator().generate(safeCandidateOutcomes),
                new HybridSizingReportGenerator().generate(
                        scenario,
                        scenarioEffectiveConfig,
                        safeCandidateOutcomes,
                        safeTrades,
                        allTrades,
                        maxDrawdown(safeTrades)
                ),
                structuralScalpReport == null ? StructuralScalpReport.empty() : structuralScalpReport,
                structuralScalpComparison(structuralScalpReport, allTrades, reportFeeRatio, maxDrawdown(safeTrades)),
                executablePlanReport,
                exitCostDiagnosticsReport,
                economicRecoveryScaledEntryReport == null
                        ? EconomicRecoveryScaledEntryReport.empty()
                        : economicRecoveryScaledEntryReport,
                sellPipelineBlockageReport == null ? SellPipelineBlockageReport.empty() : sellPipelineBlockageReport,
                shadowSellOperationalMirrorReport == null
                        ? ShadowSellOperationalMirrorReport.empty()
                        : shadowSellOperationalMirrorReport,
                sellRsiStructuralStudyReport == null
                        ? SellRsiStructuralStudyReport.empty()
                        : sellRsiStructuralStudyReport,
                sellLowRsiMomentumExhaustionStudyReport == null
                        ? SellLowRsiMomentumExhaustionStudyReport.empty()
                        : sellLowRsiMomentumExhaustionStudyReport,
                sellVwapDistanceGuardOutOfSampleReport == null
                        ? SellVwapDistanceGuardOutOfSampleReport.empty()
                        : sellVwapDistanceGuardOutOfSampleReport,
                sellVwapGuardForwardPaperShadowReport == null
                        ? SellVwapGuardForwardPaperShadowReport.empty()
                        : sellVwapGuardForwardPaperShadowReport,
                sellVwapGuardExitCostReductionReport == null
                        ? SellVwapGuardExitCostReductionReport.empty()
                        : sellVwapGuardExitCostReductionReport,
                sellVwapGuardHoldWinnersRobustnessReport == null
                        ? SellVwapGuardHoldWinnersRobustnessReport.empty()
                        : sellVwapGuardHoldWinnersRobustnessReport,
                sellVwapGuardPromotionReadinessReport == null
                        ? SellVwapGuardPromotionReadinessReport.empty()
                        : sellVwapGuardPromotionReadinessReport,
                sellVwapGuardTemporalCostWalkForwardAuditReport == null
                        ? SellVwapGuardTemporalCostWalkForwardAuditReport.empty()
                        : sellVwapGuardTemporalCostWalkForwardAuditReport,
                shadowRuntimeReport == null
                        ? ShadowRuntimeReport.empty()
                        : shadowRuntimeReport,
                safeTrades,
                safeExecutablePlans,
                safeCandidateOutcomes,
                scenarioValid,
                scenarioValidityReason,
                expectancyBlocks(safeTrades),
                rejectionBreakdown
        );
    }

    /**
     * Scores the scenario's overall trade statistics against fixed thresholds and turns the
     * results into a recommendation code. The average realised reward-risk is the only figure
     * taken from the structural scalp report's own diagnostics.
     */
    private StructuralScalpComparison structuralScalpComparison(
            StructuralScalpReport report,
            ExpectancyBreakdown allTrades,
            BigDecimal feeRatio,
            BigDecimal maxDrawdown
    ) {
        // Both a null report and an empty one, with a null scenario, give an empty comparison, so
        // the defaults passed by the shorter overloads never produce a scored comparison.
        if (report == null || report.scenario() == null) {
            return StructuralScalpComparison.empty();
        }
        // Only diagnostics with a trace id count toward the average reward-risk. If none have one,
        // the average is zero and the rr check fails.
        BigDecimal averageRr = average(report.tradeDiagnostics().stream()
                .filter(item -> item.traceId() != null)
                .map(StructuralScalpTradeDiagnostic::rrRealized)
                .toList());
        // Each flag is a strict or inclusive threshold. Expectancy must be above 0 and profit
        // factor above 1.20. The fee ratio must be below 0.35, win rate at least 0.40, average RR
        // at least 1.50, and there must be at least 30 trades.
        boolean expectancy = allTrades.expectancyNet().compareTo(BigDecimal.ZERO) > 0;
        boolean profitFactor = allTrades.profitFactor().compareTo(new BigDecimal("1.20")) > 0;
        boolean fees = feeRatio.compareTo(new BigDecimal("0.35")) < 0;
        boolean winRate = allTrades.winRate().compareTo(new BigDecimal("0.40")) >= 0;
        boolean rr = averageRr.compareTo(new BigDecimal("1.50")) >= 0;
        boolean sample = allTrades.trades() >= 30;
        // Checked in order. If all six flags hold, the result is the first code. Otherwise, zero
        // trades with at least one assessed signal gives the second code, and 30 or more trades
        // gives "AJUSTAR". Anything else gives the last code, so 40 trades failing only the
        // profit-factor check yields "AJUSTAR".
        String recommendation = expectancy && profitFactor && fees && winRate && rr && sample
                ? "PREPARAR_PROXIMA_ETAPA_LAB"
                : allTrades.trades() == 0 && report.assessedSignals() > 0
                ? "AJUSTAR_NO_LAB_SEM_RELAXAR_GATE_LIQUIDO"
                : sample
                ? "AJUSTAR"
                : "CONTINUAR_LAB_AMPLIAR_AMOSTRA";
        return new StructuralScalpComparison(
                allTrades.expectancyNet(),
                allTrades.profitFactor(),
                feeRatio,
                allTrades.winRate(),
                averageRr,
                maxDrawdown,
                allTrades.trades(),
                report.costDominatedTrades(),
                report.capturedVsAvailableMoveRatio(),
                expectancy,
                profitFactor,
                fees,
                winRate,
                rr,
                sample,
                recommendation
        );
    }

    /**
     * Produces one exit-cost report per exit-policy variant, keyed by the enum constant's name,
     * all built against the same config and candidate outcomes.
     */
    private Map<String, ExitCostDiagnosticsReport> exitPolicyComparisons(
            ExitCostDiagnosticsService service,
            Map<String, Object> scenarioEffectiveConfig,
            List<CandidateOutcomeDiagnostics> candidateOutcomes,
            Map<ExitPolicyVariant, List<PaperTrade>> exitPolicyVariantTrades
    ) {
        // A null or empty variant map short-circuits, so `buildComparison` is never called without
        // variant trades.
        if (exitPolicyVariantTrades == null || exitPolicyVariantTrades.isEmpty()) {
            return Map.of();
        }
        Map<String, ExitCostDiagnosticsReport> reports = new LinkedHashMap<>();
        exitPolicyVariantTrades.forEach((variant, trades) -> reports.put(
                variant.name(),
                service.buildComparison(variant, scenarioEffectiveConfig, trades, candidateOutcomes)
        ));
        // `Map.copyOf` returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order of the LinkedHashMap does not carry into the result.
        return Map.copyOf(reports);
    }

    /**
     * A trade is a win only when net PnL is above zero and a loss only when below. Break-even
     * trades count in the total but in neither list. Example with net +10, -5, 0, +20: win rate
     * 0.5, avgWin 15, avgLoss 5, payoff 3, profit factor 30/5 = 6, net expectancy 0.5*15 - 0.5*5 =
     * 5.
     */
    public ExpectancyBreakdown breakdown(List<PaperTrade> trades) {
        List<PaperTrade> safeTrades = trades == null ? List.of() : trades;
        int total = safeTrades.size();
        // Returning early avoids dividing by a zero trade count and gives every field the same
        // scale-8 zero.
        if (total == 0) {
            return emptyBreakdown();
        }

        List<BigDecimal> netWins = safeTrades.stream()
                .map(PaperTrade::netPnl)
                .filter(value -> value.compareTo(BigDecimal.ZERO) > 0)
                .toList();
        List<BigDecimal> netLosses = safeTrades.stream()
                .map(PaperTrade::netPnl)
                .filter(value -> value.compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList();
        // The gross lists use the same sign rules on gross PnL, but they only feed the gross
        // expectancy. That expectancy still uses the win rate derived from net PnL.
        List<BigDecimal> grossWins = safeTrades.stream()
                .map(PaperTrade::grossPnl)
                .filter(value -> value.compareTo(BigDecimal.ZERO) > 0)
                .toList();
        List<BigDecimal> grossLosses = safeTrades.stream()
                .map(PaperTrade::grossPnl)
                .filter(value -> value.compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList();

        BigDecimal winRate = divide(BigDecimal.valueOf(netWins.size()), BigDecimal.valueOf(total));
        BigDecimal avgWin = average(netWins);
        BigDecimal avgLoss = average(netLosses);
        BigDecimal grossAvgWin = average(grossWins);
        BigDecimal grossAvgLoss = average(grossLosses);
        BigDecimal grossPnl = sum(safeTrades.stream().map(PaperTrade::grossPnl).toList());
        BigDecimal netPnl = sum(safeTrades.stream().map(PaperTrade::netPnl).toList());
        // Despite the names, profit and loss here are the sums of net wins and of absolute net
        // losses, so the profit factor is a net figure.
        BigDecimal grossProfit = sum(netWins);
        BigDecimal grossLoss = sum(netLosses);

        return new ExpectancyBreakdown(
                total,
                winRate,
                avgWin,
                avgLoss,
                divide(avgWin, avgLoss),
                grossPnl,
                netPnl,
                profitFactor(grossProfit, grossLoss),
                expectancy(winRate, grossAvgWin, grossAvgLoss),
                expectancy(winRate, avgWin, avgLoss)
        );
    }

    /**
     * Walks cumulative net equity in list order from zero, tracking the highest peak and the
     * deepest fall below it. Example +10, -15, +3: equity 10, -5, -2 with peak 10, so the drawdown
     * is 15. Because the peak starts at zero, an opening loss of 5 already counts as a drawdown of
     * 5.
     */
    public BigDecimal maxDrawdown(List<PaperTrade> trades) {
        BigDecimal peak = BigDecimal.ZERO;
        BigDecimal equity = BigDecimal.ZERO;
        BigDecimal maxDrawdown = BigDecimal.ZERO;
        for (PaperTrade trade : trades == null ? List.<PaperTrade>of() : trades) {
            equity = equity.add(trade.netPnl());
            peak = peak.max(equity);
            maxDrawdown = maxDrawdown.max(peak.subtract(equity));
        }
        return money(maxDrawdown);
    }

    /**
     * Every constant of the enum receives an entry, using the empty breakdown when no trade falls
     * in it, so callers can read any key without a null check. The EnumMap iterates in declaration
     * order.
     */
    private <T extends Enum<T>> Map<T, ExpectancyBreakdown> breakdownBy(
            List<PaperTrade> trades,
            Function<PaperTrade, T> classifier,
            Class<T> enumType
    ) {
        // The list collector keeps encounter order, so each group's trades stay in their original
        // sequence.
        Map<T, List<PaperTrade>> grouped = trades.stream()
                .collect(Collectors.groupingBy(classifier, () -> new EnumMap<>(enumType), Collectors.toList()));
        Map<T, ExpectancyBreakdown> result = new EnumMap<>(enumType);
        for (T key : enumType.getEnumConstants()) {
            result.put(key, breakdown(grouped.getOrDefault(key, List.of())));
        }
        return result;
    }

    /**
     * Splits trades into consecutive chunks of 100 with 1-based numbering. With 250 trades the
     * blocks are 1 (trades 1-100), 2 (101-200) and 3 (201-250). An empty list gives no blocks.
     */
    private List<ExpectancyBlock> expectancyBlocks(List<PaperTrade> trades) {
        List<ExpectancyBlock> blocks = new ArrayList<>();
        for (int start = 0; start < trades.size(); start += 100) {
            int end = Math.min(start + 100, trades.size());
            blocks.add(new ExpectancyBlock(
                    blocks.size() + 1,
                    start + 1,
                    end,
                    breakdown(trades.subList(start, end))
            ));
        }
        return blocks;
    }

    /**
     * Every stage is seeded with zero before counting, so stages with no events still appear with
     * 0. A null stage on an event makes the EnumMap throw NullPointerException.
     */
    private Map<RejectionStage, Long> rejectionBreakdown(List<RejectionEvent> rejections) {
        Map<RejectionStage, Long> result = new EnumMap<>(RejectionStage.class);
        for (RejectionStage stage : RejectionStage.values()) {
            result.put(stage, 0L);
        }
        for (RejectionEvent rejection : rejections) {
            result.merge(rejection.stage(), 1L, Long::sum);
        }
        return result;
    }

    /**
     * A case-sensitive substring test on the reason. An event counts once however many times the
     * token appears, and events with a null reason never match.
     */
    private long rejectionCount(List<RejectionEvent> rejections, String reasonToken) {
        return rejections.stream()
                .filter(rejection -> rejection.reason() != null && rejection.reason().contains(reasonToken))
                .count();
    }

    /**
     * Counts an event once even if its reason carries several of these prefixes. This same count
     * is reused in the cost diagnostics.
     */
    private long structuralRejectionCount(List<RejectionEvent> rejections) {
        return rejections.stream()
                .filter(rejection -> rejection.reason() != null
                        && (rejection.reason().contains("STRUCTURAL_GATE")
                        || rejection.reason().contains("ENTRY_WINDOW_")
                        || rejection.reason().contains("MARKET_REGIME_")
                        || rejection.reason().contains("TRENDING_")))
                .count();
    }

    /**
     * Builds scale-8 distributions of coverage ratio, expected move and estimated cost over all
     * samples, including those not rejected. Cost rejections are grouped by `costReasonCode`, and
     * the structural, expansion-edge and entry-window rejection codes come from `reasonBreakdown`.
     */
    private CostDiagnosticsReport costDiagnostics(
            List<CostCoverageSample> samples,
            List<RejectionEvent> rejections
    ) {
        List<CostCoverageSample> safeSamples = samples == null ? List.of() : samples;
        List<RejectionEvent> safeRejections = rejections == null ? List.of() : rejections;
        return new CostDiagnosticsReport(
                distribution(safeSamples.stream().map(CostCoverageSample::costCoverageRatio).toList()),
                distribution(safeSamples.stream().map(CostCoverageSample::expectedMovePoints).toList()),
                distribution(safeSamples.stream().map(CostCoverageSample::estimatedTradingCost).toList()),
                safeSamples.stream().filter(CostCoverageSample::rejectedByCost).count(),
                safeSamples.stream()
                        .filter(CostCoverageSample::rejectedByCost)
                        .collect(Collectors.groupingBy(
                                sample -> costReasonCode(sample.rejectionReason()),
                                LinkedHashMap::new,
                                Collectors.counting()
                        )),
                structuralRejectionCount(safeRejections),
                reasonBreakdown(safeRejections, "STRUCTURAL_GATE", "MARKET_REGIME_", "TRENDING_", "ENTRY_WINDOW_"),
                rejectionCount(safeRejections, "EXPANSION_EDGE"),
                reasonBreakdown(safeRejections, "EXPANSION_EDGE"),
                reasonBreakdown(safeRejections, "ENTRY_WINDOW_"),
                costBreakdownBy(safeSamples, CostCoverageSample::side, SignalType.class),
                costBreakdownBy(safeSamples, CostCoverageSample::marketRegime, MarketRegime.class),
                costBreakdownBy(
                        safeSamples,
                        CostCoverageSample::trendClassification,
                        TrendStrengthClassification.class
                ),
                costBreakdownBy(safeSamples, CostCoverageSample::entryWindowState, EntryWindowState.class)
        );
    }

    /**
     * Unlike `rejectionCount`, a single event can contribute several codes. The reason
     * "STRUCTURAL_GATE;ENTRY_WINDOW_LATE", checked against these anchors, adds one to each of its
     * two tokens. Keys appear in first-seen order.
     */
    private Map<String, Long> reasonBreakdown(List<RejectionEvent> rejections, String... tokens) {
        return rejections.stream()
                .filter(rejection -> rejection.reason() != null && containsAny(rejection.reason(), tokens))
                .flatMap(rejection -> reasonCodes(rejection.reason(), tokens).stream())
                .collect(Collectors.groupingBy(
                        Function.identity(),
                        LinkedHashMap::new,
                        Collectors.counting()
                ));
    }

    private boolean containsAny(String reason, String... tokens) {
        for (String token : tokens) {
            if (reason.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a reason on semicolons, commas and whitespace, and keeps each token that contains an
     * anchor. When nothing matches, it falls back to the text before the first space.
     */
    private List<String> reasonCodes(String reason, String... anchors) {
        if (reason == null || reason.isBlank()) {
            return List.of("UNKNOWN");
        }
        String normalized = reason.replace(';', ' ').replace(',', ' ');
        List<String> codes = new ArrayList<>();
        // Token-wide collection switches on only when the reason contains EXPANSION_EDGE and that
        // token is also among the anchors, so the structural breakdown never enters this mode.
        boolean expansionEdge = reason.contains("EXPANSION_EDGE") && Arrays.asList(anchors).contains("EXPANSION_EDGE");
        for (String part : normalized.split("\\s+")) {
            String cleaned = part.trim();
            if (cleaned.isBlank()) {
                continue;
            }
            // Con EXPANSION_EDGE se cuenta cada token en mayusculas como codigo propio
            if (expansionEdge && cleaned.matches("[A-Z][A-Z0-9_]+")) {
                codes.add(cleaned);
                continue;
            }
            for (String anchor : anchors) {
                // The break stops one token from being added twice when it contains more than one
                // anchor.
                if (cleaned.contains(anchor)) {
                    codes.add(cleaned);
                    break;
                }
            }
        }
        return codes.isEmpty() ? List.of(primaryReasonCode(reason)) : codes;
    }

    /**
     * Splits only on a plain space: "RISK_REJECT too large" gives "RISK_REJECT", and a reason with
     * no space is returned whole. A tab does not count as a separator.
     */
    private String primaryReasonCode(String reason) {
        String normalized = reason.trim();
        int space = normalized.indexOf(' ');
        return space > 0 ? normalized.substring(0, space) : normalized;
    }

    /**
     * Like `breakdownBy`, but each enum constant gets a distribution of cost-coverage ratios. A
     * constant with no samples gets the all-zero distribution.
     */
    private <T extends Enum<T>> Map<T, CostDistributionStats> costBreakdownBy(
            List<CostCoverageSample> samples,
            Function<CostCoverageSample, T> classifier,
            Class<T> enumType
    ) {
        Map<T, List<CostCoverageSample>> grouped = samples.stream()
                .collect(Collectors.groupingBy(classifier, () -> new EnumMap<>(enumType), Collectors.toList()));
        Map<T, CostDistributionStats> result = new EnumMap<>(enumType);
        for (T key : enumType.getEnumConstants()) {
            result.put(key, distribution(
                    grouped.getOrDefault(key, List.of()).stream()
                            .map(CostCoverageSample::costCoverageRatio)
                            .toList()
            ));
        }
        return result;
    }

    /**
     * The total counts every sample, while the side counts cover only BUY and SELL. A sample with
     * any other side value appears only in the total.
     */
    private ExpansionCandidateDiagnostics expansionCandidateDiagnostics(List<ExpansionCandidateSample> samples) {
        List<ExpansionCandidateSample> safeSamples = samples == null ? List.of() : samples;
        if (safeSamples.isEmpty()) {
            return ExpansionCandidateDiagnostics.empty();
        }
        return new ExpansionCandidateDiagnostics(
                safeSamples.size(),
                safeSamples.stream().filter(sample -> sample.side() == SignalType.BUY).count(),
                safeSamples.stream().filter(sample -> sample.side() == SignalType.SELL).count(),
                average(safeSamples.stream().map(ExpansionCandidateSample::mfePoints).toList()),
                average(safeSamples.stream().map(ExpansionCandidateSample::maePoints).toList()),
                average(safeSamples.stream().map(ExpansionCandidateSample::costCoverageRatio).toList()),
                average(safeSamples.stream().map(ExpansionCandidateSample::rewardRisk).toList())
        );
    }

    /**
     * Averages and RR-reached counts cover all candidate outcomes whatever their source. The four
     * grouped maps keep keys in first-seen order.
     */
    private CandidateOutcomeSummary candidateOutcomeSummary(List<CandidateOutcomeDiagnostics> samples) {
        List<CandidateOutcomeDiagnostics> safeSamples = samples == null ? List.of() : samples;
        if (safeSamples.isEmpty()) {
            return CandidateOutcomeSummary.empty();
        }
        return new CandidateOutcomeSummary(
                safeSamples.size(),
                average(safeSamples.stream().map(CandidateOutcomeDiagnostics::mfePoints).toList()),
                average(safeSamples.stream().map(CandidateOutcomeDiagnostics::maePoints).toList()),
                average(safeSamples.stream().map(CandidateOutcomeDiagnostics::mfeAfterCost).toList()),
                average(safeSamples.stream().map(CandidateOutcomeDiagnostics::realizedOrPotentialRR).toList()),
                average(safeSamples.stream().map(CandidateOutcomeDiagnostics::mfeCostCoverageRatio).toList()),
                average(safeSamples.stream().map(CandidateOutcomeDiagnostics::adverseBeforeMfeRatio).toList()),
                safeSamples.stream().filter(CandidateOutcomeDiagnostics::didReachRR1).count(),
                safeSamples.stream().filter(CandidateOutcomeDiagnostics::didReachRR15).count(),
                safeSamples.stream().filter(CandidateOutcomeDiagnostics::didReachRR2).count(),
                safeSamples.stream().filter(CandidateOutcomeDiagnostics::didHitStopFirst).count(),
                safeSamples.stream().collect(Collectors.groupingBy(
                        sample -> sample.candidateSource().name(),
                        LinkedHashMap::new,
                        Collectors.counting()
                )),
                safeSamples.stream().collect(Collectors.groupingBy(
                        sample -> sample.entryTimingPhase().name(),
                        LinkedHashMap::new,
                        Collectors.counting()
                )),
                safeSamples.stream().collect(Collectors.groupingBy(
                        sample -> sample.entryTimingMode().name(),
                        LinkedHashMap::new,
                        Collectors.counting()
                )),
                safeSamples.stream().collect(Collectors.groupingBy(
                        CandidateOutcomeDiagnostics::reasonCode,
                        LinkedHashMap::new,
                        Collectors.counting()
                ))
        );
    }

    /**
     * Decision counts cover all AI decisions, while the outcome statistics use only shadow-sourced
     * candidates. `shadowApprovals` is just the number of those shadow outcomes.
     */
    private AIObserverDiagnostics aiObserverDiagnostics(
            List<AIMarketDossierDecision> decisions,
            List<CandidateOutcomeDiagnostics> outcomes
    ) {
        List<AIMarketDossierDecision> safeDecisions = decisions == null ? List.of() : decisions;
        List<CandidateOutcomeDiagnostics> shadowOutcomes = outcomes == null
                ? List.of()
                : outcomes.stream().filter(outcome -> outcome.candidateSource() == CandidateSource.AI_OBSERVER_SHADOW).toList();
        // An empty result is returned only when both inputs are empty. One decision with no shadow
        // outcomes still builds a full object, with zero averages and counts.
        if (safeDecisions.isEmpty() && shadowOutcomes.isEmpty()) {
            return AIObserverDiagnostics.empty();
        }
        long shadowApprovals = shadowOutcomes.size();
        return new AIObserverDiagnostics(
                safeDecisions.size(),
                safeDecisions.stream().filter(decision -> decision.getMarketOpinion() == AIMarketOpinion.OPEN_BUY).count(),
                safeDecisions.stream().filter(decision -> decision.getMarketOpinion() == AIMarketOpinion.OPEN_SELL).count(),
                safeDecisions.stream().filter(decision -> decision.getMarketOpinion() == AIMarketOpinion.WAIT).count(),
                safeDecisions.stream().filter(decision -> decision.getMarketOpinion() == AIMarketOpinion.NO_TRADE).count(),
                safeDecisions.stream().filter(AIMarketDossierDecision::isWouldOverrideTechnicalBlock).count(),
                shadowApprovals,
                average(shadowOutcomes.stream().map(CandidateOutcomeDiagnostics::mfePoints).toList()),
                average(shadowOutcomes.stream().map(CandidateOutcomeDiagnostics::maePoints).toList()),
                shadowOutcomes.stream().filter(CandidateOutcomeDiagnostics::didReachRR1).count(),
                shadowOutcomes.stream().filter(CandidateOutcomeDiagnostics::didReachRR15).count(),
                shadowOutcomes.stream().filter(CandidateOutcomeDiagnostics::didReachRR2).count(),
                shadowOutcomes.stream().filter(outcome -> !outcome.didReachRR1()).count(),
                shadowOutcomes.stream().filter(CandidateOutcomeDiagnostics::didReachRR15).count(),
                safeDecisions.stream().filter(decision -> decision.getTimingAssessment() == AITimingAssessment.LATE
                        || decision.getTimingAssessment() == AITimingAssessment.EXHAUSTED).count(),
                shadowOutcomes.stream().filter(outcome -> outcome.costCoverageRatioAtSignal().compareTo(BigDecimal.ONE) < 0).count(),
                shadowOutcomes.stream()
                        .filter(outcome -> outcome.didReachRR15() && outcome.reasonCode().contains("TECHNICAL_BLOCKED"))
                        .count()
        );
    }

    /**
     * Groups shadow outcomes by a composite text key and summarises each group. Non-shadow
     * outcomes are ignored entirely, and groups appear in first-seen key order.
     */
    private Map<String, AIShadowApprovalGroupStats> aiShadowApprovalGroups(List<CandidateOutcomeDiagnostics> outcomes) {
        List<CandidateOutcomeDiagnostics> shadowOutcomes = outcomes == null
                ? List.of()
                : outcomes.stream().filter(outcome -> outcome.candidateSource() == CandidateSource.AI_OBSERVER_SHADOW).toList();
        if (shadowOutcomes.isEmpty()) {
            return Map.of();
        }
        return shadowOutcomes.stream().collect(Collectors.groupingBy(
                this::aiShadowGroupKey,
                LinkedHashMap::new,
                Collectors.collectingAndThen(Collectors.toList(), this::aiShadowGroupStats)
        ));
    }

    /**
     * Produces keys such as
     * "side=BUY|timing=UNKNOWN|payoff=...|regime=...|phase=...|confidence=0.80-0.89". Only timing
     * and payoff go through `nullSafe`. A null side, regime or phase is concatenated as the text
     * "null".
     */
    private String aiShadowGroupKey(CandidateOutcomeDiagnostics outcome) {
        String confidenceBucket = confidenceBucket(outcome.aiConfidence());
        return "side=" + outcome.side()
                + "|timing=" + nullSafe(outcome.aiTimingAssessment())
                + "|payoff=" + nullSafe(outcome.aiPayoffAssessment())
                + "|regime=" + outcome.marketRegime()
                + "|phase=" + outcome.entryTimingPhase()
                + "|confidence=" + confidenceBucket;
    }

    /**
     * The third figure divides mean MFE by mean MAE, not the average of per-outcome ratios. It
     * falls back to zero when mean MAE is zero.
     */
    private AIShadowApprovalGroupStats aiShadowGroupStats(List<CandidateOutcomeDiagnostics> outcomes) {
        return new AIShadowApprovalGroupStats(
                outcomes.size(),
                average(outcomes.stream().map(CandidateOutcomeDiagnostics::mfePoints).toList()),
                average(outcomes.stream().map(CandidateOutcomeDiagnostics::maePoints).toList()),
                divide(
                        average(outcomes.stream().map(CandidateOutcomeDiagnostics::mfePoints).toList()),
                        average(outcomes.stream().map(CandidateOutcomeDiagnostics::maePoints).toList())
                ),
                outcomes.stream().filter(CandidateOutcomeDiagnostics::didReachRR1).count(),
                outcomes.stream().filter(CandidateOutcomeDiagnostics::didReachRR15).count(),
                outcomes.stream().filter(CandidateOutcomeDiagnostics::didReachRR2).count(),
                average(outcomes.stream().map(CandidateOutcomeDiagnostics::estimatedRewardRiskAtSignal).toList()),
                average(outcomes.stream().map(CandidateOutcomeDiagnostics::realizedOrPotentialRR).toList()),
                average(outcomes.stream().map(CandidateOutcomeDiagnostics::costCoverageRatioAtSignal).toList())
        );
    }

    /**
     * Buckets are lower-inclusive, so 0.895 lands in "0.80-0.89" and 0.60 in "0.60-0.69". Null
     * counts as zero and goes to the lowest bucket, and values above 1 still land in the top
     * bucket.
     */
    private String confidenceBucket(BigDecimal confidence) {
        BigDecimal value = confidence == null ? BigDecimal.ZERO : confidence;
        if (value.compareTo(new BigDecimal("0.90")) >= 0) {
            return "0.90-1.00";
        }
        if (value.compareTo(new BigDecimal("0.80")) >= 0) {
            return "0.80-0.89";
        }
        if (value.compareTo(new BigDecimal("0.70")) >= 0) {
            return "0.70-0.79";
        }
        if (value.compareTo(new BigDecimal("0.60")) >= 0) {
            return "0.60-0.69";
        }
        return "0.00-0.59";
    }

    private String nullSafe(Object value) {
        return value == null ? "UNKNOWN" : value.toString();
    }

    /**
     * Nulls are dropped and the rest sorted by BigDecimal natural order. The result holds the
     * count, min, mean, 50th, 75th and 90th percentiles, and max, all at scale 8. An all-null or
     * empty input gives count 0 and zeros.
     */
    private CostDistributionStats distribution(List<BigDecimal> values) {
        List<BigDecimal> sorted = values == null ? List.of() : values.stream()
                .filter(Objects::nonNull)
                .sorted()
                .toList();
        if (sorted.isEmpty()) {
            BigDecimal zero = BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
            return new CostDistributionStats(0L, zero, zero, zero, zero, zero, zero);
        }
        return new CostDistributionStats(
                sorted.size(),
                sorted.get(0).setScale(SCALE, RoundingMode.HALF_UP),
                average(sorted),
                percentile(sorted, new BigDecimal("0.50")),
                percentile(sorted, new BigDecimal("0.75")),
                percentile(sorted, new BigDecimal("0.90")),
                sorted.get(sorted.size() - 1).setScale(SCALE, RoundingMode.HALF_UP)
        );
    }

    /**
     * Picks an existing element instead of interpolating: the index is p*(n-1) rounded HALF_UP.
     * With 4 values, p50 gives 1.5, rounded to index 2 (the third value), and p90 gives 2.7,
     * rounded to 3 (the last). The clamp keeps the index within range.
     */
    private BigDecimal percentile(List<BigDecimal> sorted, BigDecimal percentile) {
        if (sorted.isEmpty()) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        int index = percentile.multiply(BigDecimal.valueOf(sorted.size() - 1))
                .setScale(0, RoundingMode.HALF_UP)
                .intValue();
        return sorted.get(Math.max(0, Math.min(sorted.size() - 1, index)))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Keeps the text from COST_FILTER up to the next space, so "x COST_FILTER_MIN ratio" gives
     * "COST_FILTER_MIN". Without that token it returns the first word of the raw reason. A reason
     * starting with a space is returned whole, because a space at index 0 is not treated as a
     * split point.
     */
    private String costReasonCode(String reason) {
        if (reason == null || reason.isBlank()) {
            return "UNKNOWN";
        }
        int costIndex = reason.indexOf("COST_FILTER");
        String normalized = costIndex >= 0 ? reason.substring(costIndex) : reason;
        int space = normalized.indexOf(' ');
        return space > 0 ? normalized.substring(0, space) : normalized;
    }

    /**
     * Iterating the EnumMap in declaration order gives the LinkedHashMap the same order, including
     * the zero profit factors of empty groups.
     */
    private <T extends Enum<T>> Map<T, BigDecimal> profitFactorBy(Map<T, ExpectancyBreakdown> breakdowns) {
        Map<T, BigDecimal> result = new LinkedHashMap<>();
        breakdowns.forEach((key, value) -> result.put(key, value.profitFactor()));
        return result;
    }

    /**
     * Total fees over the sum of absolute gross PnL, so losing trades enlarge the denominator.
     * Fees 3 with gross +10 and -5 give 3/15 = 0.2, and zero total gross gives 0.
     */
    private BigDecimal feeRatio(List<PaperTrade> trades) {
        BigDecimal fees = sum(trades.stream().map(PaperTrade::fees).toList());
        BigDecimal gross = sum(trades.stream().map(trade -> trade.grossPnl().abs()).toList());
        return divide(fees, gross.max(BigDecimal.ZERO));
    }

    /**
     * Share of trades whose entry window was LATE. An empty list returns zero rather than dividing
     * by zero.
     */
    private BigDecimal lateEntryRatio(List<PaperTrade> trades) {
        if (trades == null || trades.isEmpty()) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        long late = trades.stream().filter(trade -> trade.entryWindowState() == EntryWindowState.LATE).count();
        return divide(BigDecimal.valueOf(late), BigDecimal.valueOf(trades.size()));
    }

    /**
     * Share of trades flagged as compression entries, zero for an empty list.
     */
    private BigDecimal compressionEntryRatio(List<PaperTrade> trades) {
        if (trades == null || trades.isEmpty()) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        long compressed = trades.stream().filter(PaperTrade::compressionEntry).count();
        return divide(BigDecimal.valueOf(compressed), BigDecimal.valueOf(trades.size()));
    }

    /**
     * Share of trades flagged as closed before costs were paid. The scalp promotion rule rejects
     * when this reaches 0.35.
     */
    private BigDecimal closedBeforeCostPaidRatio(List<PaperTrade> trades) {
        if (trades == null || trades.isEmpty()) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        long earlyCostClosures = trades.stream().filter(PaperTrade::closedBeforeCostPaid).count();
        return divide(BigDecimal.valueOf(earlyCostClosures), BigDecimal.valueOf(trades.size()));
    }

    /**
     * Summarises the candidate plans and attaches the promotion verdict. Reward, risk and the
     * reason counts come from the plans, while payoff, expectancy, profit factor and the verdict
     * itself come from the trade statistics passed in.
     */
    private ProfileExecutablePlanReport profileExecutablePlanReport(
            String scenario,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            List<ExecutableCandidatePlan> plans,
            ExpectancyBreakdown allTrades,
            BigDecimal feeRatio,
            BigDecimal closedBeforeCostPaidRatio,
            BigDecimal maxDrawdown
    ) {
        List<ExecutableCandidatePlan> safePlans = plans == null ? List.of() : plans;
        // No plans gives the empty report. `build` relies on this to decide between the promotion
        // verdict and the trade-count rule.
        if (safePlans.isEmpty()) {
            return ProfileExecutablePlanReport.empty();
        }
        // Executable reward-risk is averaged only over executable plans, but net reward and risk
        // are averaged over all plans.
        List<ExecutableCandidatePlan> executablePlans = safePlans.stream().filter(ExecutableCandidatePlan::executable).toList();
        BigDecimal avgNetReward = average(safePlans.stream().map(ExecutableCandidatePlan::getPlannedNetRewardPct).toList());
        BigDecimal avgNetRisk = average(safePlans.stream().map(ExecutableCandidatePlan::getPlannedNetRiskPct).toList());
        // The break-even win rate is risk / (reward + risk), with reward floored at zero. Reward 2
        // and risk 1 give 0.33333333, and zero reward and risk give 0.
        BigDecimal requiredWinRate = divide(avgNetRisk, avgNetReward.max(BigDecimal.ZERO).add(avgNetRisk));
        int riskRejects = (int) safePlans.stream().filter(plan -> containsReason(plan, "RISK_REJECT")).count();
        // A plan whose reason holds both COST_FILTER and COST_COVERAGE is counted once.
        int costRejects = (int) safePlans.stream()
                .filter(plan -> containsReason(plan, "COST_FILTER") || containsReason(plan, "COST_COVERAGE"))
                .count();
        int profileRejects = (int) safePlans.stream().filter(plan -> containsReason(plan, "PROFILE_REJECT")).count();
        // Plans with a blank or null reason are left out, and the rest are keyed by the reason's
        // first space-separated word.
        Map<String, Long> reasons = safePlans.stream()
                .filter(plan -> plan.getInvalidationReason() != null && !plan.getInvalidationReason().isBlank())
                .collect(Collectors.groupingBy(
                        plan -> primaryReasonCode(plan.getInvalidationReason()),
                        LinkedHashMap::new,
                        Collectors.counting()
                ));
        // The verdict depends only on the scenario name and the trade statistics, not on any plan
        // field.
        PromotionDecision promotion = profilePromotionDecision(
                scenario,
                trades == null ? List.of() : trades,
                rejections == null ? List.of() : rejections,
                allTrades,
                feeRatio,
                closedBeforeCostPaidRatio,
                maxDrawdown
        );
        return new ProfileExecutablePlanReport(
                safePlans.size(),
                executablePlans.size(),
                profileRejects,
                riskRejects,
                costRejects,
                trades == null ? 0 : trades.size(),
                average(executablePlans.stream().map(ExecutableCandidatePlan::getExecutableRewardRisk).toList()),
                avgNetReward,
                avgNetRisk,
                allTrades == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : allTrades.payoffRatio(),
                requiredWinRate,
                feeRatio == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : feeRatio,
                allTrades == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : allTrades.expectancyNet(),
                allTrades == null ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP) : allTrades.profitFactor(),
                promotion.promotable(),
                promotion.reason(),
                reasons
        );
    }

    /**
     * Tolerates a null plan or reason by returning false, which keeps the count filters above from
     * throwing.
     */
    private boolean containsReason(ExecutableCandidatePlan plan, String token) {
        return plan != null && plan.getInvalidationReason() != null && plan.getInvalidationReason().contains(token);
    }

    /**
     * Chooses the rule set from a lowercase substring of the scenario name, checking "swing"
     * first, then "scalp", then "daytrade". A name containing both "swing" and "scalp" is never
     * promotable, and names matching none fall to NO_PROFILE_PROMOTION_RULE. Each set returns the
     * first failed check with its value appended.
     */
    private PromotionDecision profilePromotionDecision(
            String scenario,
            List<PaperTrade> trades,
            List<RejectionEvent> rejections,
            ExpectancyBreakdown allTrades,
            BigDecimal feeRatio,
            BigDecimal closedBeforeCostPaidRatio,
            BigDecimal maxDrawdown
    ) {
        String name = scenario == null ? "" : scenario.toLowerCase();
        int tradeCount = trades == null ? 0 : trades.size();
        BigDecimal profitFactor = allTrades == null ? BigDecimal.ZERO : allTrades.profitFactor();
        BigDecimal expectancyNet = allTrades == null ? BigDecimal.ZERO : allTrades.expectancyNet();
        BigDecimal netPayoffRatio = allTrades == null ? BigDecimal.ZERO : allTrades.payoffRatio();
        BigDecimal safeFeeRatio = feeRatio == null ? BigDecimal.ZERO : feeRatio;
        BigDecimal safeClosedBeforeCost = closedBeforeCostPaidRatio == null ? BigDecimal.ZERO : closedBeforeCostPaidRatio;
        if (name.contains("swing")) {
            return new PromotionDecision(false, "SWING_4H_DIAGNOSTIC_ONLY_OR_SAMPLE_INSUFFICIENT");
        }
        // Scalp needs at least 10 trades, profit factor above 1.2, net expectancy above 0.3, fee
        // ratio at most 0.35, net payoff at least 1, and an early-cost-closure ratio below 0.35.
        // Example: 12 trades, PF 1.5 and expectancy 0.25 stop at the expectancy check.
        if (name.contains("scalp")) {
            if (tradeCount < 10) {
                return new PromotionDecision(false, "SCALP_5M_TRADES_BELOW_MINIMUM trades=" + tradeCount + " min=10");
            }
            if (profitFactor.compareTo(new BigDecimal("1.2")) <= 0) {
                return new PromotionDecision(false, "SCALP_5M_PROFIT_FACTOR_BELOW_MINIMUM profitFactor=" + profitFactor);
            }
            if (expectancyNet.compareTo(new BigDecimal("0.3")) <= 0) {
                return new PromotionDecision(false, "SCALP_5M_EXPECTANCY_BELOW_MINIMUM expectancyNet=" + expectancyNet);
            }
            if (safeFeeRatio.compareTo(new BigDecimal("0.35")) > 0) {
                return new PromotionDecision(false, "SCALP_5M_FEE_RATIO_TOO_HIGH feeRatio=" + safeFeeRatio);
            }
            if (netPayoffRatio.compareTo(BigDecimal.ONE) < 0) {
                return new PromotionDecision(false, "SCALP_5M_NET_PAYOFF_BELOW_ONE netPayoffRatio=" + netPayoffRatio);
            }
            if (safeClosedBeforeCost.compareTo(new BigDecimal("0.35")) >= 0) {
                return new PromotionDecision(false, "SCALP_5M_CLOSED_BEFORE_COST_PAID_TOO_HIGH ratio=" + safeClosedBeforeCost);
            }
            return new PromotionDecision(true, "SCALP_5M_PROMOTABLE");
        }
        // Daytrade starts with a lower sample of 5 trades and only needs expectancy above zero.
        // Profit factor must still be above 1.2, and drawdown must stay at or below 1000.
        if (name.contains("daytrade")) {
            if (tradeCount < 5) {
                return new PromotionDecision(false, "DAYTRADE_1H_TRADES_BELOW_INITIAL_MINIMUM trades=" + tradeCount + " min=5");
            }
            if (profitFactor.compareTo(new BigDecimal("1.2")) <= 0) {
                return new PromotionDecision(false, "DAYTRADE_1H_PROFIT_FACTOR_BELOW_MINIMUM profitFactor=" + profitFactor);
            }
            if (expectancyNet.compareTo(BigDecimal.ZERO) <= 0) {
                return new PromotionDecision(false, "DAYTRADE_1H_EXPECTANCY_NOT_POSITIVE expectancyNet=" + expectancyNet);
            }
            long riskRejects = rejectionCount(rejections == null ? List.of() : rejections, "RISK_REJECT");
            if (riskRejects > 0 && tradeCount == 0) {
                return new PromotionDecision(false, "DAYTRADE_1H_RISK_MANAGER_BLOCKED_ALL");
            }
            if (maxDrawdown != null && maxDrawdown.compareTo(new BigDecimal("1000")) > 0) {
                return new PromotionDecision(false, "DAYTRADE_1H_DRAWDOWN_NOT_ACCEPTABLE maxDrawdown=" + maxDrawdown);
            }
            return new PromotionDecision(true, "DAYTRADE_1H_PROMOTABLE");
        }
        return new PromotionDecision(false, "NO_PROFILE_PROMOTION_RULE");
    }

    /**
     * Private pairing of the flag and reason code, used only inside this class.
     */
    private record PromotionDecision(boolean promotable, String reason) {
    }

    /**
     * Each trade's holding time is cut to whole seconds by `toSeconds` before averaging, and the
     * mean is rounded to 2 places. Holds of 90s and 150s give 120.00.
     */
    private BigDecimal averageTimeInPosition(List<PaperTrade> trades) {
        if (trades == null || trades.isEmpty()) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal totalSeconds = trades.stream()
                .map(trade -> BigDecimal.valueOf(Duration.between(trade.entryTime(), trade.exitTime()).toSeconds()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return totalSeconds.divide(BigDecimal.valueOf(trades.size()), 2, RoundingMode.HALF_UP);
    }

    /**
     * Total candles held divided by the scenario's candle count, to 4 places. Three trades of 10
     * candles each over 100 candles give 0.3000. A zero or negative candle count returns zero
     * instead of dividing.
     */
    private BigDecimal exposureTime(List<PaperTrade> trades, int totalCandles) {
        if (trades == null || trades.isEmpty() || totalCandles <= 0) {
            return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        }
        BigDecimal candlesHeld = trades.stream()
                .map(trade -> BigDecimal.valueOf(trade.candlesHeld()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return candlesHeld.divide(BigDecimal.valueOf(totalCandles), 4, RoundingMode.HALF_UP);
    }

    /**
     * Win rate times average win, minus (1 - win rate) times average loss. Break-even trades fall
     * in the loss share, since the win rate counts only wins. 0.5, 15 and 5 give 5.
     */
    private BigDecimal expectancy(BigDecimal winRate, BigDecimal avgWin, BigDecimal avgLoss) {
        BigDecimal lossRate = BigDecimal.ONE.subtract(winRate);
        return winRate.multiply(avgWin)
                .subtract(lossRate.multiply(avgLoss))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * When there are no losses, the factor equals the total profit rather than an infinite value,
     * so all wins totalling 50 give 50.00000000. No wins and no losses give zero.
     */
    private BigDecimal profitFactor(BigDecimal grossProfit, BigDecimal grossLoss) {
        if (grossLoss.compareTo(BigDecimal.ZERO) == 0) {
            return grossProfit.compareTo(BigDecimal.ZERO) == 0
                    ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                    : grossProfit.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return grossProfit.divide(grossLoss, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The empty case returns zero, so no caller needs to guard an empty list before averaging.
     */
    private BigDecimal average(List<BigDecimal> values) {
        if (values == null || values.isEmpty()) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return sum(values).divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Rescales only the final total, so each addition keeps the full precision of its inputs.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return values.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A null or zero divisor gives zero, which is why ratios such as payoff or the break-even win
     * rate read 0 when their denominator is 0.
     */
    private BigDecimal divide(BigDecimal left, BigDecimal right) {
        if (right == null || right.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return left.divide(right, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal money(BigDecimal value) {
        return value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * All ten numeric fields share one scale-8 zero, so an empty breakdown prints with the same
     * precision as a populated one.
     */
    private ExpectancyBreakdown emptyBreakdown() {
        BigDecimal zero = BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        return new ExpectancyBreakdown(0, zero, zero, zero, zero, zero, zero, zero, zero, zero);
    }
}
