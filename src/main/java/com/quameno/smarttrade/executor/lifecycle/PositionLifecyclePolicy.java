/*
 * Decides the next lifecycle step for a trading position: a capped first entry, an add, a partial
 * reduce, moving the stop to entry, trailing, a protected state, a full close, or a hold. evaluate
 * is the only entry point. With no open position it sizes a starter from the signal and AI
 * approval. Otherwise it walks a fixed priority ladder where the first matching rule returns. Most
 * discretionary gates compare the price move from entry against thresholds derived from the
 * estimated trading cost in MarketContext. No mutable state is kept, and every result goes through
 * decision(), which clamps and rounds the numbers.
 */
package com.quameno.smarttrade.executor.lifecycle;

import com.quameno.smarttrade.brain.context.ConsensusDirection;
import com.quameno.smarttrade.brain.context.DirectionBias;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionManagementContext;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Holds only constants, so repeated or concurrent evaluate calls cannot affect each other.
 */
public class PositionLifecyclePolicy {

    /**
     * Two-decimal zero that value() returns for null amounts, so missing PnL or prices appear as
     * 0.00 in reason strings and comparisons.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
    /**
     * Per-mode ceilings on the starter fraction; starterDecision never recommends more than these,
     * and never less than 0.01.
     */
    private static final BigDecimal STARTER_SAFE_CAP = new BigDecimal("0.30");
    private static final BigDecimal STARTER_NORMAL_CAP = new BigDecimal("0.40");
    private static final BigDecimal STARTER_AGGRESSIVE_CAP = new BigDecimal("0.50");
    /**
     * Fraction recommended for each of ADD_1 and ADD_2.
     */
    private static final BigDecimal ADD_FRACTION = new BigDecimal("0.25");
    private static final BigDecimal REDUCE_FRACTION = new BigDecimal("0.50");
    /**
     * Cost-paid threshold is twice the estimated trading cost: a cost of 1.50 requires a favorable
     * move of 3.00 price points.
     */
    private static final BigDecimal COST_PAID_MULTIPLIER = new BigDecimal("2.00");
    /**
     * Applied to the already doubled cost and then divided by 2, so the partial-reduce MFE floor
     * is three times the cost: 1.50 gives 3.00 * 3 / 2 = 4.50.
     */
    private static final BigDecimal MFE_REDUCE_MULTIPLIER = new BigDecimal("3.00");
    /**
     * Trailing needs four times the cost in MFE: cost 1.50 gives 3.00 * 4 / 2 = 6.00.
     */
    private static final BigDecimal TRAIL_MFE_MULTIPLIER = new BigDecimal("4.00");

