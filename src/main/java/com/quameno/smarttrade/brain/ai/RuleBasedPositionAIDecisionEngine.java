/*
 * Reviews one open position per call and returns a single PositionAction, such as hold, close,
 * reduce, partial close, tighten, trail or scale in. The rules weigh the PnL ratio, EMA/RSI trend,
 * signal direction and strength, liability truth level and recent candles. review first applies a
 * truth-snapshot gate, then splits positions: external-exchange positions only close on an
 * opposite signal and otherwise hold, while managed positions compute a shared set of flags once.
 * For managed positions in AGGRESSIVE mode, a structure-based ladder gets the first chance to
 * decide; otherwise an ordered if/else chain picks the first matching rule. Every action is built
 * through action(), which turns a fraction into unit counts and recomputes a trailing stop.
 * Configuration is copied into final fields at construction, so nothing changes between calls, and
 * every decision is logged through AgentLogger.
 */
package com.quameno.smarttrade.brain.ai;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionManagementRequest;
import com.quameno.smarttrade.executor.model.PositionOrigin;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.model.TruthState;
import com.quameno.smarttrade.executor.spot.SpotExposure;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleBasedPositionAIDecisionEngine implements PositionAIDecisionEngine {

    private final AgentLogger logger;
    /**
     * Master switch for adding to a position; sideAllowsScaleIn must also allow the position's
     * side.
     */
    private final boolean scaleInEnabled;
    /**
     * Fraction of current units to open on the first add (used while the scaling entry count is at
     * most 1); add2Pct applies to later adds. closeUnits rounds the result up, so 0.30 of 3 units
     * gives ceil(0.9) = 1 unit.
     */
    private final BigDecimal add1Pct;
    private final BigDecimal add2Pct;
    /**
     * Minimum favourable move, as a raw price difference from entry, before the first add
     * (add1AfterPoints) or a later add (add2AfterPoints); see scaleInConfirmationPassed.
     */
    private final BigDecimal add1AfterPoints;
    private final BigDecimal add2AfterPoints;
    /**
     * Caps scale entries together with maxScalingEntries: the current count must be below min(mode
     * cap, maxAdds + 1). With the default of 2 that is fewer than 3 entries, meaning a starter
     * plus two adds.
     */
    private final int maxAdds;
    private final boolean requireVolumeConfirmation;
    private final boolean requireEmaSpread;
    private final boolean buyScaleInEnabled;
    private final boolean sellScaleInEnabled;
    /**
     * Used only by sellScaleProfileAllows; sellMinEmaSpreadPct is compared against the EMA spread
     * expressed in percent, not as a fraction of price.
     */
    private final BigDecimal sellMinVolumeRatio;
    private final BigDecimal sellMinEmaSpreadPct;
    private final boolean sellRequireStrongSignal;

    /**
     * Passing a null config makes every field take the built-in defaults below.
     */
    public RuleBasedPositionAIDecisionEngine(AgentLogger logger) {
        this(logger, null);
    }

    public RuleBasedPositionAIDecisionEngine(AgentLogger logger, AgentConfig agentConfig) {
        this.logger = logger;
        // With no config most switches default to true, but sellScaleInEnabled defaults to false,
        // so only BUY positions can scale in unless configuration says otherwise.
        this.scaleInEnabled = agentConfig == null || agentConfig.isPositionScaleInEnabled();
        // BigDecimal.valueOf(double) goes through the double's shortest decimal string, so a
        // configured 0.3 becomes exactly 0.3 and not a long binary expansion.
        this.add1Pct = agentConfig == null ? new BigDecimal("0.30") : BigDecimal.valueOf(agentConfig.getPositionScaleInAdd1Pct());
        this.add2Pct = agentConfig == null ? new BigDecimal("0.40") : BigDecimal.valueOf(agentConfig.getPositionScaleInAdd2Pct());
        this.add1AfterPoints = agentConfig == null ? new BigDecimal("120") : BigDecimal.valueOf(agentConfig.getPositionScaleInAdd1AfterPoints());
        this.add2AfterPoints = agentConfig == null ? new BigDecimal("250") : BigDecimal.valueOf(agentConfig.getPositionScaleInAdd2AfterPoints());
        this.maxAdds = agentConfig == null ? 2 : agentConfig.getPositionScaleInMaxAdds();
        this.requireVolumeConfirmation = agentConfig == null || agentConfig.isPositionScaleInRequireVolumeConfirmation();
        this.requireEmaSpread = agentConfig == null || agentConfig.isPositionScaleInRequireEmaSpread();
        this.buyScaleInEnabled = agentConfig == null || agentConfig.isStrategyBuyScaleInEnabled();
        this.sellScaleInEnabled = agentConfig != null && agentConfig.isStrategySellScaleInEnabled();
        this.sellMinVolumeRatio = agentConfig == null ? new BigDecimal("1.8") : BigDecimal.valueOf(agentConfig.getStrategySellMinVolumeRatio());
        this.sellMinEmaSpreadPct = agentConfig == null ? new BigDecimal("0.07") : BigDecimal.valueOf(agentConfig.getStrategySellMinEmaSpreadPct());
        this.sellRequireStrongSignal = agentConfig == null || agentConfig.isStrategySellRequireStrongSignal();
    }

    @Override
    public PositionAction review(PositionManagementRequest request) {
        // A null mode is treated as NORMAL; the fraction helpers switch on mode, and a null enum
        // in a switch throws, so this default matters.
        ExecutionMode mode = request.getExecutionMode() == null ? ExecutionMode.NORMAL : request.getExecutionMode();
        Position position = request.getCurrentPosition();
        // The truth gate runs before any PnL or signal logic, so these two states always return
        // HOLD with zero units, whatever the market shows.
        if (request.getPositionTruthSnapshot() != null &&
                (request.getPositionTruthSnapshot().getTruthState() == TruthState.CRITICAL_UNCLOSABLE_POSITION ||
                        request.getPositionTruthSnapshot().getTruthState() == TruthState.DESYNC_REQUIRES_RECONCILIATION)) {
            PositionAction truthHold = action(request, PositionActionType.HOLD, BigDecimal.ZERO,
                    "AI management: PositionTruthSnapshot requires reconciliation before discretionary action; state=" + request.getPositionTruthSnapshot().getTruthState());
            logger.warnEvent("brain.ai", "position_ai_truth_gate", request.getTraceId(), truthHold);
            return truthHold;
        }
        // Computed once and shared by every branch below; invalid position data yields zero, which
        // is neither a profit nor a loss.
        BigDecimal pnlRatio = pnlRatio(position);
        boolean oppositeSignal = isOppositeSignal(position.getSide(), request.getCurrentSignal() == null ? null : request.getCurrentSignal().getSignalType());
        // Only positions that neither the flag nor the origin mark as external get active
        // management; either marker alone routes to the observe-only path at the end of the
        // method.
        if (!request.isExternalExchangePosition() && request.getPositionOrigin() != PositionOrigin.EXTERNAL_EXCHANGE) {
            boolean weakeningTrend = isWeakeningTrend(position.getSide(), request.getIndicatorResult());
            boolean strongTrend = isStrongTrend(position.getSide(), request.getIndicatorResult());
            boolean sameDirectionSignal = request.getCurrentSignal() != null && request.getCurrentSignal().getSignalType() == position.getSide();
            boolean signalStillStrong = request.getCurrentSignal() != null && request.getCurrentSignal().getStrength() == SignalStrength.STRONG;
            SpotExposure spotExposure = request.getSpotPortfolio() == null ? null : request.getSpotPortfolio().getExposure();
            // Quote liabilities plus base liabilities valued at the current price; any positive
            // total counts as margin pressure.
            BigDecimal liabilityValue = liabilityValue(spotExposure, request.getCurrentPrice());
            boolean marginPressure = liabilityValue.compareTo(BigDecimal.ZERO) > 0;
            boolean liveLiabilityOutstanding = request.getLiabilityOutstanding() != null
                    && request.getLiabilityOutstanding().compareTo(BigDecimal.ZERO) > 0;
            // Any non-null level other than EXCHANGE_CONFIRMED is weak; a null level is counted as
            // unknown on the next flag instead.
            boolean weakLiabilityTruth = request.getLiabilityTruthLevel() != null
                    && request.getLiabilityTruthLevel() != com.quameno.smarttrade.executor.model.TruthLevel.EXCHANGE_CONFIRMED;
            boolean unknownLiabilityTruth = request.getLiabilityTruthLevel() == null
                    || request.getLiabilityTruthLevel() == com.quameno.smarttrade.executor.model.TruthLevel.UNKNOWN;
            boolean bestEffortLiabilityTruth = request.getLiabilityTruthLevel() == com.quameno.smarttrade.executor.model.TruthLevel.BEST_EFFORT;
            // Matches a substring of the reason text, so any reason containing RECONSTRUCTED
            // qualifies.
            boolean reconstructedLiability = request.getLiabilityTruthReason() != null
                    && request.getLiabilityTruthReason().contains("RECONSTRUCTED");
            // Short exposure comes from the spot portfolio's net base balance, not from the
            // position's side.
            boolean shortExposure = spotExposure != null && spotExposure.netBase().compareTo(BigDecimal.ZERO) < 0;
            BigDecimal movementPoints = favorableMovementPoints(position, request.getCurrentPrice());
            // Computed up front but only acted on in the standard chain, so in AGGRESSIVE mode it
            // applies only when the aggressive ladder returns null.
            boolean lossAccelerationClose = shouldAccelerateLosingClose(position, request, pnlRatio, weakeningTrend, oppositeSignal);
            // Pending confirmation or degraded mode alone are enough; otherwise an outstanding
            // liability whose truth is anything short of exchange-confirmed, or reconstructed,
            // qualifies. This flag blocks scale-in and forces a hold in the aggressive ladder.
            boolean recoveryOrUnconfirmedLiability = request.isPendingConfirmation() || request.isDegradedModeActive()
                    || (liveLiabilityOutstanding && (weakLiabilityTruth || unknownLiabilityTruth || bestEffortLiabilityTruth || reconstructedLiability));
            // A fraction sourced from the relaxed rejection policy blocks adds to SELL positions
            // only.
            boolean relaxedFallbackAdd = request.getAiDecision() != null
                    && "RELAXED_REJECTION_POLICY".equals(request.getAiDecision().getPositionFractionSource());
            // Every term must hold. Because && short-circuits, scaleInConfirmationPassed runs, and
            // logs, only when all earlier terms are true. Entry cap example: NORMAL with maxAdds 2
            // gives min(3, 3) = 3, so counts 0 to 2 pass; AGGRESSIVE's cap of 4 only matters when
            // maxAdds is 3 or more.
            boolean scaleCandidate = scaleInEnabled
                    && sideAllowsScaleIn(position.getSide())
                    && sameDirectionSignal
                    && signalStillStrong
                    && request.isExecutionAllowed()
                    && request.getAggregateExposure() != null
                    && request.getAggregateExposure().getScalingEntryCount().intValue() < Math.min(maxScalingEntries(mode), maxAdds + 1)
                    && pnlRatio.compareTo(BigDecimal.ZERO) >= 0
                    && strongTrend
                    && scaleInConfirmationPassed(request, movementPoints)
                    && !recoveryOrUnconfirmedLiability
                    && !(position.getSide() == SignalType.SELL && relaxedFallbackAdd)
                    && sellScaleProfileAllows(request)
                    && mode != ExecutionMode.SAFE;

            // The aggressive ladder decides first; a null result means none of its rules matched
            // and the standard chain below runs.
            if (mode == ExecutionMode.AGGRESSIVE) {
                PositionAction aggressiveAction = aggressiveManagementAction(
                        request, pnlRatio, oppositeSignal, scaleCandidate, recoveryOrUnconfirmedLiability);
                if (aggressiveAction != null) {
                    logger.infoEvent("brain.ai", "position_ai_decision", request.getTraceId(), aggressiveAction);
                    return aggressiveAction;
                }
            }

            // The first matching branch wins, so order sets priority: loss acceleration, then the
            // liability-truth cases, short exposure, opposite signal, margin profit protection,
            // scale-in, trailing, profit locking, tightening, loss reduction, and finally
            // maintain.
            PositionAction action;
            if (lossAccelerationClose) {
                action = action(request, PositionActionType.CLOSE_FULL, BigDecimal.ONE,
                        "AI management: LOSS_ACCELERATION_CLOSE triggered before hard stop because structure broke against the position");
                // Map.of rejects null keys and values, hence the fallbacks on each entry; it also
                // takes at most ten pairs, and this call uses all ten, so adding a field needs
                // Map.ofEntries or a LinkedHashMap.
                logger.warnEvent("brain.ai", "LOSS_ACCELERATION_CLOSE", request.getTraceId(), Map.of(
                        "symbol", position.getSymbol() == null ? "UNKNOWN" : position.getSymbol(),
                        "side", position.getSide() == null ? SignalType.NONE : position.getSide(),
                        "executionMode", mode,
                        "signalStrength", request.getCurrentSignal() == null ? SignalStrength.WEAK : request.getCurrentSignal().getStrength(),
                        "technicalConfidence", request.getCurrentSignal() == null || request.getCurrentSignal().getConfidence() == null ? BigDecimal.ZERO : request.getCurrentSignal().getConfidence(),
                        "volumeRatio", volumeRatio(request.getIndicatorResult()),
                        "emaSpreadPct", emaSpread(request.getIndicatorResult(), request.getCurrentPrice()).multiply(new BigDecimal("100")),
                        "movementPoints", movementPoints,
                        "currentScaleStage", position.getScaleInStage() == null ? "UNKNOWN" : position.getScaleInStage(),
                        "reason", actionReason(pnlRatio, weakeningTrend, oppositeSignal)
                ));
            } else if (unknownLiabilityTruth && liveLiabilityOutstanding) {
                // This precedes the opposite-signal close, so with unknown liability truth and
                // open debt an opposite signal does not close the position.
                action = action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                        "AI management: liability truth is not exchange-confirmed, hold without adding risk");
            } else if (bestEffortLiabilityTruth && liveLiabilityOutstanding && oppositeSignal) {
                // Best-effort truth is trusted enough to exit fully when the signal has turned
                // against the position.
                action = action(request, PositionActionType.CLOSE_FULL, BigDecimal.ONE,
                        "AI management: best-effort liability truth but opposite signal confirmed, close exposure");
            } else if (shortExposure && weakeningTrend && pnlRatio.compareTo(BigDecimal.ZERO) < 0) {
                // Triggers on the portfolio's net short base and a weakening trend while losing,
                // regardless of which side the position itself is.
                action = action(request, PositionActionType.CLOSE_FULL, BigDecimal.ONE,
                        "AI management: close short because momentum weakens against liability-backed exposure");
            } else if (bestEffortLiabilityTruth && liveLiabilityOutstanding && pnlRatio.compareTo(BigDecimal.ZERO) < 0) {
                // Example: NORMAL with 4 units gives 0.25 × 4 = 1 unit to reduce.
                action = action(request, PositionActionType.REDUCE,
                        liabilityReduceFraction(mode),
                        "AI management: best-effort liability truth with open debt and weakening quality, reduce conservatively");
            } else if (bestEffortLiabilityTruth && reconstructedLiability && sameDirectionSignal) {
                // Only reached when the position is not losing, because a losing best-effort case
                // with open debt already matched two branches earlier.
                action = action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                        "AI management: reconstructed liability state allows management but blocks add-on risk");
            } else if (liveLiabilityOutstanding && pnlRatio.compareTo(BigDecimal.ZERO) < 0) {
                // Any open liability with a loss reduces the position; for example, SAFE with 3
                // units gives ceil(1.5) = 2 units.
                action = action(request, PositionActionType.REDUCE,
                        losingExposureReduceFraction(mode),
                        "AI management: reduce exposure while liability remains open and position loses quality");
            } else if (oppositeSignal) {
                // Reached only when no liability or short-exposure branch above matched.
                action = action(request, PositionActionType.CLOSE_FULL, BigDecimal.ONE,
                        "AI management: opposite signal detected against open position");
            } else if (marginPressure && pnlRatio.compareTo(BigDecimal.ZERO) > 0 && weakeningTrend) {
                // Profitable and weakening while liabilities exist: closes a mode-dependent share,
                // from 0.75 in SAFE down to 0.35 in AGGRESSIVE.
                action = action(request, PositionActionType.CLOSE_PARTIAL, profitProtectionFraction(mode),
                        "AI management: reduce profitable margin exposure while liabilities remain active");
            } else if (marginPressure && recoveryOrUnconfirmedLiability) {
                // Margin pressure with recovery or unconfirmed liability state blocks adding even
                // when scaleCandidate would be true, which is why this branch precedes scale-in.
                action = action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                        "AI management: liability/recovery state is not clean, maintain exposure without adding");
            } else if (scaleCandidate) {
                // action() forces at least one unit to open for SCALE_IN.
                action = action(request, PositionActionType.SCALE_IN, scaleInFraction(request, mode),
                        "AI management: same-direction conviction supports bounded scale-in");
            } else if (pnlRatio.compareTo(BigDecimal.valueOf(0.030D)) >= 0 && strongTrend) {
                // Zero units; the tightened stop comes from trailingStop, which every action
                // carries. For BUY, strong and weakening trends can both be true (for example RSI
                // 70 with aligned EMAs), and this branch wins over the partial close below.
                action = action(request, PositionActionType.TRAILING_ADJUST, BigDecimal.ZERO,
                        "AI management: protect open profit with trailing adjustment");
            } else if (pnlRatio.compareTo(BigDecimal.valueOf(0.015D)) >= 0 && weakeningTrend) {
                // Example: at a 1.5% gain with a weakening trend, NORMAL closes 0.50 of 3 units,
                // which rounds up to 2.
                action = action(request, PositionActionType.CLOSE_PARTIAL, weakeningProfitFraction(mode),
                        "AI management: lock gains as momentum weakens");
            } else if (pnlRatio.compareTo(BigDecimal.ZERO) > 0 && !strongTrend) {
                // Any remaining profit without a strong trend: SAFE trims a quarter (2 units gives
                // ceil(0.5) = 1), while other modes only tighten the stop.
                action = mode == ExecutionMode.SAFE
                        ? action(request, PositionActionType.CLOSE_PARTIAL, new BigDecimal("0.25"),
                        "AI management: safe mode trims profitable exposure as momentum quality weakens")
                        : action(request, PositionActionType.TIGHTEN_STOP, BigDecimal.ZERO,
                        "AI management: tighten stop because momentum quality weakened");
            } else if (pnlRatio.compareTo(BigDecimal.valueOf(-0.012D)) <= 0 && weakeningTrend) {
                // Requires a loss of at least 1.2% plus a weakening trend; smaller losses fall
                // through to maintain.
                action = action(request, PositionActionType.REDUCE,
                        losingExposureReduceFraction(mode),
                        "AI management: reduce losing exposure while structure weakens");
            } else {
                // The reason text reports unknown liability truth first, then margin pressure,
                // then a plain hold.
                action = action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                        unknownLiabilityTruth ? "AI management: liability truth weaker than exchange-confirmed, maintain without adding"
                                : marginPressure ? "AI management: liabilities active, maintain exposure without adding" : "AI management: trend remains intact, continue holding");
            }
            logger.infoEvent("brain.ai", "position_ai_decision", request.getTraceId(), action);
            return action;
        }

        // External positions ignore indicators and PnL; only an opposite signal leads to any
        // change.
        PositionAction externalAction = oppositeSignal
                ? action(request, PositionActionType.CLOSE_FULL, BigDecimal.ONE,
                "AI management: external exchange position only allows full close on confirmed opposite signal")
                : action(request, PositionActionType.HOLD, BigDecimal.ZERO,
                "AI management: external exchange position is observed but not actively managed");
        logger.infoEvent("brain.ai", "position_ai_decision", request.getTraceId(), externalAction);
        return externalAction;
    }

    /**
     * Hard per-mode cap on scaling entries, further limited by maxAdds + 1 in scaleCandidate.
     */
    private int maxScalingEntries(ExecutionMode mode) {
        return mode == ExecutionMode.AGGRESSIVE ? 4 : 3;
    }

    /**
     * Null or NONE sides never scale in.
     */
    private boolean sideAllowsScaleIn(SignalType side) {
        if (side == SignalType.BUY) {
            return buyScaleInEnabled;
        }
        return side == SignalType.SELL && sellScaleInEnabled;
    }

    /**
     * Non-SELL positions pass unchanged, so this only restricts sells. Example: volume 2.0 against
     * an average of 1.0 gives a ratio of 2.0 ≥ 1.8, and an EMA gap of 8 at price 10000 gives
     * 0.0008 × 100 = 0.08% ≥ 0.07, so the check passes.
     */
    private boolean sellScaleProfileAllows(PositionManagementRequest request) {
        if (request == null || request.getCurrentPosition() == null || request.getCurrentPosition().getSide() != SignalType.SELL) {
            return true;
        }
        if (sellRequireStrongSignal && (request.getCurrentSignal() == null || request.getCurrentSignal().getStrength() != SignalStrength.STRONG)) {
            return false;
        }
        BigDecimal volumeRatio = volumeRatio(request.getIndicatorResult());
        BigDecimal emaSpreadPct = emaSpread(request.getIndicatorResult(), request.getCurrentPrice()).multiply(new BigDecimal("100"));
        return volumeRatio.compareTo(sellMinVolumeRatio) >= 0 && emaSpreadPct.compareTo(sellMinEmaSpreadPct) >= 0;
    }

    /**
     * Fraction reduced when best-effort truth meets open debt and a loss; SAFE cuts the most.
     */
    private BigDecimal liabilityReduceFraction(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.50");
            case NORMAL -> new BigDecimal("0.25");
            case AGGRESSIVE -> new BigDecimal("0.20");
        };
    }

    /**
     * Shared by the open-liability loss branch and the plain losing-and-weakening branch.
     */
    private BigDecimal losingExposureReduceFraction(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.50");
            case NORMAL -> new BigDecimal("0.35");
            case AGGRESSIVE -> new BigDecimal("0.25");
        };
    }

    /**
     * Fraction of a profitable position closed under margin pressure when the trend weakens.
     */
    private BigDecimal profitProtectionFraction(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.75");
            case NORMAL -> new BigDecimal("0.50");
            case AGGRESSIVE -> new BigDecimal("0.35");
        };
    }

    /**
     * Fraction closed to lock gains at a 1.5% profit or more when momentum weakens.
     */
    private BigDecimal weakeningProfitFraction(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.75");
            case NORMAL -> new BigDecimal("0.50");
            case AGGRESSIVE -> new BigDecimal("0.25");
        };
    }

    /**
     * A missing exposure or count counts as one entry, so the first add uses add1Pct and every
     * later add uses add2Pct; closeUnits turns the fraction into units.
     */
    private BigDecimal scaleInFraction(PositionManagementRequest request, ExecutionMode mode) {
        if (mode == ExecutionMode.SAFE) {
            return BigDecimal.ZERO;
        }
        int existingEntries = request.getAggregateExposure() == null || request.getAggregateExposure().getScalingEntryCount() == null
                ? 1
                : request.getAggregateExposure().getScalingEntryCount().intValue();
        return existingEntries <= 1 ? add1Pct : add2Pct;
    }

    /**
     * Unit count falls back to 1 when missing or non-positive, so fractions always apply to at
     * least one unit. Every action, including HOLD, carries a freshly computed trailing stop and
     * the unchanged take profit; full closes report 0.90 confidence and all others 0.72.
     */
    private PositionAction action(PositionManagementRequest request, PositionActionType type, BigDecimal pct, String reason) {
        Position position = request.getCurrentPosition();
        int totalUnits = position.getUnitCount() == null || position.getUnitCount().intValue() <= 0 ? 1 : position.getUnitCount().intValue();
        return PositionAction.builder()
                .traceId(request.getTraceId())
                .action(type)
                .unitsToClose(closeUnits(type, totalUnits, pct))
                .unitsToOpen(type == PositionActionType.SCALE_IN ? Math.max(1, closeUnits(type, totalUnits, pct)) : 0)
                .updatedStopLoss(trailingStop(position, request.getCurrentPrice()))
                .updatedTakeProfit(position.getTakeProfit())
                .confidence(type == PositionActionType.CLOSE_FULL ? new BigDecimal("0.90") : new BigDecimal("0.72"))
                .reason(reason)
                .build();
    }

    /**
     * A NONE or null side or signal never counts as opposite.
     */
    private boolean isOppositeSignal(SignalType side, SignalType currentSignal) {
        return side == SignalType.BUY && currentSignal == SignalType.SELL
                || side == SignalType.SELL && currentSignal == SignalType.BUY;
    }

    /**
     * For BUY, weakening means the fast EMA is not above the slow one, or RSI is above 65.
     */
    private boolean isWeakeningTrend(SignalType side, IndicatorResult indicators) {
        if (side == SignalType.BUY) {
            return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) <= 0
                    || indicators.getRsi().compareTo(BigDecimal.valueOf(65L)) > 0;
        }
        // Every side other than BUY, including NONE, uses the SELL rules here.
        return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) >= 0
                || indicators.getRsi().compareTo(BigDecimal.valueOf(35L)) < 0;
    }

    /**
     * Strong BUY needs fast above slow and RSI at least 52; strong SELL mirrors this with RSI at
     * most 48.
     */
    private boolean isStrongTrend(SignalType side, IndicatorResult indicators) {
        if (side == SignalType.BUY) {
            return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                    && indicators.getRsi().compareTo(BigDecimal.valueOf(52L)) >= 0;
        }
        return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0
                && indicators.getRsi().compareTo(BigDecimal.valueOf(48L)) <= 0;
    }

    /**
     * Logs the evaluated structure with no action, then logs again with the chosen action. Returns
     * null only when nothing matched, which hands control back to the standard chain.
     */
    private PositionAction aggressiveManagementAction(
            PositionManagementRequest request,
            BigDecimal pnlRatio,
            boolean oppositeSignal,
            boolean scaleCandidate,
            boolean recoveryOrUnconfirmedLiability
    ) {
        AggressiveStructure structure = aggressiveStructure(request, pnlRatio, oppositeSignal);
        logAggressiveStructure(request, structure, null);
        // Runs after the first audit log so the structure is still recorded, and ranks ahead of
        // reversal closes, so an unconfirmed liability holds even through a reversal.
        if (recoveryOrUnconfirmedLiability) {
            return action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                    "AGGRESSIVE_HOLD_RECOVERY_OR_UNCONFIRMED_LIABILITY");
        }
        // The close reason names confidence decay when severe decay coincides with the reversal,
        // and structural reversal otherwise.
        if (structure.structuralReversal()) {
            PositionAction action = action(request, PositionActionType.CLOSE_FULL, BigDecimal.ONE,
                    structure.severeConfidenceDecay()
                            ? "AGGRESSIVE_CLOSE_CONFIDENCE_DECAY"
                            : "AGGRESSIVE_CLOSE_STRUCTURAL_REVERSAL");
            logAggressiveStructure(request, structure, action);
            return action;
        }
        // Severe decay alone is not enough; a technical sign against the position must also be
        // present.
        if (structure.severeConfidenceDecay() && structure.technicalLoss()) {
            PositionAction action = action(request, PositionActionType.CLOSE_FULL, BigDecimal.ONE,
                    "AGGRESSIVE_CLOSE_CONFIDENCE_DECAY");
            logAggressiveStructure(request, structure, action);
            return action;
        }
        // Scale-in here also requires live structure without exhaustion, on top of every
        // scaleCandidate condition.
        if (scaleCandidate && structure.structureAlive() && !structure.probableExhaustion()) {
            PositionAction action = action(request, PositionActionType.SCALE_IN,
                    scaleInFraction(request, ExecutionMode.AGGRESSIVE),
                    "AI management: same-direction conviction supports bounded scale-in");
            logAggressiveStructure(request, structure, action);
            return action;
        }
        // Profitable exhaustion reduces a quarter once (4 units gives 1); after any recorded
        // partial close it holds instead, so repeated reviews do not keep trimming.
        if (structure.probableExhaustion() && pnlRatio.compareTo(BigDecimal.ZERO) > 0) {
            int partialCount = partialCloseCount(request.getCurrentPosition());
            if (partialCount >= 1) {
                PositionAction action = action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                        "AGGRESSIVE_BLOCK_EXTRA_PARTIAL_CLOSE");
                logAggressiveStructure(request, structure, action);
                return action;
            }
            PositionAction action = action(request, PositionActionType.REDUCE, new BigDecimal("0.25"),
                    "AGGRESSIVE_REDUCE_PROBABLE_EXHAUSTION");
            logAggressiveStructure(request, structure, action);
            return action;
        }
        // A pullback inside an aligned trend holds without adding rather than reducing.
        if (structure.healthyPullback()) {
            PositionAction action = action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                    "AGGRESSIVE_HOLD_HEALTHY_PULLBACK");
            logAggressiveStructure(request, structure, action);
            return action;
        }
        if (structure.structureAlive()) {
            PositionAction action = action(request, PositionActionType.MAINTAIN_NO_ADD, BigDecimal.ZERO,
                    "AGGRESSIVE_HOLD_STRUCTURE_ALIVE");
            logAggressiveStructure(request, structure, action);
            return action;
        }
        return null;
    }

    /**
     * Derives all aggressive-mode flags from indicators, the current signal, the last two candles
     * and the confidence history; indicators must be non-null here.
     */
    private AggressiveStructure aggressiveStructure(
            PositionManagementRequest request,
            BigDecimal pnlRatio,
            boolean oppositeSignal
    ) {
        Position position = request.getCurrentPosition();
        IndicatorResult indicators = request.getIndicatorResult();
        BigDecimal currentPrice = request.getCurrentPrice();
        SignalType side = position.getSide();
        BigDecimal spread = emaSpread(indicators, currentPrice);
        BigDecimal volumeRatio = volumeRatio(indicators);
        // The final list element is treated as the newest candle and the one before it as the
        // previous candle.
        List<MarketData> candles = request.getRecentCandles() == null ? List.of() : request.getRecentCandles();
        MarketData last = candles.isEmpty() ? null : candles.get(candles.size() - 1);
        MarketData previous = candles.size() < 2 ? null : candles.get(candles.size() - 2);
        BigDecimal bodyStrength = candleBodyStrength(last);
        // With two candles, volume trend compares their volumes; otherwise volumeRatio below 1
        // counts as falling and 1.10 or more as rising. Anything in between, or equal candle
        // volumes, is reported as FLAT.
        boolean volumeFalling = last != null && previous != null
                ? value(last.getVolume()).compareTo(value(previous.getVolume())) < 0
                : volumeRatio.compareTo(BigDecimal.ONE) < 0;
        boolean volumeRising = last != null && previous != null
                ? value(last.getVolume()).compareTo(value(previous.getVolume())) > 0
                : volumeRatio.compareTo(new BigDecimal("1.10")) >= 0;
        boolean emaAligned = side == SignalType.BUY
                ? indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                : indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0;
        // The spread is a fraction of price, so an EMA gap of 35 at price 100000 is exactly
        // 0.00035 and counts as open.
        boolean spreadOpen = spread.compareTo(new BigDecimal("0.00035")) >= 0;
        boolean strongOpposite = request.getCurrentSignal() != null
                && request.getCurrentSignal().getStrength() == SignalStrength.STRONG
                && oppositeSignal;
        // A strong candle against the position needs a body of at least 55% of its range and
        // rising volume.
        boolean candleAgainstStrong = candleAgainstPosition(side, last) && bodyStrength.compareTo(new BigDecimal("0.55")) >= 0 && volumeRising;
        boolean brokeStructure = breaksRecentStructure(side, candles, currentPrice);
        boolean rsiReversal = side == SignalType.BUY
                ? indicators.getRsi().compareTo(new BigDecimal("48")) <= 0
                : indicators.getRsi().compareTo(new BigDecimal("52")) >= 0;
        // Any one of these is enough: a strong opposite signal, misaligned EMAs with RSI past
        // 48/52, or a broken structure with a strong opposing candle and RSI reversal.
        boolean structuralReversal = strongOpposite
                || (!emaAligned && rsiReversal)
                || (brokeStructure && candleAgainstStrong && rsiReversal);
        boolean priceContinuation = priceContinuation(side, last, previous);
        // Exhaustion needs extreme RSI (above 72 for BUY, below 28 for SELL), falling volume, a
        // spread no wider than 0.00070, a small body and no further price progress.
        boolean probableExhaustion = side == SignalType.BUY
                ? indicators.getRsi().compareTo(new BigDecimal("72")) > 0
                && volumeFalling
                && spread.compareTo(new BigDecimal("0.00070")) <= 0
                && bodyStrength.compareTo(new BigDecimal("0.40")) <= 0
                && !priceContinuation
                : indicators.getRsi().compareTo(new BigDecimal("28")) < 0
                && volumeFalling
                && spread.compareTo(new BigDecimal("0.00070")) <= 0
                && bodyStrength.compareTo(new BigDecimal("0.40")) <= 0
                && !priceContinuation;
        // A healthy pullback is a small opposing candle (body at most 50%) on falling volume while
        // EMAs stay aligned and open, with no structure break.
        boolean healthyPullback = emaAligned
                && spreadOpen
                && candleAgainstPosition(side, last)
                && bodyStrength.compareTo(new BigDecimal("0.50")) <= 0
                && volumeFalling
                && !brokeStructure
                && !strongOpposite;
        // Structure is alive while EMAs stay aligned and open, no reversal is present, and volume
        // is at least 70% of average.
        boolean structureAlive = emaAligned
                && spreadOpen
                && !structuralReversal
                && !strongOpposite
                && volumeRatio.compareTo(new BigDecimal("0.70")) >= 0;
        // A missing or zero entry confidence falls back to the current value, which makes the
        // decay zero.
        BigDecimal currentConfidence = confidence(request);
        BigDecimal entryConfidence = confidenceUnit(position.getEntryConfidence());
        if (entryConfidence.compareTo(BigDecimal.ZERO) <= 0) {
            entryConfidence = currentConfidence;
        }
        // Decay never goes negative. Example: entry 0.80 and current 0.45 give 0.35, which is
        // above 0.30 and so severe; a current value below 0.45 is severe on its own.
        BigDecimal confidenceDecay = entryConfidence.subtract(currentConfidence).max(BigDecimal.ZERO).setScale(4, RoundingMode.HALF_UP);
        boolean severeConfidenceDecay = confidenceDecay.compareTo(new BigDecimal("0.30")) > 0
                || currentConfidence.compareTo(new BigDecimal("0.45")) < 0;
        // Any single sign against the position counts, including a weak opposite signal.
        boolean technicalLoss = !emaAligned
                || brokeStructure
                || candleAgainstStrong
                || oppositeSignal;
        // Arguments are positional: volumeTrend and emaSpreadTrend are adjacent Strings, so
        // swapping them would still compile.
        return new AggressiveStructure(
                structureAlive,
                healthyPullback,
                structuralReversal,
                probableExhaustion,
                confidenceDecay,
                severeConfidenceDecay,
                technicalLoss,
                spread,
                volumeRatio,
                bodyStrength,
                volumeFalling ? "FALLING" : (volumeRising ? "RISING" : "FLAT"),
                spreadOpen ? "OPEN" : "NARROW",
                partialCloseCount(position),
                currentConfidence,
                entryConfidence
        );
    }

    /**
     * LinkedHashMap keeps the audit keys in insertion order; a null action is logged as EVALUATE.
     */
    private void logAggressiveStructure(PositionManagementRequest request, AggressiveStructure structure, PositionAction action) {
        Position position = request.getCurrentPosition();
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("mode", ExecutionMode.AGGRESSIVE);
        audit.put("positionSide", position == null || position.getSide() == null ? SignalType.NONE : position.getSide());
        audit.put("action", action == null ? "EVALUATE" : action.getAction());
        audit.put("reason", action == null ? "AGGRESSIVE_STRUCTURE_EVALUATED" : action.getReason());
        audit.put("entryConfidence", structure.entryConfidence());
        audit.put("currentConfidence", structure.currentConfidence());
        audit.put("confidenceDecay", structure.confidenceDecay());
        audit.put("partialCloseCount", structure.partialCloseCount());
        audit.put("structureAlive", structure.structureAlive());
        audit.put("healthyPullback", structure.healthyPullback());
        audit.put("structuralReversal", structure.structuralReversal());
        audit.put("probableExhaustion", structure.probableExhaustion());
        audit.put("emaSpreadTrend", structure.emaSpreadTrend());
        audit.put("volumeTrend", structure.volumeTrend());
        audit.put("candleBodyStrength", structure.candleBodyStrength());
        // Records the current signal's strength whichever direction it points, with WEAK when no
        // signal exists.
        audit.put("oppositeSignalStrength", request.getCurrentSignal() == null ? SignalStrength.WEAK : request.getCurrentSignal().getStrength());
        logger.infoEvent("brain.ai", "AGGRESSIVE_POSITION_STRUCTURE_EVALUATED", request.getTraceId(), audit);
    }

    /**
     * The current signal's confidence is preferred over the AI decision's; with neither, zero is
     * returned, which severeConfidenceDecay treats as severe.
     */
    private BigDecimal confidence(PositionManagementRequest request) {
        if (request.getCurrentSignal() != null && request.getCurrentSignal().getConfidence() != null) {
            return confidenceUnit(request.getCurrentSignal().getConfidence());
        }
        if (request.getAiDecision() != null && request.getAiDecision().getConfidence() != null) {
            return confidenceUnit(request.getAiDecision().getConfidence());
        }
        return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Values above 1 are read as percentages: 72 becomes 0.7200, while 1 and below keep their
     * value at four decimals.
     */
    private BigDecimal confidenceUnit(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        }
        BigDecimal normalized = value;
        if (normalized.compareTo(BigDecimal.ONE) > 0) {
            normalized = normalized.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
        }
        return normalized.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * A missing position or count is treated as no partial closes.
     */
    private int partialCloseCount(Position position) {
        return position == null || position.getPartialCloseCount() == null
                ? 0
                : position.getPartialCloseCount().intValue();
    }

    /**
     * Body size over high-low range: open 100, close 103, high 105, low 99 gives 3 / 6 = 0.5000.
     * Missing data or a zero range yields zero.
     */
    private BigDecimal candleBodyStrength(MarketData candle) {
        if (candle == null || candle.getHigh() == null || candle.getLow() == null
                || candle.getOpen() == null || candle.getClose() == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
        if (range.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return candle.getClose().subtract(candle.getOpen()).abs().divide(range, 4, RoundingMode.HALF_UP);
    }

    /**
     * A candle whose close equals its open is never against either side.
     */
    private boolean candleAgainstPosition(SignalType side, MarketData candle) {
        if (side == null || candle == null || candle.getOpen() == null || candle.getClose() == null) {
            return false;
        }
        return side == SignalType.BUY
                ? candle.getClose().compareTo(candle.getOpen()) < 0
                : candle.getClose().compareTo(candle.getOpen()) > 0;
    }

    /**
     * Continuation means the last close moved further in the position's favour than the previous
     * close.
     */
    private boolean priceContinuation(SignalType side, MarketData last, MarketData previous) {
        if (side == null || last == null || previous == null
                || last.getClose() == null || previous.getClose() == null) {
            return false;
        }
        return side == SignalType.BUY
                ? last.getClose().compareTo(previous.getClose()) > 0
                : last.getClose().compareTo(previous.getClose()) < 0;
    }

    /**
     * Needs at least three candles; the newest is excluded, and non-positive extremes are ignored.
     * Example: a BUY with prior lows 95 and 97 and a current price of 94 breaks structure.
     */
    private boolean breaksRecentStructure(SignalType side, List<MarketData> candles, BigDecimal currentPrice) {
        if (side == null || candles == null || candles.size() < 3 || currentPrice == null) {
            return false;
        }
        List<MarketData> prior = candles.subList(0, candles.size() - 1);
        if (side == SignalType.BUY) {
            BigDecimal recentLow = prior.stream()
                    .map(MarketData::getLow)
                    .filter(v -> v != null && v.compareTo(BigDecimal.ZERO) > 0)
                    .min(BigDecimal::compareTo)
                    .orElse(BigDecimal.ZERO);
            return recentLow.compareTo(BigDecimal.ZERO) > 0 && currentPrice.compareTo(recentLow) < 0;
        }
        BigDecimal recentHigh = prior.stream()
                .map(MarketData::getHigh)
                .filter(v -> v != null && v.compareTo(BigDecimal.ZERO) > 0)
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        return recentHigh.compareTo(BigDecimal.ZERO) > 0 && currentPrice.compareTo(recentHigh) > 0;
    }

    /**
     * PnL over entry notional. Example: entry 100, size 2, PnL −3 gives −3 / 200 = −0.015000. The
     * log carries no trace id because the request is not passed in.
     */
    private BigDecimal pnlRatio(Position position) {
        if (position.getEntryPrice() == null
                || position.getEntryPrice().compareTo(BigDecimal.ZERO) <= 0
                || position.getSize() == null
                || position.getSize().compareTo(BigDecimal.ZERO) <= 0
                || position.getUnrealizedPnl() == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal notional = position.getEntryPrice().multiply(position.getSize()).setScale(8, RoundingMode.HALF_UP);
        if (notional.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal ratio = position.getUnrealizedPnl().divide(notional, 6, RoundingMode.HALF_UP).setScale(6, RoundingMode.HALF_UP);
        logger.infoEvent("brain.ai", "PNL_RATIO_CALCULATED", null, java.util.Map.of(
                "symbol", position.getSymbol() == null ? "UNKNOWN" : position.getSymbol(),
                "side", position.getSide() == null ? SignalType.NONE : position.getSide(),
                "entryPrice", position.getEntryPrice(),
                "size", position.getSize(),
                "notional", notional,
                "unrealizedPnl", position.getUnrealizedPnl(),
                "pnlRatio", ratio,
                "reason", "PnL ratio uses entryPrice * size notional"
        ));
        return ratio;
    }

    /**
     * A raw price difference, not a ratio; any side other than SELL, including null, is measured
     * as a long.
     */
    private BigDecimal favorableMovementPoints(Position position, BigDecimal currentPrice) {
        if (position == null || position.getEntryPrice() == null || currentPrice == null) {
            return BigDecimal.ZERO;
        }
        return position.getSide() == SignalType.SELL
                ? position.getEntryPrice().subtract(currentPrice)
                : currentPrice.subtract(position.getEntryPrice());
    }

    /**
     * The threshold is inclusive: a ratio of exactly −0.0015 can trigger. A broken structure is
     * always required, plus a weakening trend, an opposite signal or a starter-sized position.
     */
    private boolean shouldAccelerateLosingClose(
            Position position,
            PositionManagementRequest request,
            BigDecimal pnlRatio,
            boolean weakeningTrend,
            boolean oppositeSignal
    ) {
        if (position == null || position.getSide() == null || position.getSide() == SignalType.NONE || pnlRatio == null) {
            return false;
        }
        if (pnlRatio.compareTo(new BigDecimal("-0.0015")) > 0) {
            return false;
        }
        boolean structureBroken = structureBrokenAgainstPosition(position, request);
        // True when the position has at most one unit or no recorded adds, including when either
        // count is missing.
        boolean starterOrReducedExposure = position.getUnitCount() == null
                || position.getUnitCount().intValue() <= 1
                || position.getScaleInAddCount() == null
                || position.getScaleInAddCount().intValue() <= 0;
        return structureBroken && (weakeningTrend || oppositeSignal || starterOrReducedExposure);
    }

    /**
     * All three must hold: EMAs crossed against the position, price past entry on the losing side,
     * and RSI at or beyond 48 for BUY or 52 for SELL.
     */
    private boolean structureBrokenAgainstPosition(Position position, PositionManagementRequest request) {
        if (position == null || request == null || request.getIndicatorResult() == null || request.getCurrentPrice() == null) {
            return false;
        }
        var indicators = request.getIndicatorResult();
        if (indicators.getEmaFast() == null || indicators.getEmaSlow() == null || indicators.getRsi() == null) {
            return false;
        }
        BigDecimal price = request.getCurrentPrice();
        if (position.getSide() == SignalType.BUY) {
            boolean emaBearish = indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0;
            boolean priceBelowEntry = position.getEntryPrice() != null
                    && price.compareTo(position.getEntryPrice()) < 0;
            boolean rsiWeak = indicators.getRsi().compareTo(new BigDecimal("48")) <= 0;
            return emaBearish && priceBelowEntry && rsiWeak;
        }
        boolean emaBullish = indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0;
        boolean priceAboveEntry = position.getEntryPrice() != null
                && price.compareTo(position.getEntryPrice()) > 0;
        boolean rsiStrong = indicators.getRsi().compareTo(new BigDecimal("52")) >= 0;
        return emaBullish && priceAboveEntry && rsiStrong;
    }

    /**
     * Diagnostic text only, used in the loss-acceleration log.
     */
    private String actionReason(BigDecimal pnlRatio, boolean weakeningTrend, boolean oppositeSignal) {
        return "pnlRatio=" + pnlRatio + ",weakeningTrend=" + weakeningTrend + ",oppositeSignal=" + oppositeSignal;
    }

    /**
     * Example: with one existing entry the requirement is 120; a 130 move passes if volume ratio
     * is at least 1, spread is at least 0.00050 and RSI is outside 45–55. Missing indicators make
     * volume pass (ratio 1) and make the spread fail when a spread is required.
     */
    private boolean scaleInConfirmationPassed(PositionManagementRequest request, BigDecimal movementPoints) {
        int existingEntries = request.getAggregateExposure() == null || request.getAggregateExposure().getScalingEntryCount() == null
                ? 1
                : request.getAggregateExposure().getScalingEntryCount().intValue();
        BigDecimal requiredPoints = existingEntries <= 1 ? add1AfterPoints : add2AfterPoints;
        boolean movementOk = movementPoints.compareTo(requiredPoints) >= 0;
        boolean volumeOk = !requireVolumeConfirmation || volumeRatio(request.getIndicatorResult()).compareTo(BigDecimal.ONE) >= 0;
        boolean spreadOk = !requireEmaSpread || emaSpread(request.getIndicatorResult(), request.getCurrentPrice()).compareTo(new BigDecimal("0.00050")) >= 0;
        boolean choppy = request.getIndicatorResult() != null && request.getIndicatorResult().getRsi() != null
                && request.getIndicatorResult().getRsi().compareTo(new BigDecimal("45")) >= 0
                && request.getIndicatorResult().getRsi().compareTo(new BigDecimal("55")) <= 0;
        boolean passed = movementOk && volumeOk && spreadOk && !choppy;
        // The stage label is derived from the entry count only and never names later stages.
        logger.infoEvent("brain.ai", passed ? "SCALE_IN_ADD_APPROVED" : "SCALE_IN_ADD_BLOCKED", request.getTraceId(), java.util.Map.of(
                "symbol", request.getCurrentPosition() == null || request.getCurrentPosition().getSymbol() == null ? "UNKNOWN" : request.getCurrentPosition().getSymbol(),
                "side", request.getCurrentPosition() == null ? SignalType.NONE : request.getCurrentPosition().getSide(),
                "executionMode", request.getExecutionMode() == null ? ExecutionMode.NORMAL : request.getExecutionMode(),
                "movementPoints", movementPoints,
                "currentScaleStage", existingEntries <= 1 ? "STARTER_OPEN" : "CONFIRMED_ADD_1",
                "reason", "movementOk=" + movementOk + ",volumeOk=" + volumeOk + ",spreadOk=" + spreadOk + ",choppy=" + choppy
        ));
        return passed;
    }

    /**
     * A missing or non-positive average gives a neutral ratio of 1.
     */
    private BigDecimal volumeRatio(IndicatorResult indicators) {
        if (indicators == null || indicators.getAvgVolume() == null || indicators.getAvgVolume().compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE;
        }
        return indicators.getVolume().divide(indicators.getAvgVolume(), 4, RoundingMode.HALF_UP);
    }

    /**
     * Absolute EMA gap over price at six decimals; without a usable price the denominator is 1,
     * giving the raw gap.
     */
    private BigDecimal emaSpread(IndicatorResult indicators, BigDecimal currentPrice) {
        if (indicators == null || indicators.getEmaFast() == null || indicators.getEmaSlow() == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal denominator = currentPrice == null || currentPrice.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : currentPrice;
        return indicators.getEmaFast().subtract(indicators.getEmaSlow()).abs().divide(denominator, 6, RoundingMode.HALF_UP);
    }

    /**
     * A missing price values base liabilities at zero, leaving only quote liabilities.
     */
    private BigDecimal liabilityValue(SpotExposure exposure, BigDecimal currentPrice) {
        if (exposure == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal price = currentPrice == null ? BigDecimal.ZERO : currentPrice;
        return exposure.totalQuoteLiabilities().add(exposure.totalBaseLiabilities().multiply(price));
    }

    /**
     * Treats a missing volume as zero so comparisons never see null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Trails 0.75% from the current price: a BUY at 200 gives 198.5000, and max with the existing
     * stop means the stop never moves down; SELL mirrors this with 201.5000 and min.
     */
    private BigDecimal trailingStop(Position position, BigDecimal currentPrice) {
        if (position.getSide() == SignalType.BUY) {
            BigDecimal candidate = currentPrice.multiply(BigDecimal.valueOf(0.9925D)).setScale(4, RoundingMode.HALF_UP);
            return position.getStopLoss() == null ? candidate : position.getStopLoss().max(candidate);
        }
        BigDecimal candidate = currentPrice.multiply(BigDecimal.valueOf(1.0075D)).setScale(4, RoundingMode.HALF_UP);
        return position.getStopLoss() == null ? candidate : position.getStopLoss().min(candidate);
    }

    /**
     * Rounds up, then clamps to between 1 and the total units: 0.35 × 3 = 1.05 becomes 2. HOLD,
     * MAINTAIN_NO_ADD, TIGHTEN_STOP and TRAILING_ADJUST close nothing.
     */
    private int closeUnits(PositionActionType type, int totalUnits, BigDecimal pct) {
        if (type == PositionActionType.CLOSE_FULL) {
            return totalUnits;
        }
        if (type == PositionActionType.CLOSE_PARTIAL || type == PositionActionType.REDUCE || type == PositionActionType.SCALE_IN) {
            int computed = pct == null ? 1 : pct.multiply(BigDecimal.valueOf(totalUnits)).setScale(0, RoundingMode.CEILING).intValue();
            return Math.max(1, Math.min(totalUnits, computed));
        }
        return 0;
    }

    /**
     * Immutable snapshot of one aggressive evaluation, holding the decision flags plus the values
     * written to the audit log.
     */
    private record AggressiveStructure(
            boolean structureAlive,
            boolean healthyPullback,
            boolean structuralReversal,
            boolean probableExhaustion,
            BigDecimal confidenceDecay,
            boolean severeConfidenceDecay,
            boolean technicalLoss,
            BigDecimal emaSpread,
            BigDecimal volumeRatio,
            BigDecimal candleBodyStrength,
            String volumeTrend,
            String emaSpreadTrend,
            int partialCloseCount,
            BigDecimal currentConfidence,
            BigDecimal entryConfidence
    ) {
    }
}
