/*
 * Derives per-scenario agent configurations for replay backtests from a base AgentConfig and
 * reports the resulting settings as a flat map. scenarioConfig builds the config on one of two
 * paths: layering scenario switches onto the base, or rewriting the fee, protection, edge and AI
 * observer fields outright. In both paths applyStarterOverride and applyStrategyProfile then
 * adjust sizing, interval, stop bounds and partial closes, and because builder calls overwrite
 * each other, later steps win. Scenario kinds are recognised only by scenario name, through exact
 * matches and prefixes, so the same predicates drive both the built config and the
 * effective-config report. Other helpers filter market contexts against scenario requirements,
 * replace stop-loss and take-profit with an adaptive protection plan, and pick a side for cost
 * coverage samples.
 */
package com.quameno.smarttrade.validation;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.CandidateSelectionConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
import com.quameno.smarttrade.config.StrategyProfile;
import com.quameno.smarttrade.config.StrategyProfileSettings;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.protection.AdaptiveProtectionPolicy;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declares no instance fields, so the results shown here depend only on the arguments and the two
 * constants below.
 */
public class ReplayBacktestRunner {

    /**
     * Reported by scenarioEffectiveConfig only when isOneMinuteInterval is true; otherwise the
     * report shows N/A. BigDecimal with toPlainString prints the values exactly as written, "280"
     * and "2.00".
     */
    private static final BigDecimal ONE_MINUTE_MIN_NET_CAPTURE_POINTS = new BigDecimal("280");
    private static final BigDecimal ONE_MINUTE_MIN_COST_COVERAGE = new BigDecimal("2.00");

