/*
 * Keeps one symbol's position as a catalog of logical units and decides each cycle what to do with
 * it. evaluatePosition marks the units to the latest price and overlays exchange-confirmed PnL. It
 * then walks a fixed order of gates (position truth, hard point distances, price-level stop and
 * take, trailing, lifecycle policy, opposite signal, AI review) to return a PositionAction.
 * planPositionAction picks the units an action touches and parks the plan by trace id;
 * updateFromPositionAction and updateFromExecution later apply executed results to the catalog
 * and, in spot modes, to the spot portfolio. After each change the units are folded into one
 * aggregate Position saved in the PositionStore, with per-position counters carried forward while
 * the side is unchanged. In spot modes the catalog is reconciled against exchange balances and
 * liabilities, and unmatched exposure is adopted as external units.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.brain.ai.PositionAIDecisionEngine;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TimeframeProfile;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.exposure.ExposureManager;
import com.quameno.smarttrade.executor.exposure.PositionAggregationService;
import com.quameno.smarttrade.executor.lifecycle.PositionExitQuality;
import com.quameno.smarttrade.executor.lifecycle.PositionExitQualityAnalyzer;
import com.quameno.smarttrade.executor.lifecycle.PositionLifecycleAction;
import com.quameno.smarttrade.executor.lifecycle.PositionLifecycleDecision;
import com.quameno.smarttrade.executor.lifecycle.PositionLifecyclePolicy;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ClosePlan;
import com.quameno.smarttrade.executor.model.EmergencyState;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.LogicalPosition;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionPlan;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.executor.model.PositionContract;
import com.quameno.smarttrade.executor.model.PositionContractFactory;
import com.quameno.smarttrade.executor.model.PositionManagementContext;
import com.quameno.smarttrade.executor.model.PositionManagementRequest;
import com.quameno.smarttrade.executor.model.PositionOrigin;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.model.PositionTruthSnapshot;
import com.quameno.smarttrade.executor.model.ScaleInStage;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.model.TruthState;
import com.quameno.smarttrade.executor.safety.PositionRiskGuard;
import com.quameno.smarttrade.executor.spot.DefaultSpotPortfolioManager;
import com.quameno.smarttrade.executor.spot.SpotPortfolioManager;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.PositionStore;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The PositionStore always holds the folded view of logicalPositions as of the last
 * persistAggregate, except where a method saves an overlay directly (confirmed PnL, emergency
 * state, confidence). Readers that want current units go through openPositions, which seeds the
 * catalog from the store first.
 */
public class DefaultPositionManager implements PositionManager {

    /**
     * Base-asset threshold: liabilities, interest or a short net base at or above it count as real
     * in the spot audits; smaller amounts are ignored.
     */
    private static final BigDecimal BASE_DUST_TOLERANCE = new BigDecimal("0.000001");
    /**
     * Quote-asset threshold for liabilities and interest, used the same way as the base threshold.
     * It also decides which asset spotStateAudit reports as the liability asset.
     */
    private static final BigDecimal QUOTE_DUST_TOLERANCE = new BigDecimal("0.01");
    /**
     * Smallest notional at the reference price that a gated partial close may take, or leave
     * behind when something remains. For example, 0.05 units at 150 is 7.5, so planPositionAction
     * refuses that close.
     */
    private static final BigDecimal MIN_PARTIAL_CLOSE_NOTIONAL = new BigDecimal("10.00");

