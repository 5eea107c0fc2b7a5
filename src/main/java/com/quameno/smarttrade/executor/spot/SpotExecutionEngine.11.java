/*
 * Manages the exchange side of spot positions: it places and mirrors protective stop orders, works
 * out margin buying power and leverage caps, trims account snapshots to a configured capital
 * budget, and undoes a margin borrow when the order that needed it fails. A protection update runs
 * in a fixed order. It cancels the earlier managed stops, then normalizes, prechecks and submits
 * one new stop. After that it updates the position manager, mirrors the new values into the spot
 * portfolio snapshot, and last appends a history record. Margin steps go through borrowManager and
 * the margin saga only when margin is active, and every step reads the same config and
 * tradingContext.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangeRuleService;
import com.quameno.smarttrade.executor.exchange.ExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.executor.exchange.NormalizedExecutionRequest;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class SpotExecutionEngine implements ExecutionEngine {
    /**
     * The largest fraction of the account that a stop-out may cost when leverage is capped in
     * aggressive mode. For example, 0.10 divided by a 2% stop distance allows at most 5x leverage.
     */
    private static final BigDecimal AGGRESSIVE_MAX_ACCOUNT_RISK = new BigDecimal("0.10");

    private final AgentConfig config;
    private final TradingContext tradingContext;
    private final SpotOrderService spotOrderService;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    private final AgentLogger logger;
    private final ExchangeRuleService exchangeRuleService;
    private final ExecutionNormalizer executionNormalizer;
    private final SpotPortfolioManager exchangePortfolioManager;
    private final MarginExecutionSaga marginExecutionSaga;
    private final SpotBorrowManager borrowManager;

    /**
     * Carries the outcome of precheckOrder. The callers shown here read request when executable is
     * true, and rejectionReason when it is false.
     */
    private record OrderPrecheckResult(
            boolean executable,
            OrderRequest request,
            BigDecimal quantity,
            BigDecimal expectedNotional,
            String rejectionReason
    ) {
    }

    /**
     * In simulation no order reaches the exchange, but the skipped result is still passed to
     * positionManager so the local position takes on the new stop and take-profit. In live mode,
     * every exception becomes a failure result instead of being rethrown. That includes the
     * IOException thrown when normalization or precheck rejects the stop.
     */
    private ExecutionResult executeProtectionAction(PositionAction action, Position currentPosition) {
        if (isSimulation()) {
            ExecutionResult simulated = ExecutionResult.skipped(action.getTraceId(), "Spot protection simulated without exchange order");
            positionManager.updateFromPositionAction(action, simulated);
            return simulated;
        }
        try {
            ExchangeInstrumentRules rules = exchangeRuleService.requireRules();
            // Cancelling first means earlier managed stops do not stay open next to the new one,
            // each sized to the full position.
            cancelManagedProtectionOrders();
            OrderResponse stopOrder = null;
            // Only the stop-loss becomes an exchange order. A new take-profit is only mirrored
            // into the portfolio snapshot by mirrorProtectionState.
            if (hasProtectiveStop(action)) {
                stopOrder = submitProtectionOrder(
                        action,
                        currentPosition,
                        rules,
                        action.getUpdatedStopLoss(),
                        "sl"
                );
            }
            // An action with no protective stop still gives a recorded result, a skipped one, so
            // the position update and history entry happen either way.
            ExecutionResult result = stopOrder == null
                    ? ExecutionResult.skipped(action.getTraceId(), "Spot protection updated without creating exchange order")
                    : ExecutionResult.builder()
                    .traceId(action.getTraceId())
                    .executed(true)
                    .orderId(stopOrder.getOrderId())
                    .status(stopOrder.getStatus())
                    .message("Spot protection order submitted status=" + stopOrder.getStatus())
                    .timestamp(Instant.now())
                    .build();
            // The position manager is updated before the history append, so the record's position
            // field already shows the new protection.
            positionManager.updateFromPositionAction(action, result);
            mirrorProtectionState(action, stopOrder);
            // The recorded side is the closing side and the quantity is the whole position size,
            // the same values used for the stop order.
            executionHistoryStore.append(ExecutionRecord.builder()
                    .traceId(action.getTraceId())
                    .timestamp(Instant.now().toEpochMilli())
                    .event("SPOT_PROTECTION_SUBMITTED")
                    .source("EXECUTOR")
                    .symbol(config.getSymbol())
                    .side(oppositeSide(currentPosition).name())
                    .price(currentPosition.getCurrentPrice())
                    .qty(currentPosition.getSize())
                    .status(result.getStatus().name())
                    .exchangeOrderId(stopOrder == null ? null : stopOrder.getOrderId())
                    .note(action.getReason())
                    .positionAction(action)
                    .position(positionManager.getCurrentPosition())
                    .build());
            return result;
        } catch (Exception exception) {
            logger.errorEvent("spot_executor", "protection_execution_failure", action.getTraceId(), action, exception);
            return ExecutionResult.failure(action.getTraceId(), "Spot protection execution failed: " + exception.getMessage());
        }
    }

    /**
     * Managed stops are recognised only by the "protect-" client order id prefix that
     * protectionClientOrderId produces. Orders without a client id or an exchange order id are
     * left alone.
     */
    private void cancelManagedProtectionOrders() {
        for (OrderResponse order : getOpenOrders()) {
            String clientOrderId = order.getClientOrderId();
            if (clientOrderId != null && clientOrderId.startsWith("protect-") && order.getOrderId() != null) {
                cancelOrder(order.getOrderId());
            }
        }
    }

    /**
     * Builds a stop market order that triggers at triggerPrice and closes the whole position on
     * the opposite side. It then sends the order through the same normalization and precheck as
     * regular orders, and a rejection at either stage is thrown as an IOException carrying the
     * reason.
     */
    private OrderResponse submitProtectionOrder(
            PositionAction action,
            Position currentPosition,
            ExchangeInstrumentRules rules,
            BigDecimal triggerPrice,
            String protectionKind
    ) throws IOException {
        // The policy is built from the current execution mode, the normal and aggressive reserve
        // percentages, whether margin is active, and the config's auto-adjust switches, so the
        // stop is sized under the same rules as entries.
        ExecutionPolicy policy = ExecutionPolicy.fromMode(
                tradingContext.executionMode(),
                BigDecimal.valueOf(config.getMinBalanceReservePct()),
                BigDecimal.valueOf(config.getAggressiveMinBalanceReservePct()),
                isMarginActive(),
                config.isAutoAdjustQuantity(),
                config.isAutoAdjustPrice(),
                config.isAllowMinQtyBumpInAggressiveMode()
        );
        OrderRequest request = OrderRequest.builder()
                .traceId(action.getTraceId())
                .symbol(config.getSymbol())
                .side(oppositeSide(currentPosition))
                .quantity(currentPosition.getSize())
                .orderType("Market")
                .orderFilter("StopOrder")
                .timeInForce("IOC")
                .triggerPrice(triggerPrice)
                .clientOrderId(protectionClientOrderId(action.getTraceId(), protectionKind))
                .marginBorrowEnabled(isMarginActive())
                .build();
        NormalizedExecutionRequest normalized = executionNormalizer.normalize(
                request,
                rules,
                currentPosition.getCurrentPrice(),
                policy
        );
        if (!normalized.isExecutable()) {
            throw new IOException(normalized.getRejectionReason());
        }
        // Precheck sees the normalized request, so any quantity or price adjustment made during
        // normalization carries into the final order.
        OrderPrecheckResult precheck = precheckOrder(normalized.getRequest(), rules, currentPosition.getCurrentPrice(), action.getTraceId(), "protection", null);
        if (!precheck.executable()) {
            throw new IOException(precheck.rejectionReason());
        }
        // Restore the stop-order fields that normalization and precheck may have dropped.
        OrderRequest protectionRequest = precheck.request().toBuilder()
                .orderFilter(request.getOrderFilter())
                .timeInForce(request.getTimeInForce())
                .triggerPrice(triggerPrice)
                .clientOrderId(request.getClientOrderId())
                .marginBorrowEnabled(request.isMarginBorrowEnabled())
                .build();
        return spotOrderService.createOrder(protectionRequest);
    }

    /**
     * Does nothing when no spot portfolio snapshot exists. When the action carries no new stop or
     * take-profit, the current value is kept, and the stop order id changes only when an order was
     * submitted. The notes list is replaced, not added to.
     */
    private void mirrorProtectionState(PositionAction action, OrderResponse stopOrder) {
        Optional<SpotPortfolioSnapshot> maybeSnapshot = positionManager.currentSpotPortfolio();
        if (maybeSnapshot.isEmpty()) {
            return;
        }
        SpotPortfolioSnapshot current = maybeSnapshot.get();
        SpotPortfolioSnapshot updated = current.toBuilder()
                .stopLoss(hasProtectiveStop(action) ? action.getUpdatedStopLoss() : current.getStopLoss())
                .takeProfit(hasProtectiveTakeProfit(action) ? action.getUpdatedTakeProfit() : current.getTakeProfit())
                .stopOrderId(stopOrder == null ? current.getStopOrderId() : stopOrder.getOrderId())
                .notes(List.of("spot protection mirrored into exchange snapshot"))
                .build();
        exchangePortfolioManager.replaceSnapshot(updated);
    }

    /**
     * Any side other than SELL, including BUY, maps to SELL.
     */
    private SignalType oppositeSide(Position position) {
        return position.getSide() == SignalType.SELL ? SignalType.BUY : SignalType.SELL;
    }

    /**
     * A name-based UUID makes the id the same every time for a given traceId and kind, so a
     * retried protection call reuses its client order id. With hyphens removed the UUID is 32 hex
     * characters. Taking 21 of them means "protect-sl-" (11 characters) plus the suffix comes to
     * 32 characters.
     */
    private String protectionClientOrderId(String traceId, String protectionKind) {
        String suffix = UUID.nameUUIDFromBytes((traceId + "-" + protectionKind).getBytes(StandardCharsets.UTF_8))
                .toString()
                .replace("-", "");
        return "protect-" + protectionKind + "-" + suffix.substring(0, 21);
    }

    /**
     * All four conditions must hold. A marginLevel of exactly 1 counts as inactive.
     */
    private boolean isMarginActive() {
        return tradingContext.tradingMode() == TradingMode.SPOT_MARGIN
                && tradingContext.marginEnabled()
                && tradingContext.marginLevel() != null
                && tradingContext.marginLevel().compareTo(BigDecimal.ONE) > 0;
    }

    /**
     * A null margin level, or one below 1, is treated as 1. For example, 0.5 becomes 1 and 3 stays
     * 3.
     */
    private BigDecimal marginFactor() {
        BigDecimal configured = tradingContext.marginLevel() == null ? BigDecimal.ONE : tradingContext.marginLevel();
        return configured.compareTo(BigDecimal.ONE) < 0 ? BigDecimal.ONE : configured;
    }

    /**
     * The requested leverage is the margin factor capped at the configured maximum (at least 1).
     * For example, marginLevel 5 with a maximum of 3 gives 3. In aggressive mode a 4% stop gives
     * 0.10 / 0.04 = 2.5, so the result is 2.5. A zero stop distance, which comes from missing or
     * non-positive prices, leaves the requested value unchanged.
     */
    private BigDecimal marginLeverageCap(BigDecimal entryPrice, BigDecimal stopLoss) {
        BigDecimal configured = BigDecimal.valueOf(Math.max(1, config.getMaxConfiguredLeverage()));
        BigDecimal requested = marginFactor().min(configured).max(BigDecimal.ONE);
        if (tradingContext.executionMode() != ExecutionMode.AGGRESSIVE) {
            return requested;
        }
        BigDecimal stopDistancePct = stopDistancePct(entryPrice, stopLoss);
        if (stopDistancePct.compareTo(BigDecimal.ZERO) <= 0) {
            return requested;
        }
        // In aggressive mode, limit leverage so the stop distance risks at most AGGRESSIVE_MAX_ACCOUNT_RISK.
        BigDecimal compatible = AGGRESSIVE_MAX_ACCOUNT_RISK.divide(stopDistancePct, 8, RoundingMode.DOWN)
                .max(BigDecimal.ONE);
        return requested.min(compatible).max(BigDecimal.ONE);
    }

    /**
     * Extra buying power is quoteFree × (leverage cap − 1). For example, 1000 at a cap of 3 gives
     * 2000. When the exchange reports a positive borrowable amount for the quote asset, the
     * smaller of the two is used. Otherwise only the leverage figure counts. So availableBalance
     * becomes 3000 and totalBalance stays as it was.
     */
    private AccountSnapshot withMarginBuyingPower(AccountSnapshot snapshot, RiskDecision riskDecision) {
        BigDecimal quoteFree = value(snapshot.getQuoteFree());
        BigDecimal leverageBorrowCapacity = quoteFree
                .multiply(marginLeverageCap(
                        riskDecision == null ? null : riskDecision.getEntryPrice(),
                        riskDecision == null ? null : riskDecision.getAdjustedStopLoss()
                ).subtract(BigDecimal.ONE))
                .max(BigDecimal.ZERO);
        BorrowingStatus borrowing = borrowingStatus();
        BigDecimal borrowableQuote = effectiveBorrowCapacityForAsset(
                snapshot == null ? null : snapshot.getQuoteAsset(),
                "none",
                borrowing
        );
        // A non-positive exchange figure is taken as "not reported" rather than "nothing
        // borrowable", so the leverage-derived capacity alone applies.
        BigDecimal effectiveBorrowCapacity = borrowableQuote.compareTo(BigDecimal.ZERO) > 0
                ? borrowableQuote.min(leverageBorrowCapacity)
                : leverageBorrowCapacity;
        BigDecimal effectiveAvailable = quoteFree.add(effectiveBorrowCapacity).setScale(8, RoundingMode.HALF_UP);
        return AccountSnapshot.builder()
                .totalBalance(snapshot.getTotalBalance())
                .availableBalance(effectiveAvailable)
                .usedMargin(snapshot.getUsedMargin())
                .unrealizedPnl(snapshot.getUnrealizedPnl())
                .baseAsset(snapshot.getBaseAsset())
                .quoteAsset(snapshot.getQuoteAsset())
                .baseFree(snapshot.getBaseFree())
                .baseLocked(snapshot.getBaseLocked())
                .baseBorrowed(snapshot.getBaseBorrowed())
                .baseInterest(snapshot.getBaseInterest())
                .quoteFree(snapshot.getQuoteFree())
                .quoteLocked(snapshot.getQuoteLocked())
                .quoteBorrowed(snapshot.getQuoteBorrowed())
                .quoteInterest(snapshot.getQuoteInterest())
                .openOrdersCount(snapshot.getOpenOrdersCount())
                .source(snapshot.getSource() + "_MARGIN")
                .build();
    }

    /**
     * Gives the relative distance between entry and stop. For example, entry 100 and stop 96 give
     * 0.04. A non-positive entry or stop gives 0, which turns off the aggressive leverage cap.
     */
    private BigDecimal stopDistancePct(BigDecimal entryPrice, BigDecimal stopLoss) {
        BigDecimal entry = value(entryPrice);
        BigDecimal stop = value(stopLoss);
        if (entry.compareTo(BigDecimal.ZERO) <= 0 || stop.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return entry.subtract(stop).abs().divide(entry, 8, RoundingMode.HALF_UP);
    }

    /**
     * A null snapshot, a source starting with "BYBIT" (any case), or a non-positive configured
     * initial balance returns the input unchanged. Otherwise every quote figure is capped to a
     * budget, which is the smaller of the real total and the configured balance.
     */
    private AccountSnapshot applyCapitalBudget(AccountSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        if (snapshot.getSource() != null && snapshot.getSource().toUpperCase().startsWith("BYBIT")) {
            return snapshot;
        }
        BigDecimal configuredBudget = BigDecimal.valueOf(config.getInitialBalance()).setScale(8, RoundingMode.HALF_UP);
        if (configuredBudget.compareTo(BigDecimal.ZERO) <= 0) {
            return snapshot;
        }
        BigDecimal totalBalance = value(snapshot.getTotalBalance());
        // When the total balance is not positive, the configured budget is used as the total.
        BigDecimal budget = totalBalance.compareTo(BigDecimal.ZERO) > 0
                ? totalBalance.min(configuredBudget)
                : configuredBudget;
        BigDecimal availableBalance = value(snapshot.getAvailableBalance()).min(budget);
        BigDecimal quoteFree = value(snapshot.getQuoteFree()).min(budget);
        // Locked funds may only fill the budget that free funds leave over. For example, with
        // budget 1000, quoteFree 800 and quoteLocked 500, the locked amount becomes min(500, 200)
        // = 200, so free plus locked never exceeds the budget.
        BigDecimal quoteLocked = value(snapshot.getQuoteLocked()).min(budget.subtract(quoteFree).max(BigDecimal.ZERO));
        return AccountSnapshot.builder()
                .totalBalance(budget)
                .availableBalance(availableBalance)
                .usedMargin(value(snapshot.getUsedMargin()))
                .unrealizedPnl(value(snapshot.getUnrealizedPnl()))
                .baseAsset(snapshot.getBaseAsset())
                .quoteAsset(snapshot.getQuoteAsset())
                .baseFree(value(snapshot.getBaseFree()))
                .baseLocked(value(snapshot.getBaseLocked()))
                .baseBorrowed(value(snapshot.getBaseBorrowed()))
                .baseInterest(value(snapshot.getBaseInterest()))
                .quoteFree(quoteFree)
                .quoteLocked(quoteLocked)
                .quoteBorrowed(value(snapshot.getQuoteBorrowed()))
                .quoteInterest(value(snapshot.getQuoteInterest()))
                .openOrdersCount(snapshot.getOpenOrdersCount())
                .source(snapshot.getSource())
                .build();
    }

    /**
     * Returns null when margin is inactive, so callers must handle a null lifecycle result as well
     * as a confirmed or failed one.
     */
    private MarginLifecycleResult maybeBorrowBeforeOrder(
            RiskDecision decision,
            SpotMarginExecutionPlan plan,
            SpotPortfolioSnapshot beforePortfolio,
            MarginOperationRecord operation
    ) {
        if (!isMarginActive()) {
            return null;
        }
        return borrowManager.maybeBorrowBeforeOrder(decision, plan, beforePortfolio, operation);
    }

    /**
     * Returns null when margin is inactive. Otherwise the repay decision is passed on to
     * borrowManager.
     */
    private MarginLifecycleResult maybeRepayAfterOrder(
            RiskDecision decision,
            OrderResponse response,
            SpotMarginExecutionPlan plan,
            SpotPortfolioSnapshot beforePortfolio,
            AccountSnapshot beforeSnapshot,
            MarginOperationRecord operation
    ) {
        if (!isMarginActive()) {
            return null;
        }
        return borrowManager.maybeRepayAfterOrder(decision, response, plan, beforePortfolio, operation);
    }

    /**
     * Returns the operation unchanged unless a borrow was confirmed for a positive plan amount.
     * Otherwise it repays the full planned borrow amount, records the outcome in the saga, and
     * appends a start event and a completed or degraded event. A final compensation record is
     * always written.
     */
    private MarginOperationRecord compensateBorrowAfterSubmitFailure(
            RiskDecision decision,
            SpotMarginExecutionPlan plan,
            MarginLifecycleResult borrowResult,
            MarginOperationRecord operation,
            String failureReason
    ) {
        if (decision == null
                || plan == null
                || borrowResult == null
                || !borrowResult.isConfirmed()
                || value(plan.getBorrowAmount()).compareTo(BigDecimal.ZERO) <= 0) {
            return operation;
        }
        BigDecimal repayAmount = value(plan.getBorrowAmount());
        appendBorrowCompensationEvent(
                decision,
                plan,
                "BORROW_COMPENSATION_STARTED",
                "Borrow compensation started after order failure: " + failureReason
        );
        // Without a saga operation, the repay is still attempted, but no saga state is changed.
        if (operation != null) {
            operation = marginExecutionSaga.markRepayRequested(operation, repayAmount);
        }
        MarginLifecycleResult repayResult = borrowManager.repay(
                plan.getBorrowCoin(),
                repayAmount,
                decision.getTraceId()
        );
        if (operation != null) {
            if (repayResult != null && repayResult.isConfirmed()) {
                // The outstanding liability comes from a fresh snapshot taken after the repay,
                // because the repay amount alone does not show any interest or other debt still
                // owed.
                AccountSnapshot afterRepaySnapshot = safeAccountSnapshot();
                BigDecimal outstanding = currentLiabilityForAsset(afterRepaySnapshot, plan.getBorrowCoin());
                operation = marginExecutionSaga.markRepayResult(
                        operation,
                        repayAmount,
                        outstanding,
                        repayResult.getTransactionReference()
                );
                marginExecutionSaga.recordLiability(operation, afterRepaySnapshot, "ENGINE", TruthLevel.EXCHANGE_CONFIRMED);
                appendBorrowCompensationEvent(
                        decision,
                        plan,
                        "BORROW_COMPENSATION_COMPLETED",
                        "Borrow compensation completed after confirmed repay"
                );
            } else {
                // A failed or unconfirmed repay is marked recoverable with UNKNOWN truth, since
                // the exchange's real debt could not be confirmed.
                operation = marginExecutionSaga.markRecoverableFailure(
                        operation,
                        "Order submit failed after borrow; automatic repay failed. reason=" + failureReason,
                        TruthLevel.UNKNOWN
                );
                appendBorrowCompensationEvent(
                        decision,
                        plan,
                        "DEGRADED_RECOVERY",
                        "Borrow compensation failed; manual/retry recovery required: " + failureReason
                );
            }
        }
        // This record is written whether or not a saga operation exists, and its status is REPAID
        // only for a confirmed repay.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(decision.getTraceId())
                .timestamp(Instant.now().toEpochMilli())
                .event("MARGIN_SUBMIT_COMPENSATION")
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(decision.getSignalType().name())
                .price(decision.getEntryPrice())
                .qty(plan.getOrderQty())
                .status(repayResult != null && repayResult.isConfirmed() ? "REPAID" : "REPAY_FAILED")
                .note("Borrow compensated after submit failure | borrowCoin=" + plan.getBorrowCoin()
                        + " borrowAmount=" + plan.getBorrowAmount()
                        + " failureReason=" + failureReason)
                .riskDecision(decision)
                .build());
        return operation;
    }

    /**
     * Silently does nothing when the decision or plan is null. The status field holds the borrow
     * coin, or NO_BORROW when the plan has none, so compensation events can be filtered by asset.
     */
    private void appendBorrowCompensationEvent(
            RiskDecision decision,
            SpotMarginExecutionPlan plan,
            String event,
            String note
    ) {
        if (decision == null || plan == null) {
            return;
        }
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(decision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(decision.getSignalType() == null ? "NONE" : decision.getSignalType().name())
                .price(decision.getEntryPrice())
                .qty(plan.getOrderQty())
                .status(plan.getBorrowCoin() == null ? "NO_BORROW" : plan.getBorrowCoin())
                .note(note + " | borrowCoin=" + plan.getBorrowCoin()
                        + " borrowAmount=" + plan.getBorrowAmount())
                .riskDecision(decision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

}
