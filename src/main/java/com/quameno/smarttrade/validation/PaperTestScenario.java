/*
 * Builds named, immutable bundles of switches and numeric overrides for paper-test runs, plus
 * battery methods that gather those bundles into fixed, ordered lists. Every variant ends up in
 * the 21-component canonical record constructor. It gets there either through the shorter
 * constructors, which fill the trailing components with null or false, or through the private
 * builders lab, executableScalp, executableScalpContinuation and executableDaytrade, which fix a
 * shared base and leave only a few components free. Two private copy methods rebuild an instance
 * with one or two components replaced, because record components cannot be reassigned. No state is
 * shared between calls, and every factory returns a new instance.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;

/**
 * The components fall into four groups: twelve run toggles ending with executionModeOverride, then
 * regime and entry-window gating, then a side filter with four BigDecimal overrides, and finally
 * preserveBaseStrategy. No compact constructor checks anything, so every reference component may
 * be null and any BigDecimal value is accepted. Record equals compares all components, and
 * BigDecimal.equals is scale-sensitive, so two instances holding "1.0" and "1" in the same slot
 * are unequal even though the numbers match.
 */
public record PaperTestScenario(
        String name,
        boolean relaxedFilters,
        boolean useSizingDustFix,
        boolean structuralGateEnabled,
        FeeAwareFilterMode feeAwareFilterMode,
        boolean adaptiveProtectionEnabled,
        boolean expansionEdgeEnabled,
        boolean expansionEdgeShortEnabled,
        boolean aiObserverPassive,
        String entryTimingMode,
        boolean aiShadowToSimulatedTrades,
        ExecutionMode executionModeOverride,

        MarketRegime requiredMarketRegime,
        EntryWindowState requiredEntryWindowState,
        boolean blockUnknownRegime,

        SignalType sideFilter,
        BigDecimal starterFractionOverride,
        BigDecimal trailingAtrMultiplier,
        BigDecimal partialTakeProfitRr,
        BigDecimal breakevenCostMultiple,

        boolean preserveBaseStrategy
) {

    /**
     * Goes through the 12-argument constructor, which in turn calls the canonical one. The result
     * has the structural gate off, feeAwareFilterMode OFF, every other toggle false,
     * entryTimingMode and executionModeOverride null, all gating and override components null or
     * false, and preserveBaseStrategy false.
     */
    public PaperTestScenario(String name, boolean relaxedFilters, boolean useSizingDustFix) {
        this(name, relaxedFilters, useSizingDustFix, false, FeeAwareFilterMode.OFF, false, false, false, false, null, false, null);
    }

    /**
     * Sets aiObserverPassive and aiShadowToSimulatedTrades to false and entryTimingMode and
     * executionModeOverride to null. Because it delegates to the 12-argument constructor, the
     * trailing gating components and preserveBaseStrategy receive that constructor's defaults as
     * well.
     */
    public PaperTestScenario(String name,
                             boolean relaxedFilters,
                             boolean useSizingDustFix,
                             boolean structuralGateEnabled,
                             FeeAwareFilterMode feeAwareFilterMode,
                             boolean adaptiveProtectionEnabled,
                             boolean expansionEdgeEnabled,
                             boolean expansionEdgeShortEnabled) {
        this(
                name,
                relaxedFilters,
                useSizingDustFix,
                structuralGateEnabled,
                feeAwareFilterMode,
                adaptiveProtectionEnabled,
                expansionEdgeEnabled,
                expansionEdgeShortEnabled,
                false,
                null,
                false,
                null
        );
    }

    /**
     * Fills the last nine canonical components: required regime and entry window null,
     * blockUnknownRegime false, side filter and the four BigDecimal overrides null, and
     * preserveBaseStrategy false. Any scenario built through this constructor therefore has
     * preserveBaseStrategy false. Getting true requires calling the canonical constructor directly
     * or going through lab, executableScalp or executableScalpContinuation.
     */
    public PaperTestScenario(String name,
                             boolean relaxedFilters,
                             boolean useSizingDustFix,
                             boolean structuralGateEnabled,
                             FeeAwareFilterMode feeAwareFilterMode,
                             boolean adaptiveProtectionEnabled,
                             boolean expansionEdgeEnabled,
                             boolean expansionEdgeShortEnabled,
                             boolean aiObserverPassive,
                             String entryTimingMode,
                             boolean aiShadowToSimulatedTrades,
                             ExecutionMode executionModeOverride) {
        this(
                name,
                relaxedFilters,
                useSizingDustFix,
                structuralGateEnabled,
                feeAwareFilterMode,
                adaptiveProtectionEnabled,
                expansionEdgeEnabled,
                expansionEdgeShortEnabled,
                aiObserverPassive,
                entryTimingMode,
                aiShadowToSimulatedTrades,
                executionModeOverride,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                false
        );
    }

    /**
     * Takes every default from the 3-argument constructor, including dust fix off,
     * feeAwareFilterMode OFF and preserveBaseStrategy false.
     */
    public static PaperTestScenario baseline() {
        return new PaperTestScenario("baseline_current", false, false);
    }

    /**
     * Carries the same name string as baseline(), but its components differ in three places:
     * useSizingDustFix is true, feeAwareFilterMode is null rather than OFF, and
     * preserveBaseStrategy is true. Record equality tells the two apart even though their names
     * match.
     */
    public static PaperTestScenario currentStrategyBaseline() {
        return new PaperTestScenario(
                "baseline_current",
                false,
                true,
                false,
                null,
                false,
                false,
                false,
                false,
                null,
                false,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Matches sizingDustFix() except for its name and the SAFE execution override.
     * preserveBaseStrategy stays false because the 12-argument path sets it.
     */
    public static PaperTestScenario safeBaselineCurrent() {
        return new PaperTestScenario(
                "safe_baseline_current",
                false,
                true,
                false,
                FeeAwareFilterMode.OFF,
                false,
                false,
                false,
                false,
                null,
                false,
                ExecutionMode.SAFE
        );
    }

    /**
     * Together with baseline(), this and the next two factories cover every combination of the two
     * leading flags: (false,false), (true,false), (false,true) and (true,true).
     */
    public static PaperTestScenario relaxedFiltersScenario() {
        return new PaperTestScenario("baseline_plus_relaxed_filters", true, false);
    }

    public static PaperTestScenario sizingDustFix() {
        return new PaperTestScenario("baseline_plus_sizing_dust_fix", false, true);
    }

    public static PaperTestScenario relaxedAndSizingDustFix() {
        return new PaperTestScenario("baseline_plus_relaxed_filters_and_sizing_dust_fix", true, true);
    }

    /**
     * Passes false for structuralGateEnabled, so its components are the 8-argument defaults with
     * only the dust fix on. structuralGateActive() differs from it only in flipping that flag to
     * true.
     */
    public static PaperTestScenario structuralGateObservation() {
        return new PaperTestScenario(
                "structural_gate_observe",
                false,
                true,
                false,
                FeeAwareFilterMode.OFF,
                false,
                false,
                false
        );
    }

    /**
     * Begins a progression that keeps the gate on and the dust fix on: fee mode OFF here, then
     * OBSERVE_ONLY and ENFORCE in the next two factories, then those two fee modes again with
     * adaptive protection on.
     */
    public static PaperTestScenario structuralGateActive() {
        return new PaperTestScenario(
                "structural_gate_active",
                false,
                true,
                true,
                FeeAwareFilterMode.OFF,
                false,
                false,
                false
        );
    }

    public static PaperTestScenario structuralGateWithCostObserve() {
        return new PaperTestScenario(
                "structural_gate_active_cost_observe",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                false,
                false
        );
    }

    public static PaperTestScenario structuralGateWithCostEnforce() {
        return new PaperTestScenario(
                "structural_gate_active_cost_enforce",
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                false,
                false,
                false
        );
    }

    /**
     * Same as structuralGateWithCostObserve() but with adaptiveProtectionEnabled set to true.
     */
    public static PaperTestScenario structuralGateCostObserveAndAdaptiveProtection() {
        return new PaperTestScenario(
                "structural_gate_active_cost_observe_adaptive_protection",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                true,
                false,
                false
        );
    }

    /**
     * Same as structuralGateWithCostEnforce() but with adaptiveProtectionEnabled set to true.
     */
    public static PaperTestScenario structuralGateCostEnforceAndAdaptiveProtection() {
        return new PaperTestScenario(
                "structural_gate_active_cost_enforce_adaptive_protection",
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                true,
                false,
                false
        );
    }

    /**
     * Enables expansion edge while leaving expansionEdgeShortEnabled false, and keeps the gate on
     * with fee mode OBSERVE_ONLY. Regime and side filter are left null.
     */
    public static PaperTestScenario expansionEdgeLongOnly() {
        return new PaperTestScenario(
                "expansion_edge_long_only",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                true,
                false
        );
    }

    /**
     * lab has no parameters for the two expansion-edge flags and always sets them to false. The
     * withExpansionEdge call afterwards is therefore what turns edge on here. It comes on top of
     * the EXPANDING regime requirement, the BUY side filter and preserveBaseStrategy true from
     * lab.
     */
    public static PaperTestScenario expansionEdgeBuyOnly() {
        return lab(
                "expansion_edge_buy_only",
                MarketRegime.EXPANDING,
                null,
                false,
                SignalType.BUY,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false
        ).withExpansionEdge(true, false);
    }

    /**
     * Mirrors expansionEdgeBuyOnly() with a SELL side filter, and also switches
     * expansionEdgeShortEnabled on.
     */
    public static PaperTestScenario expansionEdgeSellOnly() {
        return lab(
                "expansion_edge_sell_only",
                MarketRegime.EXPANDING,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false
        ).withExpansionEdge(true, true);
    }

    /**
     * Sets only the BUY side filter on top of the lab base. feeAwareFilterMode is null here, not
     * OFF.
     */
    public static PaperTestScenario emaRsiBuyOnly() {
        return lab(
                "ema_rsi_buy_only",
                null,
                null,
                false,
                SignalType.BUY,
                null,
                null,
                null,
                null,
                null,
                false
        );
    }

    /**
     * Same as emaRsiBuyOnly() but with a SELL side filter.
     */
    public static PaperTestScenario emaRsiSellOnly() {
        return lab(
                "ema_rsi_sell_only",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                null,
                false
        );
    }

    /**
     * Sets only OBSERVE_ONLY on the lab base, which gives it the same components as the
     * "fee_aware_observe" entry in strategyLabBattery apart from the name.
     */
    public static PaperTestScenario candidateSelectionShadow() {
        return lab(
                "candidate_selection_shadow",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false
        );
    }

    /**
     * Sets only ENFORCE on the lab base, with no side filter, which makes it match
     * "fee_aware_enforce" in strategyLabBattery apart from the name.
     */
    public static PaperTestScenario candidateSelectionTop1() {
        return lab(
                "candidate_selection_top1",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Its components equal those of candidateSelectionShadow(); the two differ only by name.
     */
    public static PaperTestScenario candidateSelectionTop1Shadow() {
        return lab(
                "candidate_selection_top1_shadow",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false
        );
    }

    /**
     * Its components equal those of candidateSelectionTop1(); only the name differs.
     */
    public static PaperTestScenario candidateSelectionTop1Simulated() {
        return lab(
                "candidate_selection_top1_simulated",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Its components also equal those of candidateSelectionTop1(); only the name differs.
     */
    public static PaperTestScenario candidateSelectionTop1CostEnforce() {
        return lab(
                "candidate_selection_top1_cost_enforce",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Combines ENFORCE with a BUY side filter on the lab base.
     */
    public static PaperTestScenario candidateSelectionTop1BuyOnly() {
        return lab(
                "candidate_selection_top1_buy_only",
                null,
                null,
                false,
                SignalType.BUY,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Its components match candidateSelectionTop1BuyOnly(); the two differ only by name.
     */
    public static PaperTestScenario candidateSelectionTop1FiveMinuteBuyOnly() {
        return lab(
                "candidate_selection_top1_5m_buy_only",
                null,
                null,
                false,
                SignalType.BUY,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Combines ENFORCE with a SELL side filter on the lab base.
     */
    public static PaperTestScenario candidateSelectionTop1FiveMinuteSellOnly() {
        return lab(
                "candidate_selection_top1_5m_sell_only",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * This factory and the five after it all build ENFORCE with a SELL side filter on the lab
     * base, giving components identical to candidateSelectionTop1FiveMinuteSellOnly(). Each is
     * told apart only by its name.
     */
    public static PaperTestScenario sell5mVwapDistanceGuardOutOfSampleShadow() {
        return lab(
                "sell_5m_vwap_distance_guard_out_of_sample_shadow",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    public static PaperTestScenario sell5mVwapGuardForwardPaperShadow() {
        return lab(
                "sell_5m_vwap_guard_forward_paper_shadow",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    public static PaperTestScenario sell5mVwapGuardExitCostReductionShadow() {
        return lab(
                "sell_5m_vwap_guard_exit_cost_reduction_shadow",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    public static PaperTestScenario sell5mVwapGuardHoldWinnersRobustnessShadow() {
        return lab(
                "sell_5m_vwap_guard_hold_winners_robustness_shadow",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    public static PaperTestScenario sell5mVwapGuardPromotionReadinessReport() {
        return lab(
                "sell_5m_vwap_guard_promotion_readiness_report",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Last of the SELL plus ENFORCE group that differs only by name.
     */
    public static PaperTestScenario sell5mVwapGuardPaperRuntimeShadow() {
        return lab(
                "sell_5m_vwap_guard_paper_runtime_shadow",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * lab always leaves executionModeOverride null, so the SAFE override is applied afterwards
     * through withExecutionMode. That call copies every other component unchanged.
     */
    public static PaperTestScenario candidateSelectionTop1SafeOnly() {
        return lab(
                "candidate_selection_top1_safe_only",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        ).withExecutionMode(ExecutionMode.SAFE);
    }

    /**
     * Its components equal those of candidateSelectionTop1SafeOnly(); only the name differs.
     */
    public static PaperTestScenario candidateSelectionTop1SafeCostEnforce() {
        return lab(
                "candidate_selection_top1_safe_cost_enforce",
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        ).withExecutionMode(ExecutionMode.SAFE);
    }

    /**
     * Its components equal those of candidateSelectionTop1BuyOnly(); only the name differs.
     */
    public static PaperTestScenario candidateSelectionBuyOnly() {
        return lab(
                "candidate_selection_buy_only",
                null,
                null,
                false,
                SignalType.BUY,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Its components equal those of candidateSelectionTop1FiveMinuteSellOnly(); only the name
     * differs.
     */
    public static PaperTestScenario candidateSelectionSellOnly() {
        return lab(
                "candidate_selection_sell_only",
                null,
                null,
                false,
                SignalType.SELL,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Its components equal those of candidateSelectionBuyOnly(); only the name differs.
     */
    public static PaperTestScenario candidateSelectionFiveMinuteBuyOnly() {
        return lab(
                "candidate_selection_5m_buy_only",
                null,
                null,
                false,
                SignalType.BUY,
                null,
                null,
                null,
                null,
                FeeAwareFilterMode.ENFORCE,
                false
        );
    }

    /**
     * Same as expansionEdgeLongOnly() with adaptive protection switched on.
     */
    public static PaperTestScenario expansionEdgeLongAdaptiveProtection() {
        return new PaperTestScenario(
                "expansion_edge_long_adaptive_protection",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                true,
                true,
                false
        );
    }

    /**
     * Goes one step further than expansionEdgeLongAdaptiveProtection() by also enabling
     * expansionEdgeShortEnabled.
     */
    public static PaperTestScenario expansionEdgeLongShortReplay() {
        return new PaperTestScenario(
                "expansion_edge_long_short_replay",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                true,
                true,
                true
        );
    }

    /**
     * Turns on aiObserverPassive with the structural gate off and fee mode OFF. Everything else
     * comes from the 12-argument defaults.
     */
    public static PaperTestScenario technicalGateCurrentAiObserverPassive() {
        return new PaperTestScenario(
                "technical_gate_current_ai_observer_passive",
                false,
                true,
                false,
                FeeAwareFilterMode.OFF,
                false,
                false,
                false,
                true,
                null,
                false,
                null
        );
    }

    /**
     * Same as technicalGateCurrentAiObserverPassive() except that the structural gate is on.
     */
    public static PaperTestScenario structuralGateAiObserverPassive() {
        return new PaperTestScenario(
                "structural_gate_ai_observer_passive",
                false,
                true,
                true,
                FeeAwareFilterMode.OFF,
                false,
                false,
                false,
                true,
                null,
                false,
                null
        );
    }

    /**
     * Enables both expansion-edge flags and aiObserverPassive, with the gate on and fee mode
     * OBSERVE_ONLY.
     */
    public static PaperTestScenario expansionCandidatesAiObserverPassive() {
        return new PaperTestScenario(
                "expansion_candidates_ai_observer_passive",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                true,
                true,
                true,
                null,
                false,
                null
        );
    }

    /**
     * Combines the passive observer with OBSERVE_ONLY fees while the structural gate stays off.
     */
    public static PaperTestScenario aiObserverShadowApprovalVsMfeMae() {
        return new PaperTestScenario(
                "ai_observer_shadow_approval_vs_mfe_mae",
                false,
                true,
                false,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                false,
                false,
                true,
                null,
                false,
                null
        );
    }

    /**
     * This factory and the next are the only ones that pass true for aiShadowToSimulatedTrades.
     * Both also enable adaptive protection and the SAFE execution override.
     */
    public static PaperTestScenario aiObserverShadowToSimulatedTrades() {
        return new PaperTestScenario(
                "ai_observer_shadow_to_simulated_trades",
                false,
                true,
                false,
                FeeAwareFilterMode.OBSERVE_ONLY,
                true,
                false,
                false,
                true,
                null,
                true,
                ExecutionMode.SAFE
        );
    }

    /**
     * Same as aiObserverShadowToSimulatedTrades() but with fee mode ENFORCE.
     */
    public static PaperTestScenario aiObserverShadowToSimulatedTradesCostEnforce() {
        return new PaperTestScenario(
                "ai_observer_shadow_to_simulated_trades_cost_enforce",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                true,
                false,
                false,
                true,
                null,
                true,
                ExecutionMode.SAFE
        );
    }

    /**
     * This factory and the next two pass identical components: every toggle on except the AI ones,
     * ENFORCE fees and SAFE mode. Only the name separates them.
     */
    public static PaperTestScenario profileScalp5m() {
        return new PaperTestScenario(
                "profile_scalp_5m",
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                true,
                true,
                true,
                false,
                null,
                false,
                ExecutionMode.SAFE
        );
    }

    public static PaperTestScenario profileDaytrade1h() {
        return new PaperTestScenario(
                "profile_daytrade_1h",
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                true,
                true,
                true,
                false,
                null,
                false,
                ExecutionMode.SAFE
        );
    }

    public static PaperTestScenario profileSwing4hLab() {
        return new PaperTestScenario(
                "profile_swing_4h_lab",
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                true,
                true,
                true,
                false,
                null,
                false,
                ExecutionMode.SAFE
        );
    }

    /**
     * Uses the one-argument executableScalp, which fixes the execution mode to SAFE.
     */
    public static PaperTestScenario scalp5mExpansionExecutableBuyOnly() {
        return executableScalp("scalp_5m_expansion_executable_buy_only");
    }

    /**
     * Appends the lowercased constant name to the base name, so ExecutionMode.SAFE produces
     * "scalp_5m_expansion_executable_buy_only_safe". The call to executionMode.name() comes before
     * any construction, so a null mode throws NullPointerException immediately. toLowerCase() uses
     * the default locale.
     */
    public static PaperTestScenario scalp5mExpansionExecutableBuyOnly(ExecutionMode executionMode) {
        return executableScalp("scalp_5m_expansion_executable_buy_only_" + executionMode.name().toLowerCase(), executionMode);
    }

    /**
     * Like the other no-argument scalp5m factories that follow, this one goes through
     * executableScalp(name). It yields SAFE mode and a BUY side filter with components equal to
     * scalp5mExpansionExecutableBuyOnly(); only the name differs.
     */
    public static PaperTestScenario scalp5mExpansionRr3() {
        return executableScalp("scalp_5m_expansion_rr_3");
    }

    public static PaperTestScenario scalp5mExpansionCost18() {
        return executableScalp("scalp_5m_expansion_cost_1_8");
    }

    public static PaperTestScenario scalp5mExpansionCost20() {
        return executableScalp("scalp_5m_expansion_cost_2_0");
    }

    public static PaperTestScenario scalp5mExpansionStop010() {
        return executableScalp("scalp_5m_expansion_stop_0_10");
    }

    public static PaperTestScenario scalp5mExpansionStop015() {
        return executableScalp("scalp_5m_expansion_stop_0_15");
    }

    public static PaperTestScenario scalp5mExpansionTake060() {
        return executableScalp("scalp_5m_expansion_take_0_60");
    }

    /**
     * Takes the execution mode as a parameter and otherwise matches the SAFE-only scalp5m
     * factories. The mode's lowercased name is appended as a suffix.
     */
    public static PaperTestScenario scalp5mExpansionTake040(ExecutionMode executionMode) {
        return executableScalp("scalp_5m_expansion_take_0_40_" + executionMode.name().toLowerCase(), executionMode);
    }

    public static PaperTestScenario scalp5mExpansionTake080() {
        return executableScalp("scalp_5m_expansion_take_0_80");
    }

    /**
     * This factory and the three after it share the executableScalp base with a caller-chosen
     * mode. Each differs only in the name prefix placed before the mode suffix.
     */
    public static PaperTestScenario scalp5mExpansionTake080Stop010(ExecutionMode executionMode) {
        return executableScalp("scalp_5m_expansion_take_0_80_stop_0_10_" + executionMode.name().toLowerCase(), executionMode);
    }

    public static PaperTestScenario scalp5mExpansionTake080Stop015Refined(ExecutionMode executionMode) {
        return executableScalp("scalp_5m_expansion_take_0_80_stop_0_15_refined_" + executionMode.name().toLowerCase(), executionMode);
    }

    public static PaperTestScenario scalp5mExpansionTake070Stop012Refined(ExecutionMode executionMode) {
        return executableScalp("scalp_5m_expansion_take_0_70_stop_0_12_refined_" + executionMode.name().toLowerCase(), executionMode);
    }

    public static PaperTestScenario scalp5mExpansionAtrMicroRangeRefined(ExecutionMode executionMode) {
        return executableScalp("scalp_5m_expansion_target_atr_stop_micro_range_refined_" + executionMode.name().toLowerCase(), executionMode);
    }

    /**
     * executableScalp always fixes the BUY side filter and a null entry timing. The continuation
     * builder is therefore needed here to set SELL together with the "FOLLOW_THROUGH_CONFIRMATION"
     * timing string.
     */
    public static PaperTestScenario scalp5mContinuationConfirmedShort(ExecutionMode executionMode) {
        return executableScalpContinuation(
                "scalp_5m_expansion_continuation_confirmed_short_take_0_80_stop_0_10_" + executionMode.name().toLowerCase(),
                executionMode,
                "FOLLOW_THROUGH_CONFIRMATION",
                SignalType.SELL
        );
    }

    /**
     * Its components equal those of scalp5mContinuationConfirmedShort for the same mode; only the
     * name differs.
     */
    public static PaperTestScenario scalp5mContinuationConfirmedShortTake070(ExecutionMode executionMode) {
        return executableScalpContinuation(
                "scalp_5m_expansion_continuation_confirmed_short_take_0_70_stop_0_10_" + executionMode.name().toLowerCase(),
                executionMode,
                "FOLLOW_THROUGH_CONFIRMATION",
                SignalType.SELL
        );
    }

    /**
     * Uses the "FIRST_PULLBACK_RECLAIM" timing with a SELL side filter. The next factory uses the
     * same timing for BUY.
     */
    public static PaperTestScenario scalp5mFirstPullbackReclaimShort(ExecutionMode executionMode) {
        return executableScalpContinuation(
                "scalp_5m_expansion_first_pullback_reclaim_short_take_0_80_stop_0_10_" + executionMode.name().toLowerCase(),
                executionMode,
                "FIRST_PULLBACK_RECLAIM",
                SignalType.SELL
        );
    }

    public static PaperTestScenario scalp5mFirstPullbackReclaimBuy(ExecutionMode executionMode) {
        return executableScalpContinuation(
                "scalp_5m_expansion_first_pullback_reclaim_buy_take_0_80_stop_0_10_" + executionMode.name().toLowerCase(),
                executionMode,
                "FIRST_PULLBACK_RECLAIM",
                SignalType.BUY
        );
    }

    /**
     * For a given mode its components equal those of scalp5mContinuationConfirmedShort; only the
     * name differs.
     */
    public static PaperTestScenario scalp5mSellContinuationConfirmedContext(ExecutionMode executionMode) {
        return executableScalpContinuation(
                "scalp_5m_expansion_sell_continuation_confirmed_context_take_0_80_stop_0_10_"
                        + executionMode.name().toLowerCase(),
                executionMode,
                "FOLLOW_THROUGH_CONFIRMATION",
                SignalType.SELL
        );
    }

    /**
     * Pairs a BUY side filter with the "BUY_FOLLOW_THROUGH_OR_SHALLOW_RETEST" timing string on the
     * continuation base.
     */
    public static PaperTestScenario scalp5mBuyFollowThroughOrShallowRetest(ExecutionMode executionMode) {
        return executableScalpContinuation(
                "scalp_5m_expansion_buy_follow_through_or_shallow_retest_take_0_80_stop_0_10_"
                        + executionMode.name().toLowerCase(),
                executionMode,
                "BUY_FOLLOW_THROUGH_OR_SHALLOW_RETEST",
                SignalType.BUY
        );
    }

    /**
     * Pairs a SELL side filter with the "SELL_RETEST_REJECTION" timing string on the continuation
     * base.
     */
    public static PaperTestScenario scalp5mSellRetestRejection(ExecutionMode executionMode) {
        return executableScalpContinuation(
                "scalp_5m_expansion_sell_retest_rejection_take_0_80_stop_0_10_"
                        + executionMode.name().toLowerCase(),
                executionMode,
                "SELL_RETEST_REJECTION",
                SignalType.SELL
        );
    }

    /**
     * The confirmation count is written into the name. For example, 3 with ExecutionMode.SAFE
     * gives "scalp_5m_expansion_buy_soft_follow_through_score_3_take_0_80_stop_0_10_safe", and the
     * timing is "BUY_SOFT_FOLLOW_THROUGH".
     */
    public static PaperTestScenario scalp5mBuySoftFollowThrough(
            ExecutionMode executionMode,
            int minimumConfirmations
    ) {
        return executableScalpContinuation(
                "scalp_5m_expansion_buy_soft_follow_through_score_"
                        + minimumConfirmations
                        + "_take_0_80_stop_0_10_"
                        + executionMode.name().toLowerCase(),
                executionMode,
                "BUY_SOFT_FOLLOW_THROUGH",
                SignalType.BUY
        );
    }

    /**
     * Builds its name the same way as scalp5mBuySoftFollowThrough, using the
     * "SELL_SOFT_RETEST_CONFIRMATION" timing and a SELL side filter.
     */
    public static PaperTestScenario scalp5mSellSoftRetestConfirmation(
            ExecutionMode executionMode,
            int minimumConfirmations
    ) {
        return executableScalpContinuation(
                "scalp_5m_expansion_sell_soft_retest_confirmation_score_"
                        + minimumConfirmations
                        + "_take_0_80_stop_0_10_"
                        + executionMode.name().toLowerCase(),
                executionMode,
                "SELL_SOFT_RETEST_CONFIRMATION",
                SignalType.SELL
        );
    }

    /**
     * The only factory that combines a required EXPANDING regime with blockUnknownRegime true and
     * a non-null entry timing. It leaves executionModeOverride null and sets preserveBaseStrategy
     * to true.
     */
    public static PaperTestScenario hybridBreakoutSizingReplay() {
        return new PaperTestScenario(
                "hybrid_breakout_sizing_replay",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                true,
                true,
                false,
                "HYBRID_BREAKOUT_SIZING",
                false,
                null,
                MarketRegime.EXPANDING,
                null,
                true,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Uses the canonical constructor so that it can set partialTakeProfitRr to 1.5 and
     * breakevenCostMultiple to 1.0. The structural gate is off, fees are ENFORCE, adaptive
     * protection is on, and the execution mode comes from the caller.
     */
    public static PaperTestScenario structuralScalp5mReplay(ExecutionMode executionMode) {
        return new PaperTestScenario(
                "structural_scalp_5m_replay",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                true,
                false,
                false,
                false,
                "STRUCTURAL_SCALP_5M",
                false,
                executionMode,
                null,
                null,
                false,
                null,
                null,
                null,
                new BigDecimal("1.5"),
                new BigDecimal("1.0"),
                true
        );
    }

    /**
     * Shares structuralScalp5mReplay's base, keeps both BigDecimal overrides null, and changes
     * only the entry timing string and the name.
     */
    public static PaperTestScenario preConfirmationRetestProbeShadowReplay(ExecutionMode executionMode) {
        return new PaperTestScenario(
                "structural_scalp_pre_confirmation_retest_probe_replay",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                true,
                false,
                false,
                false,
                "PRE_CONFIRMATION_RETEST_PROBE_SHADOW",
                false,
                executionMode,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Same base as preConfirmationRetestProbeShadowReplay, including adaptive protection on, but
     * with a different timing string.
     */
    public static PaperTestScenario structuralScalpMarketModelInvestigationReplay(ExecutionMode executionMode) {
        return new PaperTestScenario(
                "structural_scalp_market_model_investigation_replay",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                true,
                false,
                false,
                false,
                "MARKET_MODEL_EXPANSION_BURST_RETEST_VELOCITY_SHADOW",
                false,
                executionMode,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * From here through costStructureComparisonShadowReplay, adaptive protection is off. Apart
     * from that, the factories keep the structural-scalp replay base and differ only in timing
     * string and name.
     */
    public static PaperTestScenario fastExpansionRetestShadowReplay(ExecutionMode executionMode) {
        return new PaperTestScenario(
                "structural_scalp_fast_expansion_retest_investigation_replay",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                false,
                false,
                false,
                false,
                "FAST_EXPANSION_RETEST_SHADOW",
                false,
                executionMode,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Same base as fastExpansionRetestShadowReplay, with the
     * "MARKET_REGIME_CLASSIFIER_SHADOW_AUDIT" timing string.
     */
    public static PaperTestScenario marketRegimeClassifierShadowAuditReplay(ExecutionMode executionMode) {
        return new PaperTestScenario(
                "structural_scalp_market_regime_shadow_audit_replay",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                false,
                false,
                false,
                false,
                "MARKET_REGIME_CLASSIFIER_SHADOW_AUDIT",
                false,
                executionMode,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Same base as fastExpansionRetestShadowReplay, with the "DELAYED_EXPANSION_RETEST_SHADOW"
     * timing string.
     */
    public static PaperTestScenario delayedExpansionRetestShadowReplay(ExecutionMode executionMode) {
        return new PaperTestScenario(
                "structural_scalp_delayed_expansion_retest_shadow_replay",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                false,
                false,
                false,
                false,
                "DELAYED_EXPANSION_RETEST_SHADOW",
                false,
                executionMode,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Same base as fastExpansionRetestShadowReplay, with the "COST_STRUCTURE_COMPARISON_SHADOW"
     * timing string.
     */
    public static PaperTestScenario costStructureComparisonShadowReplay(ExecutionMode executionMode) {
        return new PaperTestScenario(
                "cost_structure_comparison_shadow_replay",
                false,
                true,
                false,
                FeeAwareFilterMode.ENFORCE,
                false,
                false,
                false,
                false,
                "COST_STRUCTURE_COMPARISON_SHADOW",
                false,
                executionMode,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Returns an unmodifiable list of eight fresh SAFE-mode executableScalp instances in a fixed
     * order. List.of rejects null elements, which the factories used here never return.
     */
    public static List<PaperTestScenario> scalp5mExecutableExpansionBattery() {
        return List.of(
                scalp5mExpansionExecutableBuyOnly(),
                scalp5mExpansionRr3(),
                scalp5mExpansionCost18(),
                scalp5mExpansionCost20(),
                scalp5mExpansionStop010(),
                scalp5mExpansionStop015(),
                scalp5mExpansionTake060(),
                scalp5mExpansionTake080()
        );
    }

    /**
     * Uses the SAFE default of executableDaytrade.
     */
    public static PaperTestScenario daytrade1hProfileRiskCalibration() {
        return executableDaytrade("daytrade_1h_profile_risk_calibration");
    }

    /**
     * Appends the lowercased mode name, so ExecutionMode.SAFE gives
     * "daytrade_1h_profile_risk_calibration_safe". A null mode throws before anything is built.
     */
    public static PaperTestScenario daytrade1hProfileRiskCalibration(ExecutionMode executionMode) {
        return executableDaytrade(
                "daytrade_1h_profile_risk_calibration_" + executionMode.name().toLowerCase(),
                executionMode
        );
    }

    /**
     * This factory and the next two share the SAFE executableDaytrade components with
     * daytrade1hProfileRiskCalibration(); only the names differ.
     */
    public static PaperTestScenario daytrade1hStop04Take10() {
        return executableDaytrade("daytrade_1h_stop_0_4_take_1_0");
    }

    public static PaperTestScenario daytrade1hStop05Take15() {
        return executableDaytrade("daytrade_1h_stop_0_5_take_1_5");
    }

    public static PaperTestScenario daytrade1hStop07Take20() {
        return executableDaytrade("daytrade_1h_stop_0_7_take_2_0");
    }

    /**
     * Lists the four SAFE daytrade variants with the calibration baseline first. The list is
     * immutable and is rebuilt on every call.
     */
    public static List<PaperTestScenario> daytrade1hRiskCalibrationBattery() {
        return List.of(
                daytrade1hProfileRiskCalibration(),
                daytrade1hStop04Take10(),
                daytrade1hStop05Take15(),
                daytrade1hStop07Take20()
        );
    }

    /**
     * Returns the three profile scenarios in scalp, daytrade, swing order, as a new immutable list
     * on each call.
     */
    public static List<PaperTestScenario> profileReplayBattery() {
        return List.of(
                profileScalp5m(),
                profileDaytrade1h(),
                profileSwing4hLab()
        );
    }

    /**
     * This factory and the next three share one base: gate on, OBSERVE_ONLY fees, long-only
     * expansion edge and SAFE mode. Only the entryTimingMode string varies.
     */
    public static PaperTestScenario safeEntryBreakoutImmediate() {
        return new PaperTestScenario(
                "safe_entry_breakout_immediate",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                true,
                false,
                false,
                "BREAKOUT_IMMEDIATE",
                false,
                ExecutionMode.SAFE
        );
    }

    public static PaperTestScenario safeEntryCloseConfirmation() {
        return new PaperTestScenario(
                "safe_entry_close_confirmation",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                true,
                false,
                false,
                "BREAKOUT_CLOSE_CONFIRMATION",
                false,
                ExecutionMode.SAFE
        );
    }

    public static PaperTestScenario safeEntryFirstPullback() {
        return new PaperTestScenario(
                "safe_entry_first_pullback",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                true,
                false,
                false,
                "FIRST_PULLBACK_AFTER_BREAKOUT",
                false,
                ExecutionMode.SAFE
        );
    }

    public static PaperTestScenario safeEntryContinuationAfterPullback() {
        return new PaperTestScenario(
                "safe_entry_continuation_after_pullback",
                false,
                true,
                true,
                FeeAwareFilterMode.OBSERVE_ONLY,
                false,
                true,
                false,
                false,
                "CONTINUATION_AFTER_PULLBACK",
                false,
                ExecutionMode.SAFE
        );
    }

    /**
     * The first element is currentStrategyBaseline(). The inline lab rows after it each vary a
     * single knob against the lab base: regime, entry window, unknown-regime blocking, fee mode,
     * side, starter fraction, trailing ATR multiplier, partial take-profit RR or breakeven cost
     * multiple. Only the two trailing_atr rows also turn on adaptive protection. The named
     * candidate and expansion factories follow at the end.
     */
    public static List<PaperTestScenario> strategyLabBattery() {
        // List.of builds an immutable list and throws if any element is null. Every element here
        // comes from a constructor call, so none are null.
        return List.of(
                currentStrategyBaseline(),

                lab("only_expanding", MarketRegime.EXPANDING, null, false, null, null, null, null, null, null, false),
                lab("only_early_valid", null, EntryWindowState.EARLY_VALID, false, null, null, null, null, null, null, false),
                lab("block_unknown_regime", null, null, true, null, null, null, null, null, null, false),

                lab("fee_aware_observe", null, null, false, null, null, null, null, null, FeeAwareFilterMode.OBSERVE_ONLY, false),
                lab("fee_aware_enforce", null, null, false, null, null, null, null, null, FeeAwareFilterMode.ENFORCE, false),

                lab("buy_only", null, null, false, SignalType.BUY, null, null, null, null, null, false),
                lab("sell_only", null, null, false, SignalType.SELL, null, null, null, null, null, false),

                lab("starter_30pct", null, null, false, null, new BigDecimal("0.30"), null, null, null, null, false),
                lab("starter_50pct", null, null, false, null, new BigDecimal("0.50"), null, null, null, null, false),
                lab("starter_100pct", null, null, false, null, BigDecimal.ONE, null, null, null, null, false),

                lab("trailing_atr_short", null, null, false, null, null, new BigDecimal("0.80"), null, null, null, true),
                lab("trailing_atr_long", null, null, false, null, null, new BigDecimal("1.60"), null, null, null, true),

                lab("partial_rr_1_0", null, null, false, null, null, null, new BigDecimal("1.0"), null, null, false),
                lab("partial_rr_1_5", null, null, false, null, null, null, new BigDecimal("1.5"), null, null, false),
                lab("partial_rr_2_0", null, null, false, null, null, null, new BigDecimal("2.0"), null, null, false),

                lab("breakeven_cost_1x", null, null, false, null, null, null, null, BigDecimal.ONE, null, false),
                lab("breakeven_cost_2x", null, null, false, null, null, null, null, new BigDecimal("2"), null, false),
                lab("breakeven_cost_3x", null, null, false, null, null, null, null, new BigDecimal("3"), null, false),

                expansionEdgeBuyOnly(),
                expansionEdgeSellOnly(),
                emaRsiBuyOnly(),
                emaRsiSellOnly(),
                candidateSelectionShadow(),
                candidateSelectionTop1(),
                candidateSelectionTop1Shadow(),
                candidateSelectionTop1Simulated(),
                candidateSelectionTop1CostEnforce(),
                candidateSelectionTop1BuyOnly(),
                candidateSelectionTop1FiveMinuteBuyOnly(),
                candidateSelectionTop1FiveMinuteSellOnly(),
                candidateSelectionTop1SafeOnly(),
                candidateSelectionTop1SafeCostEnforce(),
                candidateSelectionBuyOnly(),
                candidateSelectionSellOnly(),
                candidateSelectionFiveMinuteBuyOnly()
        );
    }

    /**
     * The parameter shares its name with the component, so inside this method the bare
     * executionModeOverride refers to the argument while every other name reads this instance's
     * field. The argument is passed through unchanged, and null is allowed.
     */
    private PaperTestScenario withExecutionMode(ExecutionMode executionModeOverride) {
        return new PaperTestScenario(
                name,
                relaxedFilters,
                useSizingDustFix,
                structuralGateEnabled,
                feeAwareFilterMode,
                adaptiveProtectionEnabled,
                expansionEdgeEnabled,
                expansionEdgeShortEnabled,
                aiObserverPassive,
                entryTimingMode,
                aiShadowToSimulatedTrades,
                executionModeOverride,
                requiredMarketRegime,
                requiredEntryWindowState,
                blockUnknownRegime,
                sideFilter,
                starterFractionOverride,
                trailingAtrMultiplier,
                partialTakeProfitRr,
                breakevenCostMultiple,
                preserveBaseStrategy
        );
    }

    /**
     * Both parameters shadow the components of the same name, so the two edge flags come from the
     * arguments while all other values are copied from this instance. That is how lab-based
     * scenarios, which always start with both flags false, get edge enabled.
     */
    private PaperTestScenario withExpansionEdge(boolean expansionEdgeEnabled, boolean expansionEdgeShortEnabled) {
        return new PaperTestScenario(
                name,
                relaxedFilters,
                useSizingDustFix,
                structuralGateEnabled,
                feeAwareFilterMode,
                adaptiveProtectionEnabled,
                expansionEdgeEnabled,
                expansionEdgeShortEnabled,
                aiObserverPassive,
                entryTimingMode,
                aiShadowToSimulatedTrades,
                executionModeOverride,
                requiredMarketRegime,
                requiredEntryWindowState,
                blockUnknownRegime,
                sideFilter,
                starterFractionOverride,
                trailingAtrMultiplier,
                partialTakeProfitRr,
                breakevenCostMultiple,
                preserveBaseStrategy
        );
    }

    /**
     * Common base for the strategy-lab variants. It fixes relaxedFilters false, the dust fix on,
     * the structural gate off, both expansion-edge flags off, the AI flags off, entryTimingMode
     * and executionModeOverride null, and preserveBaseStrategy true. Only the gating, side,
     * override, fee-mode and adaptive-protection components come from the caller.
     */
    private static PaperTestScenario lab(
            String name,
            MarketRegime requiredMarketRegime,
            EntryWindowState requiredEntryWindowState,
            boolean blockUnknownRegime,
            SignalType sideFilter,
            BigDecimal starterFractionOverride,
            BigDecimal trailingAtrMultiplier,
            BigDecimal partialTakeProfitRr,
            BigDecimal breakevenCostMultiple,
            FeeAwareFilterMode feeAwareFilterMode,
            boolean adaptiveProtectionEnabled
    ) {
        return new PaperTestScenario(
                name,
                false,
                true,
                false,
                feeAwareFilterMode,
                adaptiveProtectionEnabled,
                false,
                false,
                false,
                null,
                false,
                null,
                requiredMarketRegime,
                requiredEntryWindowState,
                blockUnknownRegime,
                sideFilter,
                starterFractionOverride,
                trailingAtrMultiplier,
                partialTakeProfitRr,
                breakevenCostMultiple,
                true
        );
    }

    /**
     * Defaults the execution mode to SAFE for the one-argument scalp factories.
     */
    private static PaperTestScenario executableScalp(String name) {
        return executableScalp(name, ExecutionMode.SAFE);
    }

    /**
     * Fixes the structural gate on, ENFORCE fees, both expansion-edge flags on, blockUnknownRegime
     * true, a BUY side filter and preserveBaseStrategy true. Only the name and execution mode are
     * free.
     */
    private static PaperTestScenario executableScalp(String name, ExecutionMode executionMode) {
        return new PaperTestScenario(
                name,
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                false,
                true,
                true,
                false,
                null,
                false,
                executionMode,
                null,
                null,
                true,
                SignalType.BUY,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Same base as executableScalp(name, mode), except that the entry timing string and side
     * filter are supplied by the caller instead of being fixed to null and BUY.
     */
    private static PaperTestScenario executableScalpContinuation(
            String name,
            ExecutionMode executionMode,
            String entryTimingMode,
            SignalType sideFilter
    ) {
        return new PaperTestScenario(
                name,
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                false,
                true,
                true,
                false,
                entryTimingMode,
                false,
                executionMode,
                null,
                null,
                true,
                sideFilter,
                null,
                null,
                null,
                null,
                true
        );
    }

    /**
     * Defaults the execution mode to SAFE for the one-argument daytrade factories.
     */
    private static PaperTestScenario executableDaytrade(String name) {
        return executableDaytrade(name, ExecutionMode.SAFE);
    }

    /**
     * Goes through the 12-argument constructor rather than the canonical one. Unlike
     * executableScalp, it therefore leaves the side filter null, blockUnknownRegime false and
     * preserveBaseStrategy false, even though its gate, fee and edge toggles match.
     */
    private static PaperTestScenario executableDaytrade(String name, ExecutionMode executionMode) {
        return new PaperTestScenario(
                name,
                false,
                true,
                true,
                FeeAwareFilterMode.ENFORCE,
                false,
                true,
                true,
                false,
                null,
                false,
                executionMode
        );
    }
}