    /**
     * Order matters: hard exits (stop, take, emergency flag) come first, then invalidation, then
     * reduce, then add, then breakeven, trail and protected, and finally hold. Most inputs may be
     * null. A null mode becomes NORMAL, and a null price becomes 0.00, which disables every
     * price-based check.
     */
    public PositionLifecycleDecision evaluate(Position position,
                                              MarketContext context,
                                              Signal signal,
                                              AIDecision aiDecision,
                                              RiskDecision riskDecision,
                                              ExecutionMode mode,
                                              BigDecimal currentPnl,
                                              BorrowingStatus borrowingStatus,
                                              PositionManagementContext positionContext,
                                              BigDecimal currentPrice) {
        ExecutionMode safeMode = mode == null ? ExecutionMode.NORMAL : mode;
        // A missing, non-open, or liability-only-recovery position is treated as having nothing to
        // manage, so the signal is judged as a fresh first entry.
        if (position == null || position.getStatus() != PositionStatus.OPEN
                || position.isLiabilityOnlyRecovery()) {
            return starterDecision(signal, aiDecision, safeMode);
        }

        // Only the price is normalized here; stopReached, takeReached and movedFavorably rely on
        // this and would fail on a raw null.
        BigDecimal safeCurrentPrice = value(currentPrice);
        // Stop and take checks ignore PnL and context entirely and close the whole position
        // (fraction 1).
        if (stopReached(position, safeCurrentPrice)) {
            return decision(PositionLifecycleAction.CLOSE, BigDecimal.ONE, BigDecimal.ONE,
                    "Position lifecycle CLOSE: stop threshold reached");
        }
        if (takeReached(position, safeCurrentPrice)) {
            return decision(PositionLifecycleAction.CLOSE, BigDecimal.ONE, BigDecimal.ONE,
                    "Position lifecycle CLOSE: take profit threshold reached");
        }
        // A single risk-state text flag forces exit regardless of market state.
        if (operationalCloseRisk(positionContext)) {
            return decision(PositionLifecycleAction.CLOSE, BigDecimal.ONE, BigDecimal.ONE,
                    "Position lifecycle CLOSE: operational risk flag requires exit");
        }

        int currentScore = sideScore(position.getSide(), context);
        int oppositeScore = oppositeScore(position.getSide(), context);
        // Computed once and reused by both the invalidation and the reduce branches, so both share
        // the same cost-paid rule.
        boolean costPaid = costPaidForDiscretionaryExit(position, context, currentPnl, safeCurrentPrice);
        BigDecimal favorableMovePoints = favorableMovePoints(position, safeCurrentPrice);
        BigDecimal maxFavorableExcursionPoints = maxFavorableExcursionPoints(position, safeCurrentPrice);
        // Counts as strong when the signal opposes the position and is either STRONG or has
        // confidence of at least 0.75. A null confidence reads as 0.00 and does not qualify.
        boolean oppositeStrong = isOppositeSignal(position, signal)
                && (signal.getStrength() == SignalStrength.STRONG
                || value(signal.getConfidence()).compareTo(new BigDecimal("0.75")) >= 0);
        boolean structuralBreak = structuralBreak(position, context);

        // Invalidation closes only on a structural break or once trading cost is covered
        if ((oppositeStrong || oppositeScore >= 80 || structuralBreak) && (structuralBreak || costPaid)) {
            return decision(PositionLifecycleAction.CLOSE, BigDecimal.ONE, BigDecimal.ONE,
                    "Position lifecycle CLOSE: invalidation detected; structuralBreak=" + structuralBreak
                            + ",oppositeStrong=" + oppositeStrong + ",oppositeScore=" + oppositeScore
                            + ",regime=" + regime(context) + ",bias=" + bias(context));
        }
        // Invalidation without a structural break, before costs are covered, still stops
        // evaluation here. An opposing setup therefore never falls through to add, breakeven or
        // trail.
        if (oppositeStrong || oppositeScore >= 80 || structuralBreak) {
            return PositionLifecycleDecision.hold(
                    "Position lifecycle HOLD: cost-paid gate blocked early close; oppositeStrong=" + oppositeStrong
                            + ",oppositeScore=" + oppositeScore
                            + ",pnl=" + value(currentPnl)
                            + ",movementFavor=" + favorableMovePoints
                            + ",requiredCostPaidPoints=" + requiredCostPaidPoints(context));
        }

        boolean positiveResult = value(currentPnl).compareTo(BigDecimal.ZERO) > 0;
        // A null context gives a side score of 0, so the null check keeps a missing context from
        // counting as weakening.
        boolean weakening = context != null && currentScore < 60;
        // Once PnL is positive and any risk trigger fires, this branch always returns: hold until
        // costs are paid and MFE is large enough, then reduce half.
        if (positiveResult && (weakening || weakening(context) || liabilityConcerning(position, borrowingStatus, positionContext))) {
            if (!costPaid) {
                return PositionLifecycleDecision.hold(
                        "Position lifecycle HOLD: cost-paid gate blocked early reduce; sideScore=" + currentScore
                                + ",pnl=" + value(currentPnl)
                                + ",movementFavor=" + favorableMovePoints
                                + ",requiredCostPaidPoints=" + requiredCostPaidPoints(context));
            }
            if (!mfeGoodForPartial(position, context, safeCurrentPrice)) {
                return PositionLifecycleDecision.hold(
                        "Position lifecycle HOLD: reduce blocked until MFE justifies partial; sideScore=" + currentScore
                                + ",pnl=" + value(currentPnl)
                                + ",mfe=" + maxFavorableExcursionPoints
                                + ",requiredMfePoints=" + requiredMfeForPartial(context));
            }
            // Example: cost 1.50, expected move 8 requires MFE of max(4.50, 4.00) = 4.50 before
            // this partial reduce is allowed.
            return decision(PositionLifecycleAction.REDUCE, new BigDecimal("0.70"), REDUCE_FRACTION,
                    "Position lifecycle REDUCE: positive PnL with weakening/liability risk; sideScore="
                            + currentScore + ",pnl=" + value(currentPnl)
                            + ",mfe=" + maxFavorableExcursionPoints
                            + ",warnings=" + warnings(context));
        }

        // Reached with a concerning liability only when PnL is zero or negative, because positive
        // PnL already returned above. Here the reduce skips the cost-paid and MFE gates.
        if (liabilityConcerning(position, borrowingStatus, positionContext)) {
            return decision(PositionLifecycleAction.REDUCE, new BigDecimal("0.65"), REDUCE_FRACTION,
                    "Position lifecycle REDUCE: liability/borrow state is concerning");
        }

        // A HOLD from addDecision is discarded so breakeven, trail and protected are still
        // evaluated.
        if (sameSideApproved(position, signal, aiDecision)) {
            PositionLifecycleDecision addDecision = addDecision(position, context, riskDecision, positionContext, safeCurrentPrice);
            if (addDecision.getAction() != PositionLifecycleAction.HOLD) {
                return addDecision;
            }
        }

        // Stricter than costPaid: positive PnL alone does not count, and an unknown trading cost
        // never moves the stop.
        boolean movedToBreakeven = costPaidWithKnownCost(position, context, safeCurrentPrice);
        // After the stop sits at or beyond entry, shouldMoveStopToBreakeven turns false, so later
        // calls move on to the trail check instead of repeating BREAKEVEN.
        if (movedToBreakeven && shouldMoveStopToBreakeven(position)) {
            // The stop is set exactly to the entry price with no cost buffer, carried at 8
            // decimals.
            BigDecimal newStop = value(position.getEntryPrice()).setScale(8, RoundingMode.HALF_UP);
            return decision(PositionLifecycleAction.BREAKEVEN, new BigDecimal("0.80"), BigDecimal.ZERO, newStop,
                    "Position lifecycle BREAKEVEN: cost paid, moving stop to entry; favor="
                            + favorableMovePoints + ",requiredCostPaidPoints=" + requiredCostPaidPoints(context));
        }
        // Trailing is reached only when cost is known and paid, and the stop is already at or past
        // entry or there is no usable entry price.
        if (movedToBreakeven && shouldTrail(position, context, maxFavorableExcursionPoints)) {
            return decision(PositionLifecycleAction.TRAIL, new BigDecimal("0.78"), BigDecimal.ZERO,
                    "Position lifecycle TRAIL: cost paid with healthy MFE and context no longer pristine; mfe="
                            + maxFavorableExcursionPoints + ",favor=" + favorableMovePoints
                            + ",warnings=" + warnings(context));
        }

        // Either a stop or a take above zero is enough to report PROTECTED instead of HOLD.
        if (hasProtection(position)) {
            return decision(PositionLifecycleAction.PROTECTED, new BigDecimal("0.55"), BigDecimal.ZERO,
                    "Position lifecycle PROTECTED: starter has active stop/take protection; awaiting cost-paid transition");
        }

        return PositionLifecycleDecision.hold("Position lifecycle HOLD: insufficient confirmation for starter/protected/add/reduce/trail/close");
    }