    private AgentConfig scenarioConfig(AgentConfig baseConfig, PaperTestScenario scenario) {
        // Preserve path: start from the base config and only switch features on. A scenario flag
        // that is false leaves the base value alone, so adaptiveProtectionEnabled false does not
        // turn off protection already enabled in the base.
        if (scenario.preserveBaseStrategy()) {
            AgentConfig.AgentConfigBuilder builder = baseConfig.toBuilder();

            // A null mode keeps the base fee-aware settings; otherwise the filter counts as
            // enabled only for ENFORCE.
            if (scenario.feeAwareFilterMode() != null) {
                builder.feeAwareFilterMode(scenario.feeAwareFilterMode())
                        .feeAwareFilterEnabled(scenario.feeAwareFilterMode() == FeeAwareFilterMode.ENFORCE);
            }

            if (scenario.adaptiveProtectionEnabled()) {
                builder.adaptiveProtectionEnabled(true);
            }

            if (scenario.expansionEdgeEnabled()) {
                builder.expansionEdgeEnabled(true)
                        .expansionEdgeShortEnabled(scenario.expansionEdgeShortEnabled());
            }

            // Runs before applyStrategyProfile, so a SCALP_5M profile later forces scale-in off
            // even when the starter fraction turned it on.
            applyStarterOverride(builder, scenario);

            if (scenario.executionModeOverride() != null) {
                builder.executionMode(scenario.executionModeOverride());
            }

            // Unlike the non-preserve path, this keeps the base candidate-selection thresholds and
            // only forces enabled and simulation-only.
            if (isCandidateSelectionScenario(scenario)) {
                builder.candidateSelection(baseConfig.candidateSelection().toBuilder()
                        .enabled(true)
                        .simulationOnly(true)
                        .build());
            }

            applyStrategyProfile(builder, scenario);
            // Shadow-only scenarios run in simulation with scale-in, AI observer and relaxed AI policy forced off.
            if (isFastExpansionRetestScenario(scenario) || isMarketRegimeShadowAuditScenario(scenario)
                    || isDelayedExpansionRetestScenario(scenario) || isCostStructureComparisonScenario(scenario)) {
                builder.simulationMode(true)
                        .executionSimulationMode(true)
                        .positionScaleInEnabled(false)
                        .aiMarketDossierObserverEnabled(false)
                        .aiObserverBeforeTechnicalRejectEnabled(false)
                        .aiObserverLiveEnabled(false)
                        .aiObserverAllowOverrideTechnicalNone(false)
                        .aiObserverAllowOverrideTechnicalNoneInSimulation(false)
                        .aiRelaxedPolicyEnabled(false)
                        .aiRelaxedPolicyAllowInLiveSpotMargin(false)
                        .aiRelaxedPolicyAllowBuy(false)
                        .aiRelaxedPolicyAllowSell(false)
                        .aiRelaxedPolicySellAllowInLiveSpotMargin(false);
            }

            return builder.build();
        }
        // Non-preserve path: scenario fields overwrite the base outright. simulationMode is true
        // if either the structural gate is on or the base was already simulating, so a structural
        // gate can never leave the run live.
        AgentConfig.AgentConfigBuilder builder = baseConfig.toBuilder()
                .simulationMode(scenario.structuralGateEnabled() || baseConfig.isSimulationMode())
                .structuralGateEnabled(scenario.structuralGateEnabled())
                .feeAwareFilterEnabled(scenario.feeAwareFilterMode() == FeeAwareFilterMode.ENFORCE)
                .feeAwareFilterMode(scenario.feeAwareFilterMode())
                .adaptiveProtectionEnabled(scenario.adaptiveProtectionEnabled())
                .expansionEdgeEnabled(scenario.expansionEdgeEnabled())
                .expansionEdgeShortEnabled(scenario.expansionEdgeShortEnabled())
                .aiMarketDossierObserverEnabled(scenario.aiObserverPassive())
                .aiObserverBeforeTechnicalRejectEnabled(scenario.aiObserverPassive())
                .aiObserverLiveEnabled(false)
                .aiObserverOnlyWhenNearSetup(true)
                .aiObserverAllowOverrideTechnicalNone(false)
                .aiObserverAllowOverrideTechnicalNoneInSimulation(true)
                .expansionEdgeMinRewardRisk(2.0);

        // Starts from CandidateSelectionConfig defaults rather than the base, so base
        // candidate-selection tuning does not carry into these scenarios.
        if (isCandidateSelectionScenario(scenario)) {
            builder.candidateSelection(CandidateSelectionConfig.defaults().toBuilder()
                    .enabled(true)
                    .simulationOnly(true)
                    .build());
        }

        applyStarterOverride(builder, scenario);

        // Math.min only ever lowers thresholds. For example, a base aiMinConfidence of 0.70
        // becomes 0.55, while a base of 0.50 stays 0.50. aiMinRiskReward set here is later
        // replaced if a strategy profile applies.
        if (scenario.relaxedFilters()) {
            builder.weakSignalEnabled(true)
                    .strongVolumeMultiplier(Math.min(baseConfig.getStrongVolumeMultiplier(), 1.10))
                    .aiMinConfidence(Math.min(baseConfig.getAiMinConfidence(), 0.55))
                    .aiMinRiskReward(Math.min(baseConfig.getAiMinRiskReward(), 1.5))
                    .executionMode(ExecutionMode.AGGRESSIVE);
        }

        // Applied after relaxedFilters so an explicit override beats the AGGRESSIVE mode that
        // relaxedFilters sets.
        if (scenario.executionModeOverride() != null) {
            builder.executionMode(scenario.executionModeOverride());
        }

        // Called last, so profile settings override the fee-aware mode, aiMinRiskReward and
        // scale-in choices made above.
        applyStrategyProfile(builder, scenario);
        return builder.build();
    }

    /**
     * Package-private entry point that lets tests reach the private scenarioConfig with identical
     * behaviour.
     */
    AgentConfig scenarioConfigForTesting(AgentConfig baseConfig, PaperTestScenario scenario) {
        return scenarioConfig(baseConfig, scenario);
    }

