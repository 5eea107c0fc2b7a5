/*
 * Combines eight upstream study reports on a 5-minute SELL VWAP-distance guard into one
 * promotion-readiness report. build swaps any missing report for an empty one, then extracts
 * entry, out-of-sample and cost/exit evidence, derives risk labels from that evidence, and checks
 * gates against default thresholds. It then picks a decision, a next experiment and a conclusion
 * text, in that order, because each step reads the results of the ones before it. No state is kept
 * between calls, and divisions and averages use scale 8 with HALF_UP rounding. Helpers return
 * empty variant reports for missing map keys, so absent data reads as zero trades instead of
 * failing.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SellVwapGuardPromotionReadinessReportBuilder {

    /**
     * Scale 8 matches the scale that divide and weightedAverage produce, so zero fallbacks print
     * like computed values; compareTo ignores scale, so comparisons against this constant behave
     * the same as against BigDecimal.ZERO.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(8);

    public SellVwapGuardPromotionReadinessReport build(
            SellPipelineBlockageReport pipeline,
            ShadowSellOperationalMirrorReport mirror,
            SellRsiStructuralStudyReport rsiStructural,
            SellLowRsiMomentumExhaustionStudyReport lowRsi,
            SellVwapDistanceGuardOutOfSampleReport oos,
            SellVwapGuardForwardPaperShadowReport forward,
            SellVwapGuardExitCostReductionReport exitCost,
            SellVwapGuardHoldWinnersRobustnessReport holdWinners
    ) {
        // A null report is replaced by the type's empty report, so every later accessor call runs
        // without null checks and a missing source simply contributes its empty values.
        SellPipelineBlockageReport safePipeline = pipeline == null ? SellPipelineBlockageReport.empty() : pipeline;
        ShadowSellOperationalMirrorReport safeMirror = mirror == null ? ShadowSellOperationalMirrorReport.empty() : mirror;
        SellRsiStructuralStudyReport safeRsi = rsiStructural == null ? SellRsiStructuralStudyReport.empty() : rsiStructural;
        SellLowRsiMomentumExhaustionStudyReport safeLowRsi = lowRsi == null ? SellLowRsiMomentumExhaustionStudyReport.empty() : lowRsi;
        SellVwapDistanceGuardOutOfSampleReport safeOos = oos == null ? SellVwapDistanceGuardOutOfSampleReport.empty() : oos;
        SellVwapGuardForwardPaperShadowReport safeForward = forward == null ? SellVwapGuardForwardPaperShadowReport.empty() : forward;
        SellVwapGuardExitCostReductionReport safeExitCost = exitCost == null ? SellVwapGuardExitCostReductionReport.empty() : exitCost;
        SellVwapGuardHoldWinnersRobustnessReport safeHold = holdWinners == null ? SellVwapGuardHoldWinnersRobustnessReport.empty() : holdWinners;

        // Evidence is built first because risks reads entry, out-of-sample and cost/exit evidence,
        // decision needs both the risks and the gate map, and nextExperiment and conclusion need
        // the decision.
        SellVwapGuardPromotionReadinessReport.EntryEvidence entry = entryEvidence(
                safePipeline,
                safeMirror,
                safeRsi,
                safeLowRsi,
                safeOos,
                safeForward
        );
        SellVwapGuardPromotionReadinessReport.OutOfSampleEvidence oosEvidence = outOfSampleEvidence(safeOos, safeHold);
        SellVwapGuardPromotionReadinessReport.CostExitEvidence costExit = costExitEvidence(
                safeForward,
                safeExitCost,
                safeHold
        );
        SellVwapGuardPromotionReadinessReport.RiskAssessment risks = risks(
                entry,
                oosEvidence,
                costExit,
                safeOos,
                safeForward
        );
        SellVwapGuardPromotionReadinessReport.PromotionGateThresholds thresholds =
                SellVwapGuardPromotionReadinessReport.defaultThresholds();
        Map<String, Boolean> gates = gateResults(thresholds, entry, oosEvidence, costExit, safeForward, safeHold);
        SellVwapGuardPromotionReadinessReport.ReadinessDecision decision = decision(
                entry,
                oosEvidence,
                costExit,
                risks,
                gates,
                safeForward,
                safeHold
        );
        SellVwapGuardPromotionReadinessReport.NextExperiment next = nextExperiment(decision, costExit, risks);

        return new SellVwapGuardPromotionReadinessReport(
                "SELL_5M_VWAP_GUARD_PROMOTION_READINESS_REPORT",
                entry,
                oosEvidence,
                costExit,
                risks,
                decision,
                thresholds,
                gates,
                next,
                conclusion(decision, entry, oosEvidence, costExit, risks)
        );
    }

    private SellVwapGuardPromotionReadinessReport.EntryEvidence entryEvidence(
            SellPipelineBlockageReport pipeline,
            ShadowSellOperationalMirrorReport mirror,
            SellRsiStructuralStudyReport rsi,
            SellLowRsiMomentumExhaustionStudyReport lowRsi,
            SellVwapDistanceGuardOutOfSampleReport oos,
            SellVwapGuardForwardPaperShadowReport forward
    ) {
        // Takes the largest candidate count reported by any source, not a sum, because the sources
        // count the same candidates. For example pipeline 120, forward 140 and the others 0 gives
        // 140; max starts at 0, so the result is never negative.
        long totalCandidates = max(
                pipeline.sellEconomicCandidates(),
                rsi.totalSellEconomicCandidates(),
                lowRsi.totalSellEconomicCandidates(),
                oos.totalSellEconomicCandidates(),
                forward.candidates(),
                mirrorVariant(mirror, "SHADOW_SELL_5M_OPERATIONAL_MIRROR").candidates()
        );
        // If the low-RSI study has no VWAP-guard variant, an empty variant report stands in, so
        // the fallbacks below read zero accepted and no reject reasons.
        SellLowRsiMomentumExhaustionVariantReport vwapGuard = lowRsi.variants().getOrDefault(
                SellLowRsiMomentumExhaustionVariant.SELL_LOW_RSI_VWAP_DISTANCE_GUARD.name(),
                SellLowRsiMomentumExhaustionVariantReport.empty(
                        SellLowRsiMomentumExhaustionVariant.SELL_LOW_RSI_VWAP_DISTANCE_GUARD.name()
                )
        );
        // The forward paper-shadow count wins whenever it is positive; the low-RSI study count is
        // used only when forward accepted nothing.
        long acceptedByVwapGuard = forward.accepted() > 0
                ? forward.accepted()
                : vwapGuard.accepted();
        // Sums every reason whose key contains the token, so related keys add up. For example
        // {VWAP_DISTANCE_EXTREME_HIGH=3, VWAP_DISTANCE_EXTREME_LOW=2, RSI_LOW=5} gives 5.
        long rejectedByVwapExtreme = sumReasons(
                forward.rejectReasonAggregation(),
                "VWAP_DISTANCE_EXTREME"
        );
        // The study's reject reasons are consulted only when the forward report yields exactly
        // zero; the two sources are never added together.
        if (rejectedByVwapExtreme == 0) {
            rejectedByVwapExtreme = sumReasons(vwapGuard.rejectReasons(), "VWAP_DISTANCE_EXTREME");
        }
        return new SellVwapGuardPromotionReadinessReport.EntryEvidence(
                totalCandidates,
                acceptedByVwapGuard,
                rejectedByVwapExtreme,
                lowRsi.summary().whetherLowRsiShouldBeAllowedForSell5m(),
                rsi.summary().whetherCurrentSellRsiIsOverRestrictive()
        );
    }

    private SellVwapGuardPromotionReadinessReport.OutOfSampleEvidence outOfSampleEvidence(
            SellVwapDistanceGuardOutOfSampleReport oos,
            SellVwapGuardHoldWinnersRobustnessReport hold
    ) {
        // Window reports may be keyed under a long or a short name. The long key is tried first,
        // and the short key replaces it only when the long key gave zero trades; if both are
        // empty, the second empty report is kept.
        SellVwapDistanceGuardOutOfSampleVariantReport forward = oosWindow(
                oos,
                "OUT_OF_SAMPLE_FORWARD",
                SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name()
        );
        if (forward.trades() == 0) {
            forward = oosWindow(
                    oos,
                    "OOS_FORWARD",
                    SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name()
            );
        }
        SellVwapDistanceGuardOutOfSampleVariantReport backward = oosWindow(
                oos,
                "OUT_OF_SAMPLE_BACKWARD",
                SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name()
        );
        if (backward.trades() == 0) {
            backward = oosWindow(
                    oos,
                    "OOS_BACKWARD",
                    SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name()
            );
        }
        // When no stability report exists for the guard variant, the empty default carries the
        // out-of-sample summary's overfit level.
        SellVwapDistanceGuardStabilityReport stability = oos.stability().getOrDefault(
                SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name(),
                SellVwapDistanceGuardStabilityReport.empty(
                        SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name(),
                        oos.summary().overfitRiskLevel()
                )
        );
        // Keeps the higher-ranked of the two overfit labels, and on a tie the out-of-sample one.
        // For example MEDIUM versus HIGH gives HIGH, and a null label ranks as UNKNOWN, which
        // outranks both.
        String overfit = moreSevereRisk(oos.summary().overfitRiskLevel(), hold.summary().overfitRiskLevel());
        return new SellVwapGuardPromotionReadinessReport.OutOfSampleEvidence(
                forward.netPnl(),
                forward.profitFactor(),
                forward.feeRatio(),
                backward.netPnl(),
                backward.profitFactor(),
                backward.feeRatio(),
                stability.profitableSplits(),
                stability.losingSplits(),
                overfit
        );
    }

    private SellVwapGuardPromotionReadinessReport.CostExitEvidence costExitEvidence(
            SellVwapGuardForwardPaperShadowReport forward,
            SellVwapGuardExitCostReductionReport exitCost,
            SellVwapGuardHoldWinnersRobustnessReport hold
    ) {
        // The current-exit baseline supplies the before-figures; when it has zero trades, the
        // forward paper-shadow fee ratio and high-fee count are used in their place. The
        // after-figures always come from the best hold-winners variant.
        SellVwapGuardExitCostReductionVariantReport baseline = exitCost.variants().getOrDefault(
                SellVwapGuardExitCostReductionVariant.EXIT_BASELINE_CURRENT.name(),
                SellVwapGuardExitCostReductionVariantReport.empty(
                        SellVwapGuardExitCostReductionVariant.EXIT_BASELINE_CURRENT.name()
                )
        );
        SellVwapGuardHoldWinnersRobustnessVariantReport bestHold = bestHoldVariant(hold);
        BigDecimal baselineFeeRatio = baseline.trades() > 0
                ? baseline.feeRatio()
                : forward.feeRatio();
        long highFeeBefore = baseline.trades() > 0
                ? baseline.tradesWithFeeRatioAbove_1_00()
                : forward.tradesWithFeeRatioAbove_1_00();
        return new SellVwapGuardPromotionReadinessReport.CostExitEvidence(
                baselineFeeRatio,
                bestHold.feeRatio(),
                highFeeBefore,
                bestHold.tradesWithFeeRatioAbove_1_00(),
                hold.summary().whetherHoldWinnersGeneralizes(),
                hold.summary().whetherAggressiveOverholds(),
                hold.summary().whetherStructureInvalidationImprovesRobustness()
        );
    }

    private SellVwapGuardPromotionReadinessReport.RiskAssessment risks(
            SellVwapGuardPromotionReadinessReport.EntryEvidence entry,
            SellVwapGuardPromotionReadinessReport.OutOfSampleEvidence oos,
            SellVwapGuardPromotionReadinessReport.CostExitEvidence costExit,
            SellVwapDistanceGuardOutOfSampleReport oosReport,
            SellVwapGuardForwardPaperShadowReport forward
    ) {
        // Tiers by accepted count: 50 or more gives LOW, 20 to 49 gives MEDIUM, 10 to 19 gives
        // MEDIUM_HIGH_SMALL_SAMPLE, and below 10 gives HIGH. For example 35 gives MEDIUM.
        String sampleRisk = entry.acceptedByVwapGuard() >= 50
                ? "LOW"
                : entry.acceptedByVwapGuard() >= 20
                ? "MEDIUM"
                : entry.acceptedByVwapGuard() >= 10
                ? "MEDIUM_HIGH_SMALL_SAMPLE"
                : "HIGH_INSUFFICIENT_SAMPLE";
        // Both conditions must hold for the medium label. A best fee ratio of 0.55 with one trade
        // still above 1.00 falls to HIGH_FEE_RATIO_BLOCKS_PROMOTION, which decision later checks
        // by exact string.
        String feeRisk = costExit.bestHoldWinnersFeeRatio().compareTo(new BigDecimal("0.60")) <= 0
                && costExit.tradesWithFeeRatioAbove_1_00After() == 0
                ? "MEDIUM_NEEDS_RUNTIME_COST_CONFIRMATION"
                : "HIGH_FEE_RATIO_BLOCKS_PROMOTION";
        // Only the presence of forward shadow trades matters here, not their count or results.
        String executionRisk = forward.shadowTrades() > 0
                ? "MEDIUM_SHADOW_ONLY_NO_REAL_ORDERBOOK_FILL_VALIDATION"
                : "HIGH_NO_FORWARD_PAPER_SHADOW_SAMPLE";
        // Borrow and live-safety labels are fixed strings, independent of any input.
        String borrowRisk = "HIGH_SPOT_MARGIN_SHORT_BORROW_AND_LIQUIDITY_NOT_VALIDATED";
        // The report's insufficient-data flag overrides whatever overfit level the evidence
        // carries.
        String overfitRisk = oosReport.insufficientOutOfSampleData()
                ? "HIGH_INSUFFICIENT_OOS"
                : oos.overfitRiskLevel();
        String liveSafetyRisk = "LOW_LAB_ONLY_NO_LIVE_WIRING_SELL_REMAINS_BLOCKED";
        return new SellVwapGuardPromotionReadinessReport.RiskAssessment(
                sampleRisk,
                feeRisk,
                executionRisk,
                borrowRisk,
                overfitRisk,
                liveSafetyRisk
        );
    }

    private Map<String, Boolean> gateResults(
            SellVwapGuardPromotionReadinessReport.PromotionGateThresholds thresholds,
            SellVwapGuardPromotionReadinessReport.EntryEvidence entry,
            SellVwapGuardPromotionReadinessReport.OutOfSampleEvidence oos,
            SellVwapGuardPromotionReadinessReport.CostExitEvidence costExit,
            SellVwapGuardForwardPaperShadowReport forward,
            SellVwapGuardHoldWinnersRobustnessReport hold
    ) {
        // bestHold supplies profit factor, expectancy and drawdown, while the out-of-sample trade
        // count always comes from the EXIT_HOLD_WINNERS_LONGER variant, whichever variant is best.
        SellVwapGuardHoldWinnersRobustnessVariantReport bestHold = bestHoldVariant(hold);
        long oosTrades = oosTrades(hold);
        Map<String, Boolean> result = new LinkedHashMap<>();
        result.put("minTrades", entry.acceptedByVwapGuard() >= thresholds.minTrades());
        result.put("minOosTrades", oosTrades >= thresholds.minOosTrades());
        // The gate counts total walk-forward splits, profitable plus losing, so losing splits
        // still count toward the minimum here.
        result.put("minWalkForwardSplits", oos.walkForwardProfitableSplits()
                + oos.walkForwardLosingSplits() >= thresholds.minWalkForwardSplits());
        result.put("maxFeeRatio", costExit.bestHoldWinnersFeeRatio().compareTo(thresholds.maxFeeRatio()) <= 0);
        result.put("minProfitFactor", bestHold.profitFactor().compareTo(thresholds.minProfitFactor()) >= 0);
        // Passes when either the best hold variant or the forward paper-shadow expectancy is
        // strictly above the threshold; equality fails.
        result.put(
                "minExpectancy",
                bestHold.expectancy().compareTo(thresholds.minExpectancy()) > 0
                        || forward.expectancy().compareTo(thresholds.minExpectancy()) > 0
        );
        // Passes when the best variant's maxDrawdown compares greater than or equal to the
        // threshold, so the threshold acts as a floor on the signed value.
        result.put("maxDrawdown", bestHold.maxDrawdown().compareTo(thresholds.maxDrawdown()) >= 0);
        result.put(
                "maxTradesFeeRatioAbove1",
                costExit.tradesWithFeeRatioAbove_1_00After() <= thresholds.maxTradesFeeRatioAbove1()
        );
        // Compared by rank, not by text. An unrecognised or missing overfit label ranks 4 and
        // fails unless the threshold label also ranks 4.
        result.put("maxOverfitRisk", riskRank(oos.overfitRiskLevel()) <= riskRank(thresholds.maxOverfitRisk()));
        // The returned map is unmodifiable, so callers cannot change gate results after the build.
        return Collections.unmodifiableMap(result);
    }

    private SellVwapGuardPromotionReadinessReport.ReadinessDecision decision(
            SellVwapGuardPromotionReadinessReport.EntryEvidence entry,
            SellVwapGuardPromotionReadinessReport.OutOfSampleEvidence oos,
            SellVwapGuardPromotionReadinessReport.CostExitEvidence costExit,
            SellVwapGuardPromotionReadinessReport.RiskAssessment risks,
            Map<String, Boolean> gates,
            SellVwapGuardForwardPaperShadowReport forward,
            SellVwapGuardHoldWinnersRobustnessReport hold
    ) {
        // With no candidates or no accepted trades, nothing else is examined and the result is
        // REJECTED.
        if (entry.totalCandidates() == 0 || entry.acceptedByVwapGuard() == 0) {
            return SellVwapGuardPromotionReadinessReport.ReadinessDecision.REJECTED;
        }
        // Positive out-of-sample evidence needs both window net PnLs strictly above zero and no
        // losing walk-forward split. A break-even window of 0 fails.
        boolean hasPositiveOos = oos.oosForwardNetPnl().compareTo(ZERO) > 0
                && oos.oosBackwardNetPnl().compareTo(ZERO) > 0
                && oos.walkForwardLosingSplits() == 0;
        // This repeats the fee conditions of the fee-risk label directly, alongside the
        // generalisation and over-holding flags from the hold study.
        boolean holdReady = costExit.whetherHoldWinnersGeneralizes()
                && !costExit.whetherAggressiveOverholds()
                && costExit.bestHoldWinnersFeeRatio().compareTo(new BigDecimal("0.60")) <= 0
                && costExit.tradesWithFeeRatioAbove_1_00After() == 0;
        // Order matters. A strong case with 12 accepted trades misses this branch and returns
        // NEEDS_MORE_HISTORY below, while one with 15 or more goes to shadow-ready even if other
        // gates in the map fail, because only maxFeeRatio is read from the map.
        if (hasPositiveOos && holdReady && entry.acceptedByVwapGuard() >= 15) {
            return SellVwapGuardPromotionReadinessReport.ReadinessDecision.PAPER_RUNTIME_SHADOW_READY;
        }
        if (entry.acceptedByVwapGuard() < 15 || hold.insufficientOutOfSampleData()) {
            return SellVwapGuardPromotionReadinessReport.ReadinessDecision.NEEDS_MORE_HISTORY;
        }
        // A missing maxFeeRatio entry counts as failed. Any one of the three cost signals is
        // enough to send the decision to cost validation.
        if (!gates.getOrDefault("maxFeeRatio", false)
                || forward.summary().whetherCostBlocksPromotion()
                || "HIGH_FEE_RATIO_BLOCKS_PROMOTION".equals(risks.feeRatioRisk())) {
            return SellVwapGuardPromotionReadinessReport.ReadinessDecision.NEEDS_EXECUTION_COST_VALIDATION;
        }
        // Reached when 15 or more trades were accepted, the hold study has enough out-of-sample
        // data, and the costs pass, but the out-of-sample or hold-readiness conditions above did
        // not both hold.
        return SellVwapGuardPromotionReadinessReport.ReadinessDecision.NOT_LIVE_READY;
    }

    private SellVwapGuardPromotionReadinessReport.NextExperiment nextExperiment(
            SellVwapGuardPromotionReadinessReport.ReadinessDecision decision,
            SellVwapGuardPromotionReadinessReport.CostExitEvidence costExit,
            SellVwapGuardPromotionReadinessReport.RiskAssessment risks
    ) {
        // The first three decisions map directly to experiments, while REJECTED and NOT_LIVE_READY
        // fall through to the structural and sample checks below.
        if (decision == SellVwapGuardPromotionReadinessReport.ReadinessDecision.PAPER_RUNTIME_SHADOW_READY) {
            return SellVwapGuardPromotionReadinessReport.NextExperiment
                    .RUN_PAPER_RUNTIME_SHADOW_WITH_NO_ORDER_EXECUTION;
        }
        if (decision == SellVwapGuardPromotionReadinessReport.ReadinessDecision.NEEDS_MORE_HISTORY) {
            return SellVwapGuardPromotionReadinessReport.NextExperiment.COLLECT_MORE_5M_HISTORY;
        }
        if (decision == SellVwapGuardPromotionReadinessReport.ReadinessDecision.NEEDS_EXECUTION_COST_VALIDATION) {
            return SellVwapGuardPromotionReadinessReport.NextExperiment.COMPARE_SPOT_MARGIN_VS_PERP_MAKER_TAKER_COST;
        }
        if (costExit.whetherStructureInvalidationImprovesRobustness()) {
            return SellVwapGuardPromotionReadinessReport.NextExperiment.EXIT_STRUCTURE_INVALIDATION_REFINEMENT;
        }
        // Prefix matching means both MEDIUM and MEDIUM_HIGH_SMALL_SAMPLE lead to testing other
        // symbols, while LOW and HIGH sample labels fall to collecting history.
        if (risks.sampleSizeRisk().startsWith("MEDIUM")) {
            return SellVwapGuardPromotionReadinessReport.NextExperiment.TEST_ON_OTHER_SYMBOLS;
        }
        return SellVwapGuardPromotionReadinessReport.NextExperiment.COLLECT_MORE_5M_HISTORY;
    }

    private String conclusion(
            SellVwapGuardPromotionReadinessReport.ReadinessDecision decision,
            SellVwapGuardPromotionReadinessReport.EntryEvidence entry,
            SellVwapGuardPromotionReadinessReport.OutOfSampleEvidence oos,
            SellVwapGuardPromotionReadinessReport.CostExitEvidence costExit,
            SellVwapGuardPromotionReadinessReport.RiskAssessment risks
    ) {
        // Each decision has fixed text, and only the final NOT_LIVE_READY text includes the
        // measured values.
        if (decision == SellVwapGuardPromotionReadinessReport.ReadinessDecision.PAPER_RUNTIME_SHADOW_READY) {
            return "SELL_5M VWAP guard is not live-ready, but evidence supports formal paper-runtime shadow "
                    + "with no order execution. Keep PromotionGate blocking live SELL while collecting runtime "
                    + "cost, borrow, slippage, and exit stability data.";
        }
        if (decision == SellVwapGuardPromotionReadinessReport.ReadinessDecision.NEEDS_MORE_HISTORY) {
            return "SELL_5M VWAP guard has promising signals but needs more 5m history before formal paper-runtime shadow.";
        }
        if (decision == SellVwapGuardPromotionReadinessReport.ReadinessDecision.NEEDS_EXECUTION_COST_VALIDATION) {
            return "SELL_5M VWAP guard remains blocked by cost/execution uncertainty; validate maker/taker, borrow, and slippage before promotion.";
        }
        if (decision == SellVwapGuardPromotionReadinessReport.ReadinessDecision.REJECTED) {
            return "SELL_5M VWAP guard does not have enough accepted economic candidates to continue as a promotion candidate.";
        }
        // Concatenating a BigDecimal uses its toString, so the fee ratio prints at whatever scale
        // it carries, for example 0.00000000 for the ZERO fallback.
        return "SELL_5M VWAP guard should continue as lab study only. "
                + "Entry candidates=" + entry.acceptedByVwapGuard()
                + ", OOS risk=" + oos.overfitRiskLevel()
                + ", best hold feeRatio=" + costExit.bestHoldWinnersFeeRatio()
                + ", sampleRisk=" + risks.sampleSizeRisk() + ".";
    }

    private ShadowSellOperationalMirrorVariantReport mirrorVariant(
            ShadowSellOperationalMirrorReport report,
            String variant
    ) {
        // An unknown variant name yields an empty report, whose zero candidates leave the max in
        // entryEvidence unaffected.
        return report.variants().getOrDefault(variant, ShadowSellOperationalMirrorVariantReport.empty(variant));
    }

    private SellVwapDistanceGuardOutOfSampleVariantReport oosWindow(
            SellVwapDistanceGuardOutOfSampleReport report,
            String window,
            String variant
    ) {
        // Two-level lookup in which a missing window gives an empty map, and the variant then
        // falls back to an empty report labelled with the requested window and variant.
        return report.windowReports()
                .getOrDefault(window, Map.of())
                .getOrDefault(variant, SellVwapDistanceGuardOutOfSampleVariantReport.empty(window, variant));
    }

    private SellVwapGuardHoldWinnersRobustnessVariantReport bestHoldVariant(
            SellVwapGuardHoldWinnersRobustnessReport hold
    ) {
        // A null or NONE best variant falls back to EXIT_HOLD_WINNERS_LONGER, the same variant the
        // OOS trade gate always uses.
        String best = hold.summary().bestVariantOutOfSample();
        if (best == null || "NONE".equals(best)) {
            best = SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_LONGER.name();
        }
        // Pooled out-of-sample results are preferred. Only when both out-of-sample windows have
        // zero trades does the in-sample report for the same variant stand in, and if that is
        // absent too, an empty report labelled OOS_COMBINED is returned.
        SellVwapGuardHoldWinnersRobustnessVariantReport combined = combineHoldOos(hold, best);
        if (combined.trades() > 0) {
            return combined;
        }
        return hold.windowReports().getOrDefault("IN_SAMPLE", Map.of()).getOrDefault(
                best,
                SellVwapGuardHoldWinnersRobustnessVariantReport.empty("OOS_COMBINED", best)
        );
    }

    private SellVwapGuardHoldWinnersRobustnessVariantReport combineHoldOos(
            SellVwapGuardHoldWinnersRobustnessReport hold,
            String variant
    ) {
        // Pools the backward and forward out-of-sample windows of one variant into a single
        // OOS_COMBINED report. Counts and money add, expectancy is net divided by trades, and
        // averages are weighted by each window's trade count.
        SellVwapGuardHoldWinnersRobustnessVariantReport backward = hold.windowReports()
                .getOrDefault("OOS_BACKWARD", Map.of())
                .getOrDefault(variant, SellVwapGuardHoldWinnersRobustnessVariantReport.empty("OOS_BACKWARD", variant));
        SellVwapGuardHoldWinnersRobustnessVariantReport forward = hold.windowReports()
                .getOrDefault("OOS_FORWARD", Map.of())
                .getOrDefault(variant, SellVwapGuardHoldWinnersRobustnessVariantReport.empty("OOS_FORWARD", variant));
        long trades = backward.trades() + forward.trades();
        // Returning the empty report here keeps the per-trade divisions below from running on zero
        // trades, and lets bestHoldVariant detect the empty case by trades() == 0.
        if (trades == 0) {
            return SellVwapGuardHoldWinnersRobustnessVariantReport.empty("OOS_COMBINED", variant);
        }
        // For example backward net 30 over 10 trades and forward net -10 over 30 trades give net
        // 20 and expectancy 20/40 = 0.50000000.
        BigDecimal net = backward.netPnl().add(forward.netPnl());
        BigDecimal gross = backward.grossPnl().add(forward.grossPnl());
        BigDecimal fees = backward.totalFees().add(forward.totalFees());
        // The profit factor treats each window's net PnL as one outcome, the fee ratio divides
        // fees by absolute gross, the loss and drawdown fields keep the smaller of the two values,
        // and the per-trade breakdown map is left empty.
        return new SellVwapGuardHoldWinnersRobustnessVariantReport(
                "OOS_COMBINED",
                variant,
                trades,
                net,
                gross,
                fees,
                divide(net, BigDecimal.valueOf(trades)),
                profitFactor(backward.netPnl(), forward.netPnl()),
                divide(fees, gross.abs()),
                ZERO,
                min(backward.maxLoss(), forward.maxLoss()),
                min(backward.maxDrawdown(), forward.maxDrawdown()),
                weightedAverage(backward.avgBarsHeld(), backward.trades(), forward.avgBarsHeld(), forward.trades()),
                weightedAverage(
                        backward.avgMfeAfterCost(),
                        backward.trades(),
                        forward.avgMfeAfterCost(),
                        forward.trades()
                ),
                weightedAverage(
                        backward.avgMfeCapturedPercent(),
                        backward.trades(),
                        forward.avgMfeCapturedPercent(),
                        forward.trades()
                ),
                weightedAverage(
                        backward.avgGivebackPercent(),
                        backward.trades(),
                        forward.avgGivebackPercent(),
                        forward.trades()
                ),
                backward.tradesWithFeeRatioAbove_1_00()
                        + forward.tradesWithFeeRatioAbove_1_00(),
                Map.of(),
                weightedAverage(backward.avgMfe(), backward.trades(), forward.avgMfe(), forward.trades()),
                weightedAverage(
                        backward.avgRealizedProfit(),
                        backward.trades(),
                        forward.avgRealizedProfit(),
                        forward.trades()
                ),
                weightedAverage(
                        backward.avgMfeCapturePercent(),
                        backward.trades(),
                        forward.avgMfeCapturePercent(),
                        forward.trades()
                ),
                weightedAverage(
                        backward.avgGivebackFromMfe(),
                        backward.trades(),
                        forward.avgGivebackFromMfe(),
                        forward.trades()
                ),
                backward.winnersHeldLongerCount() + forward.winnersHeldLongerCount(),
                backward.winnersTurnedLosersCount() + forward.winnersTurnedLosersCount(),
                backward.winnersImprovedByHoldingCount() + forward.winnersImprovedByHoldingCount(),
                backward.winnersDamagedByHoldingCount() + forward.winnersDamagedByHoldingCount()
        );
    }

    private long oosTrades(SellVwapGuardHoldWinnersRobustnessReport hold) {
        // Returns 0 when neither out-of-sample window has data for this variant, which fails the
        // minOosTrades gate.
        return combineHoldOos(
                hold,
                SellVwapGuardHoldWinnersRobustnessVariant.EXIT_HOLD_WINNERS_LONGER.name()
        ).trades();
    }

    /**
     * A zero value counts on the profit side. For example 30 and -10 give 30/10 = 3.00000000, and
     * 30 and 5 give no loss, so the sum 35 is returned undivided.
     */
    private BigDecimal profitFactor(BigDecimal first, BigDecimal second) {
        BigDecimal grossProfit = ZERO;
        BigDecimal grossLoss = ZERO;
        for (BigDecimal value : new BigDecimal[]{first, second}) {
            if (value.compareTo(BigDecimal.ZERO) >= 0) {
                grossProfit = grossProfit.add(value);
            } else {
                grossLoss = grossLoss.add(value.abs());
            }
        }
        return grossLoss.compareTo(BigDecimal.ZERO) == 0
                ? grossProfit
                : divide(grossProfit, grossLoss);
    }

    /**
     * A null or empty map yields 0, and null keys are skipped by the filter.
     */
    private long sumReasons(Map<String, Long> reasons, String token) {
        if (reasons == null || reasons.isEmpty()) {
            return 0;
        }
        return reasons.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getKey().contains(token))
                .mapToLong(Map.Entry::getValue)
                .sum();
    }

    /**
     * When both counts are zero the result is ZERO. For example 4 over 10 trades and 8 over 30
     * trades give (40 + 240) / 40 = 7.00000000.
     */
    private BigDecimal weightedAverage(BigDecimal left, long leftCount, BigDecimal right, long rightCount) {
        long total = leftCount + rightCount;
        if (total == 0) {
            return ZERO;
        }
        return left.multiply(BigDecimal.valueOf(leftCount))
                .add(right.multiply(BigDecimal.valueOf(rightCount)))
                .divide(BigDecimal.valueOf(total), 8, RoundingMode.HALF_UP);
    }

    /**
     * A null or zero denominator returns ZERO instead of throwing ArithmeticException. For example
     * 1 / 3 gives 0.33333333.
     */
    private BigDecimal divide(BigDecimal numerator, BigDecimal denominator) {
        if (denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0) {
            return ZERO;
        }
        return numerator.divide(denominator, 8, RoundingMode.HALF_UP);
    }

    private BigDecimal min(BigDecimal first, BigDecimal second) {
        // On equal values the first argument is returned.
        return first.compareTo(second) <= 0 ? first : second;
    }

    private long max(long... values) {
        // Starting at 0 clamps negative counts to 0, and a call with no arguments returns 0.
        long max = 0;
        for (long value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    private String moreSevereRisk(String first, String second) {
        // On equal ranks the first label wins, and a null or blank winner comes back as UNKNOWN.
        return riskRank(first) >= riskRank(second) ? normalizeRisk(first) : normalizeRisk(second);
    }

    // Unrecognised risk levels rank as the most severe.
    private int riskRank(String risk) {
        String normalized = normalizeRisk(risk);
        // Prefix matching means compound labels such as MEDIUM_HIGH_SMALL_SAMPLE rank by their
        // first word, here 2; the check is case-sensitive, so lowercase labels rank 4.
        if (normalized.startsWith("HIGH")) {
            return 3;
        }
        if (normalized.startsWith("MEDIUM")) {
            return 2;
        }
        if (normalized.startsWith("LOW")) {
            return 1;
        }
        return 4;
    }

    private String normalizeRisk(String risk) {
        // Null or blank labels become UNKNOWN; other text passes through unchanged, without
        // trimming or case folding.
        return risk == null || risk.isBlank() ? "UNKNOWN" : risk;
    }
}
