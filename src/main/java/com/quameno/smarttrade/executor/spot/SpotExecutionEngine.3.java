/*
 * Checks, routes and runs order work for a spot trading agent, switching between a simulated
 * engine and live exchange services based on the trading mode held in the shared TradingContext.
 * Position actions pass through a fixed series of gates: existing exposure, simulation, exchange
 * rules, protection actions, planning and then dust assessment. A surviving action becomes an
 * approved synthetic RiskDecision that is passed to execute. Portfolio snapshots are rebuilt from
 * the account, the open orders, the trades and a price chosen through a chain of fallbacks, then
 * normalized for dust and stored back. validateSpotRisk accepts an order by returning normally and
 * rejects it by throwing an IllegalStateException that carries the reason.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.SimulatedExecutionEngine;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangeRuleService;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginStatus;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionPlan;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SpotExecutionEngine implements ExecutionEngine {

    private final AgentConfig config;
    private final TradingContext tradingContext;
    private final SpotOrderService spotOrderService;
    private final SpotAccountService spotAccountService;
    /**
     * The read methods (open orders, recent trades, account snapshot) delegate to this engine
     * whenever isSimulation() is true, so they never reach the exchange in simulation.
     */
    private final SimulatedExecutionEngine simulatedExecutionEngine;
    private final PositionManager positionManager;
    private final AgentLogger logger;
    private final ExchangeRuleService exchangeRuleService;
    /**
     * Rebuilds portfolio snapshots and also holds the dust-normalized snapshot that
     * currentSpotPortfolio stores back through replaceSnapshot.
     */
    private final SpotPortfolioManager exchangePortfolioManager;
    private final SpotBorrowManager borrowManager;
    /**
     * May be null; validateSpotRisk checks for null before asking it whether base collateral is
     * enabled.
     */
    private final BybitSpotMarginBorrowManager spotMarginBorrowManager;

    /**
     * Outcome of checking a reduce or close against exchange minimums. It carries both the
     * requested and the normalized quantity, the effective minimums and the executable plan, which
     * is used either by the cleanup path or by the synthetic decision.
     */
    private record DustAssessment(
            boolean cleanupRequired,
            BigDecimal requestedQty,
            BigDecimal normalizedQty,
            BigDecimal effectiveMinQty,
            BigDecimal expectedNotional,
            BigDecimal effectiveMinNotional,
            String reason,
            ExecutableOrderPlan executableOrderPlan
    ) {
    }

    @Override
    public ExecutionResult executePositionAction(PositionAction action) {
        Position currentPosition = positionManager.getCurrentPosition();
        // Zero or negative size means there is nothing to act on; the skip is recorded with a zero
        // quantity.
        if (currentPosition.getSize().compareTo(BigDecimal.ZERO) <= 0) {
            ExecutionResult skipped = ExecutionResult.skipped(action.getTraceId(), "No spot exposure to manage");
            recordTerminalExecution(null, skipped, null, BigDecimal.ZERO, "spot position action skipped because there is no exposure");
            return skipped;
        }

        // Simulation returns before the exchange rules lookup, so simulated actions never need
        // rules to be loaded.
        if (isSimulation()) {
            // Protection actions are handled here even in simulation; everything else goes to the simulator.
            if (isProtectionAction(action)) {
                return executeProtectionAction(action, currentPosition);
            }
            return simulatedExecutionEngine.executePositionAction(action);
        }

        ExchangeInstrumentRules rules;
        try {
            // requireRules signals unavailable rules with an IOException; this failure is recorded
            // with the current position size, while a planning rejection below records zero.
            rules = exchangeRuleService.requireRules();
        } catch (IOException exception) {
            ExecutionResult failed = ExecutionResult.failure(action.getTraceId(), "Missing exchange rules: " + exception.getMessage());
            recordTerminalExecution(null, failed, null, currentPosition.getSize(), "spot position action missing exchange rules");
            return failed;
        }

        // In live mode, protection actions still need rules to have loaded, but they bypass
        // planning and dust assessment entirely.
        if (isProtectionAction(action)) {
            return executeProtectionAction(action, currentPosition);
        }

        PositionActionPlan plan = positionManager.planPositionAction(action);
        if (!plan.isExecutable()) {
            ExecutionResult rejected = ExecutionResult.failure(action.getTraceId(), plan.getRejectionReason());
            recordTerminalExecution(null, rejected, null, BigDecimal.ZERO, "spot position action planning rejected request");
            return rejected;
        }

        // The assessment runs only after planning succeeds because it needs the plan; when the
        // normalized quantity cannot meet exchange minimums, the dust cleanup path replaces a
        // normal order.
        DustAssessment dust = assessDustAction(action, currentPosition, rules, plan);
        if (dust.cleanupRequired()) {
            return executeDustCleanup(action, currentPosition, dust);
        }

        // Closing existing exposure carries no new risk, so risk amount, stop loss and take profit
        // are zero. The position size is the dust-normalized quantity rather than the plan's
        // units. The audit labels only CLOSE_FULL as CLOSE; every other action type is reported as
        // REDUCE.
        RiskDecision synthetic = RiskDecision.builder()
                .traceId(action.getTraceId())
                .approved(true)
                .signalType(plan.getExecutionSide())
                .positionUnits(plan.getUnitsToExecute())
                .positionSize(dust.normalizedQty())
                .riskAmount(BigDecimal.ZERO)
                .entryPrice(currentPosition.getCurrentPrice())
                .adjustedStopLoss(BigDecimal.ZERO)
                .adjustedTakeProfit(BigDecimal.ZERO)
                .confidence(action.getConfidence())
                .reason(action.getReason())
                .executionSizingPlan(ExecutionSizingPlan.fromExecutableOrderPlan(dust.executableOrderPlan(), "position_action_close_plan"))
                .executableOrderPlan(dust.executableOrderPlan())
                .riskAudit(Map.of(
                        "positionActionType", action.getAction().name(),
                        "detectedAction", action.getAction() == PositionActionType.CLOSE_FULL ? "CLOSE" : "REDUCE",
                        "executionIntent", "POSITION_ACTION"
                ))
                .build();
        // The synthetic decision goes through the same execute path as a normal approved signal.
        return execute(synthetic);
    }

    @Override
    public void cancelOrder(String orderId) {
        try {
            // Failures are logged and swallowed, so callers get no signal that the cancel did not
            // happen.
            spotOrderService.cancelOrder(orderId);
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "cancel_failure", null, orderId, exception);
        }
    }

    @Override
    public Position getCurrentPosition() {
        return positionManager.getCurrentPosition();
    }

    @Override
    public OrderStatus getOrderStatus(String orderId) {
        // Only open orders are searched, so an order that has already filled or been cancelled, or
        // that could not be fetched, reports UNKNOWN.
        return getOpenOrders().stream()
                .filter(order -> orderId.equals(order.getOrderId()))
                .map(OrderResponse::getStatus)
                .findFirst()
                .orElse(OrderStatus.UNKNOWN);
    }

    @Override
    public List<OrderResponse> getOpenOrders() {
        if (isSimulation()) {
            return simulatedExecutionEngine.getOpenOrders();
        }
        try {
            // On an IOException the result is an empty list, which callers cannot tell apart from
            // having no open orders.
            return spotOrderService.getOpenOrders();
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "open_orders_failure", null, config.getSymbol(), exception);
            return List.of();
        }
    }

    @Override
    public List<OrderResponse> getRecentTrades() {
        if (isSimulation()) {
            return simulatedExecutionEngine.getRecentTrades();
        }
        try {
            return spotOrderService.getRecentExecutions();
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "recent_trades_failure", null, config.getSymbol(), exception);
            return List.of();
        }
    }

    @Override
    public AccountSnapshot getAccountSnapshot() {
        if (isSimulation()) {
            return simulatedExecutionEngine.getAccountSnapshot();
        }
        try {
            // The open-order count is fetched through getOpenOrders, which adds a second exchange
            // call to each live snapshot.
            return spotAccountService.getAccountSnapshot(getOpenOrders().size());
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "account_snapshot_failure", null, config.getSymbol(), exception);
            // The fallback reports zero for every balance and marks the source UNAVAILABLE, so
            // balance checks that use it see no funds; the asset names are still resolved from the
            // configured symbol.
            return AccountSnapshot.builder()
                    .totalBalance(BigDecimal.ZERO)
                    .availableBalance(BigDecimal.ZERO)
                    .usedMargin(BigDecimal.ZERO)
                    .unrealizedPnl(BigDecimal.ZERO)
                    .baseAsset(SymbolResolver.resolve(config.getSymbol()).getBaseAsset())
                    .quoteAsset(SymbolResolver.resolve(config.getSymbol()).getQuoteAsset())
                    .baseFree(BigDecimal.ZERO)
                    .baseLocked(BigDecimal.ZERO)
                    .baseBorrowed(BigDecimal.ZERO)
                    .baseInterest(BigDecimal.ZERO)
                    .quoteFree(BigDecimal.ZERO)
                    .quoteLocked(BigDecimal.ZERO)
                    .quoteBorrowed(BigDecimal.ZERO)
                    .quoteInterest(BigDecimal.ZERO)
                    .openOrdersCount(0)
                    .source("UNAVAILABLE")
                    .build();
        }
    }

    @Override
    public TradingMode tradingMode() {
        return tradingContext.tradingMode();
    }

    @Override
    public void setTradingMode(TradingMode tradingMode) {
        tradingContext.setTradingMode(tradingMode);
    }

    @Override
    public MarginStatus setMarginLevel(BigDecimal marginLevel) {
        // Accepts levels from 1 to 10 inclusive and rejects null. Exactly 1 is stored but leaves
        // margin disabled; for example, 1.0 gives enabled false and 2.5 gives enabled true.
        if (marginLevel == null || marginLevel.compareTo(BigDecimal.ONE) < 0) {
            throw new IllegalArgumentException("Margin level must be at least 1.0");
        }
        if (marginLevel.compareTo(BigDecimal.TEN) > 0) {
            throw new IllegalArgumentException("Margin level must be at most 10.0");
        }
        tradingContext.setMarginLevel(marginLevel);
        tradingContext.setMarginEnabled(marginLevel.compareTo(BigDecimal.ONE) > 0);
        return marginStatus();
    }

    @Override
    public MarginStatus marginStatus() {
        // Margin is supported only in SPOT_MARGIN mode, and active only when that mode is combined
        // with an enabled level above 1. The message strips trailing zeros, so a level of 3.00 is
        // shown as "3".
        boolean spotMargin = tradingContext.tradingMode() == TradingMode.SPOT_MARGIN;
        boolean enabled = tradingContext.marginEnabled() && tradingContext.marginLevel().compareTo(BigDecimal.ONE) > 0;
        return MarginStatus.builder()
                .configuredLevel(tradingContext.marginLevel())
                .enabled(enabled)
                .active(spotMargin && enabled)
                .supported(spotMargin)
                .message(spotMargin
                        ? enabled
                        ? "Spot margin active with borrowing factor " + tradingContext.marginLevel().stripTrailingZeros().toPlainString()
                        : "Spot margin mode selected without borrowing; set margin level above 1.0 to enable borrowing"
                        : "Margin level stored but inactive outside SPOT_MARGIN mode")
                .build();
    }

    @Override
    public Optional<ExchangeInstrumentRules> currentRules() {
        return exchangeRuleService.currentRules();
    }

    @Override
    public Optional<ExchangeInstrumentRules> refreshRules() {
        return exchangeRuleService.refreshRules();
    }

    @Override
    public Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        // With a zero fallback price, the snapshot is rebuilt at price zero if every other price
        // source is empty.
        return currentSpotPortfolio(BigDecimal.ZERO);
    }

    private Optional<SpotPortfolioSnapshot> currentSpotPortfolio(BigDecimal fallbackPrice) {
        // The price is chosen from the first positive value in this order: the managed portfolio
        // price, the position's current price, the latest canonical execution price (live mode
        // only), and finally the caller's fallback.
        List<OrderResponse> canonicalTrades = canonicalTrades();
        BigDecimal currentPrice = latestManagedSpotPrice();
        if (currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            currentPrice = value(positionManager.getCurrentPosition().getCurrentPrice());
        }
        if (!isSimulation() && currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            currentPrice = latestExecutionPrice(canonicalTrades);
        }
        if (currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            currentPrice = value(fallbackPrice);
        }
        // getAccountSnapshot fetches open orders itself, so each rebuild reads the open orders
        // twice.
        SpotPortfolioSnapshot snapshot = exchangePortfolioManager.rebuild(
                getAccountSnapshot(),
                getOpenOrders(),
        canonicalTrades,
                currentPrice
        );
                SpotPortfolioSnapshot dustNormalized =
                    normalizeDustSnapshot(snapshot, exchangeRuleService.currentRules().orElse(null));
                exchangePortfolioManager.replaceSnapshot(dustNormalized);
                snapshot = dustNormalized;
        return Optional.of(snapshot);
    }

    private BigDecimal latestManagedSpotPrice() {
        // Returns zero when the position manager holds no portfolio snapshot, which lets the
        // caller move on to the next price source.
        return positionManager.currentSpotPortfolio()
                .map(SpotPortfolioSnapshot::getExposure)
                .map(SpotExposure::getCurrentPrice)
                .map(this::value)
                .orElse(BigDecimal.ZERO);
    }

    @Override
    public BorrowingStatus borrowingStatus() {
        // Diagnostics are logged on every poll whose classification is not CONFIRMED_ENABLED; a
        // null status is returned without logging.
        BorrowingStatus status = borrowManager.borrowingStatus();
        if (status != null && status.resolvedClassification() != BorrowingStatusClassification.CONFIRMED_ENABLED) {
            borrowManager.logBorrowingDiagnostics("none", "status_poll");
        }
        return status;
    }

    /**
     * Only BUY and SELL are checked, and any other side returns without a check. The order of
     * checks decides which reason is reported when several limits are breached at once.
     */
    private void validateSpotRisk(OrderRequest request,
                                  BigDecimal expectedNotional,
                                  AccountSnapshot accountSnapshot,
                                  SignalType side,
                                  BigDecimal referencePrice,
                                  BigDecimal stopLoss,
                                  SpotMarginExecutionPlan marginPlan,
                                  SpotBorrowCheckResult borrowCheck) {
        // Calling currentSpotPortfolio rebuilds the snapshot and stores it as a side effect, so
        // each validation also refreshes the stored portfolio.
        SpotExposure exposure = currentSpotPortfolio().map(SpotPortfolioSnapshot::getExposure).orElse(null);
        boolean marginActive = isMarginActive();
        BigDecimal leverageCap = marginLeverageCap(referencePrice, stopLoss);
        // Borrowing status is queried, and possibly logged, only when margin is active.
        BorrowingStatus borrowStatus = marginActive ? borrowingStatus() : null;

        if (side == SignalType.BUY) {
            if (!config.isAllowStackingEntries() && exposure != null && exposure.isInMarket() && exposure.netBase().compareTo(BigDecimal.ZERO) > 0) {
                throw new IllegalStateException("spot exposure already open");
            }
            if (getOpenOrders().size() >= config.getMaxConcurrentSpotOrders()) {
                throw new IllegalStateException("max concurrent spot orders reached");
            }
            BigDecimal required = value(expectedNotional);
            BigDecimal quoteFree = value(accountSnapshot.getQuoteFree());
            BigDecimal quoteLocked = value(accountSnapshot.getQuoteLocked());
            BigDecimal quoteLiabilities = value(accountSnapshot.getQuoteBorrowed()).add(value(accountSnapshot.getQuoteInterest()));
                // Equity is the free plus locked quote minus borrowed quote and interest, with a
                // floor of zero. For example, free 1000, locked 200, borrowed 300 and interest 5
                // give 895.
                BigDecimal quoteEquity = quoteFree.add(quoteLocked).subtract(quoteLiabilities).max(BigDecimal.ZERO);
            BigDecimal buyingPower = marginActive ? marginBuyingPower(accountSnapshot, borrowStatus, leverageCap) : quoteFree;
            // Example: with free 1000, locked 200 and a reserve share of 0.1, the reserve is
            // 120.00000000. It applies only to non-margin buys, so 1000 minus required must stay
            // at or above 120, which allows at most 880.
            BigDecimal reserve = value(accountSnapshot.getQuoteFree())
                    .add(value(accountSnapshot.getQuoteLocked()))
                    .multiply(BigDecimal.valueOf(config.getMinQuoteReservePct()))
                    .setScale(8, RoundingMode.HALF_UP);
            if (buyingPower.compareTo(required) < 0) {
                // Under margin, the exchange-side amount is the free quote plus the planned
                // borrow. For example, free 500 and a borrow of 600 cover a required 1000 even
                // when marginBuyingPower falls short.
                BigDecimal exchangeExecutableBuyingPower = marginActive && marginPlan != null
                    ? quoteFree.add(value(marginPlan.getBorrowAmount())).setScale(8, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
                if (!marginActive || exchangeExecutableBuyingPower.compareTo(required) < 0) {
                throw new IllegalStateException(marginActive ? "insufficient spot margin buying power" : "insufficient quote asset free balance");
                }
            }
            // Borrow readiness is checked only when the margin plan actually needs a loan.
            if (marginActive && marginPlan != null && marginPlan.requiresBorrow()) {
                String borrowingIssue = borrowValidationIssue(marginPlan, borrowStatus, request == null ? null : request.getTraceId());
                if (borrowingIssue != null) {
                    throw new IllegalStateException(borrowingIssue);
                }
            }
            if (!marginActive && quoteFree.subtract(required).compareTo(reserve) < 0) {
                throw new IllegalStateException("quote reserve threshold breach");
            }
            BigDecimal netBase = exposure == null ? BigDecimal.ZERO : exposure.netBase();
            // The absolute value makes a short position count toward exposure as well, valued at
            // the reference price.
            BigDecimal currentExposure = netBase.abs().multiply(value(referencePrice));
            BigDecimal accountValue = quoteEquity.add(currentExposure);
            // Example: account value 1000, exposure share 0.5 and leverage cap 3 give 1500 with
            // margin active and 500 without it.
            BigDecimal maxExposure = accountValue.multiply(BigDecimal.valueOf(config.getMaxSpotExposurePct()))
                    .multiply(marginActive ? leverageCap : BigDecimal.ONE)
                    .setScale(8, RoundingMode.HALF_UP);
            if (marginActive) {
                // With margin active, the cap is raised to at least the exposure this buy would reach.
                maxExposure = maxExposure.max(currentExposure.add(required));
            }
            // Only non-margin buys can fail this check, because with margin active maxExposure was
            // already raised to at least this sum.
            if (currentExposure.add(required).compareTo(maxExposure) > 0) {
                throw new IllegalStateException("spot exposure cap exceeded");
            }
            return;
        }

        if (side == SignalType.SELL) {
            // Locked base counts as available along with free base.
            BigDecimal baseAvailable = value(accountSnapshot.getBaseFree()).add(value(accountSnapshot.getBaseLocked()));
            BigDecimal quantity = value(request == null ? null : request.getQuantity());
            BigDecimal netBase = exposure == null ? BigDecimal.ZERO : exposure.netBase();
            // Example: with a short of -2 open and stacking disallowed, a sell of 3 is rejected
            // and a sell of 2 is allowed.
            if (!config.isAllowStackingEntries() && exposure != null && exposure.isInMarket() && netBase.compareTo(BigDecimal.ZERO) < 0 && quantity.compareTo(netBase.abs()) > 0) {
                throw new IllegalStateException("spot short exposure already open");
            }
            // Without margin, a sell can never exceed the base already held.
            if (!marginActive && baseAvailable.compareTo(quantity) < 0) {
                throw new IllegalStateException("insufficient base asset free balance");
            }
            if (marginActive && marginPlan != null && marginPlan.requiresBorrow()) {
                String borrowingIssue = borrowValidationIssue(marginPlan, borrowStatus, request == null ? null : request.getTraceId());
                if (borrowingIssue != null) {
                    throw new IllegalStateException(borrowingIssue);
                }
                BigDecimal borrowableBase = effectiveBorrowCapacityForAsset(
                        accountSnapshot.getBaseAsset(),
                        request == null ? null : request.getTraceId(),
                        borrowStatus
                );
                // Example: 1.5 base held plus 2 borrowable gives a ceiling of 3.5, so a sell of 4
                // is rejected.
                BigDecimal maxExecutableQty = baseAvailable.add(borrowableBase).setScale(8, RoundingMode.HALF_UP);
                if (quantity.compareTo(maxExecutableQty) > 0) {
                    throw new IllegalStateException("insufficient base borrow capacity for short");
                }

                BigDecimal quoteFree = value(accountSnapshot.getQuoteFree());
                BigDecimal quoteLocked = value(accountSnapshot.getQuoteLocked());
                BigDecimal quoteLiabilities = value(accountSnapshot.getQuoteBorrowed()).add(value(accountSnapshot.getQuoteInterest()));
                // Computed the same way as quoteEquity in the buy branch: liabilities are
                // subtracted and the result has a floor of zero.
                BigDecimal netQuote = quoteFree.add(quoteLocked).subtract(quoteLiabilities).max(BigDecimal.ZERO);
                BigDecimal baseCollateralNotional = BigDecimal.ZERO;
                // Held base adds to collateral only when the margin borrow manager exists and
                // reports that the base asset is enabled as collateral.
                if (spotMarginBorrowManager != null && spotMarginBorrowManager.isCollateralEnabled(accountSnapshot.getBaseAsset(), request == null ? null : request.getTraceId())) {
                    baseCollateralNotional = baseAvailable.multiply(value(referencePrice)).setScale(8, RoundingMode.HALF_UP);
                }
                BigDecimal collateralNotional = netQuote.add(baseCollateralNotional).max(BigDecimal.ZERO);
                // The borrow check's limit is the larger of maxTradeQty times the price and
                // maxTradeAmount; values that are null or zero do not contribute.
                BigDecimal borrowCheckShortNotional = BigDecimal.ZERO;
                BigDecimal maxTradeQty = value(borrowCheck == null ? null : borrowCheck.getMaxTradeQty());
                BigDecimal maxTradeAmount = value(borrowCheck == null ? null : borrowCheck.getMaxTradeAmount());
                if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0) {
                    borrowCheckShortNotional = maxTradeQty.multiply(value(referencePrice)).setScale(8, RoundingMode.HALF_UP);
                }
                if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0) {
                    borrowCheckShortNotional = borrowCheckShortNotional.max(maxTradeAmount);
                }
                // Buying power is capped by leveraged collateral and can then be raised to the
                // borrow check's limit. For example, buying power 5000, collateral 1000 and cap 3
                // give 3000, and a borrow-check notional of 3500 lifts the limit to 3500.
                BigDecimal maxShortNotional = marginBuyingPower(accountSnapshot, borrowStatus, leverageCap)
                        .min(collateralNotional.multiply(leverageCap).setScale(8, RoundingMode.HALF_UP))
                        .max(borrowCheckShortNotional);
                // The required notional is left unscaled and compared against the scaled limit.
                BigDecimal requiredNotional = quantity.multiply(value(referencePrice));
                if (requiredNotional.compareTo(maxShortNotional) > 0) {
                    throw new IllegalStateException("insufficient collateral to borrow base for short");
                }
            }
        }
    }

}