    private final String symbol;
    private final PositionStore positionStore;
    private final PositionAIDecisionEngine positionAIDecisionEngine;
    private final AgentLogger logger;
    private final TradingContext tradingContext;
    private final TimeframeProfile timeframeProfile;
    private final String timeframeProfileKey;
    private final SpotPortfolioManager spotPortfolioManager;
    private final ExposureManager exposureManager;
    private final PositionContractFactory positionContractFactory;
    private final PositionRiskGuard positionRiskGuard;
    private final PositionLifecyclePolicy positionLifecyclePolicy;
    private final PositionExitQualityAnalyzer positionExitQualityAnalyzer;
    /**
     * Price distance used as max loss when a position carries no positive maxLossPoints. It is
     * chosen from the execution mode once, in the constructor, and never recomputed.
     */
    private final BigDecimal hardStopPoints;
    /**
     * Price distance used as target profit when a position carries no positive targetProfitPoints.
     * Like hardStopPoints, it is fixed at construction.
     */
    private final BigDecimal hardTakeProfitPoints;
    /**
     * Usually reset to the number of system-managed units after each catalog change.
     * adjustScalingCount also moves it on spot executions. The value is passed into exposure
     * snapshots and written into audits.
     */
    private final AtomicInteger scalingEntryCount = new AtomicInteger(0);
    /**
     * Catalog of open units, always swapped as a whole for an immutable copy, never edited in
     * place. The first unit's side, contract and trailing fields stand for the aggregate, and the
     * last unit supplies the price and stop/take hints.
     */
    private final AtomicReference<List<LogicalPosition>> logicalPositions = new AtomicReference<>(List.of());
    /**
     * Executable plans from planPositionAction, keyed by trace id. updateFromPositionAction
     * removes an entry so it applies exactly the units chosen before the order went out; failed or
     * rejected executions drop the entry.
     */
    private final Map<String, PositionActionPlan> pendingPlans = new ConcurrentHashMap<>();
    /**
     * Account total balance captured when an OPEN action is proposed, keyed by trace id. It is
     * stored only if positive, and updateFromExecution removes it to set the position's
     * opening-balance baseline.
     */
    private final Map<String, BigDecimal> pendingOpenWalletBalances = new ConcurrentHashMap<>();
    /**
     * Prior signal handed to the AI review. It starts as a NONE/WEAK placeholder with zero
     * confidence so the first review never gets a null prior signal.
     */
    private final AtomicReference<Signal> previousSignal = new AtomicReference<>(Signal.builder()
            .signalType(SignalType.NONE)
            .strength(SignalStrength.WEAK)
            .confidence(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP))
            .reason("Initial signal state")
            .timestamp(Instant.now())
            .build());

    /**
     * Defaults to a derivatives context in NORMAL execution mode with a fresh spot portfolio
     * manager for the symbol, and then the compact profile below.
     */
    public DefaultPositionManager(String symbol,
                                  PositionStore positionStore,
                                  PositionAIDecisionEngine positionAIDecisionEngine,
                                  AgentLogger logger) {
        // Because the mode is derivatives, isSpotMode is false and the spot portfolio manager is
        // held but never consulted by the spot-only paths.
        this(symbol, positionStore, positionAIDecisionEngine, logger,
                new TradingContext(TradingMode.DERIVATIVES, ExecutionMode.NORMAL, BigDecimal.ONE, false),
                new DefaultSpotPortfolioManager(symbol));
    }

    /**
     * Uses the compact profile (take 20, stop 5, trailing off) under key "test-default" with no
     * config. Hard stop and take points therefore fall back to the profile's 5 and 20.
     */
    public DefaultPositionManager(String symbol,
                                  PositionStore positionStore,
                                  PositionAIDecisionEngine positionAIDecisionEngine,
                                  AgentLogger logger,
                                  TradingContext tradingContext,
                                  SpotPortfolioManager spotPortfolioManager) {
        this(symbol,
                positionStore,
                positionAIDecisionEngine,
                logger,
                tradingContext,
                spotPortfolioManager,
                compactDefaultProfile(),
                "test-default",
                null);
    }

    /**
     * The profile and its key both come from the config's interval. With a null config the key
     * becomes "1m" and the profile the one-minute default.
     */
    public DefaultPositionManager(String symbol,
                                  PositionStore positionStore,
                                  PositionAIDecisionEngine positionAIDecisionEngine,
                                  AgentLogger logger,
                                  TradingContext tradingContext,
                                  SpotPortfolioManager spotPortfolioManager,
                                  AgentConfig config) {
        // The config is passed through so the private constructor can read the minimum
        // reward-to-risk and the per-mode hard stop and take points.
        this(symbol,
                positionStore,
                positionAIDecisionEngine,
                logger,
                tradingContext,
                spotPortfolioManager,
                resolveTimeframeProfile(config),
                normalizeTimeframeKey(config == null ? null : config.getBybitInterval()),
                config);
    }

    /**
     * An explicit profile with no config: the hard points come from that profile's stop and take
     * points, and the reward-to-risk minimum is 1.50.
     */
    public DefaultPositionManager(String symbol,
                                  PositionStore positionStore,
                                  PositionAIDecisionEngine positionAIDecisionEngine,
                                  AgentLogger logger,
                                  TradingContext tradingContext,
                                  SpotPortfolioManager spotPortfolioManager,
                                  TimeframeProfile timeframeProfile,
                                  String timeframeProfileKey) {
        this(symbol,
                positionStore,
                positionAIDecisionEngine,
                logger,
                tradingContext,
                spotPortfolioManager,
                timeframeProfile,
                timeframeProfileKey,
                null);
    }

    /**
     * Every public constructor ends here. Null profile and key are replaced before the contract
     * factory and hard points read them, so those never see nulls.
     */
    private DefaultPositionManager(String symbol,
                                   PositionStore positionStore,
                                   PositionAIDecisionEngine positionAIDecisionEngine,
                                   AgentLogger logger,
                                   TradingContext tradingContext,
                                   SpotPortfolioManager spotPortfolioManager,
                                   TimeframeProfile timeframeProfile,
                                   String timeframeProfileKey,
                                   AgentConfig config) {
        this.symbol = symbol;
        this.positionStore = positionStore;
        this.positionAIDecisionEngine = positionAIDecisionEngine;
        this.logger = logger;
        this.tradingContext = tradingContext;
        this.spotPortfolioManager = spotPortfolioManager;
        this.timeframeProfile = timeframeProfile == null ? TimeframeProfile.oneMinuteDefault() : timeframeProfile;
        this.timeframeProfileKey = timeframeProfileKey == null ? "1m" : timeframeProfileKey;
        this.exposureManager = new PositionAggregationService();
        this.positionContractFactory = new PositionContractFactory(this.timeframeProfile, this.timeframeProfileKey);
        // Without a config the minimum reward-to-risk enforced on later stop/take updates is 1.50.
        this.positionRiskGuard = new PositionRiskGuard(BigDecimal.valueOf(config == null ? 1.50D
                : config.getMinRiskRewardAfterStopTakeUpdate()));
        this.positionLifecyclePolicy = new PositionLifecyclePolicy();
        this.positionExitQualityAnalyzer = new PositionExitQualityAnalyzer();
        // Computed after this.timeframeProfile is resolved, so the config-less fallback reads a
        // non-null profile.
        this.hardStopPoints = hardStopPointsFor(config, tradingContext, this.timeframeProfile);
        this.hardTakeProfitPoints = hardTakeProfitPointsFor(config, tradingContext, this.timeframeProfile);
        // Seeds a fresh store with a flat position so later positionStore.get() calls in
        // carried-field lookups and hints find a value rather than null.
        if (positionStore.get() == null) {
            positionStore.save(Position.flat(symbol));
        }
    }

    /**
     * Every call can rewrite the store: it seeds the catalog from a stored OPEN position when the
     * catalog is empty, reconciles spot exposure, then folds and saves the aggregate.
     */
    @Override
    public Position getCurrentPosition() {
        ensureCatalogSeededFromLegacyStore();
        ensureSpotCatalogReflectsLiveExposure("get_current_position");
        // In spot mode with no units but an outstanding liability, an OPEN or RECOVERY_ONLY stored
        // position is returned as is, without the aggregate rewrite below.
        if (isSpotMode() && logicalPositions.get().isEmpty() && hasActionableLiability(spotPortfolioManager.currentSnapshot())) {
            Position unresolved = positionStore.get();
            if (unresolved != null && (unresolved.getStatus() == PositionStatus.OPEN || unresolved.getStatus() == PositionStatus.RECOVERY_ONLY)) {
                return unresolved;
            }
        }
        // For an empty catalog the fold yields a flat position. In spot mode with a liability it
        // yields the RECOVERY_ONLY liability position instead.
        persistAggregate();
        return positionStore.get();
    }

    /**
     * Marks the spot portfolio and every unit to the given price, then persists the fold. A null
     * price becomes zero here, and every unit's current price is then zero.
     */
    @Override
    public Position refreshCurrentPrice(BigDecimal currentPrice) {
        if (isSpotMode()) {
            spotPortfolioManager.markToMarket(currentPrice);
        }
        List<LogicalPosition> updated = new java.util.ArrayList<>();
        // openPositions may seed units from the store first, so a freshly restarted manager still
        // marks its stored position.
        for (LogicalPosition position : openPositions()) {
            // Rounded to 8 places once per unit. Each unit's extremes are pushed outward: the
            // highest price seen for a long, the lowest for a short.
            BigDecimal price = value(currentPrice).setScale(8, RoundingMode.HALF_UP);
            updated.add(position.toBuilder()
                    .currentPrice(price)
                    .maxFavorablePrice(maxFavorable(position, price))
                    .maxAdversePrice(maxAdverse(position, price))
                    .build());
        }
        // The catalog must be replaced before persistAggregate, because the fold reads
        // logicalPositions and takes its price hint from the last unit.
        replaceLogicalPositions(updated);
        persistAggregate();
        Position managed = positionStore.get();
        logger.infoEvent("executor", "position_marked_to_market", null, managed);
        return managed;
    }

    @Override
    public PositionAction evaluatePosition(String traceId,
                                           Signal currentSignal,
                                           IndicatorResult indicatorResult,
                                           AIDecision aiDecision,
                                           List<MarketData> recentCandles,
                                           BigDecimal currentPrice) {
        return evaluatePosition(traceId, currentSignal, indicatorResult, aiDecision, recentCandles, currentPrice, null);
    }

    /**
     * Checks run in a fixed order and the first that produces an action wins. The order is:
     * missing input, truth gate, opening when flat, hard point stop then take, price-level take
     * then stop, trailing, lifecycle, strong opposite signal, AI review. If the AI review throws,
     * a conservative fallback is returned.
     */
    @Override
    public PositionAction evaluatePosition(String traceId,
                                           Signal currentSignal,
                                           IndicatorResult indicatorResult,
                                           AIDecision aiDecision,
                                           List<MarketData> recentCandles,
                                           BigDecimal currentPrice,
                                           PositionManagementContext managementContext) {
        // Missing input returns HOLD before any state changes, so neither the price marks nor
        // previousSignal move.
        if (currentSignal == null || currentPrice == null) {
            PositionAction action = PositionAction.hold(
                    traceId,
                    "Position evaluation unavailable due to missing signal or price",
                    BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
            logger.warnEvent("executor", "position_action_fallback", traceId, action);
            return action;
        }

        // Refreshing first means every later check sees unit extremes and aggregate PnL at this
        // price.
        Position currentPosition = refreshCurrentPrice(currentPrice);
        currentPosition = applyConfirmedPnl(currentPosition, managementContext, traceId);
        // The store may say flat while the exposure service still sees non-dust size. In that case
        // the position is re-read through getCurrentPosition, which seeds and reconciles the
        // catalog, and the confirmed PnL overlay is applied again.
        if (currentPosition.getStatus() != PositionStatus.OPEN && hasRealAggregateExposure(currentPrice)) {
            currentPosition = getCurrentPosition();
            currentPosition = applyConfirmedPnl(currentPosition, managementContext, traceId);
        }
        PositionTruthSnapshot truthSnapshot = managementContext == null ? null : managementContext.getPositionTruthSnapshot();
        // The truth gate runs before previousSignal is swapped, so a blocked cycle leaves the
        // prior signal for the next one untouched.
        PositionAction truthGate = truthGate(traceId, truthSnapshot);
        if (truthGate != null) {
            logger.warnEvent("executor", "position_truth_gate", traceId, truthGate);
            return truthGate;
        }
        // From here on every path has consumed the current signal as the next cycle's prior
        // signal.
        Signal priorSignal = previousSignal.getAndSet(currentSignal);

        if (currentPosition.getStatus() != PositionStatus.OPEN) {
            // A flat position opens only for a non-NONE signal with an approved AI decision;
            // anything else is HOLD with zero confidence.
            if (currentSignal.getSignalType() == SignalType.NONE || aiDecision == null || !aiDecision.isApproved()) {
                PositionAction action = PositionAction.hold(
                        traceId,
                        "No open position and no approved entry setup",
                        BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
                logger.infoEvent("executor", "position_action", traceId, action);
                return action;
            }
            // The lifecycle decision only supplies the reason text and the recommended fraction
            // here; estimated PnL is zero because nothing is open.
            PositionLifecycleDecision lifecycleDecision = positionLifecyclePolicy.evaluate(
                    currentPosition,
                    managementContext == null ? null : managementContext.getMarketContext(),
                    currentSignal,
                    aiDecision,
                    managementContext == null ? null : managementContext.getRiskDecision(),
                    tradingContext.executionMode(),
                    BigDecimal.ZERO,
                    managementContext == null ? null : managementContext.getBorrowingStatus(),
                    managementContext,
                    currentPrice);
            logger.infoEvent("executor", "position_lifecycle_decision", traceId, lifecycleDecision);
            // Protection is set around the current price from the timeframe profile. With the
            // compact profile, a BUY at 100 gets a stop of 95 and a take of 120; a SELL at 100
            // gets 105 and 80.
            PositionAction action = PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.OPEN)
                    .unitsToClose(0)
                    .unitsToOpen(1)
                    .updatedStopLoss(stopLossFor(currentSignal.getSignalType(), currentPrice))
                    .updatedTakeProfit(takeProfitFor(currentSignal.getSignalType(), currentPrice))
                    .closePolicy(PositionClosePolicy.HARD_STOP_LOSS)
                    .lifecycleAction(PositionLifecycleAction.STARTER)
                    .recommendedPositionFraction(lifecycleDecision.getRecommendedFraction())
                    .confidence(aiDecision.getConfidence())
                    .reason(lifecycleDecision.getReason() + "; Open new position from approved signal with timeframe point protection")
                    .build();
            // The balance is kept only if positive, so a missing account snapshot leaves no
            // baseline and updateFromExecution falls back to the stored opening balance.
            BigDecimal openingTotalBalance = totalBalance(managementContext);
            if (openingTotalBalance.compareTo(BigDecimal.ZERO) > 0) {
                pendingOpenWalletBalances.put(traceId, openingTotalBalance);
            }
            logger.infoEvent("executor", "position_action", traceId, action);
            return action;
        }

        // Adverse and favorable movement come from the risk guard relative to the aggregate entry
        // price; they feed the two hard point checks below.
        BigDecimal movementAgainst = positionRiskGuard.movementAgainstPoints(
                currentPosition.getSide(), currentPosition.getEntryPrice(), currentPrice);
        BigDecimal movementFavor = positionRiskGuard.movementFavorPoints(
                currentPosition.getSide(), currentPosition.getEntryPrice(), currentPrice);
        // The position's own contract distances win when positive. Otherwise the mode-based hard
        // distances apply, so a position with zero maxLossPoints uses hardStopPoints.
        BigDecimal maxLoss = positiveOr(value(currentPosition.getMaxLossPoints()), hardStopPoints);
        BigDecimal targetProfit = positiveOr(value(currentPosition.getTargetProfitPoints()), hardTakeProfitPoints);
        // The stop distance is tested before the take distance, and both come before the
        // price-level checks. Reaching the distance exactly already closes the whole position.
        if (movementAgainst.compareTo(maxLoss) >= 0) {
            PositionAction action = PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(currentPosition.getUnitCount())
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.HARD_STOP_LOSS)
                    .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                    .reason("HARD_STOP_POINTS_TRIGGERED")
                    .build();
            logger.warnEvent("executor", "HARD_STOP_POINTS_TRIGGERED", traceId, Map.of(
                    "positionContractId", safeString(currentPosition.getPositionContractId()),
                    "side", currentPosition.getSide(),
                    "entryPrice", currentPosition.getEntryPrice(),
                    "currentPrice", currentPrice,
                    "movementAgainstPoints", movementAgainst,
                    "maxLossPoints", maxLoss,
                    "originalStopLoss", value(currentPosition.getOriginalStopLoss()),
                    "updatedStopLoss", value(currentPosition.getStopLoss())));
            return action;
        }
        // Favorable movement equal to or beyond the target distance closes the full position under
        // the hard take-profit policy.
        if (movementFavor.compareTo(targetProfit) >= 0) {
            PositionAction action = PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(currentPosition.getUnitCount())
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.HARD_TAKE_PROFIT)
                    .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                    .reason("HARD_TAKE_PROFIT_POINTS_TRIGGERED")
                    .build();
            logger.warnEvent("executor", "HARD_TAKE_PROFIT_POINTS_TRIGGERED", traceId, Map.of(
                    "positionContractId", safeString(currentPosition.getPositionContractId()),
                    "side", currentPosition.getSide(),
                    "entryPrice", currentPosition.getEntryPrice(),
                    "currentPrice", currentPrice,
                    "movementFavorPoints", movementFavor,
                    "targetProfitPoints", targetProfit,
                    "originalTakeProfit", value(currentPosition.getOriginalTakeProfit()),
                    "updatedTakeProfit", value(currentPosition.getTakeProfit())));
            return action;
        }

        // Price-level checks follow the point checks. A stop or take of zero or less is treated as
        // unset and never fires.
        if (isTakeProfitTriggered(currentPosition, currentPrice)) {
            PositionAction action = PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(currentPosition.getUnitCount())
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.HARD_TAKE_PROFIT)
                    .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                    .reason("Take profit threshold reached, closing position")
                    .build();
            logger.warnEvent("executor", "take_profit_triggered", traceId, action);
            return action;
        }

        // A long closes at or below its stop, a short at or above it.
        if (isStopLossTriggered(currentPosition, currentPrice)) {
            PositionAction action = PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(currentPosition.getUnitCount())
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.HARD_STOP_LOSS)
                    .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                    .reason("Stop loss threshold reached, closing position")
                    .build();
            logger.warnEvent("executor", "stop_loss_triggered", traceId, action);
            return action;
        }

        // Returns either a full close when the active trailing stop is crossed, or a stop
        // adjustment; null lets evaluation continue.
        PositionAction trailingAction = trailingAction(traceId, currentPosition, currentPrice);
        if (trailingAction != null) {
            logger.infoEvent("executor", "trailing_stop_adjusted", traceId, trailingAction);
            return trailingAction;
        }

        // Estimated PnL prefers the context's estimate and falls back to the aggregate's
        // unrealized PnL.
        PositionLifecycleDecision lifecycleDecision = positionLifecyclePolicy.evaluate(
                currentPosition,
                managementContext == null ? null : managementContext.getMarketContext(),
                currentSignal,
                aiDecision,
                managementContext == null ? null : managementContext.getRiskDecision(),
                tradingContext.executionMode(),
                managementContext != null && managementContext.getEstimatedPnl() != null
                        ? managementContext.getEstimatedPnl()
                        : currentPosition.getUnrealizedPnl(),
                managementContext == null ? null : managementContext.getBorrowingStatus(),
                managementContext,
                currentPrice);
        logger.infoEvent("executor", "position_lifecycle_decision", traceId, lifecycleDecision);
        // STARTER, PROTECTED and HOLD decisions map to null and fall through to the
        // opposite-signal and AI checks.
        PositionAction lifecycleAction = toPositionAction(traceId, currentPosition, currentPrice, lifecycleDecision);
        // Protection-only lifecycle actions are applied only when the AI review stays passive.
        PositionAction deferredLifecycleProtectionAction = null;
        // Scale-ins, reductions and closes from the lifecycle return at once, with closes and
        // reductions passed through the exit gate. Stop tightening and trailing are held back and
        // used only if the AI review stays passive.
        if (lifecycleAction != null) {
            if (!isProtectionAction(lifecycleAction)) {
                PositionAction gatedLifecycleAction = gateDiscretionaryCloseAction(
                        traceId, currentPosition, currentPrice, managementContext, recentCandles, lifecycleAction);
                logger.infoEvent("executor", "position_action", traceId, gatedLifecycleAction);
                return gatedLifecycleAction;
            }
            deferredLifecycleProtectionAction = lifecycleAction;
        }
        // A strong opposite signal is allowed only when the profile permits early closes. Even
        // then, the price-action exit gate may turn the close into HOLD.
        if (isStrongOppositeSignal(currentPosition, currentSignal)) {
            PositionAction gated = priceActionExitGate(traceId, currentPosition, currentPrice, managementContext, recentCandles, "strong opposite signal");
            if (gated != null) {
                logger.infoEvent("executor", "position_action", traceId, gated);
                return gated;
            }
            PositionAction action = PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(currentPosition.getUnitCount())
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.AI_CLOSE)
                    .confidence(value(currentSignal.getConfidence()))
                    .reason("Strong opposite signal reached close policy")
                    .build();
            logger.warnEvent("executor", "opposite_signal_close_triggered", traceId, action);
            return action;
        }

        try {
            // The request bundles position, signals, exposure and account state. Liability amount,
            // truth and reason are computed from the spot snapshot only in spot mode, with zero,
            // UNKNOWN and "non_spot_mode" otherwise.
            PositionAction action = positionAIDecisionEngine.review(PositionManagementRequest.builder()
                    .traceId(traceId)
                    .currentPosition(currentPosition)
                    .positionOrigin(currentPosition.getOrigin())
                    .externalExchangePosition(currentPosition.getOrigin() == PositionOrigin.EXTERNAL_EXCHANGE)
                    .previousSignal(priorSignal)
                    .currentSignal(currentSignal)
                    .indicatorResult(indicatorResult)
                    .aiDecision(aiDecision)
                    .aggregateExposure(currentAggregateExposure())
                    .spotPortfolio(isSpotMode() ? spotPortfolioManager.currentSnapshot() : null)
                    .accountSnapshot(managementContext == null ? null : managementContext.getAccountSnapshot())
                    .estimatedPnl(managementContext != null && managementContext.getEstimatedPnl() != null
                            ? managementContext.getEstimatedPnl()
                            : currentPosition.getUnrealizedPnl())
                    .positionTruthSnapshot(truthSnapshot)
                    .marketContext(managementContext == null ? null : managementContext.getMarketContext())
                    .riskState(managementContext == null ? "UNKNOWN" : managementContext.getRiskState())
                    .executionAllowed(managementContext != null && managementContext.isExecutionAllowed())
                    .pendingConfirmation(managementContext != null && managementContext.isPendingConfirmation())
                    .degradedModeActive(managementContext != null && managementContext.isDegradedModeActive())
                    .liabilityOutstanding(isSpotMode() ? currentLiabilityOutstanding(spotPortfolioManager.currentSnapshot()) : BigDecimal.ZERO)
                    .liabilityTruthLevel(isSpotMode() ? currentLiabilityTruth(spotPortfolioManager.currentSnapshot()) : TruthLevel.UNKNOWN)
                    .liabilityTruthReason(isSpotMode() ? currentLiabilityReason(spotPortfolioManager.currentSnapshot()) : "non_spot_mode")
                    .recentCandles(recentCandles)
                    .currentPrice(currentPrice)
                    .executionMode(tradingContext.executionMode())
                    .build());
            // AI closes and reductions with null or AI_CLOSE policy pass through the same exit
            // gate as lifecycle exits.
            PositionAction gatedAction = gateDiscretionaryCloseAction(traceId, currentPosition, currentPrice, managementContext, recentCandles, action);
            // A passive AI answer (null, HOLD or MAINTAIN_NO_ADD) lets the deferred lifecycle
            // protection through instead.
            if (deferredLifecycleProtectionAction != null && isPassiveAction(gatedAction)) {
                logger.infoEvent("executor", "position_action", traceId, deferredLifecycleProtectionAction);
                return deferredLifecycleProtectionAction;
            }
            logger.infoEvent("executor", "position_action", traceId, gatedAction);
            return gatedAction;
        } catch (Exception ex) {
            int fallbackUnits = Math.max(1, Math.max(1, currentPosition.getUnitCount().intValue() / 2));
            PositionAction fallback = currentPosition.getOrigin() == PositionOrigin.EXTERNAL_EXCHANGE
                    ? PositionAction.hold(traceId, "AI position management unavailable for external exchange position, defaulting to HOLD", BigDecimal.valueOf(0.40D))
                    : currentPosition.getUnrealizedPnl().compareTo(BigDecimal.ZERO) >= 0
                    ? PositionAction.hold(traceId, "AI position management unavailable, defaulting to HOLD", BigDecimal.valueOf(0.40D))
                    : PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_PARTIAL)
                    .unitsToClose(fallbackUnits)
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .confidence(BigDecimal.valueOf(0.55D))
                    .reason("AI position management unavailable, reducing exposure conservatively")
                    .build();
            logger.warnEvent("executor", "position_action_fallback", traceId, fallback);
            return fallback;
        }
    }

    /**
     * Translates a lifecycle decision into an executable action. Null means the decision carries
     * nothing to do and the caller keeps evaluating.
     */
    private PositionAction toPositionAction(String traceId,
                                            Position currentPosition,
                                            BigDecimal currentPrice,
                                            PositionLifecycleDecision decision) {
        if (decision == null || decision.getAction() == null || decision.getAction() == PositionLifecycleAction.HOLD) {
            return null;
        }
        // A missing or non-positive unit count is treated as 1 so the REDUCE and CLOSE unit maths
        // always has a base.
        int currentUnits = currentPosition == null || currentPosition.getUnitCount() == null || currentPosition.getUnitCount().intValue() <= 0
                ? 1
                : currentPosition.getUnitCount().intValue();
        return switch (decision.getAction()) {
            // These stages only label the position and carry no order.
            case STARTER, PROTECTED -> null;
            // Adds one unit on the same side while keeping current protection. planPositionAction
            // sizes the order later.
            case ADD_1, ADD_2 -> PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.SCALE_IN)
                    .unitsToClose(0)
                    .unitsToOpen(1)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .lifecycleAction(decision.getAction())
                    .recommendedPositionFraction(decision.getRecommendedFraction())
                    .confidence(decision.getConfidence())
                    .reason(decision.getReason())
                    .build();
            // Moves the stop to the decision's level, or to the entry price when the decision
            // gives none. The exit metrics are attached for audit.
            case BREAKEVEN -> withLifecycleExitMetrics(PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.TIGHTEN_STOP)
                    .unitsToClose(0)
                    .unitsToOpen(0)
                    .updatedStopLoss(decision.getUpdatedStopLoss() == null ? currentPosition.getEntryPrice() : decision.getUpdatedStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.AI_CLOSE)
                    .lifecycleAction(decision.getAction())
                    .recommendedPositionFraction(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP))
                    .confidence(decision.getConfidence())
                    .reason(decision.getReason()), currentPosition, currentPrice).build();
            // Proposes the stop at the current trailing distance from price;
            // applyGuardedProtection may still refuse it.
            case TRAIL -> withLifecycleExitMetrics(PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.TRAILING_ADJUST)
                    .unitsToClose(0)
                    .unitsToOpen(0)
                    .updatedStopLoss(trailingStopCandidate(currentPosition, currentPrice))
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.TRAILING_STOP)
                    .lifecycleAction(decision.getAction())
                    .recommendedPositionFraction(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP))
                    .confidence(decision.getConfidence())
                    .reason(decision.getReason()), currentPosition, currentPrice).build();
            // Units to close are the fraction times current units, rounded up, at least 1. For
            // example, 0.33 of 4 units is 1.32, which becomes 2.
            case REDUCE -> PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.REDUCE)
                    .unitsToClose(Math.max(1, decision.getRecommendedFraction()
                            .multiply(BigDecimal.valueOf(currentUnits))
                            .setScale(0, RoundingMode.CEILING)
                            .intValue()))
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.AI_CLOSE)
                    .lifecycleAction(decision.getAction())
                    .recommendedPositionFraction(decision.getRecommendedFraction())
                    .confidence(decision.getConfidence())
                    .reason(decision.getReason())
                    .favorableMovePoints(favorableMovePoints(currentPosition, currentPrice))
                    .maxFavorableExcursionPoints(maxFavorableExcursionPoints(currentPosition, currentPrice))
                    .mfeCaptureRatio(mfeCaptureRatio(currentPosition, currentPrice))
                    .givebackPoints(givebackPoints(currentPosition, currentPrice))
                    .build();
            // Closes every unit under AI_CLOSE, so gateDiscretionaryCloseAction can still hold it
            // back.
            case CLOSE -> PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(currentUnits)
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.AI_CLOSE)
                    .lifecycleAction(decision.getAction())
                    .recommendedPositionFraction(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                    .confidence(decision.getConfidence())
                    .reason(decision.getReason())
                    .favorableMovePoints(favorableMovePoints(currentPosition, currentPrice))
                    .maxFavorableExcursionPoints(maxFavorableExcursionPoints(currentPosition, currentPrice))
                    .mfeCaptureRatio(mfeCaptureRatio(currentPosition, currentPrice))
                    .givebackPoints(givebackPoints(currentPosition, currentPrice))
                    .build();
            // Already returned null above. It is listed because a switch expression over the enum
            // must cover every constant.
            case HOLD -> null;
        };
    }

    /**
     * Returns HOLD at 0.80 while reconciliation is outstanding, or while a material liability must
     * be recovered outside the AI. Null means management may proceed.
     */
    private PositionAction truthGate(String traceId, PositionTruthSnapshot truthSnapshot) {
        if (truthSnapshot == null || truthSnapshot.getTruthState() == null) {
            return null;
        }
        TruthState state = truthSnapshot.getTruthState();
        if (state == TruthState.CRITICAL_UNCLOSABLE_POSITION || state == TruthState.DESYNC_REQUIRES_RECONCILIATION) {
            return PositionAction.hold(
                    traceId,
                    "PositionTruthSnapshot blocked position management until reconciliation; state="
                            + state + "; reason=" + truthSnapshot.getReason()
                            + "; liveBaseExposure=" + truthSnapshot.getLiveBaseExposure()
                            + "; totalLiabilityNotional=" + truthSnapshot.getTotalLiabilityNotional(),
                    BigDecimal.valueOf(0.80D));
        }
        if (state == TruthState.LIABILITY_ONLY_RECOVERY && truthSnapshot.isMaterialLiability()) {
            return PositionAction.hold(
                    traceId,
                    "PositionTruthSnapshot requires liability recovery outside Position AI; reason="
                            + truthSnapshot.getReason()
                            + "; totalLiabilityNotional=" + truthSnapshot.getTotalLiabilityNotional(),
                    BigDecimal.valueOf(0.80D));
        }
        return null;
    }

    /**
     * Only CLOSE_FULL, CLOSE_PARTIAL and REDUCE with a null or AI_CLOSE policy are checked. Hard
     * stop, hard take and trailing closes pass unchanged.
     */
    private PositionAction gateDiscretionaryCloseAction(String traceId,
                                                        Position currentPosition,
                                                        BigDecimal currentPrice,
                                                        PositionManagementContext managementContext,
                                                        List<MarketData> recentCandles,
                                                        PositionAction action) {
        if (action == null || action.getAction() == null) {
            return action;
        }
        if (action.getAction() != PositionActionType.CLOSE_FULL
                && action.getAction() != PositionActionType.CLOSE_PARTIAL
                && action.getAction() != PositionActionType.REDUCE) {
            return action;
        }
        if (action.getClosePolicy() != null && action.getClosePolicy() != PositionClosePolicy.AI_CLOSE) {
            return action;
        }
        // A null gate result means the exit is allowed, and the original action is returned.
        PositionAction gated = priceActionExitGate(traceId, currentPosition, currentPrice, managementContext, recentCandles, action.getReason());
        return gated == null ? action : gated;
    }

    /**
     * Returns null to allow the exit, or HOLD at 0.60 carrying the trigger and the analyzer's
     * reason to block it. Positions that are not OPEN are never blocked.
     */
    private PositionAction priceActionExitGate(String traceId,
                                               Position currentPosition,
                                               BigDecimal currentPrice,
                                               PositionManagementContext managementContext,
                                               List<MarketData> recentCandles,
                                               String triggerReason) {
        if (currentPosition == null || currentPosition.getStatus() != PositionStatus.OPEN) {
            return null;
        }
        // A crossed stop, a reached max-loss distance or an emergency circuit breaker bypasses the
        // quality analysis, so those exits are never blocked here.
        boolean hardInvalidation = hardInvalidation(currentPosition, currentPrice, managementContext);
        if (hardInvalidation) {
            return null;
        }
        // The estimated trading cost comes from the market context when present, otherwise zero.
        PositionExitQuality exitQuality = positionExitQualityAnalyzer.analyze(
                currentPosition,
                currentPrice,
                recentCandles,
                managementContext == null || managementContext.getMarketContext() == null
                        ? BigDecimal.ZERO
                        : managementContext.getMarketContext().getEstimatedTradingCost(),
                false);
        if (exitQuality.isExitAllowed()) {
            logger.infoEvent("executor", "position_exit_quality_approved", traceId, Map.of(
                    "trigger", triggerReason == null ? "" : triggerReason,
                    "reason", exitQuality.getReason()));
            return null;
        }
        return PositionAction.hold(
                traceId,
                "Price-action exit gate blocked discretionary AI/signal exit/reduce; trigger=" + (triggerReason == null ? "" : triggerReason)
                        + "," + exitQuality.getReason(),
                BigDecimal.valueOf(0.60D));
    }

    /**
     * True when the price has crossed the stop, when adverse movement reaches the max-loss
     * distance (the position's own, else hardStopPoints), or when the risk state text carries the
     * emergency circuit breaker flag. Price checks are skipped for a null or non-positive price.
     */
    private boolean hardInvalidation(Position position, BigDecimal currentPrice, PositionManagementContext context) {
        if (position == null) {
            return false;
        }
        if (currentPrice != null && currentPrice.compareTo(BigDecimal.ZERO) > 0) {
            if (isStopLossTriggered(position, currentPrice)) {
                return true;
            }
            if (positionRiskGuard.movementAgainstPoints(position.getSide(), position.getEntryPrice(), currentPrice)
                    .compareTo(positiveOr(value(position.getMaxLossPoints()), hardStopPoints)) >= 0) {
                return true;
            }
        }
        return context != null && context.getRiskState() != null
                && context.getRiskState().contains("emergencyCircuitBreaker=true");
    }

    /**
     * Decides whether exposure seen by the aggregation service is real. It requires positive size
     * that is neither untradeable base dust nor economic dust.
     */
    private boolean hasRealAggregateExposure(BigDecimal currentPrice) {
        AggregateExposure aggregate = currentAggregateExposure();
        if (aggregate == null || !aggregate.isInMarket()) {
            return false;
        }
        BigDecimal quantity = value(aggregate.getTotalSize()).abs();
        BigDecimal notional = value(aggregate.getTotalNotional()).abs();
        // When the service reports no notional, it is rebuilt as size times the current price, so
        // a zero price makes the exposure count as economic dust.
        if (notional.compareTo(BigDecimal.ZERO) <= 0) {
            notional = quantity.multiply(value(currentPrice)).setScale(8, RoundingMode.HALF_UP);
        }
        return quantity.compareTo(BigDecimal.ZERO) > 0
                && !ExchangePrecisionPolicy.isUntradableBaseDust(symbol, quantity)
                && !ExchangePrecisionPolicy.isEconomicDust(notional);
    }

    /**
     * Overlays PnL reported by the exchange and wallet-balance PnL on an OPEN position. It saves
     * only when at least one of unrealized PnL, current balance or wallet PnL differs at 8
     * decimals. The overlay goes to the store only, not to the catalog units.
     */
    private Position applyConfirmedPnl(Position currentPosition,
                                       PositionManagementContext managementContext,
                                       String traceId) {
        if (currentPosition == null || currentPosition.getStatus() != PositionStatus.OPEN || managementContext == null) {
            return currentPosition;
        }
        BigDecimal confirmedPnl = managementContext.getConfirmedUnrealizedPnl();
        // Exchange PnL counts only when the context's source text starts with "EXCHANGE"; other
        // sources are ignored.
        boolean exchangePnlAvailable = confirmedPnl != null
                && managementContext.getPnlSource() != null
                && managementContext.getPnlSource().startsWith("EXCHANGE");
        BigDecimal currentTotalBalance = totalBalance(managementContext);
        BigDecimal openingTotalBalance = value(currentPosition.getOpeningTotalBalance());
        // Wallet PnL needs both balances positive. For example, opening 1000 and current 1012.5
        // give a wallet PnL of 12.5.
        boolean walletPnlAvailable = currentTotalBalance.compareTo(BigDecimal.ZERO) > 0
                && openingTotalBalance.compareTo(BigDecimal.ZERO) > 0;
        if (!exchangePnlAvailable && !walletPnlAvailable) {
            return currentPosition;
        }
        // Without exchange PnL the computed unrealized PnL stays. Without wallet balances the
        // previous wallet PnL is kept.
        BigDecimal normalized = exchangePnlAvailable
                ? confirmedPnl.setScale(8, RoundingMode.HALF_UP)
                : value(currentPosition.getUnrealizedPnl()).setScale(8, RoundingMode.HALF_UP);
        BigDecimal walletPnl = walletPnlAvailable
                ? currentTotalBalance.subtract(openingTotalBalance).setScale(8, RoundingMode.HALF_UP)
                : value(currentPosition.getWalletPnl()).setScale(8, RoundingMode.HALF_UP);
        if (value(currentPosition.getUnrealizedPnl()).setScale(8, RoundingMode.HALF_UP).compareTo(normalized) == 0
                && value(currentPosition.getCurrentTotalBalance()).setScale(8, RoundingMode.HALF_UP).compareTo(currentTotalBalance.setScale(8, RoundingMode.HALF_UP)) == 0
                && value(currentPosition.getWalletPnl()).setScale(8, RoundingMode.HALF_UP).compareTo(walletPnl) == 0) {
            return currentPosition;
        }
        Position updated = currentPosition.toBuilder()
                .unrealizedPnl(normalized)
                .currentTotalBalance(walletPnlAvailable ? currentTotalBalance.setScale(8, RoundingMode.HALF_UP) : currentPosition.getCurrentTotalBalance())
                .walletPnl(walletPnl)
                .walletPnlSource(walletPnlAvailable ? "EXCHANGE_TOTAL_BALANCE" : currentPosition.getWalletPnlSource())
                .build();
        positionStore.save(updated);
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("symbol", symbol);
        audit.put("side", updated.getSide());
        audit.put("size", updated.getSize());
        audit.put("currentPrice", updated.getCurrentPrice());
        audit.put("previousUnrealizedPnl", currentPosition.getUnrealizedPnl());
        audit.put("confirmedUnrealizedPnl", normalized);
        audit.put("openingTotalBalance", updated.getOpeningTotalBalance());
        audit.put("currentTotalBalance", updated.getCurrentTotalBalance());
        audit.put("walletPnl", updated.getWalletPnl());
        audit.put("walletPnlSource", updated.getWalletPnlSource() == null ? "" : updated.getWalletPnlSource());
        audit.put("pnlSource", managementContext.getPnlSource() == null ? "" : managementContext.getPnlSource());
        logger.infoEvent("executor", "position_pnl_confirmed_from_exchange", traceId, audit);
        return updated;
    }

    /**
     * Applies a filled risk-approved order to the catalog and, in spot mode, to the spot portfolio
     * first. It then updates counters and baselines depending on whether the fill opened, scaled,
     * reduced or closed the position.
     */
    @Override
    public void updateFromExecution(RiskDecision riskDecision, ExecutionResult executionResult) {
        if (!executionResult.isExecuted() || executionResult.getStatus() == OrderStatus.REJECTED) {
            return;
        }
        BigDecimal executedQty = value(riskDecision.getPositionSize());
        // Units come from the decision when positive. Otherwise they are the floor of quantity
        // times entry price, at least 1: 0.5 at 7 gives 3.5, which becomes 3 units.
        int units = riskDecision.getPositionUnits() != null && riskDecision.getPositionUnits().intValue() > 0
                ? riskDecision.getPositionUnits().intValue()
                : Math.max(1, inferredUnitCount(executedQty, riskDecision.getEntryPrice()));
        // Trace ids starting with "manual-" mark units as SYSTEM_MANUAL; all others are
        // SYSTEM_AUTO.
        PositionOrigin origin = originForTraceId(riskDecision.getTraceId());
        PositionExecutionIntent intent = classifyRiskDecisionAction(riskDecision, executedQty);
        // The spot portfolio is updated at the entry price, and the scaling count compares net
        // base before and after the fill.
        if (isSpotMode()) {
            SpotPortfolioSnapshot before = spotPortfolioManager.currentSnapshot();
            SpotPortfolioSnapshot snapshot = spotPortfolioManager.applyExecution(
                    riskDecision.getSignalType(),
                    executedQty,
                    riskDecision.getEntryPrice(),
                    riskDecision.getEntryPrice(),
                    isMarginActive());
            adjustScalingCount(riskDecision.getSignalType(), before, snapshot);
            logger.infoEvent("executor", "spot_exposure_update", executionResult.getTraceId(), snapshot);
        }
        // Reductions and closes consume the catalog oldest first and return early, skipping the
        // opening-protection and confidence steps below.
        if (intent == PositionExecutionIntent.REDUCE || intent == PositionExecutionIntent.CLOSE) {
            applyReducedQuantity(riskDecision.getSignalType(), executedQty, riskDecision.getEntryPrice());
            persistAggregate();
            logger.infoEvent("executor", "position_reduce_close_update", executionResult.getTraceId(), Map.of(
                    "intent", intent.name(),
                    "executionSide", riskDecision.getSignalType(),
                    "executedQty", executedQty,
                    "position", positionStore.get()));
            return;
        }
        BigDecimal candidateStop = value(riskDecision.getAdjustedStopLoss());
        BigDecimal candidateTake = value(riskDecision.getAdjustedTakeProfit());
        // The adjusted levels are used only if stop and take are both positive and on the correct
        // sides of entry. Otherwise both are rebuilt from the profile: a BUY at 100 with an
        // adjusted stop of 101 gets 95 and 120 under the compact profile.
        boolean adjustedProtectionValid = isValidProtection(
                riskDecision.getSignalType(),
                riskDecision.getEntryPrice(),
                candidateStop,
                candidateTake);
        BigDecimal openStopLoss = adjustedProtectionValid
                ? value(riskDecision.getAdjustedStopLoss())
                : stopLossFor(riskDecision.getSignalType(), riskDecision.getEntryPrice());
        BigDecimal openTakeProfit = adjustedProtectionValid
                ? value(riskDecision.getAdjustedTakeProfit())
                : takeProfitFor(riskDecision.getSignalType(), riskDecision.getEntryPrice());
        // OPEN, SCALE and REVERSE all land here. applyOpenedUnits clears existing units of the
        // other side, which turns a reversal into a fresh position.
        BigDecimal openedQty = executedQty;
        if (intent == PositionExecutionIntent.REVERSE) {
            Position reversed = aggregatePosition(openPositions(), currentPriceHint(), stopLossHint(), takeProfitHint());
            if (reversed.getStatus() == PositionStatus.OPEN
                    && reversed.getSide() != riskDecision.getSignalType()
                    && executedQty.compareTo(value(reversed.getSize())) > 0) {
                openedQty = executedQty.subtract(value(reversed.getSize()));
            }
        }
        applyOpenedUnits(
                riskDecision.getSignalType(),
                openedQty,
                riskDecision.getEntryPrice(),
                units,
                origin,
                openStopLoss,
                openTakeProfit,
                contractString(riskDecision, "borrowedAsset"),
                contractString(riskDecision, "liabilityId"),
                contractClosePlan(riskDecision));
        persistAggregate();
        Position persisted = positionStore.get();
        // Only a real OPEN resets partial-close history and seeds confidence and the balance
        // baseline. A scale or reversal keeps what the fold carried forward.
        if (persisted != null && persisted.getStatus() == PositionStatus.OPEN && intent == PositionExecutionIntent.OPEN) {
            BigDecimal confidence = value(riskDecision.getConfidence()).setScale(2, RoundingMode.HALF_UP);
            // Removing the entry ties the baseline to this trace id, so a later fill cannot reuse
            // it.
            BigDecimal openingTotalBalance = pendingOpenWalletBalances.remove(riskDecision.getTraceId());
            BigDecimal normalizedOpeningBalance = openingTotalBalance == null
                    ? value(persisted.getOpeningTotalBalance())
                    : openingTotalBalance.setScale(8, RoundingMode.HALF_UP);
            positionStore.save(persisted.toBuilder()
                    .entryConfidence(confidence)
                    .currentConfidence(confidence)
                    .partialCloseCount(0)
                    .lastPartialCloseTimestamp(null)
                    .lastPartialCloseReason(null)
                    .openingTotalBalance(normalizedOpeningBalance)
                    .currentTotalBalance(normalizedOpeningBalance)
                    .walletPnl(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                    .walletPnlSource(normalizedOpeningBalance.compareTo(BigDecimal.ZERO) > 0
                            ? "EXCHANGE_TOTAL_BALANCE_AT_OPEN"
                            : "UNAVAILABLE_AT_OPEN")
                    .build());
        }
        // A scale-in refreshes only the current confidence; entry confidence and partial history
        // stay as the fold carried them.
        if (intent == PositionExecutionIntent.SCALE) {
            Position position = positionStore.get();
            BigDecimal confidence = value(riskDecision.getConfidence()).setScale(2, RoundingMode.HALF_UP);
            positionStore.save(position.toBuilder()
                    .currentConfidence(confidence)
                    .build());
            position = positionStore.get();
            logger.infoEvent("executor", "SCALE_IN_STAGE_CHANGED", executionResult.getTraceId(), Map.of(
                    "symbol", symbol,
                    "side", position.getSide(),
                    "currentScaleStage", position.getScaleInStage(),
                    "scaleInAddCount", position.getScaleInAddCount(),
                    "size", position.getSize()));
        }
        logger.infoEvent("executor", "position_update", executionResult.getTraceId(), positionStore.get());
    }

    /**
     * Applies a position action after its order result. Protection actions are applied without
     * looking at the result, because they place no order here.
     */
    @Override
    public void updateFromPositionAction(PositionAction action, ExecutionResult executionResult) {
        if (isProtectionAction(action)) {
            updateProtectionLevels(action);
            return;
        }
        // A failed or rejected order drops the parked plan and leaves the catalog untouched.
        if (!executionResult.isExecuted() || executionResult.getStatus() == OrderStatus.REJECTED) {
            pendingPlans.remove(action.getTraceId());
            return;
        }
        // Falls back to planning against the current catalog when no plan was parked under this
        // trace id.
        PositionActionPlan plan = pendingPlans.remove(action.getTraceId());
        if (plan == null) {
            plan = planPositionAction(action);
        }
        if (!plan.isExecutable()) {
            return;
        }
        // In spot mode the spot portfolio is updated at its own current price, because the action
        // carries no fill price.
        if (isSpotMode()) {
            SpotPortfolioSnapshot current = spotPortfolioManager.currentSnapshot();
            SpotPortfolioSnapshot snapshot = spotPortfolioManager.applyExecution(
                    plan.getExecutionSide(),
                    plan.getQuantity(),
                    value(current.getExposure().getCurrentPrice()),
                    value(current.getExposure().getCurrentPrice()),
                    isMarginActive());
            adjustScalingCount(plan.getExecutionSide(), current, snapshot);
            logger.infoEvent("executor", "spot_position_action_applied", executionResult.getTraceId(), snapshot);
        }
        applyPlannedAction(action, plan);
        // This overload also increments the partial-close counters after the plain fold when the
        // action was a partial close or reduce.
        persistAggregate(action);
        logger.infoEvent("executor", "position_action_applied", executionResult.getTraceId(), positionStore.get());
    }

    /**
     * Used when the remaining units cannot be traded. It clears stops, takes and trailing on every
     * unit, switches them to liability recovery only, and writes a manual-recovery note into the
     * spot snapshot.
     */
    @Override
    public void markDustUnexecutable(String traceId, String reason) {
        List<LogicalPosition> current = openPositions();
        // With no units there is nothing to mark, and the store is left as is.
        if (current.isEmpty()) {
            return;
        }
        List<LogicalPosition> adjusted = new java.util.ArrayList<>();
        for (LogicalPosition position : current) {
            adjusted.add(position.toBuilder()
                    .stopLoss(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                    .takeProfit(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                    .closePlan(PositionClosePolicy.LIABILITY_RECOVERY_ONLY)
                    .trailingStopPrice(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                    .trailingEnabled(false)
                    .build());
        }
        replaceLogicalPositions(adjusted);
        if (isSpotMode()) {
            SpotPortfolioSnapshot currentSnapshot = spotPortfolioManager.currentSnapshot();
            if (currentSnapshot != null) {
                spotPortfolioManager.replaceSnapshot(currentSnapshot.toBuilder()
                        .stopLoss(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                        .takeProfit(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                        .notes(List.of("spot dust is below executable exchange minimum; manual recovery required"))
                        .build());
            }
        }
        persistAggregate();
        logger.warnEvent("executor", "dust_unexecutable_position_marked", traceId,
                Map.of("reason", reason == null ? "" : reason, "position", positionStore.get()));
    }

    /**
     * Turns an action into the side, quantity and units to execute, or into a non-executable plan
     * with a reason. Executable plans are parked for updateFromPositionAction.
     */
    @Override
    public PositionActionPlan planPositionAction(PositionAction action) {
        List<LogicalPosition> positions = openPositions();
        if (positions.isEmpty()) {
            return PositionActionPlan.builder()
                    .action(action)
                    .quantity(BigDecimal.ZERO)
                    .unitsToExecute(0)
                    .executable(false)
                    .rejectionReason("No open position to manage")
                    .selectedPositions(List.of())
                    .build();
        }

        Position current = aggregatePosition(positions, currentPriceHint(), stopLossHint(), takeProfitHint());
        // Closing trades against the aggregate side; anything that is not SELL (including NONE)
        // closes with SELL.
        SignalType closeSide = current.getSide() == SignalType.SELL ? SignalType.BUY : SignalType.SELL;
        PositionActionPlan plan = switch (action.getAction()) {
            // Full closes, covers and reversals take every unit, external ones included.
            case CLOSE_FULL, COVER, REVERSE -> PositionActionPlan.builder()
                    .action(action)
                    .executionSide(closeSide)
                    .unitsToExecute(positions.size())
                    .quantity(sumQuantity(positions))
                    .executable(true)
                    .selectedPositions(List.copyOf(positions))
                    .build();
            // External units are never partially closed. A position made only of external units
            // therefore gets a non-executable plan.
            case CLOSE_PARTIAL, REDUCE -> {
                // Only system-managed units are eligible, oldest first.
                List<LogicalPosition> eligible = positions.stream()
                        .filter(position -> position.getOrigin().isSystemManaged())
                        .sorted(Comparator.comparing(LogicalPosition::getOpenedAt))
                        .toList();
                if (eligible.isEmpty()) {
                    yield PositionActionPlan.builder()
                            .action(action)
                            .executionSide(closeSide)
                            .unitsToExecute(0)
                            .quantity(BigDecimal.ZERO)
                            .executable(false)
                            .rejectionReason("External exchange position cannot be partially closed")
                            .selectedPositions(List.of())
                            .build();
                }
                // Asks for at least one unit and never more than the eligible units available.
                int unitsRequested = Math.max(1, action.getUnitsToClose() == null ? 1 : action.getUnitsToClose());
                List<LogicalPosition> selected = eligible.subList(0, Math.min(unitsRequested, eligible.size()));
                BigDecimal selectedQty = sumQuantity(selected);
                BigDecimal currentQty = sumQuantity(positions);
                // The reference price is the current price, or the entry price when the current
                // price is unset.
                BigDecimal referencePrice = positiveOr(value(current.getCurrentPrice()), value(current.getEntryPrice()));
                BigDecimal selectedNotional = selectedQty.multiply(referencePrice).setScale(8, RoundingMode.HALF_UP);
                BigDecimal remainingNotional = currentQty.subtract(selectedQty)
                        .max(BigDecimal.ZERO)
                        .multiply(referencePrice)
                        .setScale(8, RoundingMode.HALF_UP);
                // Only AI-driven closes and REDUCE actions face the notional floor. For example,
                // at price 100 with 0.3 total and 0.05 selected, 5 is selected, below 10, and the
                // plan is blocked. A remainder of exactly zero is allowed.
                boolean economicGateApplies = action.getClosePolicy() == PositionClosePolicy.AI_CLOSE
                        || action.getAction() == PositionActionType.REDUCE;
                if (economicGateApplies && (selectedNotional.compareTo(MIN_PARTIAL_CLOSE_NOTIONAL) < 0
                        || remainingNotional.compareTo(BigDecimal.ZERO) > 0
                        && remainingNotional.compareTo(MIN_PARTIAL_CLOSE_NOTIONAL) < 0)) {
                    yield PositionActionPlan.builder()
                            .action(action)
                            .executionSide(closeSide)
                            .unitsToExecute(0)
                            .quantity(BigDecimal.ZERO)
                            .executable(false)
                            .rejectionReason("Partial close blocked because close/remaining notional is below economic minimum; selectedNotional="
                                    + selectedNotional + ",remainingNotional=" + remainingNotional
                                    + ",minimum=" + MIN_PARTIAL_CLOSE_NOTIONAL)
                            .selectedPositions(List.of())
                            .build();
                }
                yield PositionActionPlan.builder()
                        .action(action)
                        .executionSide(closeSide)
                        .unitsToExecute(selected.size())
                        .quantity(selectedQty)
                        .executable(true)
                        .selectedPositions(List.copyOf(selected))
                        .build();
            }
            // Quantity is the unit count divided by the current price, rounded down to 8 places.
            // One unit at 25000 gives 0.00004. With no price the plan is not executable.
            case SCALE_IN -> {
                int unitsToOpen = Math.max(1, action.getUnitsToOpen() == null ? 1 : action.getUnitsToOpen());
                BigDecimal scalePrice = value(current.getCurrentPrice());
                BigDecimal qty = scalePrice.compareTo(BigDecimal.ZERO) > 0
                        ? BigDecimal.valueOf(unitsToOpen).divide(scalePrice, 8, RoundingMode.DOWN)
                        : BigDecimal.ZERO;
                yield PositionActionPlan.builder()
                        .action(action)
                        .executionSide(current.getSide())
                        .unitsToExecute(unitsToOpen)
                        .quantity(qty)
                        .executable(qty.compareTo(BigDecimal.ZERO) > 0)
                        .rejectionReason(qty.compareTo(BigDecimal.ZERO) > 0 ? null : "Current price unavailable for scale-in sizing")
                        .selectedPositions(List.of())
                        .build();
            }
            // Protection-only actions place no order, so their plan is never executable.
            default -> PositionActionPlan.builder()
                    .action(action)
                    .executionSide(closeSide)
                    .unitsToExecute(0)
                    .quantity(BigDecimal.ZERO)
                    .executable(false)
                    .rejectionReason("Action does not require execution")
                    .selectedPositions(List.of())
                    .build();
        };
        // Only executable plans are parked. A rejected plan returned to the caller leaves no entry
        // behind.
        if (plan.isExecutable()) {
            pendingPlans.put(action.getTraceId(), plan);
        }
        return plan;
    }

    /**
     * Replaces the catalog with the exchange's view, tagged as external, outside spot mode. A null
     * or non-OPEN exchange position empties the catalog.
     */
    @Override
    public void syncWithExchange(Position exchangePosition) {
        if (isSpotMode()) {
            return;
        }
        if (exchangePosition == null || exchangePosition.getStatus() != PositionStatus.OPEN) {
            replaceLogicalPositions(List.of());
        } else {
            // The exchange's unit count is reused when positive, so the split into logical units
            // matches what the exchange position claims.
            replaceLogicalPositions(createLogicalUnits(
                    exchangePosition.getSide(),
                    exchangePosition.getSize(),
                    exchangePosition.getEntryPrice(),
                    exchangePosition.getCurrentPrice(),
                    exchangePosition.getStopLoss(),
                    exchangePosition.getTakeProfit(),
                    exchangePosition.getUnitCount() != null && exchangePosition.getUnitCount().intValue() > 0
                            ? exchangePosition.getUnitCount().intValue()
                            : 1,
                    PositionOrigin.EXTERNAL_EXCHANGE));
        }
        persistAggregate();
        logger.infoEvent("executor", "position_sync", null, positionStore.get());
    }

    @Override
    public Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        return isSpotMode() ? Optional.of(spotPortfolioManager.currentSnapshot()) : Optional.empty();
    }

    /**
     * Calls getCurrentPosition twice, and each call re-runs seeding, spot reconciliation and
     * persistence before the snapshot is taken.
     */
    @Override
    public AggregateExposure currentAggregateExposure() {
        return exposureManager.snapshot(
                        tradingContext.tradingMode(),
                        symbol,
                        getCurrentPosition(),
                        isSpotMode() ? spotPortfolioManager.currentSnapshot() : null,
                        getCurrentPosition().getStopLoss(),
                        scalingEntryCount.get())
                .getAggregateExposure();
    }

    /**
     * Uses the snapshot's last execution, when present, as the only recent trade for the rebuild.
     */
    @Override
    public void syncWithSpotPortfolio(SpotPortfolioSnapshot snapshot) {
        syncWithSpotPortfolio(snapshot, snapshot != null && snapshot.getLastExecution() != null
                ? List.of(snapshot.getLastExecution())
                : List.of());
    }

    /**
     * Rebuilds the spot portfolio from the exchange snapshot, then reconciles the catalog, adopts
     * any unmatched tradeable exposure, resets the scaling count and persists. A null snapshot is
     * ignored.
     */
    @Override
    public void syncWithSpotPortfolio(SpotPortfolioSnapshot snapshot, List<OrderResponse> recentTrades) {
        if (snapshot == null) {
            return;
        }
        // Only balances and trades go into the rebuild. Exposure fields the rebuild cannot derive
        // are copied from the snapshot in the next step.
        SpotPortfolioSnapshot rebuilt = spotPortfolioManager.rebuild(
                AccountSnapshot.builder()
                        .baseAsset(snapshot.getExposure().getBaseAsset())
                        .quoteAsset(snapshot.getExposure().getQuoteAsset())
                        .baseFree(snapshot.getExposure().getBaseFree())
                        .baseLocked(snapshot.getExposure().getBaseLocked())
                        .baseBorrowed(snapshot.getExposure().getBaseBorrowed())
                        .baseInterest(snapshot.getExposure().getBaseInterest())
                        .quoteFree(snapshot.getExposure().getQuoteFree())
                        .quoteLocked(snapshot.getExposure().getQuoteLocked())
                        .quoteBorrowed(snapshot.getExposure().getQuoteBorrowed())
                        .quoteInterest(snapshot.getExposure().getQuoteInterest())
                        .source("SYNC")
                        .build(),
                List.of(),
                recentTrades == null ? List.of() : recentTrades,
                snapshot.getExposure().getCurrentPrice());
        BigDecimal exchangeConfirmedPnl = snapshot.getExposure() == null
                ? null
                : snapshot.getExposure().getUnrealizedPnl();
        // Exchange-reported cost basis, averages, liability state and in-market flag override the
        // rebuilt values, and the exchange's unrealized PnL wins when present.
        if (snapshot.getExposure() != null && rebuilt.getExposure() != null) {
            rebuilt = rebuilt.toBuilder()
                    .exposure(rebuilt.getExposure().toBuilder()
                            .grossLongBase(snapshot.getExposure().getGrossLongBase())
                            .grossShortBase(snapshot.getExposure().getGrossShortBase())
                            .avgEntryPrice(snapshot.getExposure().getAvgEntryPrice())
                            .avgShortEntryPrice(snapshot.getExposure().getAvgShortEntryPrice())
                            .unrealizedPnl(exchangeConfirmedPnl == null
                                    ? rebuilt.getExposure().getUnrealizedPnl()
                                    : exchangeConfirmedPnl.setScale(8, RoundingMode.HALF_UP))
                            .costBasisSource(snapshot.getExposure().getCostBasisSource())
                            .costBasisTruth(snapshot.getExposure().getCostBasisTruth())
                            .positionType(snapshot.getExposure().getPositionType())
                            .liabilityState(snapshot.getExposure().getLiabilityState())
                            .inMarket(snapshot.getExposure().isInMarket())
                            .build())
                    .build();
        }
        // Stop, take and their order ids come from the incoming snapshot, because the rebuild
        // carries no protection orders.
        rebuilt = rebuilt.toBuilder()
                .stopLoss(snapshot.getStopLoss())
                .takeProfit(snapshot.getTakeProfit())
                .stopOrderId(snapshot.getStopOrderId())
                .takeProfitOrderId(snapshot.getTakeProfitOrderId())
                .notes(List.of(recentTrades != null && !recentTrades.isEmpty()
                        ? "spot portfolio synchronized from exchange snapshot and canonical trades"
                        : "spot portfolio synchronized from exchange canonical snapshot"))
                .build();
        spotPortfolioManager.replaceSnapshot(rebuilt);
        // Reconciliation runs before adoption. Adoption then handles the case where the store
        // still does not show an OPEN position of exactly the net base.
        reconcileSpotCatalog(rebuilt);
        ensureTradeableSpotExposureAdopted(rebuilt);
        // The count becomes the number of system-managed units after reconciliation, so external
        // units never count as scale-ins.
        scalingEntryCount.set((int) openPositions().stream().filter(position -> position.getOrigin().isSystemManaged()).count());
        persistAggregate();
        logger.infoEvent("spot_sync", "canonical_spot_rebuilt", null,
                spotStateAudit("canonical_spot_rebuilt", snapshot, rebuilt, positionStore.get()));
    }

    /**
     * True when the snapshot's exposure is already represented. That means either a liability
     * while the aggregate is OPEN or RECOVERY_ONLY, or tradeable exposure matched by an
     * external-origin OPEN aggregate of the same side and exactly the same size at 8 decimals.
     */
    @Override
    public boolean hasRecognizedExternalSpotExposure(SpotPortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return false;
        }
        SpotExposureAudit audit = inspectSpotExposure(snapshot);
        if (!audit.relevant()) {
            return false;
        }
        // Going through getCurrentPosition reconciles the catalog before the comparison.
        Position aggregate = getCurrentPosition();
        if (audit.actionableLiability()
                && (aggregate.getStatus() == PositionStatus.OPEN || aggregate.getStatus() == PositionStatus.RECOVERY_ONLY)) {
            return true;
        }
        if (!audit.tradeableExposure()) {
            return false;
        }
        SignalType exchangeSide = audit.netBase().compareTo(BigDecimal.ZERO) > 0 ? SignalType.BUY : SignalType.SELL;
        return aggregate.getStatus() == PositionStatus.OPEN
                && aggregate.getOrigin() == PositionOrigin.EXTERNAL_EXCHANGE
                && aggregate.getSide() == exchangeSide
                && value(aggregate.getSize()).setScale(8, RoundingMode.HALF_UP)
                .compareTo(audit.netBase().abs().setScale(8, RoundingMode.HALF_UP)) == 0;
    }

    @Override
    public void setTradingMode(TradingMode tradingMode) {
        tradingContext.setTradingMode(tradingMode);
    }

    @Override
    public List<LogicalPosition> currentOpenPositions() {
        return List.copyOf(openPositions());
    }

    /**
     * Stores emergency-close state on the OPEN position. A blank id on either side counts as a
     * match, and a negative failure count is clamped to zero.
     */
    @Override
    public void markEmergencyState(String positionContractId,
                                   int failureCount,
                                   EmergencyState emergencyState,
                                   String lastEmergencyAction) {
        Position current = positionStore.get();
        if (current == null || current.getStatus() != PositionStatus.OPEN) {
            return;
        }
        String currentContract = current.getPositionContractId();
        boolean sameContract = positionContractId == null
                || positionContractId.isBlank()
                || currentContract == null
                || currentContract.isBlank()
                || positionContractId.equals(currentContract);
        if (!sameContract) {
            return;
        }
        // This is written directly to the store; the fold carries it forward only while the
        // position stays OPEN on the same side.
        positionStore.save(current.toBuilder()
                .emergencyCloseFailureCount(Math.max(0, failureCount))
                .emergencyState(emergencyState == null ? EmergencyState.NONE : emergencyState)
                .lastEmergencyAction(lastEmergencyAction)
                .build());
        logger.warnEvent("executor", "position_emergency_state_persisted", null, positionStore.get());
    }

    /**
     * Looks up the profile by normalized key, then by the raw interval, then by "1m", and finally
     * uses the built-in one-minute default. For example, interval "60" is found under "1h" before
     * "60" is tried.
     */
    static TimeframeProfile resolveTimeframeProfile(AgentConfig config) {
        if (config == null || config.getTimeframeProfiles() == null || config.getTimeframeProfiles().isEmpty()) {
            return TimeframeProfile.oneMinuteDefault();
        }
        String key = normalizeTimeframeKey(config.getBybitInterval());
        TimeframeProfile exact = config.getTimeframeProfiles().get(key);
        if (exact != null) {
            return exact;
        }
        TimeframeProfile raw = config.getTimeframeProfiles().get(config.getBybitInterval());
        if (raw != null) {
            return raw;
        }
        return config.getTimeframeProfiles().getOrDefault("1m", TimeframeProfile.oneMinuteDefault());
    }

    /**
     * Maps null, blank or "1" to "1m" and "60" to "1h"; any other interval is only trimmed.
     */
    static String normalizeTimeframeKey(String interval) {
        if (interval == null || interval.isBlank() || "1".equals(interval.trim())) {
            return "1m";
        }
        if ("60".equals(interval.trim())) {
            return "1h";
        }
        return interval.trim();
    }

    /**
     * Without a config it uses the profile's stop points. Otherwise it uses the config's per-mode
     * value, with the context's mode preferred over the config's and NORMAL when both are null.
     * The result is set to 8 places.
     */
    private static BigDecimal hardStopPointsFor(AgentConfig config, TradingContext context, TimeframeProfile fallback) {
        if (config == null) {
            return valueStatic(fallback == null ? null : fallback.getStopLossPoints());
        }
        ExecutionMode mode = context == null ? config.getExecutionMode() : context.executionMode();
        double value = switch (mode == null ? ExecutionMode.NORMAL : mode) {
            case SAFE -> config.getSafeHardStopPoints();
            case AGGRESSIVE -> config.getAggressiveHardStopPoints();
            case NORMAL -> config.getNormalHardStopPoints();
        };
        return BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Same selection as hardStopPointsFor, reading the take-profit points for each mode.
     */
    private static BigDecimal hardTakeProfitPointsFor(AgentConfig config, TradingContext context, TimeframeProfile fallback) {
        if (config == null) {
            return valueStatic(fallback == null ? null : fallback.getTakeProfitPoints());
        }
        ExecutionMode mode = context == null ? config.getExecutionMode() : context.executionMode();
        double value = switch (mode == null ? ExecutionMode.NORMAL : mode) {
            case SAFE -> config.getSafeHardTakeProfitPoints();
            case AGGRESSIVE -> config.getAggressiveHardTakeProfitPoints();
            case NORMAL -> config.getNormalHardTakeProfitPoints();
        };
        return BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP);
    }

    private static BigDecimal valueStatic(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Take 20 and stop 5 points with trailing off and early close on opposite signals allowed.
     */
    private static TimeframeProfile compactDefaultProfile() {
        return TimeframeProfile.builder()
                .takeProfitPoints(new BigDecimal("20"))
                .stopLossPoints(new BigDecimal("5"))
                .allowTrailingAfterPoints(BigDecimal.ZERO)
                .trailingDistancePoints(BigDecimal.ZERO)
                .trailingEnabled(false)
                .allowEarlyCloseOnOppositeSignal(true)
                .build();
    }

    /**
     * Rebuilds units from a stored OPEN position with positive size when the catalog is empty,
     * outside spot mode. Units with a non-external origin pass opening-contract validation, so a
     * stored entry of zero or less throws IllegalStateException here.
     */
    private void ensureCatalogSeededFromLegacyStore() {
        if (isSpotMode() || !logicalPositions.get().isEmpty()) {
            return;
        }
        Position legacy = positionStore.get();
        if (legacy == null || legacy.getStatus() != PositionStatus.OPEN || value(legacy.getSize()).compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // A missing or non-positive stored unit count becomes one unit, and a missing origin
        // becomes SYSTEM_AUTO.
        int units = legacy.getUnitCount() == null || legacy.getUnitCount().intValue() <= 0
                ? 1
                : legacy.getUnitCount().intValue();
        replaceLogicalPositions(createLogicalUnits(
                legacy.getSide(),
                legacy.getSize(),
                legacy.getEntryPrice(),
                legacy.getCurrentPrice(),
                legacy.getStopLoss(),
                legacy.getTakeProfit(),
                units,
                legacy.getOrigin() == null ? PositionOrigin.SYSTEM_AUTO : legacy.getOrigin()));
    }

    /**
     * A stop of zero or less counts as unset and never triggers.
     */
    private boolean isStopLossTriggered(Position position, BigDecimal currentPrice) {
        if (position.getStopLoss() == null || position.getStopLoss().compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return position.getSide() == SignalType.BUY
                ? currentPrice.compareTo(position.getStopLoss()) <= 0
                : currentPrice.compareTo(position.getStopLoss()) >= 0;
    }

    /**
     * A long takes profit at or above its take, a short at or below; a take of zero or less never
     * triggers.
     */
    private boolean isTakeProfitTriggered(Position position, BigDecimal currentPrice) {
        if (position.getTakeProfit() == null || position.getTakeProfit().compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return position.getSide() == SignalType.BUY
                ? currentPrice.compareTo(position.getTakeProfit()) >= 0
                : currentPrice.compareTo(position.getTakeProfit()) <= 0;
    }

    /**
     * Needs trailing on, a positive distance, and movement at least the activation points. Above
     * that, crossing the active trailing stop closes the whole position, and a better candidate
     * stop returns an adjustment.
     */
    private PositionAction trailingAction(String traceId, Position currentPosition, BigDecimal currentPrice) {
        if (!currentPosition.isTrailingEnabled()
                || currentPosition.getTrailingDistancePoints() == null
                || currentPosition.getTrailingDistancePoints().compareTo(BigDecimal.ZERO) <= 0
                || currentPosition.getMovementPoints() == null
                || currentPosition.getMovementPoints().compareTo(value(currentPosition.getAllowTrailingAfterPoints())) < 0) {
            return null;
        }
        BigDecimal candidate = trailingStopCandidate(currentPosition, currentPrice);
        BigDecimal activeTrailingStop = value(currentPosition.getTrailingStopPrice());
        // A trailing stop of zero means none is active yet, so only the adjustment branch can
        // apply.
        boolean hit = activeTrailingStop.compareTo(BigDecimal.ZERO) > 0
                && (currentPosition.getSide() == SignalType.BUY
                ? currentPrice.compareTo(activeTrailingStop) <= 0
                : currentPrice.compareTo(activeTrailingStop) >= 0);
        if (hit) {
            return PositionAction.builder()
                    .traceId(traceId)
                    .action(PositionActionType.CLOSE_FULL)
                    .unitsToClose(currentPosition.getUnitCount())
                    .unitsToOpen(0)
                    .updatedStopLoss(currentPosition.getStopLoss())
                    .updatedTakeProfit(currentPosition.getTakeProfit())
                    .closePolicy(PositionClosePolicy.TRAILING_STOP)
                    .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                    .reason("Trailing stop threshold reached, closing position")
                    .build();
        }
        // For a long the candidate must sit above the current stop. For a short it must sit below,
        // and a short with no stop also accepts it, because the || binds inside the false branch
        // only.
        boolean improves = currentPosition.getSide() == SignalType.BUY
                ? candidate.compareTo(value(currentPosition.getStopLoss())) > 0
                : candidate.compareTo(value(currentPosition.getStopLoss())) < 0
                || value(currentPosition.getStopLoss()).compareTo(BigDecimal.ZERO) <= 0;
        if (!improves) {
            return null;
        }
        return withLifecycleExitMetrics(PositionAction.builder()
                .traceId(traceId)
                .action(PositionActionType.TRAILING_ADJUST)
                .unitsToClose(0)
                .unitsToOpen(0)
                .updatedStopLoss(candidate)
                .updatedTakeProfit(currentPosition.getTakeProfit())
                .closePolicy(PositionClosePolicy.TRAILING_STOP)
                .lifecycleAction(PositionLifecycleAction.TRAIL)
                .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                .reason("Trailing stop adjusted by timeframe point profile"), currentPosition, currentPrice).build();
    }

    /**
     * The candidate sits one trailing distance behind the price: distance 3 puts a long at 110 on
     * 107 and a short on 113. With no positive distance it falls back to 0.25% of entry, at least
     * 1.00: entry 1000 gives 2.5, entry 200 gives 1.00.
     */
    private BigDecimal trailingStopCandidate(Position currentPosition, BigDecimal currentPrice) {
        BigDecimal distance = value(currentPosition.getTrailingDistancePoints());
        if (distance.compareTo(BigDecimal.ZERO) <= 0) {
            distance = value(currentPosition.getEntryPrice())
                    .multiply(new BigDecimal("0.0025"))
                    .max(new BigDecimal("1.00"))
                    .setScale(8, RoundingMode.HALF_UP);
        }
        return currentPosition.getSide() == SignalType.BUY
                ? value(currentPrice).subtract(distance).setScale(8, RoundingMode.HALF_UP)
                : value(currentPrice).add(distance).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Adds the four exit metrics to a builder for audit. All are computed from the same price, so
     * they stay consistent with each other.
     */
    private PositionAction.PositionActionBuilder withLifecycleExitMetrics(PositionAction.PositionActionBuilder builder,
                                                                          Position position,
                                                                          BigDecimal currentPrice) {
        return builder
                .favorableMovePoints(favorableMovePoints(position, currentPrice))
                .maxFavorableExcursionPoints(maxFavorableExcursionPoints(position, currentPrice))
                .mfeCaptureRatio(mfeCaptureRatio(position, currentPrice))
                .givebackPoints(givebackPoints(position, currentPrice));
    }

    /**
     * The current move in the position's favor, floored at zero. A long from 100 at 106 gives 6;
     * at 97 it gives 0.
     */
    private BigDecimal favorableMovePoints(Position position, BigDecimal currentPrice) {
        if (position == null || currentPrice == null || currentPrice.compareTo(BigDecimal.ZERO) <= 0
                || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal move = position.getSide() == SignalType.BUY
                ? currentPrice.subtract(position.getEntryPrice())
                : position.getEntryPrice().subtract(currentPrice);
        return move.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The largest favorable move, from the recorded extreme price, never below the current
     * favorable move. A long from 100 with an extreme of 112 gives 12.
     */
    private BigDecimal maxFavorableExcursionPoints(Position position, BigDecimal currentPrice) {
        BigDecimal fallback = favorableMovePoints(position, currentPrice);
        if (position == null || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return fallback;
        }
        BigDecimal maxFavorablePrice = value(position.getMaxFavorablePrice());
        if (maxFavorablePrice.compareTo(BigDecimal.ZERO) <= 0) {
            return fallback;
        }
        BigDecimal mfe = position.getSide() == SignalType.SELL
                ? position.getEntryPrice().subtract(maxFavorablePrice)
                : maxFavorablePrice.subtract(position.getEntryPrice());
        return mfe.max(fallback).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The share of the best move still held. With extreme 112, entry 100 and price 106, it is 6
     * over 12, which is 0.5; it is zero when nothing favorable was reached.
     */
    private BigDecimal mfeCaptureRatio(Position position, BigDecimal currentPrice) {
        BigDecimal mfe = maxFavorableExcursionPoints(position, currentPrice);
        if (mfe.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return favorableMovePoints(position, currentPrice).divide(mfe, 8, RoundingMode.HALF_UP);
    }

    /**
     * The ground given back from the best move: in the same example 12 minus 6 is 6, floored at
     * zero.
     */
    private BigDecimal givebackPoints(Position position, BigDecimal currentPrice) {
        BigDecimal giveback = maxFavorableExcursionPoints(position, currentPrice)
                .subtract(favorableMovePoints(position, currentPrice));
        return giveback.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * True only for a STRONG, non-NONE signal against the position's side, and only when the
     * profile allows early close on opposite signals.
     */
    private boolean isStrongOppositeSignal(Position position, Signal signal) {
        if (!timeframeProfile.isAllowEarlyCloseOnOppositeSignal()) {
            return false;
        }
        return position != null
                && signal != null
                && signal.getStrength() == SignalStrength.STRONG
                && signal.getSignalType() != SignalType.NONE
                && signal.getSignalType() != position.getSide();
    }

    /**
     * Reads a contract field from the risk audit map as text; a missing map or key gives null.
     */
    private String contractString(RiskDecision riskDecision, String key) {
        Object value = riskDecision == null || riskDecision.getRiskAudit() == null ? null : riskDecision.getRiskAudit().get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A missing or unknown close plan in the audit falls back to HARD_STOP_LOSS rather than
     * failing the update.
     */
    private PositionClosePolicy contractClosePlan(RiskDecision riskDecision) {
        Object value = riskDecision == null || riskDecision.getRiskAudit() == null ? null : riskDecision.getRiskAudit().get("closePlan");
        if (value == null) {
            return PositionClosePolicy.HARD_STOP_LOSS;
        }
        try {
            return PositionClosePolicy.valueOf(String.valueOf(value).trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return PositionClosePolicy.HARD_STOP_LOSS;
        }
    }

    /**
     * The stop sits the profile's stop points behind entry: below for longs and NONE, above for
     * shorts.
     */
    private BigDecimal stopLossFor(SignalType side, BigDecimal entryPrice) {
        BigDecimal entry = value(entryPrice);
        BigDecimal points = value(timeframeProfile.getStopLossPoints());
        return side == SignalType.SELL
                ? entry.add(points).setScale(8, RoundingMode.HALF_UP)
                : entry.subtract(points).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The take sits the profile's take points beyond entry: above for longs and NONE, below for
     * shorts.
     */
    private BigDecimal takeProfitFor(SignalType side, BigDecimal entryPrice) {
        BigDecimal entry = value(entryPrice);
        BigDecimal points = value(timeframeProfile.getTakeProfitPoints());
        return side == SignalType.SELL
                ? entry.subtract(points).setScale(8, RoundingMode.HALF_UP)
                : entry.add(points).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Signed movement of one unit; positive means in the unit's favor.
     */
    private BigDecimal movementPoints(LogicalPosition position, BigDecimal price) {
        if (position.getSide() == SignalType.SELL) {
            return value(position.getEntryPrice()).subtract(value(price)).setScale(8, RoundingMode.HALF_UP);
        }
        return value(price).subtract(value(position.getEntryPrice())).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Starts from entry when no extreme is recorded yet, then keeps the lowest price for shorts
     * and the highest for longs.
     */
    private BigDecimal maxFavorable(LogicalPosition position, BigDecimal price) {
        BigDecimal current = value(position.getMaxFavorablePrice()).compareTo(BigDecimal.ZERO) > 0
                ? value(position.getMaxFavorablePrice())
                : value(position.getEntryPrice());
        return position.getSide() == SignalType.SELL ? current.min(price) : current.max(price);
    }

    /**
     * Mirror of maxFavorable: keeps the highest price for shorts and the lowest for longs.
     */
    private BigDecimal maxAdverse(LogicalPosition position, BigDecimal price) {
        BigDecimal current = value(position.getMaxAdversePrice()).compareTo(BigDecimal.ZERO) > 0
                ? value(position.getMaxAdversePrice())
                : value(position.getEntryPrice());
        return position.getSide() == SignalType.SELL ? current.max(price) : current.min(price);
    }

    /**
     * Quote value of all liabilities, with base liabilities priced at the snapshot's current
     * price.
     */
    private BigDecimal currentLiabilityOutstanding(SpotPortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return BigDecimal.ZERO;
        }
        return snapshot.getExposure().totalBaseLiabilities()
                .multiply(value(snapshot.getExposure().getCurrentPrice()))
                .add(snapshot.getExposure().totalQuoteLiabilities())
                .setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The level is read from substrings of the liability state; states matching neither pattern
     * are UNKNOWN.
     */
    private TruthLevel currentLiabilityTruth(SpotPortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getExposure() == null || snapshot.getExposure().getLiabilityState() == null) {
            return TruthLevel.UNKNOWN;
        }
        if (snapshot.getExposure().getLiabilityState().contains("EXCHANGE_CONFIRMED")) {
            return TruthLevel.EXCHANGE_CONFIRMED;
        }
        if (snapshot.getExposure().getLiabilityState().contains("BEST_EFFORT") || snapshot.getExposure().getLiabilityState().contains("PENDING_SYNC")) {
            return TruthLevel.BEST_EFFORT;
        }
        return TruthLevel.UNKNOWN;
    }

    /**
     * Joins liability state and cost-basis source with "|" so the AI review sees both in one
     * field.
     */
    private String currentLiabilityReason(SpotPortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getExposure() == null || snapshot.getExposure().getLiabilityState() == null) {
            return "missing_liability_state";
        }
        String costBasis = snapshot.getExposure().getCostBasisSource() == null
                ? "UNKNOWN_COST_BASIS"
                : snapshot.getExposure().getCostBasisSource();
        return snapshot.getExposure().getLiabilityState() + "|" + costBasis;
    }

    private boolean isSpotMode() {
        return tradingContext.tradingMode().isSpotLike();
    }

    /**
     * Margin counts as active only in SPOT_MARGIN with margin enabled and a margin level strictly
     * above 1.
     */
    private boolean isMarginActive() {
        return tradingContext.tradingMode() == TradingMode.SPOT_MARGIN
                && tradingContext.marginEnabled()
                && tradingContext.marginLevel() != null
                && tradingContext.marginLevel().compareTo(BigDecimal.ONE) > 0;
    }

    /**
     * A flat result resets the count to 0, and opening from flat sets it to 1. Adding on the
     * existing direction increments it; trading against it leaves the count unchanged.
     */
    private void adjustScalingCount(SignalType executionSide,
                                    SpotPortfolioSnapshot before,
                                    SpotPortfolioSnapshot after) {
        BigDecimal beforeBase = before == null ? BigDecimal.ZERO : value(before.getExposure().netBase());
        BigDecimal afterBase = after == null ? BigDecimal.ZERO : value(after.getExposure().netBase());
        if (afterBase.compareTo(BigDecimal.ZERO) == 0) {
            scalingEntryCount.set(0);
            return;
        }
        if (beforeBase.compareTo(BigDecimal.ZERO) == 0) {
            scalingEntryCount.set(1);
            return;
        }
        SignalType beforeDirection = beforeBase.compareTo(BigDecimal.ZERO) > 0 ? SignalType.BUY : SignalType.SELL;
        if (executionSide == beforeDirection) {
            scalingEntryCount.incrementAndGet();
        }
    }

    /**
     * Appends new units for a fill. An OPEN aggregate on the other side is cleared first, so a
     * reversal keeps only the new units.
     */
    private void applyOpenedUnits(SignalType side,
                                  BigDecimal totalQuantity,
                                  BigDecimal entryPrice,
                                  int units,
                                  PositionOrigin origin,
                                  BigDecimal stopLoss,
                                  BigDecimal takeProfit,
                                  String borrowedAsset,
                                  String liabilityId,
                                  PositionClosePolicy closePlan) {
        List<LogicalPosition> existing = new java.util.ArrayList<>(openPositions());
        Position current = aggregatePosition(existing, currentPriceHint(), stopLossHint(), takeProfitHint());
        if (current.getStatus() == PositionStatus.OPEN && current.getSide() != side) {
            existing.clear();
        }
        existing.addAll(createLogicalUnitsWithContract(side, totalQuantity, entryPrice, entryPrice, stopLoss, takeProfit, units, origin,
                borrowedAsset, liabilityId, closePlan));
        replaceLogicalPositions(existing);
        // The count becomes the number of system-managed units, replacing whatever
        // adjustScalingCount set just before in spot mode.
        scalingEntryCount.set((int) existing.stream().filter(position -> position.getOrigin().isSystemManaged()).count());
    }

    /**
     * Consumes an opposite-side fill from the oldest units first. A same-side fill changes
     * nothing, and an empty catalog resets it to empty with a count of zero.
     */
    private void applyReducedQuantity(SignalType executionSide, BigDecimal executedQty, BigDecimal executionPrice) {
        // Sorting by open time also reorders the stored catalog, because the retained list
        // replaces it.
        List<LogicalPosition> existing = new java.util.ArrayList<>(openPositions().stream()
                .sorted(Comparator.comparing(LogicalPosition::getOpenedAt))
                .toList());
        if (existing.isEmpty()) {
            replaceLogicalPositions(List.of());
            scalingEntryCount.set(0);
            return;
        }
        SignalType currentSide = existing.get(0).getSide();
        if (executionSide == currentSide) {
            return;
        }
        // Consume the executed quantity from the oldest units first.
        BigDecimal remaining = value(executedQty).setScale(8, RoundingMode.HALF_UP);
        List<LogicalPosition> retained = new java.util.ArrayList<>();
        // Units 0.3, 0.3 and 0.4 with 0.5 executed: the first is removed, the second shrinks to
        // 0.1 at the fill price, and the third stays. A fill larger than the catalog empties it.
        for (LogicalPosition position : existing) {
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) {
                retained.add(position);
                continue;
            }
            BigDecimal positionQty = value(position.getQuantity()).setScale(8, RoundingMode.HALF_UP);
            if (remaining.compareTo(positionQty) >= 0) {
                remaining = remaining.subtract(positionQty).setScale(8, RoundingMode.HALF_UP);
            } else {
                retained.add(position.toBuilder()
                        .quantity(positionQty.subtract(remaining).setScale(8, RoundingMode.HALF_UP))
                        .currentPrice(value(executionPrice))
                        .build());
                remaining = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
            }
        }
        replaceLogicalPositions(retained);
        scalingEntryCount.set((int) retained.stream().filter(position -> position.getOrigin().isSystemManaged()).count());
    }

    /**
     * The risk audit's detected action wins when it names a known intent. Otherwise, with nothing
     * open the fill is OPEN, and on the same side it is SCALE. Against the position, less than its
     * size is REDUCE, equal size is CLOSE, and more is REVERSE: 0.2 against 0.5 is REDUCE.
     */
    private PositionExecutionIntent classifyRiskDecisionAction(RiskDecision riskDecision, BigDecimal executedQty) {
        Object auditedAction = riskDecision == null || riskDecision.getRiskAudit() == null
                ? null
                : riskDecision.getRiskAudit().get("detectedAction");
        PositionExecutionIntent auditedIntent = PositionExecutionIntent.from(auditedAction);
        if (auditedIntent != null) {
            return auditedIntent;
        }
        Position current = aggregatePosition(openPositions(), currentPriceHint(), stopLossHint(), takeProfitHint());
        if (current.getStatus() != PositionStatus.OPEN
                || current.getSide() == null
                || current.getSide() == SignalType.NONE
                || value(current.getSize()).compareTo(BigDecimal.ZERO) <= 0) {
            return PositionExecutionIntent.OPEN;
        }
        if (riskDecision == null || riskDecision.getSignalType() == current.getSide()) {
            return PositionExecutionIntent.SCALE;
        }
        int comparison = value(executedQty).setScale(8, RoundingMode.HALF_UP)
                .compareTo(value(current.getSize()).setScale(8, RoundingMode.HALF_UP));
        if (comparison < 0) {
            return PositionExecutionIntent.REDUCE;
        }
        if (comparison == 0) {
            return PositionExecutionIntent.CLOSE;
        }
        return PositionExecutionIntent.REVERSE;
    }

    /**
     * Scale-ins append units at the current price hint; all other actions remove exactly the
     * planned units by id. Any stop or take the action carries is then applied through the guard.
     */
    private void applyPlannedAction(PositionAction action, PositionActionPlan plan) {
        List<LogicalPosition> remaining = new java.util.ArrayList<>(openPositions());
        if (action.getAction() == PositionActionType.SCALE_IN) {
            remaining.addAll(createLogicalUnits(
                    plan.getExecutionSide(),
                    plan.getQuantity(),
                    currentPriceHint(),
                    currentPriceHint(),
                    action.getUpdatedStopLoss(),
                    action.getUpdatedTakeProfit(),
                    plan.getUnitsToExecute(),
                    PositionOrigin.SYSTEM_AUTO));
        } else {
            remaining.removeIf(position -> plan.getSelectedPositions().stream().anyMatch(selected -> selected.getId().equals(position.getId())));
        }
        if (action.getUpdatedStopLoss() != null || action.getUpdatedTakeProfit() != null) {
            List<LogicalPosition> adjusted = new java.util.ArrayList<>();
            for (LogicalPosition position : remaining) {
                adjusted.add(applyGuardedProtection(position, action));
            }
            remaining = adjusted;
        }
        replaceLogicalPositions(remaining);
        scalingEntryCount.set((int) remaining.stream().filter(position -> position.getOrigin().isSystemManaged()).count());
    }

    /**
     * Applies an action's stop and take through the guard without an order. In spot mode the
     * snapshot takes the first unit's resulting levels.
     */
    private void updateProtectionLevels(PositionAction action) {
        List<LogicalPosition> adjusted = new java.util.ArrayList<>();
        for (LogicalPosition position : openPositions()) {
            adjusted.add(applyGuardedProtection(position, action));
        }
        replaceLogicalPositions(adjusted);
        if (isSpotMode()) {
            SpotPortfolioSnapshot current = spotPortfolioManager.currentSnapshot();
            // With no units the snapshot keeps its own stop and take, and only the note changes.
            spotPortfolioManager.replaceSnapshot(current.toBuilder()
                    .stopLoss(adjusted.isEmpty() ? current.getStopLoss() : adjusted.get(0).getStopLoss())
                    .takeProfit(adjusted.isEmpty() ? current.getTakeProfit() : adjusted.get(0).getTakeProfit())
                    .notes(List.of("spot risk controls adjusted without execution"))
                    .build());
        }
        persistAggregate();
    }

    /**
     * A rejected proposal keeps the unit's levels and logs the drift. The action's close plan is
     * still recorded, though. An accepted one sets both levels, and it sets the trailing stop
     * price only for a TRAILING_STOP action that carries a stop.
     */
    private LogicalPosition applyGuardedProtection(LogicalPosition position, PositionAction action) {
        // A side missing from the action is proposed at its current value, so the guard always
        // checks a complete pair.
        BigDecimal proposedStop = action.getUpdatedStopLoss() != null ? action.getUpdatedStopLoss() : position.getStopLoss();
        BigDecimal proposedTake = action.getUpdatedTakeProfit() != null ? action.getUpdatedTakeProfit() : position.getTakeProfit();
        PositionRiskGuard.GuardedProtection guarded = positionRiskGuard.validate(position, proposedStop, proposedTake);
        if (!guarded.isAccepted()) {
            logger.infoEvent("executor", "POSITION_CONTRACT_DRIFT_BLOCKED", safeString(position.getPositionContractId()), Map.of(
                    "positionContractId", safeString(position.getPositionContractId()),
                    "side", position.getSide(),
                    "oldStop", value(position.getStopLoss()),
                    "proposedStop", value(proposedStop),
                    "originalStop", value(position.getOriginalStopLoss()),
                    "oldTake", value(position.getTakeProfit()),
                    "proposedTake", value(proposedTake),
                    "originalTake", value(position.getOriginalTakeProfit()),
                    "reason", guarded.getReason()));
            return position.toBuilder()
                    .closePlan(action.getClosePolicy() != null ? action.getClosePolicy() : position.getClosePlan())
                    .build();
        }
        if (action.getUpdatedStopLoss() != null || action.getUpdatedTakeProfit() != null) {
            logger.infoEvent("executor", "STOP_TAKE_UPDATE_ACCEPTED", safeString(position.getPositionContractId()), Map.of(
                    "positionContractId", safeString(position.getPositionContractId()),
                    "side", position.getSide(),
                    "oldStop", value(position.getStopLoss()),
                    "newStop", value(guarded.getStopLoss()),
                    "oldTake", value(position.getTakeProfit()),
                    "newTake", value(guarded.getTakeProfit()),
                    "reason", guarded.getReason()));
        }
        return position.toBuilder()
                .stopLoss(value(guarded.getStopLoss()).setScale(8, RoundingMode.HALF_UP))
                .takeProfit(value(guarded.getTakeProfit()).setScale(8, RoundingMode.HALF_UP))
                .closePlan(action.getClosePolicy() != null ? action.getClosePolicy() : position.getClosePlan())
                .trailingStopPrice(action.getClosePolicy() == PositionClosePolicy.TRAILING_STOP && action.getUpdatedStopLoss() != null
                        ? value(guarded.getStopLoss()).setScale(8, RoundingMode.HALF_UP)
                        : position.getTrailingStopPrice())
                .build();
    }

    /**
     * Aligns the catalog with the snapshot's net base. Non-tradeable exposure becomes flat or a
     * liability-only position. Opposite-side units are replaced wholesale, and same-side system
     * units are kept as far as the net base allows.
     */
    private void reconcileSpotCatalog(SpotPortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return;
        }
        SpotExposureAudit audit = inspectSpotExposure(snapshot);
        BigDecimal netBaseRaw = audit.netBase();
        BigDecimal netBase = netBaseRaw.abs().setScale(8, RoundingMode.HALF_UP);
        Position before = positionStore.get();
        // Without tradeable exposure the catalog is emptied, and the store gets either the
        // RECOVERY_ONLY liability position or a flat one.
        if (!audit.tradeableExposure()) {
            replaceLogicalPositions(List.of());
            Position finalPosition = audit.actionableLiability() ? unresolvedLiabilityPosition(snapshot) : Position.flat(symbol);
            positionStore.save(finalPosition);
            String reason = audit.actionableLiability() ? "OPEN_MARGIN_LIABILITY" : "spot_exposure_flat_or_dust";
            logger.warnEvent("spot_sync", audit.actionableLiability() ? "liability_without_tradeable_exposure" : "spot_exposure_flat_or_dust",
                    null, spotStateAudit(reason, snapshot, snapshot, finalPosition));
            return;
        }
        // Zero net base counts as BUY here, though such a snapshot only gets this far through
        // margin exposure.
        SignalType side = netBaseRaw.compareTo(BigDecimal.ZERO) >= 0 ? SignalType.BUY : SignalType.SELL;
        BigDecimal entryPrice = side == SignalType.BUY ? value(snapshot.getExposure().getAvgEntryPrice()) : value(snapshot.getExposure().getAvgShortEntryPrice());
        BigDecimal currentPrice = value(snapshot.getExposure().getCurrentPrice());
        // Without an average entry price, the entry is inferred from the liability, the last fill
        // or the current price.
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            entryPrice = inferMarginEntryPrice(snapshot, side, netBase, currentPrice);
        }
        List<LogicalPosition> existing = new java.util.ArrayList<>(openPositions().stream()
                .filter(position -> position.getStatus() == PositionStatus.OPEN)
                .sorted(Comparator.comparing(LogicalPosition::getOpenedAt))
                .toList());
        // Any unit on the other side replaces the catalog with a single external unit. This path
        // returns without saving the store, and the caller's persistAggregate writes it.
        if (existing.stream().anyMatch(position -> position.getSide() != side)) {
            replaceLogicalPositions(createExternalSpotUnits(snapshot, side, netBase, entryPrice, currentPrice));
            return;
        }
        List<LogicalPosition> system = existing.stream().filter(position -> position.getOrigin().isSystemManaged()).toList();
        sumQuantity(system);
        // Keep system units that fit within the exchange net base; the rest becomes an external unit.
        List<LogicalPosition> reconciled = new java.util.ArrayList<>();
        BigDecimal retainedQty = BigDecimal.ZERO;
        // Keeps system units oldest first while their total fits within the net base, stopping at
        // the first that would overflow. With net 1.0 and units of 0.4 each, two are kept and 0.2
        // becomes an external unit.
        for (LogicalPosition position : system) {
            if (retainedQty.add(position.getQuantity()).compareTo(netBase) > 0) {
                break;
            }
            reconciled.add(position.toBuilder()
                    .currentPrice(currentPrice)
                    .stopLoss(snapshot.getStopLoss())
                    .takeProfit(snapshot.getTakeProfit())
                    .build());
            retainedQty = retainedQty.add(position.getQuantity());
        }
        BigDecimal residual = netBase.subtract(sumQuantity(reconciled)).setScale(8, RoundingMode.HALF_UP);
        if (residual.compareTo(BigDecimal.ZERO) > 0) {
            reconciled.addAll(createExternalSpotUnits(snapshot, side, residual, entryPrice, currentPrice));
        }
        replaceLogicalPositions(reconciled);
        // The aggregate uses the exchange's unrealized PnL when present instead of the computed
        // one.
        Position finalPosition = aggregatePosition(reconciled, currentPrice, snapshot.getStopLoss(), snapshot.getTakeProfit(),
                snapshot.getExposure() == null ? null : snapshot.getExposure().getUnrealizedPnl());
        positionStore.save(finalPosition);
        // A change in status, side, size or origin is logged as a warning; otherwise the state is
        // logged as verified.
        if (before == null
                || before.getStatus() != finalPosition.getStatus()
                || before.getSide() != finalPosition.getSide()
                || value(before.getSize()).compareTo(value(finalPosition.getSize())) != 0
                || before.getOrigin() != finalPosition.getOrigin()) {
            logger.warnEvent("spot_sync", "spot_position_state_reconciled", null,
                    spotStateAudit("reconcile_spot_catalog", snapshot, snapshot, finalPosition));
        } else {
            logger.infoEvent("spot_sync", "spot_position_state_verified", null,
                    spotStateAudit("reconcile_spot_catalog", snapshot, snapshot, finalPosition));
        }
    }

    /**
     * If the store still does not show an OPEN position of exactly the net base, the catalog is
     * replaced with one external unit covering all of it.
     */
    private void ensureTradeableSpotExposureAdopted(SpotPortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return;
        }
        SpotExposureAudit audit = inspectSpotExposure(snapshot);
        if (!audit.tradeableExposure()) {
            return;
        }
        BigDecimal netBaseRaw = audit.netBase();
        BigDecimal netBase = netBaseRaw.abs().setScale(8, RoundingMode.HALF_UP);
        Position persisted = positionStore.get();
        if (persisted != null
                && persisted.getStatus() == PositionStatus.OPEN
                && value(persisted.getSize()).compareTo(netBase) == 0) {
            return;
        }
        SignalType side = netBaseRaw.compareTo(BigDecimal.ZERO) >= 0 ? SignalType.BUY : SignalType.SELL;
        BigDecimal currentPrice = value(snapshot.getExposure().getCurrentPrice());
        BigDecimal entryPrice = side == SignalType.BUY
                ? value(snapshot.getExposure().getAvgEntryPrice())
                : value(snapshot.getExposure().getAvgShortEntryPrice());
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            entryPrice = inferMarginEntryPrice(snapshot, side, netBase, currentPrice);
        }
        List<LogicalPosition> adopted = createExternalSpotUnits(snapshot, side, netBase, entryPrice, currentPrice);
        replaceLogicalPositions(adopted);
        positionStore.save(aggregatePosition(adopted, currentPrice, snapshot.getStopLoss(), snapshot.getTakeProfit(),
                snapshot.getExposure().getUnrealizedPnl()));
        logger.warnEvent("spot_sync", "tradeable_spot_exposure_adopted_after_rebuild", null,
                spotStateAudit("tradeable_spot_exposure_adopted_after_rebuild", snapshot, snapshot, positionStore.get()));
    }

    /**
     * Reconciles when live spot exposure is real but the store is not OPEN at that size, or when
     * there is a liability with no exposure and the store is missing or CLOSED. Otherwise it does
     * nothing.
     */
    private void ensureSpotCatalogReflectsLiveExposure(String reason) {
        if (!isSpotMode()) {
            return;
        }
        SpotPortfolioSnapshot snapshot = spotPortfolioManager.currentSnapshot();
        if (snapshot == null || snapshot.getExposure() == null) {
            return;
        }
        Position persisted = positionStore.get();
        BigDecimal netBase = value(snapshot.getExposure().netBase()).abs();
        boolean hasRealExposure = netBase.compareTo(BigDecimal.ZERO) > 0
                && !isDustExposure(snapshot.getExposure().getSymbol(), netBase, snapshot.getExposure().getCurrentPrice());
        boolean hasLiability = hasActionableLiability(snapshot);
        boolean invisibleExposure = hasRealExposure
                && (persisted == null
                || persisted.getStatus() != PositionStatus.OPEN
                || value(persisted.getSize()).compareTo(netBase.setScale(8, RoundingMode.HALF_UP)) != 0);
        boolean invisibleLiability = hasLiability && !hasRealExposure && (persisted == null || persisted.getStatus() == PositionStatus.CLOSED);
        if (!invisibleExposure && !invisibleLiability) {
            return;
        }
        reconcileSpotCatalog(snapshot);
        logger.warnEvent("spot_sync", "spot_position_state_auto_adopted", null,
                spotStateAudit(reason, snapshot, snapshot, positionStore.get()));
    }

    private boolean hasActionableLiability(SpotPortfolioSnapshot snapshot) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return false;
        }
        return inspectSpotExposure(snapshot).actionableLiability();
    }

    /**
     * Represents a liability with no tradeable exposure: side NONE, size zero, RECOVERY_ONLY.
     * Unrealized PnL is minus the liability notional, so base 0.01 at 50000 plus 20 quote gives
     * -520.
     */
    private Position unresolvedLiabilityPosition(SpotPortfolioSnapshot snapshot) {
        BigDecimal currentPrice = value(snapshot.getExposure().getCurrentPrice());
        BigDecimal liabilityNotional = snapshot.getExposure().totalBaseLiabilities().multiply(currentPrice)
                .add(snapshot.getExposure().totalQuoteLiabilities());
        return Position.builder()
                .symbol(symbol)
                .side(SignalType.NONE)
                .size(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .entryPrice(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .currentPrice(currentPrice.setScale(8, RoundingMode.HALF_UP))
                .unrealizedPnl(liabilityNotional.negate().setScale(8, RoundingMode.HALF_UP))
                .stopLoss(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .takeProfit(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .closePlan(PositionClosePolicy.LIABILITY_RECOVERY_ONLY)
                .movementPoints(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .maxFavorablePrice(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .maxAdversePrice(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .takeProfitPoints(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .stopLossPoints(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .allowTrailingAfterPoints(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .trailingDistancePoints(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .trailingStopPrice(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .trailingEnabled(false)
                .status(PositionStatus.RECOVERY_ONLY)
                .unitCount(0)
                .origin(PositionOrigin.EXTERNAL_EXCHANGE)
                .build();
    }

    /**
     * Collects the stored and final position, net base, notional, dust flag and wallet/liability
     * details for a spot sync log event.
     */
    private Map<String, Object> spotStateAudit(String reason,
                                               SpotPortfolioSnapshot exchangeSnapshot,
                                               SpotPortfolioSnapshot internalSnapshot,
                                               Position finalPosition) {
        // The exchange snapshot is preferred and the internal one used only when the exchange
        // snapshot is null.
        SpotPortfolioSnapshot snapshot = exchangeSnapshot == null ? internalSnapshot : exchangeSnapshot;
        Position persisted = positionStore.get();
        BigDecimal netBase = snapshot == null || snapshot.getExposure() == null ? BigDecimal.ZERO : value(snapshot.getExposure().netBase());
        BigDecimal price = snapshot == null || snapshot.getExposure() == null ? BigDecimal.ZERO : value(snapshot.getExposure().getCurrentPrice());
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("reason", reason);
        audit.put("persistedPositionSide", persisted == null ? null : persisted.getSide());
        audit.put("persistedPositionSize", persisted == null ? null : persisted.getSize());
        audit.put("persistedPositionStatus", persisted == null ? null : persisted.getStatus());
        audit.put("persistedPositionOrigin", persisted == null ? null : persisted.getOrigin());
        audit.put("aggregateNetBase", netBase);
        audit.put("aggregateNotional", netBase.abs().multiply(price).setScale(8, RoundingMode.HALF_UP));
        audit.put("dust", snapshot == null || snapshot.getExposure() == null
                || isDustExposure(snapshot.getExposure().getSymbol(), netBase.abs(), price));
        if (snapshot != null && snapshot.getExposure() != null) {
            BigDecimal baseOutstanding = value(snapshot.getExposure().totalBaseLiabilities());
            BigDecimal quoteOutstanding = value(snapshot.getExposure().totalQuoteLiabilities());
            audit.put("walletBaseFree", snapshot.getExposure().getBaseFree());
            audit.put("walletBaseLocked", snapshot.getExposure().getBaseLocked());
            audit.put("walletBaseLiability", baseOutstanding);
            audit.put("walletQuoteFree", snapshot.getExposure().getQuoteFree());
            audit.put("walletQuoteLocked", snapshot.getExposure().getQuoteLocked());
            audit.put("walletQuoteLiability", quoteOutstanding);
            // A quote liability at the quote threshold or above is reported first. A base
            // liability is reported only when the quote side is below its threshold, and null when
            // neither side is.
            audit.put("liabilityAsset", quoteOutstanding.compareTo(QUOTE_DUST_TOLERANCE) >= 0
                    ? snapshot.getExposure().getQuoteAsset()
                    : baseOutstanding.compareTo(BASE_DUST_TOLERANCE) >= 0 ? snapshot.getExposure().getBaseAsset() : null);
            audit.put("liabilityOutstandingAmount", quoteOutstanding.compareTo(QUOTE_DUST_TOLERANCE) >= 0 ? quoteOutstanding : baseOutstanding);
            audit.put("liabilityInterestAccrued", quoteOutstanding.compareTo(QUOTE_DUST_TOLERANCE) >= 0
                    ? value(snapshot.getExposure().getQuoteInterest())
                    : value(snapshot.getExposure().getBaseInterest()));
            audit.put("liabilityState", snapshot.getExposure().getLiabilityState());
            audit.put("costBasisSource", snapshot.getExposure().getCostBasisSource());
            audit.put("exchangeUnrealizedPnl", snapshot.getExposure().getUnrealizedPnl());
        }
        audit.put("finalPositionSide", finalPosition == null ? null : finalPosition.getSide());
        audit.put("finalPositionSize", finalPosition == null ? null : finalPosition.getSize());
        audit.put("finalPositionStatus", finalPosition == null ? null : finalPosition.getStatus());
        audit.put("finalPositionOrigin", finalPosition == null ? null : finalPosition.getOrigin());
        audit.put("finalPositionUnrealizedPnl", finalPosition == null ? null : finalPosition.getUnrealizedPnl());
        audit.put("recoveryState", finalPosition != null && finalPosition.isLiabilityOnlyRecovery() ? "OPEN_MARGIN_LIABILITY" : null);
        audit.put("logicalUnits", logicalPositions.get().size());
        audit.put("scalingCount", scalingEntryCount.get());
        return audit;
    }

    /**
     * Dust means zero size, untradeable base size, economic dust, or a notional below the symbol's
     * effective minimum. Exposure must clear all of these to count as real.
     */
    private boolean isDustExposure(String symbol, BigDecimal quantity, BigDecimal referencePrice) {
        BigDecimal qty = value(quantity).abs();
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        BigDecimal notional = qty.multiply(value(referencePrice));
        return ExchangePrecisionPolicy.isUntradableBaseDust(symbol, qty)
                || ExchangePrecisionPolicy.isEconomicDust(notional)
                || notional.compareTo(ExchangeExecutionFloorPolicy.effectiveMinNotional(symbol, null)) < 0;
    }

    /**
     * Classifies a snapshot once so callers agree on it. Exposure is tradeable when it is
     * directional margin or non-dust net base; liability is actionable when any liability or
     * interest reaches its threshold. The snapshot is relevant when either holds or orders are
     * open.
     */
    private SpotExposureAudit inspectSpotExposure(SpotPortfolioSnapshot snapshot) {
        BigDecimal currentPrice = value(snapshot.getExposure().getCurrentPrice());
        BigDecimal netBase = value(snapshot.getExposure().netBase()).setScale(8, RoundingMode.HALF_UP);
        BigDecimal baseLiability = value(snapshot.getExposure().totalBaseLiabilities()).setScale(8, RoundingMode.HALF_UP);
        BigDecimal quoteLiability = value(snapshot.getExposure().totalQuoteLiabilities()).setScale(8, RoundingMode.HALF_UP);
        boolean directionalMarginExposure = hasDirectionalMarginExposure(snapshot, netBase, baseLiability, quoteLiability);
        boolean tradeableExposure = directionalMarginExposure
                || netBase.abs().compareTo(BigDecimal.ZERO) > 0
                && !isDustExposure(snapshot.getExposure().getSymbol(), netBase.abs(), currentPrice);
        boolean actionableLiability = baseLiability.abs().compareTo(BASE_DUST_TOLERANCE) >= 0
                || quoteLiability.abs().compareTo(QUOTE_DUST_TOLERANCE) >= 0
                || value(snapshot.getExposure().getBaseInterest()).abs().compareTo(BASE_DUST_TOLERANCE) >= 0
                || value(snapshot.getExposure().getQuoteInterest()).abs().compareTo(QUOTE_DUST_TOLERANCE) >= 0;
        boolean relevantOpenOrders = snapshot.getOpenOrdersCount() > 0;
        boolean relevant = tradeableExposure || actionableLiability || relevantOpenOrders;
        return new SpotExposureAudit(netBase, tradeableExposure, actionableLiability, relevantOpenOrders, relevant);
    }

    /**
     * A margin long needs net base and total base above the base threshold plus a quote liability
     * at the quote threshold, without a dust check. A margin short needs a negative net base
     * beyond the threshold, a base liability, and non-dust size.
     */
    private boolean hasDirectionalMarginExposure(SpotPortfolioSnapshot snapshot,
                                                 BigDecimal netBase,
                                                 BigDecimal baseLiability,
                                                 BigDecimal quoteLiability) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return false;
        }
        BigDecimal totalBase = value(snapshot.getExposure().totalBase()).setScale(8, RoundingMode.HALF_UP);
        BigDecimal currentPrice = value(snapshot.getExposure().getCurrentPrice());
        boolean dustExposure = isDustExposure(snapshot.getExposure().getSymbol(), netBase.abs(), currentPrice);
        boolean marginLong = netBase.compareTo(BASE_DUST_TOLERANCE) > 0
                && totalBase.compareTo(BASE_DUST_TOLERANCE) > 0
                && quoteLiability.compareTo(QUOTE_DUST_TOLERANCE) >= 0;
        boolean marginShort = netBase.compareTo(BASE_DUST_TOLERANCE.negate()) < 0
                && baseLiability.compareTo(BASE_DUST_TOLERANCE) >= 0
                && !dustExposure;
        return marginLong || marginShort;
    }

    private record SpotExposureAudit(
            BigDecimal netBase,
            boolean tradeableExposure,
            boolean actionableLiability,
            boolean relevantOpenOrders,
            boolean relevant
    ) {
    }

    /**
     * For a long with a quote liability, entry is that liability divided by size: 500 over 0.01
     * gives 50000. Otherwise it is the last fill's average price, else the current price.
     */
    private BigDecimal inferMarginEntryPrice(SpotPortfolioSnapshot snapshot,
                                             SignalType side,
                                             BigDecimal size,
                                             BigDecimal currentPrice) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return value(currentPrice);
        }
        BigDecimal qty = value(size).abs();
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return value(currentPrice);
        }
        if (side == SignalType.BUY) {
            BigDecimal quoteLiability = value(snapshot.getExposure().totalQuoteLiabilities());
            if (quoteLiability.compareTo(BigDecimal.ZERO) > 0) {
                return quoteLiability.divide(qty, 8, RoundingMode.HALF_UP);
            }
        }
        BigDecimal lastExecutionPrice = snapshot.getLastExecution() == null ? BigDecimal.ZERO : value(snapshot.getLastExecution().getAveragePrice());
        return lastExecutionPrice.compareTo(BigDecimal.ZERO) > 0 ? lastExecutionPrice : value(currentPrice);
    }

    /**
     * Creates units without liability details under a HARD_STOP_LOSS close plan.
     */
    private List<LogicalPosition> createLogicalUnits(SignalType side,
                                                     BigDecimal totalQuantity,
                                                     BigDecimal entryPrice,
                                                     BigDecimal currentPrice,
                                                     BigDecimal stopLoss,
                                                     BigDecimal takeProfit,
                                                     int units,
                                                     PositionOrigin origin) {
        return createLogicalUnitsWithContract(side, totalQuantity, entryPrice, currentPrice, stopLoss, takeProfit, units, origin,
                null, null, PositionClosePolicy.HARD_STOP_LOSS);
    }

    /**
     * One external unit with the snapshot's stop and take. When a borrowed asset can be inferred,
     * the liability id is rebuilt as "RECONSTRUCTED-" plus that asset.
     */
    private List<LogicalPosition> createExternalSpotUnits(SpotPortfolioSnapshot snapshot,
                                                          SignalType side,
                                                          BigDecimal quantity,
                                                          BigDecimal entryPrice,
                                                          BigDecimal currentPrice) {
        String borrowed = reconstructedBorrowedAsset(snapshot, side);
        String liabilityId = borrowed == null ? null : "RECONSTRUCTED-" + borrowed;
        return createLogicalUnitsWithContract(side, quantity, entryPrice, currentPrice,
                snapshot.getStopLoss(), snapshot.getTakeProfit(), 1, PositionOrigin.EXTERNAL_EXCHANGE,
                borrowed, liabilityId, PositionClosePolicy.HARD_STOP_LOSS);
    }

    /**
     * A long is tied to a borrowed quote asset and a short to a borrowed base asset, each only
     * above its threshold; otherwise there is none.
     */
    private String reconstructedBorrowedAsset(SpotPortfolioSnapshot snapshot, SignalType side) {
        if (snapshot == null || snapshot.getExposure() == null) {
            return null;
        }
        if (side == SignalType.BUY && value(snapshot.getExposure().totalQuoteLiabilities()).compareTo(QUOTE_DUST_TOLERANCE) >= 0) {
            return snapshot.getExposure().getQuoteAsset();
        }
        if (side == SignalType.SELL && value(snapshot.getExposure().totalBaseLiabilities()).compareTo(BASE_DUST_TOLERANCE) >= 0) {
            return snapshot.getExposure().getBaseAsset();
        }
        return null;
    }

    /**
     * Resolves stop and take (non-positive values are replaced from the profile), validates the
     * opening contract, then splits the quantity into units that share one contract id and fixed
     * original levels.
     */
    private List<LogicalPosition> createLogicalUnitsWithContract(SignalType side,
                                                                 BigDecimal totalQuantity,
                                                                 BigDecimal entryPrice,
                                                                 BigDecimal currentPrice,
                                                                 BigDecimal stopLoss,
                                                                 BigDecimal takeProfit,
                                                                 int units,
                                                                 PositionOrigin origin,
                                                                 String borrowedAsset,
                                                                 String liabilityId,
                                                                 PositionClosePolicy closePlan) {
        int safeUnits = Math.max(1, units);
        BigDecimal qty = value(totalQuantity).setScale(8, RoundingMode.HALF_UP);
        BigDecimal entry = value(entryPrice).setScale(8, RoundingMode.HALF_UP);
        // Because missing levels are filled from the profile before validation, only the entry,
        // quantity, side and margin fields can make validation fail.
        BigDecimal resolvedStop = value(stopLoss).compareTo(BigDecimal.ZERO) > 0
                ? value(stopLoss)
                : stopLossFor(side, entry);
        BigDecimal resolvedTake = value(takeProfit).compareTo(BigDecimal.ZERO) > 0
                ? value(takeProfit)
                : takeProfitFor(side, entry);
        PositionClosePolicy resolvedClosePlan = closePlan == null ? PositionClosePolicy.HARD_STOP_LOSS : closePlan;
        validateOpeningContract(side, qty, entry, resolvedStop, resolvedTake, origin, borrowedAsset, liabilityId, resolvedClosePlan);
        // External units get a random contract id and no margin contract, so nothing is logged as
        // created for them.
        PositionContract contract = origin == PositionOrigin.EXTERNAL_EXCHANGE
                ? null
                : marginContract(side, qty, entry, borrowedAsset, liabilityId);
        String contractId = contract == null ? UUID.randomUUID().toString() : contract.getPositionContractId();
        BigDecimal originalStop = resolvedStop;
        BigDecimal originalTake = resolvedTake;
        // Max loss, target and reward-to-risk are fixed here from the original levels and travel
        // with each unit.
        BigDecimal contractMaxLoss = riskDistance(side, entry, originalStop);
        BigDecimal contractTarget = rewardDistance(side, entry, originalTake);
        BigDecimal contractRr = riskReward(side, entry, originalStop, originalTake);
        // Equal split per unit; the last unit takes the rounding remainder.
        BigDecimal perUnit = qty.divide(BigDecimal.valueOf(safeUnits), 8, RoundingMode.DOWN);
        BigDecimal allocated = BigDecimal.ZERO;
        List<LogicalPosition> created = new java.util.ArrayList<>();
        for (int i = 0; i < safeUnits; i++) {
            BigDecimal piece = i == safeUnits - 1 ? qty.subtract(allocated) : perUnit;
            allocated = allocated.add(piece);
            // Zero pieces are skipped. 0.00000002 over 3 units yields one unit, not three.
            if (piece.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            created.add(LogicalPosition.builder()
                    .id(UUID.randomUUID().toString())
                    .symbol(symbol)
                    .side(side)
                    .quantity(piece.setScale(8, RoundingMode.HALF_UP))
                    .entryPrice(entry)
                    .currentPrice(value(currentPrice).setScale(8, RoundingMode.HALF_UP))
                    .stopLoss(resolvedStop.setScale(8, RoundingMode.HALF_UP))
                    .takeProfit(resolvedTake.setScale(8, RoundingMode.HALF_UP))
                    .positionContractId(contractId)
                    .originalSize(qty)
                    .originalStopLoss(originalStop.setScale(8, RoundingMode.HALF_UP))
                    .originalTakeProfit(originalTake.setScale(8, RoundingMode.HALF_UP))
                    .maxLossPoints(contractMaxLoss.setScale(8, RoundingMode.HALF_UP))
                    .targetProfitPoints(contractTarget.setScale(8, RoundingMode.HALF_UP))
                    .riskRewardAtEntry(contractRr.setScale(8, RoundingMode.HALF_UP))
                    .executionMode(tradingContext.executionMode())
                    .borrowedAsset(borrowedAsset)
                    .liabilityId(liabilityId)
                    .closePlan(resolvedClosePlan)
                    .maxFavorablePrice(entry)
                    .maxAdversePrice(entry)
                    .takeProfitPoints(value(timeframeProfile.getTakeProfitPoints()).setScale(8, RoundingMode.HALF_UP))
                    .stopLossPoints(value(timeframeProfile.getStopLossPoints()).setScale(8, RoundingMode.HALF_UP))
                    .allowTrailingAfterPoints(value(timeframeProfile.getAllowTrailingAfterPoints()).setScale(8, RoundingMode.HALF_UP))
                    .trailingDistancePoints(value(timeframeProfile.getTrailingDistancePoints()).setScale(8, RoundingMode.HALF_UP))
                    .trailingStopPrice(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                    .trailingEnabled(timeframeProfile.isTrailingEnabled())
                    .timeframeProfile(timeframeProfileKey)
                    .status(PositionStatus.OPEN)
                    .origin(origin)
                    .openedAt(Instant.now())
                    .build());
        }
        if (contract != null) {
            logger.infoEvent("executor", "POSITION_CONTRACT_CREATED", contractId, Map.of(
                    "positionContractId", contractId,
                    "side", side,
                    "entryPrice", entry,
                    "originalStopLoss", originalStop,
                    "originalTakeProfit", originalTake,
                    "maxLossPoints", contractMaxLoss,
                    "targetProfitPoints", contractTarget,
                    "riskRewardAtEntry", contractRr));
        }
        return created;
    }

    /**
     * Throws IllegalStateException for an incomplete or inconsistent opening. External origins are
     * exempt.
     */
    private void validateOpeningContract(SignalType side,
                                         BigDecimal qty,
                                         BigDecimal entry,
                                         BigDecimal stop,
                                         BigDecimal take,
                                         PositionOrigin origin,
                                         String borrowedAsset,
                                         String liabilityId,
                                         PositionClosePolicy closePlan) {
        if (origin == PositionOrigin.EXTERNAL_EXCHANGE) {
            return;
        }
        // Spot margin openings must name both the borrowed asset and the liability id; this check
        // comes before the general completeness check.
        if (tradingContext.tradingMode() == TradingMode.SPOT_MARGIN
                && (borrowedAsset == null || borrowedAsset.isBlank() || liabilityId == null || liabilityId.isBlank())) {
            throw new IllegalStateException("OPEN_POSITION_CONTRACT_MISSING_MARGIN_LIABILITY");
        }
        if (side == null || side == SignalType.NONE
                || qty == null || qty.compareTo(BigDecimal.ZERO) <= 0
                || entry == null || entry.compareTo(BigDecimal.ZERO) <= 0
                || stop == null || stop.compareTo(BigDecimal.ZERO) <= 0
                || take == null || take.compareTo(BigDecimal.ZERO) <= 0
                || closePlan == null) {
            throw new IllegalStateException("OPEN_POSITION_CONTRACT_INCOMPLETE");
        }
        // A long needs its stop below entry and its take above it; a short needs the reverse.
        if (side == SignalType.BUY && (stop.compareTo(entry) >= 0 || take.compareTo(entry) <= 0)) {
            throw new IllegalStateException("OPEN_POSITION_CONTRACT_INVALID_LONG_PROTECTION");
        }
        if (side == SignalType.SELL && (stop.compareTo(entry) <= 0 || take.compareTo(entry) >= 0)) {
            throw new IllegalStateException("OPEN_POSITION_CONTRACT_INVALID_SHORT_PROTECTION");
        }
        if (tradingContext.tradingMode() == TradingMode.SPOT_MARGIN) {
            PositionContract contract = marginContract(side, qty, entry, borrowedAsset, liabilityId);
            if (!contract.isComplete()) {
                throw new IllegalStateException("OPEN_POSITION_CONTRACT_INCOMPLETE");
            }
        }
    }

    /**
     * Builds the contract through the factory with the derived liability amount and zero interest,
     * timestamped now.
     */
    private PositionContract marginContract(SignalType side,
                                            BigDecimal quantity,
                                            BigDecimal entry,
                                            String borrowedAsset,
                                            String liabilityId) {
        BigDecimal liabilityAmount = liabilityAmountFor(side, quantity, entry, borrowedAsset);
        return positionContractFactory.create(
                symbol,
                side,
                entry,
                quantity,
                borrowedAsset,
                liabilityId,
                liabilityAmount,
                BigDecimal.ZERO,
                tradingContext.executionMode(),
                Instant.now());
    }

    /**
     * No borrowed asset means zero liability. The fixed literal checked here, or a long, owes
     * quantity times entry; otherwise the base quantity is owed.
     */
    private BigDecimal liabilityAmountFor(SignalType side, BigDecimal quantity, BigDecimal entry, String borrowedAsset) {
        if (borrowedAsset == null || borrowedAsset.isBlank()) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        if ("USDT".equalsIgnoreCase(borrowedAsset) || side == SignalType.BUY) {
            return value(quantity).multiply(value(entry)).setScale(8, RoundingMode.HALF_UP);
        }
        return value(quantity).setScale(8, RoundingMode.HALF_UP);
    }

    private Position aggregatePosition(List<LogicalPosition> positions,
                                       BigDecimal currentPrice,
                                       BigDecimal stopLossHint,
                                       BigDecimal takeProfitHint) {
        return aggregatePosition(positions, currentPrice, stopLossHint, takeProfitHint, null);
    }

    /**
     * Folds units into one Position. Side, contract, close plan and trailing fields come from the
     * first unit, entry is quantity-weighted, and counters are carried from the stored position.
     */
    private Position aggregatePosition(List<LogicalPosition> positions,
                                       BigDecimal currentPrice,
                                       BigDecimal stopLossHint,
                                       BigDecimal takeProfitHint,
                                       BigDecimal confirmedUnrealizedPnl) {
        if (positions == null || positions.isEmpty()) {
            return Position.flat(symbol);
        }
        SignalType side = positions.get(0).getSide();
        BigDecimal totalSize = sumQuantity(positions).setScale(8, RoundingMode.HALF_UP);
        BigDecimal weightedEntryCost = BigDecimal.ZERO;
        BigDecimal unrealizedPnl = BigDecimal.ZERO;
        BigDecimal movementPoints = BigDecimal.ZERO;
        // Units from more than one origin make the aggregate AGGREGATED_MIXED.
        PositionOrigin origin = positions.stream()
                .map(LogicalPosition::getOrigin)
                .distinct()
                .count() == 1L ? positions.get(0).getOrigin() : PositionOrigin.AGGREGATED_MIXED;
        BigDecimal marketPrice = value(currentPrice);
        for (LogicalPosition position : positions) {
            // Units of 0.1 at 100 and 0.3 at 120 give (10 + 36) / 0.4, an average entry of 115.
            weightedEntryCost = weightedEntryCost.add(position.getEntryPrice().multiply(position.getQuantity()));
            // Each unit is priced at the given market price when positive, otherwise at its own
            // last price.
            BigDecimal positionCurrent = marketPrice.compareTo(BigDecimal.ZERO) > 0 ? marketPrice : value(position.getCurrentPrice());
            BigDecimal pnl = side == SignalType.BUY
                    ? positionCurrent.subtract(position.getEntryPrice()).multiply(position.getQuantity())
                    : position.getEntryPrice().subtract(positionCurrent).multiply(position.getQuantity());
            unrealizedPnl = unrealizedPnl.add(pnl);
            movementPoints = movementPoints.add(movementPoints(position, positionCurrent));
        }
        BigDecimal avgEntry = totalSize.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : weightedEntryCost.divide(totalSize, 8, RoundingMode.HALF_UP);
        return Position.builder()
                .symbol(symbol)
                .side(side)
                .size(totalSize)
                .notional(totalSize.multiply(avgEntry).setScale(8, RoundingMode.HALF_UP))
                .entryPrice(avgEntry)
                .currentPrice(marketPrice.compareTo(BigDecimal.ZERO) > 0 ? marketPrice.setScale(8, RoundingMode.HALF_UP) : avgEntry)
                .unrealizedPnl((confirmedUnrealizedPnl == null ? unrealizedPnl : confirmedUnrealizedPnl).setScale(8, RoundingMode.HALF_UP))
                .stopLoss(value(stopLossHint).setScale(8, RoundingMode.HALF_UP))
                .takeProfit(value(takeProfitHint).setScale(8, RoundingMode.HALF_UP))
                .borrowedAsset(positions.get(0).getBorrowedAsset())
                .liabilityId(positions.get(0).getLiabilityId())
                .liabilityAmount(liabilityAmountFor(positions.get(0).getSide(), totalSize, avgEntry, positions.get(0).getBorrowedAsset()))
                .liabilityInterest(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .closePlan(positions.get(0).getClosePlan())
                .closePlanDetails(closePlanDetailsFrom(positions.get(0), totalSize, avgEntry))
                .positionContractId(positions.get(0).getPositionContractId())
                .originalSize(positiveOr(positions.get(0).getOriginalSize(), totalSize).setScale(8, RoundingMode.HALF_UP))
                .originalStopLoss(positiveOr(positions.get(0).getOriginalStopLoss(), value(stopLossHint)).setScale(8, RoundingMode.HALF_UP))
                .originalTakeProfit(positiveOr(positions.get(0).getOriginalTakeProfit(), value(takeProfitHint)).setScale(8, RoundingMode.HALF_UP))
                .maxLossPoints(positiveOr(positions.get(0).getMaxLossPoints(), hardStopPoints).setScale(8, RoundingMode.HALF_UP))
                .targetProfitPoints(positiveOr(positions.get(0).getTargetProfitPoints(), hardTakeProfitPoints).setScale(8, RoundingMode.HALF_UP))
                .riskRewardAtEntry(positiveOr(positions.get(0).getRiskRewardAtEntry(),
                        riskReward(side, avgEntry,
                                positiveOr(positions.get(0).getOriginalStopLoss(), value(stopLossHint)),
                                positiveOr(positions.get(0).getOriginalTakeProfit(), value(takeProfitHint)))).setScale(8, RoundingMode.HALF_UP))
                .movementPoints(movementPoints.divide(BigDecimal.valueOf(positions.size()), 8, RoundingMode.HALF_UP))
                .maxFavorablePrice(value(positions.get(0).getMaxFavorablePrice()).setScale(8, RoundingMode.HALF_UP))
                .maxAdversePrice(value(positions.get(0).getMaxAdversePrice()).setScale(8, RoundingMode.HALF_UP))
                .takeProfitPoints(value(positions.get(0).getTakeProfitPoints()).setScale(8, RoundingMode.HALF_UP))
                .stopLossPoints(value(positions.get(0).getStopLossPoints()).setScale(8, RoundingMode.HALF_UP))
                .allowTrailingAfterPoints(value(positions.get(0).getAllowTrailingAfterPoints()).setScale(8, RoundingMode.HALF_UP))
                .trailingDistancePoints(value(positions.get(0).getTrailingDistancePoints()).setScale(8, RoundingMode.HALF_UP))
                .trailingStopPrice(value(positions.get(0).getTrailingStopPrice()).setScale(8, RoundingMode.HALF_UP))
                .trailingEnabled(positions.get(0).isTrailingEnabled())
                .timeframeProfile(positions.get(0).getTimeframeProfile())
                .status(PositionStatus.OPEN)
                .unitCount(positions.size())
                .scaleInStage(scaleInStage(positions))
                .scaleInAddCount(scaleInAddCount(positions))
                .partialCloseCount(carriedPartialCloseCount(side))
                .lastPartialCloseTimestamp(carriedLastPartialCloseTimestamp(side))
                .lastPartialCloseReason(carriedLastPartialCloseReason(side))
                .entryConfidence(carriedEntryConfidence(side))
                .currentConfidence(carriedCurrentConfidence(side))
                .emergencyCloseFailureCount(carriedEmergencyCloseFailureCount(side))
                .emergencyState(carriedEmergencyState(side))
                .lastEmergencyAction(carriedLastEmergencyAction(side))
                .origin(origin)
                .build();
    }

    /**
     * Expected loss and gain are the distances from average entry times total size. Entry 100,
     * stop 95, take 120 on size 2 gives 10 and 40 with a ratio of 4.
     */
    private ClosePlan closePlanDetailsFrom(LogicalPosition position, BigDecimal totalSize, BigDecimal avgEntry) {
        BigDecimal stop = positiveOr(position.getOriginalStopLoss(), position.getStopLoss());
        BigDecimal take = positiveOr(position.getOriginalTakeProfit(), position.getTakeProfit());
        BigDecimal expectedLoss = riskDistance(position.getSide(), avgEntry, stop).multiply(value(totalSize)).setScale(8, RoundingMode.HALF_UP);
        BigDecimal expectedGain = rewardDistance(position.getSide(), avgEntry, take).multiply(value(totalSize)).setScale(8, RoundingMode.HALF_UP);
        // Fixed literals chosen by side stand in when a unit has no borrowed asset.
        String fallbackRepay = position.getSide() == SignalType.BUY ? "USDT" : "BTC";
        return ClosePlan.builder()
                .primaryTakeProfitReason(PositionClosePolicy.HARD_TAKE_PROFIT)
                .primaryStopLossReason(PositionClosePolicy.HARD_STOP_LOSS)
                .takeProfitPrice(take.setScale(8, RoundingMode.HALF_UP))
                .stopLossPrice(stop.setScale(8, RoundingMode.HALF_UP))
                .expectedMaxLoss(expectedLoss)
                .expectedMaxGain(expectedGain)
                .riskRewardRatio(riskReward(position.getSide(), avgEntry, stop, take).setScale(8, RoundingMode.HALF_UP))
                .closeAsset(position.getSide() == SignalType.BUY ? "BTC" : "USDT")
                .repayAsset(position.getBorrowedAsset() == null || position.getBorrowedAsset().isBlank()
                        ? fallbackRepay
                        : position.getBorrowedAsset())
                .strategy("IMMUTABLE_POSITION_CONTRACT")
                .build();
    }

    /**
     * Each carried value re-reads the stored position; it is kept only while that position is OPEN
     * on the same side.
     */
    private int carriedPartialCloseCount(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side || previous.getPartialCloseCount() == null
                ? 0
                : previous.getPartialCloseCount();
    }

    private Instant carriedLastPartialCloseTimestamp(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side
                ? null
                : previous.getLastPartialCloseTimestamp();
    }

    private String carriedLastPartialCloseReason(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side
                ? null
                : previous.getLastPartialCloseReason();
    }

    private BigDecimal carriedEntryConfidence(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side || previous.getEntryConfidence() == null
                ? BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
                : previous.getEntryConfidence();
    }

    /**
     * Falls back to the carried entry confidence rather than zero when no current confidence is
     * stored.
     */
    private BigDecimal carriedCurrentConfidence(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side || previous.getCurrentConfidence() == null
                ? carriedEntryConfidence(side)
                : previous.getCurrentConfidence();
    }

    private int carriedEmergencyCloseFailureCount(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side || previous.getEmergencyCloseFailureCount() == null
                ? 0
                : previous.getEmergencyCloseFailureCount();
    }

    private EmergencyState carriedEmergencyState(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side || previous.getEmergencyState() == null
                ? EmergencyState.NONE
                : previous.getEmergencyState();
    }

    private String carriedLastEmergencyAction(SignalType side) {
        Position previous = positionStore.get();
        return previous == null || previous.getStatus() != PositionStatus.OPEN || previous.getSide() != side
                ? null
                : previous.getLastEmergencyAction();
    }

    /**
     * Stage follows managed entries minus one: 1 unit is STARTER_OPEN, 2 is ADD_1, 3 is ADD_2, and
     * 4 or more is FULL_SIZE.
     */
    private ScaleInStage scaleInStage(List<LogicalPosition> positions) {
        int addCount = scaleInAddCount(positions);
        if (addCount <= 0) {
            return ScaleInStage.STARTER_OPEN;
        }
        if (addCount == 1) {
            return ScaleInStage.CONFIRMED_ADD_1;
        }
        if (addCount == 2) {
            return ScaleInStage.CONFIRMED_ADD_2;
        }
        return ScaleInStage.FULL_SIZE;
    }

    /**
     * External units are not counted, so an adopted external position stays at stage STARTER_OPEN.
     */
    private int scaleInAddCount(List<LogicalPosition> positions) {
        if (positions == null || positions.isEmpty()) {
            return 0;
        }
        long managedEntries = positions.stream()
                .filter(position -> position.getOrigin() != null && position.getOrigin().isSystemManaged())
                .count();
        return Math.max(0, (int) managedEntries - 1);
    }

    /**
     * In spot mode the snapshot's price is used; otherwise the last unit's price, or the stored
     * price when the catalog is empty.
     */
    private BigDecimal currentPriceHint() {
        if (isSpotMode()) {
            return value(spotPortfolioManager.currentSnapshot().getExposure().getCurrentPrice());
        }
        List<LogicalPosition> current = logicalPositions.get();
        return current.isEmpty() ? value(positionStore.get() == null ? null : positionStore.get().getCurrentPrice())
                : value(current.get(current.size() - 1).getCurrentPrice());
    }

    /**
     * The last unit's stop wins, then the spot snapshot's stop, then the stored stop.
     */
    private BigDecimal stopLossHint() {
        List<LogicalPosition> current = logicalPositions.get();
        if (!current.isEmpty()) {
            return value(current.get(current.size() - 1).getStopLoss());
        }
        if (isSpotMode()) {
            return value(spotPortfolioManager.currentSnapshot().getStopLoss());
        }
        return value(positionStore.get() == null ? null : positionStore.get().getStopLoss());
    }

    private BigDecimal takeProfitHint() {
        List<LogicalPosition> current = logicalPositions.get();
        if (!current.isEmpty()) {
            return value(current.get(current.size() - 1).getTakeProfit());
        }
        if (isSpotMode()) {
            return value(spotPortfolioManager.currentSnapshot().getTakeProfit());
        }
        return value(positionStore.get() == null ? null : positionStore.get().getTakeProfit());
    }

    /**
     * The floor of the notional, at least 1. A notional of zero or less gives 1.
     */
    private int inferredUnitCount(BigDecimal quantity, BigDecimal price) {
        BigDecimal notional = value(quantity).multiply(value(price));
        if (notional.compareTo(BigDecimal.ZERO) <= 0) {
            return 1;
        }
        return Math.max(1, notional.setScale(0, RoundingMode.DOWN).intValue());
    }

    private PositionOrigin originForTraceId(String traceId) {
        return traceId != null && traceId.startsWith("manual-") ? PositionOrigin.SYSTEM_MANUAL : PositionOrigin.SYSTEM_AUTO;
    }

    /**
     * These actions change protection or nothing at all and never need an order.
     */
    private boolean isProtectionAction(PositionAction action) {
        return action.getAction() == PositionActionType.HOLD
                || action.getAction() == PositionActionType.MAINTAIN_NO_ADD
                || action.getAction() == PositionActionType.TIGHTEN_STOP
                || action.getAction() == PositionActionType.TRAILING_ADJUST;
    }

    /**
     * Only passive results let deferred lifecycle protection replace the AI's answer.
     */
    private boolean isPassiveAction(PositionAction action) {
        return action == null
                || action.getAction() == null
                || action.getAction() == PositionActionType.HOLD
                || action.getAction() == PositionActionType.MAINTAIN_NO_ADD;
    }

    /**
     * In spot mode, no units plus an outstanding liability saves the liability-only position.
     * Otherwise the fold of the catalog is saved, with the exchange's PnL in spot mode.
     */
    private void persistAggregate() {
        if (isSpotMode() && logicalPositions.get().isEmpty() && hasActionableLiability(spotPortfolioManager.currentSnapshot())) {
            positionStore.save(unresolvedLiabilityPosition(spotPortfolioManager.currentSnapshot()));
            return;
        }
        positionStore.save(aggregatePosition(logicalPositions.get(), currentPriceHint(), stopLossHint(), takeProfitHint(), confirmedSpotPnlHint()));
    }

    /**
     * After the fold, a CLOSE_PARTIAL or REDUCE on a still-OPEN position bumps the partial count
     * and records the time, reason and the action's confidence.
     */
    private void persistAggregate(PositionAction action) {
        persistAggregate();
        if (action == null || action.getAction() == null) {
            return;
        }
        boolean partial = action.getAction() == PositionActionType.CLOSE_PARTIAL
                || action.getAction() == PositionActionType.REDUCE;
        Position current = positionStore.get();
        if (!partial || current == null || current.getStatus() != PositionStatus.OPEN) {
            return;
        }
        positionStore.save(current.toBuilder()
                .partialCloseCount((current.getPartialCloseCount() == null ? 0 : current.getPartialCloseCount()) + 1)
                .lastPartialCloseTimestamp(Instant.now())
                .lastPartialCloseReason(action.getReason())
                .currentConfidence(value(action.getConfidence()).setScale(2, RoundingMode.HALF_UP))
                .build());
    }

    /**
     * Null outside spot mode, so the fold computes PnL itself.
     */
    private BigDecimal confirmedSpotPnlHint() {
        if (!isSpotMode()) {
            return null;
        }
        SpotPortfolioSnapshot snapshot = spotPortfolioManager.currentSnapshot();
        return snapshot == null || snapshot.getExposure() == null ? null : snapshot.getExposure().getUnrealizedPnl();
    }

    private BigDecimal sumQuantity(List<LogicalPosition> positions) {
        BigDecimal total = BigDecimal.ZERO;
        for (LogicalPosition position : positions) {
            total = total.add(value(position.getQuantity()));
        }
        return total.setScale(8, RoundingMode.HALF_UP);
    }

    private List<LogicalPosition> openPositions() {
        ensureCatalogSeededFromLegacyStore();
        return logicalPositions.get();
    }

    /**
     * The stored list is an immutable copy, so callers may keep editing the list they passed in.
     */
    private void replaceLogicalPositions(List<LogicalPosition> positions) {
        logicalPositions.set(List.copyOf(positions));
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Zero when the context, its account snapshot or the total balance is missing, so callers
     * treat zero as unavailable.
     */
    private BigDecimal totalBalance(PositionManagementContext managementContext) {
        if (managementContext == null
                || managementContext.getAccountSnapshot() == null
                || managementContext.getAccountSnapshot().getTotalBalance() == null) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return managementContext.getAccountSnapshot().getTotalBalance().setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Distance from entry to stop on the losing side, floored at zero; a stop on the wrong side
     * counts as no risk.
     */
    private BigDecimal riskDistance(SignalType side, BigDecimal entry, BigDecimal stop) {
        BigDecimal distance = side == SignalType.SELL
                ? value(stop).subtract(value(entry))
                : value(entry).subtract(value(stop));
        return distance.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Distance from entry to take on the winning side, floored at zero.
     */
    private BigDecimal rewardDistance(SignalType side, BigDecimal entry, BigDecimal take) {
        BigDecimal distance = side == SignalType.SELL
                ? value(entry).subtract(value(take))
                : value(take).subtract(value(entry));
        return distance.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A long at 100 with stop 95 and take 120 gives 20 over 5, which is 4. Zero risk with positive
     * reward returns the sentinel 999999, and with no reward it returns zero.
     */
    private BigDecimal riskReward(SignalType side, BigDecimal entry, BigDecimal stop, BigDecimal take) {
        BigDecimal risk = riskDistance(side, entry, stop);
        BigDecimal reward = rewardDistance(side, entry, take);
        if (risk.compareTo(BigDecimal.ZERO) <= 0) {
            return reward.compareTo(BigDecimal.ZERO) > 0
                    ? new BigDecimal("999999.00000000")
                    : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return reward.divide(risk, 8, RoundingMode.HALF_UP);
    }

    /**
     * Both levels must be positive and on the correct sides of a positive entry; side NONE is
     * never valid.
     */
    private boolean isValidProtection(SignalType side, BigDecimal entry, BigDecimal stop, BigDecimal take) {
        if (side == null
                || side == SignalType.NONE
                || value(entry).compareTo(BigDecimal.ZERO) <= 0
                || value(stop).compareTo(BigDecimal.ZERO) <= 0
                || value(take).compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        if (side == SignalType.BUY) {
            return stop.compareTo(entry) < 0 && take.compareTo(entry) > 0;
        }
        return stop.compareTo(entry) > 0 && take.compareTo(entry) < 0;
    }

    private BigDecimal positiveOr(BigDecimal candidate, BigDecimal fallback) {
        return value(candidate).compareTo(BigDecimal.ZERO) > 0 ? value(candidate) : value(fallback);
    }

    private String safeString(String value) {
        return value == null || value.isBlank() ? "UNKNOWN" : value;
    }

    /**
     * Outcome a fill has on the catalog, used by updateFromExecution to choose between reducing
     * and adding units.
     */
    private enum PositionExecutionIntent {
        OPEN,
        SCALE,
        REDUCE,
        CLOSE,
        REVERSE;

        // Accepts both intent names and position action names.
        static PositionExecutionIntent from(Object value) {
            if (value == null) {
                return null;
            }
            String normalized = String.valueOf(value).trim().toUpperCase();
            if ("SCALE_IN".equals(normalized)) {
                normalized = "SCALE";
            }
            if ("CLOSE_FULL".equals(normalized)) {
                normalized = "CLOSE";
            }
            if ("CLOSE_PARTIAL".equals(normalized)) {
                normalized = "REDUCE";
            }
            try {
                return PositionExecutionIntent.valueOf(normalized);
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
    }
}
