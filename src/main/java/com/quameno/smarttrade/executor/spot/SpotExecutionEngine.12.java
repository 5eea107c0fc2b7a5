/*
 * Recovers and audits margin-backed spot orders and reports whether new entries must wait.
 * Recovery runs in a fixed order. Active margin operations still awaiting confirmation are
 * re-queried on the exchange. Confirmed fills are recorded and pushed into the position manager
 * and the borrow manager's liability record. Orphan liabilities are then reconciled, and the
 * remaining pending operations recovered. Entry gating and post-fill exposure checks read the same
 * shared state: live account snapshots, the spot portfolio and borrowManager.activeOperations().
 * canonicalTrades merges stored execution history with recent exchange executions into one
 * time-ordered trade list.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.safety.EmergencyCloseEngine;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Implements ExecutionEngine for the spot market. Most margin behaviour is handed to the saga, the
 * borrow manager and the emergency-close engine held in the fields below.
 */
public class SpotExecutionEngine implements ExecutionEngine {

    private final AgentConfig config;
    private final SpotOrderService spotOrderService;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    private final AgentLogger logger;
    /**
     * Moves a margin operation record between states (order state, recoverable failure); each call
     * returns the updated record, which later steps must use.
     */
    private final MarginExecutionSaga marginExecutionSaga;
    /**
     * Owns the active margin operations, liability recording and orphan-liability reconciliation
     * used throughout recovery and entry gating.
     */
    private final SpotBorrowManager borrowManager;
    private final EmergencyCloseEngine emergencyCloseEngine;

    /**
     * Runs after a margin order is submitted and does nothing unless the response is FILLED or
     * PARTIALLY_FILLED. Exposure counts as opened when net base has moved the way the side
     * intends. Example: a BUY planned as REPAY_BASE_AFTER_BUY that starts at netBase -2 and buys 2
     * ends at 0, which counts as a completed cover. The same BUY without that intent fails,
     * because it needs netBase > 0.
     */
    private void verifyMarginExposureOpened(RiskDecision decision,
                                            OrderResponse buyResponse,
                                            SpotMarginExecutionPlan plan,
                                            MarginLifecycleResult borrowResult,
                                            AccountSnapshot afterAccountSnapshot,
                                            MarginOperationRecord operation) {
        if (buyResponse == null || (buyResponse.getStatus() != OrderStatus.FILLED && buyResponse.getStatus() != OrderStatus.PARTIALLY_FILLED)) {
            return;
        }
        // When no portfolio is available, exposure stays null, so both sides treat exposure as not
        // opened and fall into deferral or compensation below.
        SpotPortfolioSnapshot afterPortfolio = currentSpotPortfolio().orElse(null);
        SpotExposure exposure = afterPortfolio == null ? null : afterPortfolio.getExposure();
        boolean exposureOpened = false;
        if (decision.getSignalType() == SignalType.BUY) {
            boolean coverCompleted = plan != null
                    && plan.getRepaymentIntent() == SpotMarginRepaymentIntent.REPAY_BASE_AFTER_BUY
                    && exposure != null
                    && exposure.netBase().compareTo(BigDecimal.ZERO) >= 0;
            exposureOpened = coverCompleted || exposure != null && exposure.netBase().compareTo(BigDecimal.ZERO) > 0;
        } else if (decision.getSignalType() == SignalType.SELL) {
            exposureOpened = exposure != null && exposure.netBase().compareTo(BigDecimal.ZERO) < 0;
        }
        // The liability check applies only when the plan borrows; a null plan or one that needs no
        // borrow passes outright.
        boolean liabilityCoherent = plan == null
                || !plan.requiresBorrow()
                || currentLiabilityForSide(afterAccountSnapshot, decision.getSignalType()).compareTo(BigDecimal.ZERO) >= 0;
        if (!exposureOpened || !liabilityCoherent) {
            // A filled order with a linked liability is not rolled back. The mismatch is logged
            // and the method returns normally, leaving confirmation to a later balance read while
            // the local position is still written by the caller.
            if (hasAssociatedMarginLiability(decision, plan, operation, borrowResult)) {
                logger.warnEvent("spot_executor", "margin_exposure_confirmation_deferred", decision.getTraceId(), Map.of(
                        "side", decision.getSignalType(),
                        "orderId", buyResponse.getOrderId() == null ? "" : buyResponse.getOrderId(),
                        "operationId", operation == null ? "" : operation.getOperationId(),
                        "liabilityAsset", operation == null ? "" : operation.getLiabilityAsset(),
                        "borrowCoin", plan == null ? "" : plan.getBorrowCoin(),
                        "netBase", exposure == null ? BigDecimal.ZERO : exposure.netBase(),
                        "baseFree", exposure == null ? BigDecimal.ZERO : exposure.getBaseFree(),
                        "quoteBorrowed", afterAccountSnapshot == null ? BigDecimal.ZERO : value(afterAccountSnapshot.getQuoteBorrowed()),
                        "baseBorrowed", afterAccountSnapshot == null ? BigDecimal.ZERO : value(afterAccountSnapshot.getBaseBorrowed()),
                        "reason", "filled margin order has associated liability; local position will be materialized before delayed exchange balance confirmation"
                ));
                return;
            }
            // Compensation runs before the exception, so the borrow is unwound before the caller
            // sees the failure; swapping the two would leave the borrowed funds outstanding.
            compensateBorrowAfterSubmitFailure(
                    decision,
                    plan,
                    borrowResult,
                    operation,
                    "exchange did not report open exposure after order submit; orderId=" + buyResponse.getOrderId()
            );
            throw new IllegalStateException("margin order did not result in confirmed open exposure");
        }
    }

