/*
 * Builds the contract for a newly opened position. It asks MovementProtectionPolicy for stop-loss
 * and take-profit levels at the entry price for this factory's timeframe. From those levels it
 * derives the notional, the worst-case loss, the best-case gain and their ratio, and packs them
 * with the liability details into a ClosePlan inside a PositionContract. validateRiskBudget is a
 * separate check run on a finished contract against account equity. Missing amounts count as zero,
 * and derived amounts are rounded to 8 decimals with HALF_UP.
 */
package com.quameno.smarttrade.executor.model;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.ExecutionModeProfile;
import com.quameno.smarttrade.config.TimeframeProfile;
import com.quameno.smarttrade.executor.protection.MovementProtectionPolicy;
import com.quameno.smarttrade.executor.protection.ProtectionLevels;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.UUID;

/**
 * Fábrica del contrato de posición. Calcula SL, TP y ClosePlan usando la
 * política de protección basada en el timeframe configurado.
 */
public class PositionContractFactory {

    private final MovementProtectionPolicy protectionPolicy;
    private final String timeframe;

    public PositionContractFactory(TimeframeProfile timeframeProfile, String timeframe) {
        this.protectionPolicy = new MovementProtectionPolicy(timeframeProfile);
        // A null or blank timeframe falls back to "1m". The chosen value is fixed for every
        // contract this instance builds.
        this.timeframe = (timeframe != null && !timeframe.isBlank()) ? timeframe : "1m";
    }

    public PositionContract create(String symbol,
                                   SignalType side,
                                   BigDecimal entryPrice,
                                   BigDecimal size,
                                   String borrowedAsset,
                                   String liabilityId,
                                   BigDecimal liabilityAmount,
                                   BigDecimal liabilityInterest,
                                   ExecutionMode executionMode,
                                   Instant openedAt) {
        ProtectionLevels levels = protectionPolicy.calculate(symbol, timeframe, side, entryPrice);
        // Example: size 0.5 at entry 60000 gives a notional of 30000.00000000. A null size or
        // price makes it zero.
        BigDecimal notional = value(size).multiply(value(entryPrice)).setScale(8, RoundingMode.HALF_UP);
        BigDecimal expectedLoss = estimateLoss(side, value(entryPrice), value(size), levels.getStopLoss());
        BigDecimal expectedGain = estimateGain(side, value(entryPrice), value(size), levels.getTakeProfit());
        // The ratio is zero when the expected loss is not positive, which also avoids dividing by
        // zero. Otherwise it is gain divided by loss, so 300 / 150 gives 2.00000000.
        BigDecimal rr = expectedLoss.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                : expectedGain.divide(expectedLoss, 8, RoundingMode.HALF_UP);
        String baseAsset = baseAsset(symbol);
        String quoteAsset = quoteAsset(symbol);
        ClosePlan closePlan = ClosePlan.builder()
                .primaryTakeProfitReason(PositionClosePolicy.HARD_TAKE_PROFIT)
                .primaryStopLossReason(PositionClosePolicy.HARD_STOP_LOSS)
                .takeProfitPrice(levels.getTakeProfit())
                .stopLossPrice(levels.getStopLoss())
                .expectedMaxLoss(expectedLoss)
                .expectedMaxGain(expectedGain)
                .riskRewardRatio(rr)
                .closeAsset(side == SignalType.BUY ? baseAsset : quoteAsset)
                .repayAsset(borrowedAsset)
                .strategy("TIMEFRAME_POINT_PROTECTION")
                .build();
        return PositionContract.builder()
                .positionContractId(UUID.randomUUID().toString())
                .symbol(symbol)
                .side(side)
                .entryPrice(scale(entryPrice))
                .size(scale(size))
                .notional(notional)
                .borrowedAsset(borrowedAsset)
                .liabilityId(liabilityId)
                .liabilityAmount(scale(liabilityAmount))
                .liabilityInterest(scale(liabilityInterest))
                .stopLoss(levels.getStopLoss())
                .takeProfit(levels.getTakeProfit())
                .maxLossPoints(levels.getStopDistancePoints())
                .targetProfitPoints(levels.getTakeDistancePoints())
                .riskRewardAtEntry(rr)
                .closePlan(closePlan)
                .executionMode(executionMode == null ? ExecutionMode.NORMAL : executionMode)
                .timeframe(timeframe)
                .openedAt(openedAt == null ? Instant.now() : openedAt)
                .build();
    }

    /**
     * Throws if the contract is null or not complete. If equity is null, zero or negative, it
     * returns without checking. Otherwise the limit is equity times the mode's max real loss
     * percentage. Example: equity 1000 with a profile value of 0.02 gives a limit of 20, so an
     * expected max loss of 25 throws.
     */
    public void validateRiskBudget(PositionContract contract, BigDecimal equity) {
        if (contract == null || !contract.isComplete()) {
            throw new IllegalStateException("POSITION_CONTRACT_INCOMPLETE");
        }
        BigDecimal effectiveEquity = value(equity);
        if (effectiveEquity.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        ExecutionModeProfile profile = ExecutionModeProfile.forMode(contract.getExecutionMode());
        BigDecimal maxLoss = effectiveEquity.multiply(profile.getMaxRealLossPctOfEquity())
                .setScale(8, RoundingMode.HALF_UP);
        if (contract.getClosePlan().getExpectedMaxLoss().compareTo(maxLoss) > 0) {
            throw new IllegalStateException("POSITION_CONTRACT_RISK_BUDGET_EXCEEDED");
        }
    }

    private BigDecimal estimateLoss(SignalType side,
                                    BigDecimal entry,
                                    BigDecimal size,
                                    BigDecimal stop) {
        // Non-SELL sides count entry minus stop as the loss distance, and SELL counts stop minus
        // entry. A stop on the wrong side clamps to zero. Example: BUY at 100, stop 98, size 3
        // gives 6.00000000.
        BigDecimal distance = side == SignalType.SELL ? stop.subtract(entry) : entry.subtract(stop);
        return distance.max(BigDecimal.ZERO).multiply(size).setScale(8, RoundingMode.HALF_UP);
    }

    private BigDecimal estimateGain(SignalType side,
                                    BigDecimal entry,
                                    BigDecimal size,
                                    BigDecimal take) {
        // This mirrors estimateLoss. SELL gains entry minus take, and other sides gain take minus
        // entry, with negative distances clamped to zero.
        BigDecimal distance = side == SignalType.SELL ? entry.subtract(take) : take.subtract(entry);
        return distance.max(BigDecimal.ZERO).multiply(size).setScale(8, RoundingMode.HALF_UP);
    }

    private String baseAsset(String symbol) {
        // Only symbols ending in "USDT" are split, so "BTCUSDT" gives "BTC". Null and all other
        // symbols yield the literal "BASE".
        return symbol != null && symbol.endsWith("USDT") ? symbol.substring(0, symbol.length() - 4) : "BASE";
    }

    private String quoteAsset(String symbol) {
        return symbol != null && symbol.endsWith("USDT") ? "USDT" : "QUOTE";
    }

    private BigDecimal scale(BigDecimal value) {
        return value(value).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Turns null into zero, so missing amounts never throw in the arithmetic above.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
