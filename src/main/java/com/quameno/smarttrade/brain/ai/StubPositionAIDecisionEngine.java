/*
 * Chooses one management action for an open position from fixed rules rather than a model. review
 * reads the position, the current signal, the indicators and the aggregate exposure, and derives a
 * profit ratio and trend flags through the private helpers. It then walks an ordered if-else chain
 * where the first matching rule wins. Each branch builds a PositionAction with a fixed confidence,
 * units to close or open, and a stop that may be ratcheted by trailingStop. Every decision is
 * logged under the request's trace id before it is returned.
 */
package com.quameno.smarttrade.brain.ai;

import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionManagementRequest;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StubPositionAIDecisionEngine implements PositionAIDecisionEngine {
    /**
     * Receives one info event per review call; the engine keeps no other state between calls.
     */
    private final AgentLogger logger;

    public StubPositionAIDecisionEngine(AgentLogger logger) {
        this.logger = logger;
    }

    @Override
    public PositionAction review(PositionManagementRequest request) {
        Position position = request.getCurrentPosition();
        // A missing or non-positive unit count is treated as one unit, so the close and scale
        // sizes below are never computed from zero; e.g. null gives 1, and 4 stays 4.
        int totalUnits = position.getUnitCount() != null && position.getUnitCount() > 0 ? position.getUnitCount() : 1;
        BigDecimal pnlRatio = pnlRatio(position);
        // Only BUY against SELL or SELL against BUY counts; a null signal means no opposite
        // signal, and any other signal type never triggers a full close.
        boolean oppositeSignal = request.getCurrentSignal() != null
                && isOppositeSignal(position.getSide(), request.getCurrentSignal().getSignalType());
        // Both flags read the indicator result without a null check, so review needs indicators
        // present. They are not exclusive: for a BUY with fast EMA above slow and RSI 70, the
        // trend is both strong (RSI at least 52) and weakening (RSI above 65).
        boolean weakeningTrend = isWeakeningTrend(position.getSide(), request.getIndicatorResult());
        boolean strongTrend = isStrongTrend(position.getSide(), request.getIndicatorResult());
        boolean sameDirectionSignal = request.getCurrentSignal() != null && request.getCurrentSignal().getSignalType() == position.getSide();
        // Scaling in needs a same-side signal, fewer than three prior scaling entries, a
        // non-negative profit ratio and a strong trend; a null aggregate exposure rules it out.
        boolean scaleCandidate = sameDirectionSignal
                && request.getAggregateExposure() != null
                && request.getAggregateExposure().getScalingEntryCount() < 3
                && pnlRatio.compareTo(BigDecimal.ZERO) >= 0
                && strongTrend;

        PositionAction action;
        // Branch order is the priority: an opposite signal closes all units whatever the profit,
        // before any profit or trend rule is looked at.
        if (oppositeSignal) {
            action = PositionAction.builder()
                    .traceId(request.getTraceId())
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(totalUnits)
                    .unitsToOpen(0)
                    .updatedStopLoss(position.getStopLoss())
                    .updatedTakeProfit(position.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.92))
                    .reason("AI management: opposite signal detected against open position")
                    .build();
        } else if (pnlRatio.compareTo(BigDecimal.valueOf(0.03)) >= 0 && strongTrend) {
            // Reached with profit of at least 3% of entry notional and a strong trend; only the
            // stop moves, through trailingStop.
            action = PositionAction.builder()
                    .traceId(request.getTraceId())
                    .action(PositionActionType.TRAILING_ADJUST)
                    .unitsToClose(0)
                    .unitsToOpen(0)
                    .updatedStopLoss(trailingStop(position, request.getCurrentPrice()))
                    .updatedTakeProfit(position.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.82))
                    .reason("AI management: protect open profit with trailing adjustment")
                    .build();
        } else if (pnlRatio.compareTo(BigDecimal.valueOf(0.015)) >= 0 && weakeningTrend) {
            // Profit of 1.5% or more with a weakening trend closes half the units rounded up, e.g.
            // 5 units closes 3 and 1 unit closes 1.
            action = PositionAction.builder()
                    .traceId(request.getTraceId())
                    .action(PositionActionType.CLOSE_PARTIAL)
                    .unitsToClose(Math.max(1, divideUnits(totalUnits, 2)))
                    .unitsToOpen(0)
                    .updatedStopLoss(trailingStop(position, request.getCurrentPrice()))
                    .updatedTakeProfit(position.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.76))
                    .reason("AI management: locking gains as momentum weakens")
                    .build();
        } else if (pnlRatio.compareTo(BigDecimal.ZERO) > 0 && !strongTrend) {
            // Any remaining positive ratio without a strong trend lands here, so a profit below
            // 1.5% with weakening momentum only tightens the stop instead of closing.
            action = PositionAction.builder()
                    .traceId(request.getTraceId())
                    .action(PositionActionType.TIGHTEN_STOP)
                    .unitsToClose(0)
                    .unitsToOpen(0)
                    .updatedStopLoss(trailingStop(position, request.getCurrentPrice()))
                    .updatedTakeProfit(position.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.70))
                    .reason("AI management: tighten stop because momentum quality weakened")
                    .build();
        } else if (pnlRatio.compareTo(BigDecimal.valueOf(0.012).negate()) <= 0 && weakeningTrend) {
            // A loss of 1.2% or worse with a weakening trend closes 35% of units rounded up, e.g.
            // 5 units gives ceil(1.75) = 2; the stop is left unchanged.
            action = PositionAction.builder()
                    .traceId(request.getTraceId())
                    .action(PositionActionType.REDUCE)
                    .unitsToClose(Math.max(1, percentageUnits(totalUnits, new BigDecimal("0.35"))))
                    .unitsToOpen(0)
                    .updatedStopLoss(position.getStopLoss())
                    .updatedTakeProfit(position.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.66))
                    .reason("AI management: reduce losing exposure while structure weakens")
                    .build();
        } else if (scaleCandidate) {
            // Positive profit without a strong trend was caught above, so scale-in is only reached
            // with a strong trend and a ratio from zero up to just under 3%.
            action = PositionAction.builder()
                    .traceId(request.getTraceId())
                    .action(PositionActionType.SCALE_IN)
                    .unitsToClose(0)
                    .unitsToOpen(Math.max(1, percentageUnits(totalUnits, new BigDecimal("0.35"))))
                    .updatedStopLoss(trailingStop(position, request.getCurrentPrice()))
                    .updatedTakeProfit(position.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.72))
                    .reason("AI management: same-direction conviction supports bounded scale-in")
                    .build();
        } else {
            // Fallback for everything else, including small losses and losses without a weakening
            // trend; the stop still passes through trailingStop.
            action = PositionAction.builder()
                    .traceId(request.getTraceId())
                    .action(PositionActionType.MAINTAIN_NO_ADD)
                    .unitsToClose(0)
                    .unitsToOpen(0)
                    .updatedStopLoss(trailingStop(position, request.getCurrentPrice()))
                    .updatedTakeProfit(position.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.68))
                    .reason("AI management: trend remains intact, continue holding")
                    .build();
        }
        // Every branch is logged here, so each review call produces exactly one decision event.
        logger.infoEvent("brain.ai", "position_ai_decision", request.getTraceId(), action);
        return action;
    }

    /**
     * Any pair other than BUY/SELL or SELL/BUY, including equal sides, returns false.
     */
    private boolean isOppositeSignal(SignalType side, SignalType currentSignal) {
        return (side == SignalType.BUY && currentSignal == SignalType.SELL)
                || (side == SignalType.SELL && currentSignal == SignalType.BUY);
    }

    /**
     * For a BUY, weakening means the fast EMA is at or below the slow one or RSI is above 65. Any
     * other side is treated as a sell with the mirrored tests: fast at or above slow, or RSI below
     * 35.
     */
    private boolean isWeakeningTrend(SignalType side, IndicatorResult indicators) {
        return side == SignalType.BUY
                ? indicators.getEmaFast().compareTo(indicators.getEmaSlow()) <= 0 || indicators.getRsi().compareTo(BigDecimal.valueOf(65)) > 0
                : indicators.getEmaFast().compareTo(indicators.getEmaSlow()) >= 0 || indicators.getRsi().compareTo(BigDecimal.valueOf(35)) < 0;
    }

    /**
     * Strong for a BUY needs the fast EMA strictly above the slow one and RSI at least 52. For any
     * other side it needs fast strictly below slow and RSI at most 48.
     */
    private boolean isStrongTrend(SignalType side, IndicatorResult indicators) {
        return side == SignalType.BUY
                ? indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0 && indicators.getRsi().compareTo(BigDecimal.valueOf(52)) >= 0
                : indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0 && indicators.getRsi().compareTo(BigDecimal.valueOf(48)) <= 0;
    }

    /**
     * Returns unrealized PnL divided by entry price times size, to six decimals; missing or
     * non-positive inputs give zero, which the rule chain treats as flat. E.g. entry 100, size 2
     * and PnL 6 give 6 / 200 = 0.030000.
     */
    private BigDecimal pnlRatio(Position position) {
        if (position.getEntryPrice() == null || position.getEntryPrice().compareTo(BigDecimal.ZERO) <= 0 || position.getSize() == null || position.getSize().compareTo(BigDecimal.ZERO) <= 0 || position.getUnrealizedPnl() == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal notional = position.getEntryPrice().multiply(position.getSize()).setScale(8, java.math.RoundingMode.HALF_UP);
        // The notional is rounded to eight places first, so a tiny positive product can round to
        // zero; this guard keeps the division from throwing.
        if (notional.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return position.getUnrealizedPnl().divide(notional, 6, java.math.RoundingMode.HALF_UP).setScale(6, java.math.RoundingMode.HALF_UP);
    }

    /**
     * Proposes a stop 0.75% from the current price and only moves it in the position's favour. For
     * a BUY at 200 the candidate is 198.5000 and the higher of it and the existing stop is kept.
     * For other sides the candidate is 201.5000 and the lower is kept. A null existing stop takes
     * the candidate.
     */
    private java.math.BigDecimal trailingStop(Position position, java.math.BigDecimal currentPrice) {
        if (position.getSide() == com.quameno.smarttrade.model.SignalType.BUY) {
            java.math.BigDecimal candidate = currentPrice.multiply(java.math.BigDecimal.valueOf(0.9925)).setScale(4, java.math.RoundingMode.HALF_UP);
            return position.getStopLoss() == null ? candidate : position.getStopLoss().max(candidate);
        }
        java.math.BigDecimal candidate = currentPrice.multiply(java.math.BigDecimal.valueOf(1.0075)).setScale(4, java.math.RoundingMode.HALF_UP);
        return position.getStopLoss() == null ? candidate : position.getStopLoss().min(candidate);
    }

    /**
     * Ceiling division, e.g. 5 / 2 gives 3.
     */
    private int divideUnits(int totalUnits, int divisor) {
        return java.math.BigDecimal.valueOf(totalUnits).divide(java.math.BigDecimal.valueOf(divisor), 0, java.math.RoundingMode.CEILING).intValue();
    }

    /**
     * Takes a fraction of the units rounded up to a whole unit, e.g. 0.35 × 3 = 1.05 gives 2.
     */
    private int percentageUnits(int totalUnits, java.math.BigDecimal pct) {
        return pct.multiply(java.math.BigDecimal.valueOf(totalUnits)).setScale(0, java.math.RoundingMode.CEILING).intValue();
    }
}
