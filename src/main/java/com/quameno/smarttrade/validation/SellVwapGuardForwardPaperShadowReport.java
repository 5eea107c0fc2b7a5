/*
 * Full result of the forward paper shadow run of the VWAP-guarded sell. It has counts of
 * candidates, accepted, rejected, shadow signals and trades, plus PnL, fee and risk metrics. It
 * also averages excursion, VWAP distance, slippage and borrow cost, and adds fee-ratio threshold
 * counts, fee-impact figures, exit and reject reason breakdowns, the event log, per-trade
 * diagnostics and a summary.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record SellVwapGuardForwardPaperShadowReport(
        String studyName,
        long candidates,
        long accepted,
        long rejected,
        long shadowSignals,
        long shadowTrades,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal winRate,
        BigDecimal maxLoss,
        BigDecimal maxDrawdown,
        BigDecimal avgBarsHeld,
        BigDecimal avgMfeAfterCost,
        BigDecimal avgMfeCostCoverageRatio,
        BigDecimal avgDistanceFromVwapAtr,
        BigDecimal avgSlippage,
        BigDecimal avgBorrowCostEstimate,
        long tradesWithFeeRatioAbove_0_50,
        long tradesWithFeeRatioAbove_0_75,
        long tradesWithFeeRatioAbove_1_00,
        BigDecimal avgFeeRatioWinningTrades,
        BigDecimal avgFeeRatioLosingTrades,
        BigDecimal netPnlWithoutFees,
        BigDecimal pnlLostToFees,
        BigDecimal percentGrossProfitConsumedByFees,
        BigDecimal breakEvenMoveRequired,
        BigDecimal avgActualMoveCaptured,
        BigDecimal avgMoveCaptureVsBreakEven,
        Map<String, ExitReasonCostAggregate> exitReasonAggregation,
        Map<String, Long> rejectReasonAggregation,
        List<SellVwapGuardForwardPaperShadowEvent> events,
        List<SellVwapGuardForwardPaperShadowTradeDiagnostic> tradeDiagnostics,
        SellVwapGuardForwardPaperShadowSummary summary
) {
    public static final String STUDY_NAME = "SELL_5M_VWAP_GUARD_FORWARD_PAPER_SHADOW";

    public static SellVwapGuardForwardPaperShadowReport empty() {
        // All 23 decimals receive this single scale-8 zero, which equals BigDecimal.ZERO under
        // compareTo but not under equals.
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        // The 37 components are filled positionally: five long counts, fifteen decimals, three
        // threshold counts, eight decimals, then two immutable maps, two immutable lists and the
        // empty summary. A new component must be inserted at its matching place here.
        return new SellVwapGuardForwardPaperShadowReport(
                STUDY_NAME,
                0,
                0,
                0,
                0,
                0,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                0,
                0,
                0,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                Map.of(),
                Map.of(),
                List.of(),
                List.of(),
                SellVwapGuardForwardPaperShadowSummary.empty()
        );
    }
}