    /**
     * Needs a real signal type and an approved AI decision. Sizing: the recommended fraction (or
     * the mode cap if absent or non-positive), lowered to the AI fraction when that is positive,
     * then capped by mode and floored at 0.01. Example in SAFE mode: recommended 0.50 and AI 0.35
     * give min(0.50, 0.35) = 0.35, then the 0.30 cap gives 0.30.
     */
    private PositionLifecycleDecision starterDecision(Signal signal, AIDecision aiDecision, ExecutionMode mode) {
        if (signal == null || signal.getSignalType() == null || signal.getSignalType() == SignalType.NONE
                || aiDecision == null || !aiDecision.isApproved()) {
            return PositionLifecycleDecision.hold("Position lifecycle HOLD: no approved starter setup");
        }

        // The switch has no default; mode is never null here because evaluate substitutes NORMAL.
        BigDecimal modeCap = switch (mode) {
            case SAFE -> STARTER_SAFE_CAP;
            case NORMAL -> STARTER_NORMAL_CAP;
            case AGGRESSIVE -> STARTER_AGGRESSIVE_CAP;
        };
        BigDecimal requested = positiveOr(signal.getRecommendedInitialFraction(), modeCap);
        if (aiDecision.getPositionFraction() != null && aiDecision.getPositionFraction().compareTo(BigDecimal.ZERO) > 0) {
            requested = requested.min(aiDecision.getPositionFraction());
        }
        BigDecimal fraction = requested.min(modeCap).max(new BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP);
        // Confidence comes straight from the AI decision and is clamped to 0..1 by decision().
        return decision(PositionLifecycleAction.STARTER, value(aiDecision.getConfidence()), fraction,
                "Position lifecycle STARTER: first entry capped by " + mode + " mode at fraction=" + fraction);
    }