    /**
     * True only when decision, plan and operation are all present, the operation names a non-blank
     * liability asset, and either the plan called for a borrow or the borrow result was confirmed.
     */
    private boolean hasAssociatedMarginLiability(RiskDecision decision,
                                                 SpotMarginExecutionPlan plan,
                                                 MarginOperationRecord operation,
                                                 MarginLifecycleResult borrowResult) {
        if (decision == null || plan == null || operation == null) {
            return false;
        }
        String liabilityAsset = operation.getLiabilityAsset();
        boolean liabilityLinked = liabilityAsset != null && !liabilityAsset.isBlank();
        boolean borrowConfirmed = borrowResult != null && borrowResult.isConfirmed();
        return liabilityLinked && (plan.requiresBorrow() || borrowConfirmed);
    }

    /**
     * BUY sums quote borrowed plus quote interest, and any other side sums the base pair. A null
     * snapshot or side gives zero, which still passes the caller's >= 0 check.
     */
    private BigDecimal currentLiabilityForSide(AccountSnapshot snapshot,
                                               SignalType side) {
        if (snapshot == null || side == null) {
            return BigDecimal.ZERO;
        }
        return side == SignalType.BUY
                ? value(snapshot.getQuoteBorrowed()).add(value(snapshot.getQuoteInterest()))
                : value(snapshot.getBaseBorrowed()).add(value(snapshot.getBaseInterest()));
    }

    /**
     * Produces a single log line such as "<modeLabel> order submitted mode=<tradingMode>
     * action=<actionType> status=<status>". A borrow or repay segment is appended only when that
     * lifecycle result is present.
     */
    private String buildMarginAwareMessage(String modeLabel,
                                           String actionType,
                                           OrderResponse buyResponse,
                                           MarginLifecycleResult borrowResult,
                                           MarginLifecycleResult repayResult) {
        StringBuilder message = new StringBuilder("%s order submitted mode=%s action=%s status=%s"
                .formatted(modeLabel, tradingMode(), actionType, buyResponse.getStatus()));
        if (borrowResult != null) {
            message.append(" borrow=").append(borrowResult.getStatus()).append(":").append(borrowResult.getAsset());
        }
        if (repayResult != null) {
            message.append(" repay=").append(repayResult.getStatus()).append(":").append(repayResult.getAsset());
        }
        return message.toString();
    }

    /**
     * Swallows any failure of getAccountSnapshot and returns a snapshot with only zero base and
     * quote borrowed set, so liability recording during recovery proceeds instead of aborting.
     */
    private AccountSnapshot safeAccountSnapshot() {
        try {
            return getAccountSnapshot();
        } catch (Exception exception) {
            return AccountSnapshot.builder()
                    .baseBorrowed(BigDecimal.ZERO)
                    .quoteBorrowed(BigDecimal.ZERO)
                    .build();
        }
    }

