/*
 * Records one closed paper trade with its prices, P&L, costs, market context and exit reason, and
 * derives excursion-based quality metrics from it. Two shorter constructors call the canonical one
 * and fill the components they don't take with fixed defaults. All the excursion metrics are built
 * on favorableOpportunityPnl. Every BigDecimal these metrics read first passes through value,
 * which turns null into zero and sets the scale to 8. As a result the numeric metrics return
 * values at scale 8, and a missing component counts as zero instead of raising an error.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;

/**
 * The canonical constructor does no checks, so any reference component may be null. The metric
 * methods below treat a null amount as zero.
 */
public record PaperTrade(
        int tradeNumber,
        String traceId,
        SignalType side,
        SignalStrength signalStrength,
        Instant entryTime,
        Instant exitTime,
        BigDecimal quantity,
        BigDecimal entryPrice,
        BigDecimal exitPrice,
        BigDecimal stopLoss,
        BigDecimal takeProfit,
        BigDecimal grossPnl,
        BigDecimal fees,
        BigDecimal netPnl,
        BigDecimal pnlBeforeFees,
        BigDecimal pnlAfterFees,
        BigDecimal feeRatio,
        BigDecimal borrowCost,
        BigDecimal avgFavorableExcursion,
        BigDecimal avgAdverseExcursion,
        String entryTimingQuality,
        MarketRegime marketRegime,
        TrendStrengthClassification trendClassification,
        EntryWindowState entryWindowState,
        boolean compressionEntry,
        long candlesHeld,
        int decisionIndex,
        EntryTimingPhase entryTimingPhase,
        BigDecimal costCoverageRatio,
        BigDecimal estimatedTradingCost,
        String exitReason,
        ExecutableOrderPlan executableOrderPlan) {
    /**
     * Short form for callers that only have trade prices and P&L. pnlBeforeFees copies grossPnl
     * and pnlAfterFees copies netPnl. Ratios, costs and excursions become zero, and the context
     * fields get their UNKNOWN, DEAD, NONE and NO_SETUP values. decisionIndex becomes -1.
     */
    public PaperTrade(
            int tradeNumber,
            String traceId,
            SignalType side,
            SignalStrength signalStrength,
            Instant entryTime,
            Instant exitTime,
            BigDecimal quantity,
            BigDecimal entryPrice,
            BigDecimal exitPrice,
            BigDecimal stopLoss,
            BigDecimal takeProfit,
            BigDecimal grossPnl,
            BigDecimal fees,
            BigDecimal netPnl,
            long candlesHeld,
            String exitReason,
            ExecutableOrderPlan executableOrderPlan) {
        this(
                tradeNumber,
                traceId,
                side,
                signalStrength,
                entryTime,
                exitTime,
                quantity,
                entryPrice,
                exitPrice,
                stopLoss,
                takeProfit,
                grossPnl,
                fees,
                netPnl,
                grossPnl,
                netPnl,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                "UNKNOWN",
                MarketRegime.UNKNOWN,
                TrendStrengthClassification.DEAD,
                EntryWindowState.NONE,
                false,
                candlesHeld,
                -1,
                EntryTimingPhase.NO_SETUP,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                exitReason,
                executableOrderPlan);
    }

    /**
     * Takes everything except decision and cost-coverage data. decisionIndex is forced to -1,
     * entryTimingPhase to NO_SETUP, and costCoverageRatio and estimatedTradingCost to zero.
     */
    public PaperTrade(
            int tradeNumber,
            String traceId,
            SignalType side,
            SignalStrength signalStrength,
            Instant entryTime,
            Instant exitTime,
            BigDecimal quantity,
            BigDecimal entryPrice,
            BigDecimal exitPrice,
            BigDecimal stopLoss,
            BigDecimal takeProfit,
            BigDecimal grossPnl,
            BigDecimal fees,
            BigDecimal netPnl,
            BigDecimal pnlBeforeFees,
            BigDecimal pnlAfterFees,
            BigDecimal feeRatio,
            BigDecimal borrowCost,
            BigDecimal avgFavorableExcursion,
            BigDecimal avgAdverseExcursion,
            String entryTimingQuality,
            MarketRegime marketRegime,
            TrendStrengthClassification trendClassification,
            EntryWindowState entryWindowState,
            boolean compressionEntry,
            long candlesHeld,
            String exitReason,
            ExecutableOrderPlan executableOrderPlan) {
        this(
                tradeNumber,
                traceId,
                side,
                signalStrength,
                entryTime,
                exitTime,
                quantity,
                entryPrice,
                exitPrice,
                stopLoss,
                takeProfit,
                grossPnl,
                fees,
                netPnl,
                pnlBeforeFees,
                pnlAfterFees,
                feeRatio,
                borrowCost,
                avgFavorableExcursion,
                avgAdverseExcursion,
                entryTimingQuality,
                marketRegime,
                trendClassification,
                entryWindowState,
                compressionEntry,
                candlesHeld,
                -1,
                EntryTimingPhase.NO_SETUP,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                exitReason,
                executableOrderPlan);
    }

    /**
     * Average favorable excursion times the absolute quantity, so short positions with a negative
     * quantity still give a positive opportunity. For example, an excursion of 50 and a quantity
     * of -0.02 give 1.00000000.
     */
    public BigDecimal favorableOpportunityPnl() {
        return value(avgFavorableExcursion).multiply(value(quantity).abs()).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Share of the favorable opportunity that was kept after fees. It is negative when netPnl is
     * negative.
     */
    public BigDecimal mfeCaptureRatio() {
        BigDecimal opportunity = favorableOpportunityPnl();
        // A zero or negative opportunity returns zero instead of dividing, because BigDecimal
        // division by zero throws ArithmeticException.
        if (opportunity.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        // For example, a netPnl of 0.6 against an opportunity of 1 gives 0.60000000.
        return value(netPnl).divide(opportunity, 8, RoundingMode.HALF_UP);
    }

    /**
     * Same ratio as mfeCaptureRatio, but uses grossPnl, so fees do not lower the result.
     */
    public BigDecimal exitEfficiency() {
        BigDecimal opportunity = favorableOpportunityPnl();
        if (opportunity.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return value(grossPnl).divide(opportunity, 8, RoundingMode.HALF_UP);
    }

    /**
     * Amount of the opportunity not realized gross, floored at zero. An opportunity of 1 with a
     * gross of 0.7 gives 0.3, and a gross of 1.2 gives 0 rather than -0.2.
     */
    public BigDecimal givebackFromMfe() {
        return favorableOpportunityPnl().subtract(value(grossPnl)).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * True when gross profit did not exceed fees plus borrow cost, and equality counts as not
     * covered. For example, gross 0.5 with fees 0.3 and borrow 0.2 returns true.
     */
    public boolean closedBeforeCostPaid() {
        BigDecimal operatingCost = value(fees).add(value(borrowCost)).setScale(8, RoundingMode.HALF_UP);
        return value(grossPnl).compareTo(operatingCost) <= 0;
    }

    /**
     * Normalizes inputs to scale 8 using HALF_UP, so values with more decimals are rounded before
     * any arithmetic. A null becomes zero.
     */
    private static BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : value.setScale(8, RoundingMode.HALF_UP);
    }
}