    /**
     * Gates run in order: context present, price beyond entry, volume ratio at least 1, and risk
     * state permitting. The first failure returns a HOLD whose reason names it. Only then does the
     * existing add count choose between ADD_1, ADD_2 or full size.
     */
    private PositionLifecycleDecision addDecision(Position position,
                                                  MarketContext context,
                                                  RiskDecision riskDecision,
                                                  PositionManagementContext positionContext,
                                                  BigDecimal currentPrice) {
        if (context == null) {
            return PositionLifecycleDecision.hold("Position lifecycle HOLD: MarketContext unavailable for add");
        }
        if (!movedFavorably(position, currentPrice)) {
            return PositionLifecycleDecision.hold("Position lifecycle HOLD: add blocked because price has not moved favorably");
        }
        if (!volumeConfirms(context)) {
            return PositionLifecycleDecision.hold("Position lifecycle HOLD: add blocked because volume does not confirm");
        }
        if (!aggregateRiskAllows(riskDecision, positionContext)) {
            return PositionLifecycleDecision.hold("Position lifecycle HOLD: add blocked by aggregate risk/execution state");
        }

        // A null or negative add count is treated as no adds yet.
        int adds = position.getScaleInAddCount() == null ? 0 : Math.max(0, position.getScaleInAddCount());
        int score = sideScore(position.getSide(), context);
        if (adds <= 0) {
            // ADD_1 requires a side score of at least 75; 74 holds.
            if (score < 75) {
                return PositionLifecycleDecision.hold("Position lifecycle HOLD: ADD_1 requires score >=75, score=" + score);
            }
            return decision(PositionLifecycleAction.ADD_1, new BigDecimal("0.75"), ADD_FRACTION,
                    "Position lifecycle ADD_1: favorable move, score remains high, volume confirms");
        }
        if (adds == 1) {
            // A null borrowing status makes liabilityConcerning fall back to the borrowing status
            // in positionContext.
            if (score >= 85 && strongTrend(context) && !hasStructuralWarning(context)
                    && !liabilityConcerning(position, null, positionContext)) {
                return decision(PositionLifecycleAction.ADD_2, new BigDecimal("0.82"), ADD_FRACTION,
                        "Position lifecycle ADD_2: strong trend continuation with clean structure");
            }
            return PositionLifecycleDecision.hold("Position lifecycle HOLD: ADD_2 requires strong trend, clean structure and healthy liability state");
        }
        // Two or more recorded adds means no further scaling in.
        return PositionLifecycleDecision.hold("Position lifecycle HOLD: full incremental size already reached");
    }