    /**
     * Local history is loaded first. On a duplicate exchange order id, a later history record
     * overwrites an earlier one. Exchange executions are only added for ids not already present,
     * so stored history wins over exchange data.
     */
    private List<OrderResponse> canonicalTrades() {
        Map<String, OrderResponse> tradesByOrderId = new LinkedHashMap<>();
        List<ExecutionRecord> history = executionHistoryStore.loadAll() == null ? List.of() : executionHistoryStore.loadAll();
        // Only filled or partially filled records for the configured symbol (case-insensitive)
        // with an exchange order id, price, quantity and side are kept. Any side other than SELL
        // is normalised to "Buy".
        history.stream()
                .filter(record -> config.getSymbol().equalsIgnoreCase(record.getSymbol()))
                .filter(record -> record.getExchangeOrderId() != null && !record.getExchangeOrderId().isBlank())
                .filter(record -> "FILLED".equalsIgnoreCase(record.getStatus()) || "PARTIALLY_FILLED".equalsIgnoreCase(record.getStatus()))
                .filter(record -> record.getPrice() != null && record.getQty() != null && record.getSide() != null)
                .forEach(record -> tradesByOrderId.put(record.getExchangeOrderId(), OrderResponse.builder()
                        .orderId(record.getExchangeOrderId())
                        .symbol(record.getSymbol())
                        .side("SELL".equalsIgnoreCase(record.getSide()) ? "Sell" : "Buy")
                        .status("PARTIALLY_FILLED".equalsIgnoreCase(record.getStatus()) ? OrderStatus.PARTIALLY_FILLED : OrderStatus.FILLED)
                        .executedQty(record.getQty())
                        .averagePrice(record.getPrice())
                        .rawStatus(record.getStatus())
                        .executedAtEpochMillis(record.getTimestamp())
                        .build()));

        // Exchange history is best effort: any exception is logged and the stored history alone is
        // returned.
        try {
            List<OrderResponse> exchangeTrades = spotOrderService.getRecentExecutions(50, 5);
            if (exchangeTrades == null) {
                exchangeTrades = List.of();
            }
            for (OrderResponse trade : exchangeTrades) {
                // Exchange trades without an order id are skipped because the map is keyed by
                // order id.
                if (trade.getOrderId() != null && !tradesByOrderId.containsKey(trade.getOrderId())) {
                    tradesByOrderId.put(trade.getOrderId(), trade);
                }
            }
        } catch (Exception exception) {
            logger.warnEvent("spot_executor", "canonical_trade_history_best_effort", null, exception.getMessage());
        }

        // Sorted oldest first. Null timestamps map to Long.MIN_VALUE and lead the list, and the
        // stable sort keeps insertion order among equal timestamps.
        return tradesByOrderId.values().stream()
                .sorted(Comparator.comparing(trade -> trade.getExecutedAtEpochMillis() == null ? Long.MIN_VALUE : trade.getExecutedAtEpochMillis()))
                .toList();
    }