    /**
     * Does nothing when the scenario name maps to no profile. Otherwise it forces fee-aware
     * ENFORCE and turns the profile gate on, whatever the scenario asked for.
     */
    private void applyStrategyProfile(AgentConfig.AgentConfigBuilder builder, PaperTestScenario scenario) {
        StrategyProfile profile = profileForScenario(scenario);
        if (profile == null) {
            return;
        }
        StrategyProfileSettings s = StrategyProfileSettings.forProfile(profile);
        // The minimum stop is 65% of the profile's maximum stop; for example, a maxStopPct of 0.80
        // gives a minimum of 0.52. The same cost-coverage value feeds both the coverage ratio and
        // the expected-move multiplier.
        builder
                .strategyProfile(profile)
                .strategyProfileGateEnabled(true)
                .minCostCoverageRatio(s.getMinCostCoverage().doubleValue())
                .minExpectedMoveCostMultiplier(s.getMinCostCoverage().doubleValue())
                .minStopDistancePct(s.getMaxStopPct().multiply(new BigDecimal("0.65")).doubleValue())
                .maxStopDistancePct(s.getMaxStopPct().doubleValue())
                .feeAwareFilterEnabled(true)
                .feeAwareFilterMode(FeeAwareFilterMode.ENFORCE);

        // The 5-minute profile disables scale-in and all partial closes, so positions exit in one
        // piece.
        if (profile == StrategyProfile.SCALP_5M) {
            builder.bybitInterval("5");
            builder.positionScaleInEnabled(false)
                    .maxSafePartialCloses(0)
                    .maxNormalPartialCloses(0)
                    .maxAggressivePartialCloses(0);
            // Fast expansion retest, market regime audit and delayed expansion retest keep the base risk/reward minimum.
            if (!isFastExpansionRetestScenario(scenario) && !isMarketRegimeShadowAuditScenario(scenario)
                    && !isDelayedExpansionRetestScenario(scenario)) {
                builder.aiMinRiskReward(0.80);
            }
        } else if (profile == StrategyProfile.DAYTRADE_1H) {
            builder.bybitInterval("60").aiMinRiskReward(1.20).positionScaleInEnabled(true).maxSafePartialCloses(1).maxNormalPartialCloses(1);
        } else if (profile == StrategyProfile.SWING_4H) {
            builder.bybitInterval("240").aiMinRiskReward(1.50).positionScaleInEnabled(false).maxSafePartialCloses(1).maxNormalPartialCloses(1);
        }
    }

    /**
     * Returns null for a null scenario or name, which makes applyStrategyProfile a no-op. Prefix
     * checks run before exact names, so any name beginning with scalp_5m_expansion or daytrade_1h
     * is caught there. profile_daytrade_1h only reaches the switch because it does not start with
     * daytrade_1h.
     */
    private StrategyProfile profileForScenario(PaperTestScenario scenario) {
        if (scenario == null || scenario.name() == null) return null;
        if (scenario.name().startsWith("scalp_5m_expansion")) return StrategyProfile.SCALP_5M;
        if (scenario.name().startsWith("daytrade_1h")) return StrategyProfile.DAYTRADE_1H;
        if ("structural_scalp_5m_replay".equals(scenario.name())
                || "structural_scalp_pre_confirmation_retest_probe_replay".equals(scenario.name())
                || "structural_scalp_fast_expansion_retest_investigation_replay".equals(scenario.name())
                || "structural_scalp_market_regime_shadow_audit_replay".equals(scenario.name())
            || "structural_scalp_delayed_expansion_retest_shadow_replay".equals(scenario.name())) return StrategyProfile.SCALP_5M;
        return switch (scenario.name()) {
            case "profile_scalp_5m" -> StrategyProfile.SCALP_5M;
            case "profile_daytrade_1h" -> StrategyProfile.DAYTRADE_1H;
            case "profile_swing_4h_lab" -> StrategyProfile.SWING_4H;
            default -> null;
        };
    }