    /**
     * Variant for actions that do not change the stop; the updated stop stays null.
     */
    private PositionLifecycleDecision decision(PositionLifecycleAction action,
                                               BigDecimal confidence,
                                               BigDecimal fraction,
                                               String reason) {
        return decision(action, confidence, fraction, null, reason);
    }

    /**
     * Confidence and fraction are clamped to 0..1 and rounded to 2 decimals: 1.3 becomes 1.00,
     * null becomes 0.00, and -0.1 becomes 0.00. A non-null stop is rounded to 8 decimals.
     */
    private PositionLifecycleDecision decision(PositionLifecycleAction action,
                                               BigDecimal confidence,
                                               BigDecimal fraction,
                                               BigDecimal updatedStopLoss,
                                               String reason) {
        return PositionLifecycleDecision.builder()
                .action(action)
                .confidence(value(confidence).min(BigDecimal.ONE).max(BigDecimal.ZERO)
                        .setScale(2, RoundingMode.HALF_UP))
                .recommendedFraction(value(fraction).min(BigDecimal.ONE).max(BigDecimal.ZERO)
                        .setScale(2, RoundingMode.HALF_UP))
                .updatedStopLoss(updatedStopLoss == null ? null : updatedStopLoss.setScale(8, RoundingMode.HALF_UP))
                .reason(reason)
                .build();
    }