    /**
     * Walks from the newest trade backwards and returns the first positive average price. For
     * average prices [100, 0, null] it returns 100. An empty or null list, or no positive price,
     * gives zero.
     */
    private BigDecimal latestExecutionPrice(List<OrderResponse> trades) {
        if (trades == null || trades.isEmpty()) {
            return BigDecimal.ZERO;
        }
        for (int index = trades.size() - 1; index >= 0; index--) {
            OrderResponse trade = trades.get(index);
            BigDecimal price = value(trade == null ? null : trade.getAveragePrice());
            if (price.compareTo(BigDecimal.ZERO) > 0) {
                return price;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Resolves the configured symbol on every call rather than caching the result.
     */
    private String symbolBaseAsset() {
        return SymbolResolver.resolve(config.getSymbol()).getBaseAsset();
    }

    private String symbolQuoteAsset() {
        return SymbolResolver.resolve(config.getSymbol()).getQuoteAsset();
    }

    /**
     * A BUY taken while the portfolio is net short (netBase < 0) covers borrowed base, so the
     * liability is the base asset. Otherwise BUY maps to quote and every other side, null
     * included, maps to base.
     */
    private String liabilityAssetFor(SignalType side, SpotPortfolioSnapshot beforePortfolio) {
        if (side == SignalType.BUY && beforePortfolio != null && beforePortfolio.getExposure() != null && beforePortfolio.getExposure().netBase().compareTo(BigDecimal.ZERO) < 0) {
            return symbolBaseAsset();
        }
        return side == SignalType.BUY ? symbolQuoteAsset() : symbolBaseAsset();
    }

    /**
     * Matches the asset against the snapshot's base asset first, then its quote asset, both
     * case-insensitively, and returns borrowed plus interest at scale 8 HALF_UP. An unmatched
     * asset gives 0.00000000, while a null asset or snapshot returns an unscaled zero.
     */
    private BigDecimal currentLiabilityForAsset(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return value(snapshot.getBaseBorrowed()).add(value(snapshot.getBaseInterest())).setScale(8, RoundingMode.HALF_UP);
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return value(snapshot.getQuoteBorrowed()).add(value(snapshot.getQuoteInterest())).setScale(8, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Uses the same base-then-quote matching as currentLiabilityForAsset, but returns the free
     * balance of the matched asset at scale 8.
     */
    private BigDecimal availableToRepay(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return value(snapshot.getBaseFree()).setScale(8, RoundingMode.HALF_UP);
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return value(snapshot.getQuoteFree()).setScale(8, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Pending order confirmations are resolved first, so recovered fills already reach the
     * position and liability records before orphan liabilities are reconciled against the fresh
     * exchange portfolio. The final recovery prefers the position manager's portfolio and falls
     * back to the exchange one.
     */
    @Override
    public List<MarginOperationRecord> recoverPendingMarginOperations(String traceId) {
        if (!isMarginActive()) {
            return List.of();
        }
        recoverPendingOrderConfirmations(traceId);
        SpotPortfolioSnapshot exchangePortfolio = currentSpotPortfolio().orElse(null);
        borrowManager.reconcileOrphanLiabilities(traceId, exchangePortfolio);
        SpotPortfolioSnapshot livePortfolio = positionManager.currentSpotPortfolio().orElse(exchangePortfolio);
        return borrowManager.recoverPendingMarginOperations(traceId, livePortfolio);
    }

    /**
     * True only when margin is active and at least one active operation is still awaiting order
     * confirmation.
     */
    @Override
    public boolean hasPendingConfirmations() {
        if (!isMarginActive()) {
            return false;
        }
        return borrowManager.activeOperations().stream().anyMatch(this::isPendingConfirmationOperation);
    }

    /**
     * Checks run cheapest-signal first: circuit breaker, then outstanding liability in a live
     * snapshot, then active operations. getAccountSnapshot is called directly here, so its
     * failures reach the caller.
     */
    @Override
    public boolean hasEntryBlockingMarginState() {
        if (!isMarginActive()) {
            return false;
        }
        if (emergencyCloseEngine.shouldPauseNewEntries()) {
            return true;
        }
        AccountSnapshot snapshot = getAccountSnapshot();
        if (hasActionableLiability(snapshot)) {
            return true;
        }
        return borrowManager.activeOperations().stream().anyMatch(this::isEntryBlockingOperation);
    }

    /**
     * Uses the same check order as hasEntryBlockingMarginState, so the reason names the condition
     * that blocked. It reads its own snapshot, though, and the two calls can see different
     * balances.
     */
    @Override
    public String entryBlockingReason() {
        if (!isMarginActive()) {
            return "NONE";
        }
        if (emergencyCloseEngine.shouldPauseNewEntries()) {
            return "EMERGENCY_CLOSE_CIRCUIT_BREAKER";
        }
        AccountSnapshot snapshot = getAccountSnapshot();
        if (hasActionableLiability(snapshot)) {
            // Example: baseBorrowed 0.5 and baseInterest 0.001 give baseOutstanding 0.50100000.
            BigDecimal baseOutstanding = value(snapshot.getBaseBorrowed()).add(value(snapshot.getBaseInterest())).setScale(8, RoundingMode.HALF_UP);
            BigDecimal quoteOutstanding = value(snapshot.getQuoteBorrowed()).add(value(snapshot.getQuoteInterest())).setScale(8, RoundingMode.HALF_UP);
            return "OPEN_MARGIN_LIABILITY baseOutstanding=%s quoteOutstanding=%s source=%s"
                    .formatted(baseOutstanding, quoteOutstanding, snapshot.getSource() == null ? "UNKNOWN" : snapshot.getSource());
        }
        // Only the first blocking operation is reported, in activeOperations() order; without one
        // the result is "NONE".
        return borrowManager.activeOperations().stream()
                .filter(this::isEntryBlockingOperation)
                .findFirst()
                .map(operation -> "ACTIVE_MARGIN_OPERATION step=%s operationId=%s liabilityAsset=%s reason=%s"
                        .formatted(operation.getStep(), operation.getOperationId(), operation.getLiabilityAsset(), operation.getStatusReason()))
                .orElse("NONE");
    }

    @Override
    public boolean hasEmergencyCircuitBreaker() {
        return emergencyCloseEngine.shouldPauseNewEntries();
    }

    @Override
    public String emergencyCircuitBreakerReason() {
        return emergencyCloseEngine.shouldPauseNewEntries() ? "EMERGENCY_CLOSE_CIRCUIT_BREAKER" : "NONE";
    }

    /**
     * Each pending operation is handled on its own. If still pending or unanswered, it is logged
     * and left for the next pass. On a fill it is marked and applied. On a failure it is marked as
     * a recoverable exchange-confirmed failure for borrow recovery. Any other terminal status only
     * gets markOrderState.
     */
    private void recoverPendingOrderConfirmations(String traceId) {
        for (MarginOperationRecord operation : borrowManager.activeOperations()) {
            if (!isPendingConfirmationOperation(operation)) {
                continue;
            }
            Optional<OrderResponse> reconciled = queryPendingOperationOrder(traceId, operation);
            if (reconciled.isEmpty() || isPendingStatus(reconciled.get().getStatus())) {
                logger.warnEvent("spot_executor", "pending_confirmation_still_unresolved", traceId, Map.of(
                        "operationId", operation.getOperationId(),
                        "orderIds", operation.getLinkedOrderIds(),
                        "clientOrderId", operation.getClientOrderId() == null ? "" : operation.getClientOrderId()
                ));
                continue;
            }

            OrderResponse response = reconciled.get();
            // The updated record from markOrderState, not the original, is passed on so later
            // steps see the new state.
            MarginOperationRecord updated = marginExecutionSaga.markOrderState(operation, response);
            if (response.getStatus() == OrderStatus.FILLED || response.getStatus() == OrderStatus.PARTIALLY_FILLED) {
                recoverConfirmedFill(traceId, updated, response);
            } else if (isFailedOrder(response)) {
                MarginOperationRecord failed = marginExecutionSaga.markRecoverableFailure(
                        updated,
                        "Recovered pending confirmation as " + response.getStatus() + "; borrow recovery will reconcile liability",
                        TruthLevel.EXCHANGE_CONFIRMED
                );
                recordRecoveryExecution(traceId, failed, response, "EXECUTION_RECOVERED_FAILED", "Pending order recovered as " + response.getStatus());
            }
        }
    }

    /**
     * Uses the most recently linked order id and the client order id; either one alone is enough
     * to query. With neither, it gives up at once.
     */
    private Optional<OrderResponse> queryPendingOperationOrder(String traceId, MarginOperationRecord operation) {
        String orderId = operation.getLinkedOrderIds() == null || operation.getLinkedOrderIds().isEmpty()
                ? null
                : operation.getLinkedOrderIds().get(operation.getLinkedOrderIds().size() - 1);
        String clientOrderId = operation.getClientOrderId();
        if ((orderId == null || orderId.isBlank()) && (clientOrderId == null || clientOrderId.isBlank())) {
            logger.warnEvent("spot_executor", "pending_confirmation_missing_order_identity", traceId, operation);
            return Optional.empty();
        }

        // At least one attempt is always made, even when the configured retry count is zero or
        // negative. Attempts follow each other with no delay.
        int attempts = Math.max(1, config.getExecutionRetryCount());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                Optional<OrderResponse> response = spotOrderService.getOrder(orderId, clientOrderId);
                // An empty reply moves straight to the next attempt without logging.
                if (response.isEmpty()) {
                    continue;
                }
                // Any identifier the exchange leaves null is filled from the ids used for the
                // query, so the recovered response stays linked to the operation.
                OrderResponse identified = response.get().toBuilder()
                        .orderId(response.get().getOrderId() == null ? orderId : response.get().getOrderId())
                        .clientOrderId(response.get().getClientOrderId() == null ? clientOrderId : response.get().getClientOrderId())
                        .build();
                logger.infoEvent("spot_executor", "pending_confirmation_query_result", traceId, Map.of(
                        "attempt", attempt,
                        "operationId", operation.getOperationId(),
                        "orderId", identified.getOrderId() == null ? "" : identified.getOrderId(),
                        "clientOrderId", identified.getClientOrderId() == null ? "" : identified.getClientOrderId(),
                        "status", identified.getStatus() == null ? "UNKNOWN" : identified.getStatus().name()
                ));
                // A still-pending status counts as no answer and triggers another attempt. Only
                // IOException is caught below; other exceptions propagate.
                if (!isPendingStatus(identified.getStatus())) {
                    return Optional.of(identified);
                }
            } catch (IOException exception) {
                logger.warnEvent("spot_executor", "pending_confirmation_query_failed", traceId, Map.of(
                        "attempt", attempt,
                        "operationId", operation.getOperationId(),
                        "orderId", orderId == null ? "" : orderId,
                        "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                        "reason", exception.getMessage()
                ));
            }
        }
        return Optional.empty();
    }

    /**
     * Executed quantity falls back to the requested quantity when the response has none. Price
     * falls back to expected notional divided by quantity. Example: notional 1000 and quantity 0.5
     * give 2000.00000000. With neither, the price is zero.
     */
    private void recoverConfirmedFill(String traceId, MarginOperationRecord operation, OrderResponse response) {
        BigDecimal executedQty = value(response.getExecutedQty()).compareTo(BigDecimal.ZERO) > 0
                ? value(response.getExecutedQty())
                : value(operation.getRequestedQuantity());
        BigDecimal executionPrice = value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0
                ? value(response.getAveragePrice())
                : value(operation.getExpectedNotional()).compareTo(BigDecimal.ZERO) > 0 && executedQty.compareTo(BigDecimal.ZERO) > 0
                ? value(operation.getExpectedNotional()).divide(executedQty, 8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // Builds an approved decision so positionManager.updateFromExecution can apply the fill as
        // if it came from a normal entry. It keeps the operation's own trace id when present.
        RiskDecision recoveredDecision = RiskDecision.builder()
                .traceId(operation.getTraceId() == null ? traceId : operation.getTraceId())
                .approved(true)
                .signalType(operation.getSide())
                .positionUnits(1)
                .positionSize(executedQty)
                .entryPrice(executionPrice)
                .confidence(BigDecimal.ONE)
                .reason("Recovered PENDING_CONFIRMATION order from exchange")
                .riskAudit(recoveryRiskAudit(operation))
                .build();
        ExecutionResult recoveredResult = ExecutionResult.builder()
                .traceId(recoveredDecision.getTraceId())
                .executed(true)
                .orderId(response.getOrderId())
                .status(response.getStatus())
                .message("RECOVERY_CONFIRMED: pending order confirmed as " + response.getStatus())
                .timestamp(Instant.now())
                .build();
        // The execution history entry is written before the position update and liability record,
        // so the fill is logged even if a later step fails.
        recordRecoveryExecution(traceId, operation, response, response.getStatus() == OrderStatus.PARTIALLY_FILLED
                ? "EXECUTION_RECOVERED_PARTIAL_FILL" : "EXECUTION_RECOVERED_FILLED", recoveredResult.getMessage());
        positionManager.updateFromExecution(recoveredDecision, recoveredResult);
        // Uses safeAccountSnapshot so a failed balance read records against zero borrowed balances
        // rather than aborting recovery.
        borrowManager.recordLiability(operation, safeAccountSnapshot(), "RECOVERY", TruthLevel.EXCHANGE_CONFIRMED);
    }

}