    /**
     * Matches the candidate_selection prefix plus six named sell VWAP guard scenarios. Only five
     * of those six are later treated as barring runtime position creation.
     */
    private boolean isCandidateSelectionScenario(PaperTestScenario scenario) {
        return scenario != null
                && scenario.name() != null
                && (scenario.name().startsWith("candidate_selection")
                || "sell_5m_vwap_distance_guard_out_of_sample_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_forward_paper_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_exit_cost_reduction_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_hold_winners_robustness_shadow".equals(scenario.name())
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name())
                || "sell_5m_vwap_guard_paper_runtime_shadow".equals(scenario.name()));
    }

    /**
     * Scenarios that get exit diagnostics and exit-policy shadow variants in the report: candidate
     * selection plus those matched by isStructuralScalpScenario.
     */
    private boolean exitDiagnosticsScenario(PaperTestScenario scenario) {
        return isCandidateSelectionScenario(scenario) || isStructuralScalpScenario(scenario);
    }

    /**
     * Map.copyOf returns an unmodifiable map and rejects null values, which is why each entry
     * substitutes a placeholder such as UNKNOWN, ANY, N/A, 0 or false when config or scenario is
     * null.
     */
    private Map<String, Object> scenarioEffectiveConfig(AgentConfig config, PaperTestScenario scenario) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("scenario", scenario == null ? "unknown" : scenario.name());
        result.put("strategyProfile", config == null ? "UNKNOWN" : config.getStrategyProfile());
        result.put("strategyProfileGateEnabled", config != null && config.isStrategyProfileGateEnabled());
        result.put("bybitInterval", config == null ? "UNKNOWN" : config.getBybitInterval());
        result.put("economicCalibrationProfile", economicCalibrationProfile(config, scenario));
        // True only for SPOT_MARGIN trading with short expansion-edge live trading off; a null
        // config reports false.
        result.put("sellReplayPromotionRequired", config != null
                && config.getTradingMode() == TradingMode.SPOT_MARGIN
                && !config.isExpansionEdgeShortLiveEnabled());
        result.put("oneMinuteMinCostCoverageFloor", isOneMinuteInterval(config) ? ONE_MINUTE_MIN_COST_COVERAGE.toPlainString() : "N/A");
        result.put("oneMinuteMinNetCapturePoints", isOneMinuteInterval(config) ? ONE_MINUTE_MIN_NET_CAPTURE_POINTS.toPlainString() : "N/A");
        result.put("minCostCoverageRatio", config == null ? 0.0 : config.getMinCostCoverageRatio());
        result.put("minExpectedMoveCostMultiplier", config == null ? 0.0 : config.getMinExpectedMoveCostMultiplier());
        result.put("maxStopDistancePct", config == null ? 0.0 : config.getMaxStopDistancePct());
        result.put("executionMode", config == null ? "UNKNOWN" : config.getExecutionMode());
        result.put("simulationMode", config != null && config.isSimulationMode());
        result.put("executionSimulationMode", config != null && config.isExecutionSimulationMode());
        result.put("feeAwareMode", config == null ? "UNKNOWN" : config.getFeeAwareFilterMode());
        result.put("feeAwareFilterEnabled", config != null && config.isFeeAwareFilterEnabled());
        result.put("positionScaleInEnabled", config != null && config.isPositionScaleInEnabled());
        result.put("aiObserverLiveEnabled", config != null && config.isAiObserverLiveEnabled());
        result.put("aiRelaxedPolicyEnabled", config != null && config.isAiRelaxedPolicyEnabled());
        result.put("candidateSelectionEnabled", config != null && config.candidateSelection().isEnabled());
        // Unlike the neighbouring flags, this reports true when config is null.
        result.put("candidateSelectionSimulationOnly", config == null || config.candidateSelection().isSimulationOnly());
        result.put("candidateSelectionMinQualityScore", config == null ? 0 : config.candidateSelection().getMinQualityScore());
        result.put("candidateSelectionRequireCostCoverage", config != null && config.candidateSelection().isRequireCostCoverageForPromotion());
        result.put("candidateSelectionPreferBuyOverSellInSpotMargin", config != null && config.candidateSelection().isPreferBuyOverSellInSpotMargin());
        result.put("expansionEdgeEnabled", config != null && config.isExpansionEdgeEnabled());
        result.put("expansionEdgeShortEnabled", config != null && config.isExpansionEdgeShortEnabled());
        result.put("sideFilter", scenario == null || scenario.sideFilter() == null ? "ANY" : scenario.sideFilter());
        result.put("requiredMarketRegime", scenario == null || scenario.requiredMarketRegime() == null ? "ANY" : scenario.requiredMarketRegime());
        result.put("requiredEntryWindowState", scenario == null || scenario.requiredEntryWindowState() == null ? "ANY" : scenario.requiredEntryWindowState());
        result.put("blockUnknownRegime", scenario != null && scenario.blockUnknownRegime());
        // True for any of the structural scalp lab kinds; the same set of predicates makes
        // economicCalibrationProfile return STRUCTURAL_SCALP.
        result.put("structuralScalpLabOnly", isStructuralScalpScenario(scenario) || isPreConfirmationRetestProbeScenario(scenario) || isMarketModelInvestigationScenario(scenario) || isFastExpansionRetestScenario(scenario) || isMarketRegimeShadowAuditScenario(scenario) || isDelayedExpansionRetestScenario(scenario) || isCostStructureComparisonScenario(scenario));
        result.put("preConfirmationRetestProbeShadowOnly", isPreConfirmationRetestProbeScenario(scenario));
        result.put("marketModelInvestigationShadowOnly", isMarketModelInvestigationScenario(scenario));
        result.put("fastExpansionRetestShadowOnly", isFastExpansionRetestScenario(scenario));
        result.put("marketRegimeClassifierShadowAuditOnly", isMarketRegimeShadowAuditScenario(scenario));
        result.put("delayedExpansionRetestShadowOnly", isDelayedExpansionRetestScenario(scenario));
        result.put("costStructureComparisonShadowOnly", isCostStructureComparisonScenario(scenario));
        // False for the four shadow kinds that scenarioConfig forces into simulation and for five
        // of the sell VWAP guard names. Every other scenario, including
        // sell_5m_vwap_distance_guard_out_of_sample_shadow, reports true.
        result.put("runtimePositionCreationAllowed", !isFastExpansionRetestScenario(scenario) && !isMarketRegimeShadowAuditScenario(scenario) && !isDelayedExpansionRetestScenario(scenario) && !isCostStructureComparisonScenario(scenario)
                && !isSellVwapGuardForwardPaperScenario(scenario) && !isSellVwapGuardExitCostReductionScenario(scenario)
                && !isSellVwapGuardHoldWinnersRobustnessScenario(scenario) && !isSellVwapGuardPromotionReadinessScenario(scenario)
                && !isSellVwapGuardPaperRuntimeShadowScenario(scenario));
        result.put("exitCostDiagnosticsLabOnly", exitDiagnosticsScenario(scenario));
        // Lists every ExitPolicyVariant name for diagnostic scenarios and an empty list otherwise,
        // so the value is never null.
        result.put("exitPolicyShadowVariants", exitDiagnosticsScenario(scenario)
                ? Arrays.stream(ExitPolicyVariant.values()).map(Enum::name).toList()
                : List.of());
        result.put("economicRecoveryScaledEntryLabOnly", isCandidateSelectionScenario(scenario));
        result.put("economicRecoveryScaledEntryShadowVariants", isCandidateSelectionScenario(scenario)
                ? Arrays.stream(EconomicRecoveryScaledEntryVariant.values()).map(Enum::name).toList()
                : List.of());
        result.put("sell5mVwapGuardForwardPaperShadowOnly", isSellVwapGuardForwardPaperScenario(scenario));
        result.put("sell5mVwapGuardExitCostReductionShadowOnly", isSellVwapGuardExitCostReductionScenario(scenario));
        result.put("sell5mVwapGuardHoldWinnersRobustnessShadowOnly", isSellVwapGuardHoldWinnersRobustnessScenario(scenario));
        result.put("sell5mVwapGuardPromotionReadinessLabOnly", isSellVwapGuardPromotionReadinessScenario(scenario));
        result.put("sell5mVwapGuardPaperRuntimeShadowOnly", isSellVwapGuardPaperRuntimeShadowScenario(scenario));
        // Constant false whatever the config or scenario.
        result.put("sell5mLivePromotionAllowed", false);
        return Map.copyOf(result);
    }

    private boolean isSellVwapGuardForwardPaperScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_forward_paper_shadow".equals(scenario.name());
    }

    private boolean isSellVwapGuardExitCostReductionScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_exit_cost_reduction_shadow".equals(scenario.name());
    }

    private boolean isSellVwapGuardHoldWinnersRobustnessScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_hold_winners_robustness_shadow".equals(scenario.name());
    }

    private boolean isSellVwapGuardPromotionReadinessScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name());
    }

    private boolean isSellVwapGuardPaperRuntimeShadowScenario(PaperTestScenario scenario) {
        return scenario != null && "sell_5m_vwap_guard_paper_runtime_shadow".equals(scenario.name());
    }

    /**
     * Order matters: hybrid sizing is checked before the structural kinds, and the interval
     * fallback is used only when neither applies. The interval is compared without trimming, and
     * only "5" or "5m" (any case) gives 5M. Anything else, including a missing interval or "60",
     * gives 1M. A SELL side filter yields, for example, SELL_5M; every other side, including a
     * null scenario, yields the BUY_ prefix.
     */
    private String economicCalibrationProfile(AgentConfig config, PaperTestScenario scenario) {
        if (scenario != null && scenario.name() != null) {
            if (isHybridSizingScenario(scenario)) {
                return "HYBRID";
            }
            if (isStructuralScalpScenario(scenario) || isPreConfirmationRetestProbeScenario(scenario) || isMarketModelInvestigationScenario(scenario) || isFastExpansionRetestScenario(scenario) || isMarketRegimeShadowAuditScenario(scenario) || isDelayedExpansionRetestScenario(scenario) || isCostStructureComparisonScenario(scenario)) {
                return "STRUCTURAL_SCALP";
            }
        }
        String interval = config == null || config.getBybitInterval() == null ? "1" : config.getBybitInterval();
        String suffix = "5".equals(interval) || "5m".equalsIgnoreCase(interval) ? "5M" : "1M";
        SignalType side = scenario == null ? null : scenario.sideFilter();
        if (side == SignalType.SELL) {
            return "SELL_" + suffix;
        }
        return "BUY_" + suffix;
    }

    /**
     * Trims and lowercases before comparing, so " 1M " counts as one minute; a null config or
     * interval is treated as "1".
     */
    private boolean isOneMinuteInterval(AgentConfig config) {
        String interval = config == null || config.getBybitInterval() == null ? "1" : config.getBybitInterval().trim().toLowerCase(Locale.ROOT);
        return "1".equals(interval) || "1m".equals(interval) || "1min".equals(interval);
    }

    /**
     * No-op when there is no override. A fraction of 1 or more turns scale-in off, meaning the
     * full position at once. Smaller fractions enable scale-in with the initial share clamped to
     * the range 0.01 to 0.50. For example, 0.75 becomes 0.50, and 0 or any negative value becomes
     * 0.01.
     */
    private void applyStarterOverride(AgentConfig.AgentConfigBuilder builder, PaperTestScenario scenario) {
        if (scenario.starterFractionOverride() == null) {
            return;
        }

        double fraction = scenario.starterFractionOverride().doubleValue();
        if (scenario.starterFractionOverride().compareTo(BigDecimal.ONE) >= 0) {
            builder.positionScaleInEnabled(false);
        } else {
            builder.positionScaleInEnabled(true)
                    .positionScaleInInitialPct(Math.max(0.01, Math.min(0.50, fraction)));
        }
    }

    /**
     * Returns the first failing filter as a reason string, or null when the context passes or
     * either argument is null. Checks run in order: regime, entry window, unknown regime. A
     * scenario that requires UNKNOWN and also blocks unknown regimes passes the first check and is
     * then rejected by the third.
     */
    private String scenarioContextRejection(PaperTestScenario scenario, MarketContext context) {
        if (scenario == null || context == null) {
            return null;
        }
        if (scenario.requiredMarketRegime() != null && context.getMarketRegime() != scenario.requiredMarketRegime()) {
            return "SCENARIO_FILTER_MARKET_REGIME required=" + scenario.requiredMarketRegime() + " actual=" + context.getMarketRegime();
        }
        if (scenario.requiredEntryWindowState() != null && context.getEntryWindowState() != scenario.requiredEntryWindowState()) {
            return "SCENARIO_FILTER_ENTRY_WINDOW required=" + scenario.requiredEntryWindowState() + " actual=" + context.getEntryWindowState();
        }
        if (scenario.blockUnknownRegime() && context.getMarketRegime() == MarketRegime.UNKNOWN) {
            return "SCENARIO_FILTER_BLOCK_UNKNOWN_REGIME";
        }
        return null;
    }

    /**
     * Returns the given decision object unchanged when config is null or adaptive protection is
     * off. Otherwise it returns a copy whose stop-loss and take-profit are replaced by the policy
     * plan's levels, with the plan reason appended.
     */
    private RiskDecision applyAdaptiveProtection(AgentConfig config,
                                                 AdaptiveProtectionPolicy adaptiveProtectionPolicy,
                                                 Signal signal,
                                                 MarketContext marketContext,
                                                 RiskDecision riskDecision,
                                                 List<MarketData> recentCandles,
                                                 BigDecimal fallbackEntryPrice) {
        if (config == null || !config.isAdaptiveProtectionEnabled()) {
            return riskDecision;
        }

        // The decision's own entry price is used only when value(...) of it is above zero;
        // otherwise fallbackEntryPrice is passed to the policy.
        BigDecimal entryPrice = value(riskDecision.getEntryPrice()).compareTo(BigDecimal.ZERO) > 0
                ? riskDecision.getEntryPrice()
                : fallbackEntryPrice;
        AdaptiveProtectionPolicy.AdaptiveProtectionPlan plan = adaptiveProtectionPolicy.calculate(
                config.getSymbol(),
                config.getBybitInterval(),
                signal.getSignalType(),
                entryPrice,
                recentCandles,
                marketContext,
                config
        );

        return riskDecision.toBuilder()
                .adjustedStopLoss(plan.levels().getStopLoss())
                .adjustedTakeProfit(plan.levels().getTakeProfit())
                .reason(appendReason(riskDecision.getReason(), plan.reason()))
                .build();
    }

    /**
     * Joins with "; ", so "A" and "B" give "A; B". If current is null or blank, addition is
     * returned as is, even when it is itself null.
     */
    private String appendReason(String current, String addition) {
        if (current == null || current.isBlank()) {
            return addition;
        }
        if (addition == null || addition.isBlank()) {
            return current;
        }
        return current + "; " + addition;
    }

    /**
     * Infers the side from the context's entry scores and delegates to the overload that takes a
     * side. A tie goes to BUY, and a null context yields NONE.
     */
    private CostCoverageSample costCoverageSample(String scenario,
                                                  MarketContext context,
                                                  boolean rejectedByCost,
                                                  String rejectionReason) {
        SignalType side = SignalType.NONE;
        if (context != null) {
            side = context.getBuyEntryScore() >= context.getSellEntryScore() ? SignalType.BUY : SignalType.SELL;
        }
        return costCoverageSample(scenario, side, context, rejectedByCost, rejectionReason);
    }

}