    /**
     * A missing or non-positive stop disables the check. For BUY the stop is hit at or below it;
     * for any other side, at or above it. Example: BUY with stop 95 and price 95 returns true.
     */
    private boolean stopReached(Position position, BigDecimal currentPrice) {
        if (currentPrice.compareTo(BigDecimal.ZERO) <= 0 || value(position.getStopLoss()).compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return position.getSide() == SignalType.BUY
                ? currentPrice.compareTo(position.getStopLoss()) <= 0
                : currentPrice.compareTo(position.getStopLoss()) >= 0;
    }

    /**
     * Mirror of stopReached: BUY takes profit at or above the target, other sides at or below it.
     * A missing target disables the check.
     */
    private boolean takeReached(Position position, BigDecimal currentPrice) {
        if (currentPrice.compareTo(BigDecimal.ZERO) <= 0 || value(position.getTakeProfit()).compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return position.getSide() == SignalType.BUY
                ? currentPrice.compareTo(position.getTakeProfit()) >= 0
                : currentPrice.compareTo(position.getTakeProfit()) <= 0;
    }

    /**
     * Matches the flag as a substring of the risk-state text, so the exact spelling and lack of
     * spaces matter.
     */
    private boolean operationalCloseRisk(PositionManagementContext positionContext) {
        return positionContext != null
                && positionContext.getRiskState() != null
                && positionContext.getRiskState().contains("emergencyCircuitBreaker=true");
    }

    /**
     * All of these must hold: the regime is REVERSING; bias, consensus or the reversal-candidate
     * flag points against the side; and the opposite score is at least 70 or consensus opposes.
     * Example: a BUY in a REVERSING regime with BEARISH bias but sell score 65 and no SELL
     * consensus is not a break.
     */
    private boolean structuralBreak(Position position, MarketContext context) {
        if (context == null) {
            return false;
        }
        DirectionBias invalidBias = position.getSide() == SignalType.BUY ? DirectionBias.BEARISH : DirectionBias.BULLISH;
        ConsensusDirection invalidConsensus = position.getSide() == SignalType.BUY
                ? ConsensusDirection.SELL : ConsensusDirection.BUY;
        boolean opposingConsensus = context.getDirectionalConsensus() != null
                && context.getDirectionalConsensus().getDirection() == invalidConsensus;
        boolean strongOppositeScore = oppositeScore(position.getSide(), context) >= 70;
        boolean reversing = context.getMarketRegime() == MarketRegime.REVERSING;
        return reversing
                && (context.getDirectionBias() == invalidBias || opposingConsensus || context.isReversalCandidate())
                && (strongOppositeScore || opposingConsensus);
    }

    private boolean costPaidForDiscretionaryExit(Position position,
                                                 MarketContext context,
                                                 BigDecimal currentPnl,
                                                 BigDecimal currentPrice) {
        BigDecimal required = requiredCostPaidPoints(context);
        // Without a known trading cost, any positive PnL counts as cost paid
        if (required.compareTo(BigDecimal.ZERO) <= 0) {
            return value(currentPnl).compareTo(BigDecimal.ZERO) > 0;
        }
        // Example: cost 1.50 requires 3.00; a BUY entered at 100 with the price at 103 moves 3.00,
        // so costs count as paid.
        return favorableMovePoints(position, currentPrice).compareTo(required) >= 0;
    }

    /**
     * Same comparison as costPaidForDiscretionaryExit, but an unknown cost (0.00) always yields
     * false.
     */
    private boolean costPaidWithKnownCost(Position position, MarketContext context, BigDecimal currentPrice) {
        BigDecimal required = requiredCostPaidPoints(context);
        return required.compareTo(BigDecimal.ZERO) > 0
                && favorableMovePoints(position, currentPrice).compareTo(required) >= 0;
    }

    /**
     * A null, zero or negative cost returns 0.00, which callers read as unknown cost rather than
     * free trading.
     */
    private BigDecimal requiredCostPaidPoints(MarketContext context) {
        BigDecimal cost = context == null ? BigDecimal.ZERO : value(context.getEstimatedTradingCost());
        if (cost.compareTo(BigDecimal.ZERO) <= 0) {
            return ZERO;
        }
        return cost.multiply(COST_PAID_MULTIPLIER).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Measured in price units, not percent. Adverse moves are clipped to 0.00, so a losing
     * position reports no favorable movement.
     */
    private BigDecimal favorableMovePoints(Position position, BigDecimal currentPrice) {
        if (position == null || currentPrice == null || currentPrice.compareTo(BigDecimal.ZERO) <= 0
                || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal delta = position.getSide() == SignalType.BUY
                ? currentPrice.subtract(position.getEntryPrice())
                : position.getEntryPrice().subtract(currentPrice);
        return delta.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Takes the larger of the historical best and the current move. SELL measures entry minus the
     * recorded best price; other sides measure best minus entry. Example: BUY entry 100, best 108,
     * price 104 gives 8.00.
     */
    private BigDecimal maxFavorableExcursionPoints(Position position, BigDecimal currentPrice) {
        BigDecimal current = favorableMovePoints(position, currentPrice);
        if (position == null || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return current;
        }
        BigDecimal maxPrice = value(position.getMaxFavorablePrice());
        if (maxPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return current;
        }
        BigDecimal historical = position.getSide() == SignalType.SELL
                ? position.getEntryPrice().subtract(maxPrice)
                : maxPrice.subtract(position.getEntryPrice());
        return historical.max(current).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * True when there is no stop or the stop still lies on the losing side of entry (below for
     * BUY, above otherwise). A stop already at entry returns false.
     */
    private boolean shouldMoveStopToBreakeven(Position position) {
        if (position == null || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        BigDecimal stop = value(position.getStopLoss());
        if (stop.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        return position.getSide() == SignalType.BUY
                ? stop.compareTo(position.getEntryPrice()) < 0
                : stop.compareTo(position.getEntryPrice()) > 0;
    }

    /**
     * Needs trailing enabled on the position, MFE at least four times the cost, and a context that
     * is either weakening or has a side score below 70.
     */
    private boolean shouldTrail(Position position, MarketContext context, BigDecimal mfePoints) {
        if (position == null || !position.isTrailingEnabled()) {
            return false;
        }
        return mfePoints.compareTo(requiredTrailMfePoints(context)) >= 0
                && (weakening(context) || sideScore(position.getSide(), context) < 70);
    }

    private boolean mfeGoodForPartial(Position position, MarketContext context, BigDecimal currentPrice) {
        return maxFavorableExcursionPoints(position, currentPrice).compareTo(requiredMfeForPartial(context)) >= 0;
    }

    /**
     * Uses the larger of three times the cost and half the expected move. Example: cost 1.50 and
     * expected move 12 give max(4.50, 6.00) = 6.00. With both unknown the floor is 0.00, so any
     * MFE passes.
     */
    private BigDecimal requiredMfeForPartial(MarketContext context) {
        BigDecimal costBased = requiredCostPaidPoints(context)
                .multiply(MFE_REDUCE_MULTIPLIER)
                .divide(COST_PAID_MULTIPLIER, 2, RoundingMode.HALF_UP);
        BigDecimal expectedMove = context == null ? BigDecimal.ZERO : value(context.getExpectedMovePoints());
        BigDecimal expectedBased = expectedMove.multiply(new BigDecimal("0.50")).setScale(2, RoundingMode.HALF_UP);
        return costBased.max(expectedBased).setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal requiredTrailMfePoints(MarketContext context) {
        return requiredCostPaidPoints(context)
                .multiply(TRAIL_MFE_MULTIPLIER)
                .divide(COST_PAID_MULTIPLIER, 2, RoundingMode.HALF_UP);
    }

    /**
     * Either protective level alone qualifies; both absent means unprotected.
     */
    private boolean hasProtection(Position position) {
        return position != null
                && (value(position.getStopLoss()).compareTo(BigDecimal.ZERO) > 0
                || value(position.getTakeProfit()).compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * Any single cue counts: a reversing regime, a reversal candidate, a volume ratio below 0.70,
     * or an anti-chop penalty of 20 or more.
     */
    private boolean weakening(MarketContext context) {
        return context != null && (context.getMarketRegime() == MarketRegime.REVERSING
                || context.isReversalCandidate()
                || context.getVolumeRatio().compareTo(new BigDecimal("0.70")) < 0
                || context.getAntiChopPenalty() >= 20);
    }

    /**
     * Returns false when no liability exists, whether on the position or in the context. A
     * liability whose truth level is set but not exchange-confirmed is always concerning.
     * Otherwise it depends on borrowing: the explicit status wins over the context's. ERROR,
     * INCONCLUSIVE or unavailable borrowing is concerning, and unknown borrowing is not.
     */
    private boolean liabilityConcerning(Position position,
                                        BorrowingStatus borrowingStatus,
                                        PositionManagementContext positionContext) {
        BigDecimal contextLiability = positionContext == null ? BigDecimal.ZERO : value(positionContext.getLiabilityOutstanding());
        boolean hasLiability = value(position.getLiabilityAmount()).compareTo(BigDecimal.ZERO) > 0
                || contextLiability.compareTo(BigDecimal.ZERO) > 0;
        if (!hasLiability) {
            return false;
        }
        if (positionContext != null
                && positionContext.getLiabilityTruthLevel() != null
                && positionContext.getLiabilityTruthLevel() != TruthLevel.EXCHANGE_CONFIRMED) {
            return true;
        }
        BorrowingStatus borrowing = borrowingStatus == null
                ? (positionContext == null ? null : positionContext.getBorrowingStatus())
                : borrowingStatus;
        if (borrowing == null) {
            return false;
        }
        BorrowingStatusClassification classification = borrowing.resolvedClassification();
        return classification == BorrowingStatusClassification.ERROR
                || classification == BorrowingStatusClassification.INCONCLUSIVE
                || !borrowing.isAvailable();
    }

    /**
     * Requires the signal side to equal the position side and an approved AI decision; the
     * strength of the signal is not considered.
     */
    private boolean sameSideApproved(Position position, Signal signal, AIDecision aiDecision) {
        return signal != null
                && signal.getSignalType() == position.getSide()
                && aiDecision != null
                && aiDecision.isApproved();
    }

    /**
     * Strict comparison: a price exactly at entry does not count as favorable for adding.
     */
    private boolean movedFavorably(Position position, BigDecimal currentPrice) {
        if (currentPrice.compareTo(BigDecimal.ZERO) <= 0 || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return position.getSide() == SignalType.BUY
                ? currentPrice.compareTo(position.getEntryPrice()) > 0
                : currentPrice.compareTo(position.getEntryPrice()) < 0;
    }

    /**
     * Requires volume at or above its reference (ratio 1.0); 0.99 blocks the add.
     */
    private boolean volumeConfirms(MarketContext context) {
        return context.getVolumeRatio().compareTo(BigDecimal.ONE) >= 0;
    }

    /**
     * Position-level state is checked first: disallowed execution, pending confirmation or
     * degraded mode each block. A missing risk decision does not block.
     */
    private boolean aggregateRiskAllows(RiskDecision riskDecision, PositionManagementContext positionContext) {
        if (positionContext != null
                && (!positionContext.isExecutionAllowed()
                || positionContext.isPendingConfirmation()
                || positionContext.isDegradedModeActive())) {
            return false;
        }
        return riskDecision == null || riskDecision.isApproved();
    }

    /**
     * Only TRENDING and EXPANDING regimes count as strong for ADD_2.
     */
    private boolean strongTrend(MarketContext context) {
        return context.getMarketRegime() == MarketRegime.TRENDING
                || context.getMarketRegime() == MarketRegime.EXPANDING;
    }

    /**
     * Warnings are free text, so any warning containing one of these fragments blocks ADD_2.
     */
    private boolean hasStructuralWarning(MarketContext context) {
        return warnings(context).stream().anyMatch(warning -> warning.contains("lowRange")
                || warning.contains("lowSpread")
                || warning.contains("reversal")
                || warning.contains("unknownRegime"));
    }

    /**
     * Any real signal type other than the position side counts as opposite; NONE and null never
     * do.
     */
    private boolean isOppositeSignal(Position position, Signal signal) {
        return signal != null && signal.getSignalType() != null
                && signal.getSignalType() != SignalType.NONE
                && signal.getSignalType() != position.getSide();
    }

    /**
     * Missing context or side scores 0, which fails every minimum-score gate and never reaches the
     * opposite-score thresholds.
     */
    private int sideScore(SignalType side, MarketContext context) {
        if (context == null || side == null) {
            return 0;
        }
        return side == SignalType.BUY ? context.getBuyEntryScore() : context.getSellEntryScore();
    }

    private int oppositeScore(SignalType side, MarketContext context) {
        if (context == null || side == null) {
            return 0;
        }
        return side == SignalType.BUY ? context.getSellEntryScore() : context.getBuyEntryScore();
    }

    /**
     * Defaults used only to keep reason strings readable when context is null.
     */
    private MarketRegime regime(MarketContext context) {
        return context == null ? MarketRegime.UNKNOWN : context.getMarketRegime();
    }

    private DirectionBias bias(MarketContext context) {
        return context == null ? DirectionBias.NEUTRAL : context.getDirectionBias();
    }

    /**
     * Never returns null, so stream calls in hasStructuralWarning are safe without checks.
     */
    private List<String> warnings(MarketContext context) {
        return context == null || context.getWarnings() == null ? List.of() : context.getWarnings();
    }

    /**
     * Treats zero and negatives like null, so a 0 recommendation falls back to the cap instead of
     * sizing to nothing.
     */
    private BigDecimal positiveOr(BigDecimal value, BigDecimal fallback) {
        return value == null || value.compareTo(BigDecimal.ZERO) <= 0 ? fallback : value;
    }

    /**
     * Null becomes the two-decimal ZERO; non-null values pass through with their own scale.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? ZERO : value;
    }
}
