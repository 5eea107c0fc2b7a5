/*
 * Decides what happens after spot orders are placed, mostly for a short cover BUY that the
 * exchange rejects for insufficient balance. The emergency path escalates in fixed steps: first a
 * retry at the exact liability size, then the largest cover the free quote can buy, then, if the
 * emergency close engine reaches its borrow state, a quote borrow followed by a full cover. Before
 * each escalation the failure is recorded with the emergency close engine, keyed by position
 * contract id. The decision it returns drives the state marked on the position manager and the
 * audit events. Separate helpers turn an order response into a quote-valued fee cost and an
 * execution result into a terminal event label.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.QuantityNormalizer;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.EmergencyState;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.safety.EmergencyCloseEngine;
import com.quameno.smarttrade.executor.safety.EmergencyCloseQuantityPolicy;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.BorrowReadinessResult;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SpotExecutionEngine implements ExecutionEngine {
    /**
     * Action types that count as protection only when the action also carries a positive stop-loss
     * or take-profit; see isProtectionAction.
     */
    private static final Set<PositionActionType> PROTECTION_ACTIONS = Set.of(
            PositionActionType.HOLD,
            PositionActionType.MAINTAIN_NO_ADD,
            PositionActionType.TIGHTEN_STOP,
            PositionActionType.TRAILING_ADJUST
    );

    private final AgentConfig config;
    private final SpotOrderService spotOrderService;
    private final SpotAccountService spotAccountService;
    private final PositionManager positionManager;
    /**
     * May be null; the emergency quote borrow then goes through spotAccountService.borrow instead.
     */
    private final BybitSpotMarginBorrowManager spotMarginBorrowManager;
    /**
     * Keeps the per-contract failure count and emergency state that decide whether a failed cover
     * leads to a partial close, a quote borrow, paused entries or a critical unclosable state.
     */
    private final EmergencyCloseEngine emergencyCloseEngine;

    /**
     * Returns the fee in quote terms at scale 8, or exactly ZERO when no positive fee is found.
     * The fee comes from the response first; only when that is zero or missing and an order id
     * exists does it fall back to summing recent fills for the same order id.
     */
    private BigDecimal realizedFeeCost(OrderResponse response, SpotExposure exposure, BigDecimal exitPrice) {
        BigDecimal fee = value(response == null ? null : response.getExecFee());
        String feeCurrency = response == null ? null : response.getFeeCurrency();
        // Fills that carry a different order id are ignored, so trades from other orders never
        // inflate the cost.
        if (fee.compareTo(BigDecimal.ZERO) <= 0 && response != null && response.getOrderId() != null) {
            List<OrderResponse> fills = getRecentTrades().stream()
                    .filter(fill -> response.getOrderId().equals(fill.getOrderId()))
                    .toList();
            fee = fills.stream()
                    .map(fill -> value(fill.getExecFee()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The first non-blank fee currency among the matching fills wins; if none has one, the
            // response's own currency is kept, which may be null.
            feeCurrency = fills.stream()
                    .map(OrderResponse::getFeeCurrency)
                    .filter(currency -> currency != null && !currency.isBlank())
                    .findFirst()
                    .orElse(feeCurrency);
        }
        if (fee.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        String baseAsset = exposure == null ? null : exposure.getBaseAsset();
        String quoteAsset = exposure == null ? null : exposure.getQuoteAsset();
        // Fees charged in the base asset are converted to quote value at the exit price
        if (feeCurrency != null && baseAsset != null && feeCurrency.equalsIgnoreCase(baseAsset)) {
            // Worked example: a fee of 0.002 in the base asset at exit price 25.5 gives
            // 0.05100000. A null exit price becomes zero via value(), so the cost comes out as
            // zero.
            return fee.multiply(value(exitPrice)).setScale(8, RoundingMode.HALF_UP);
        }
        // Any other case is returned unconverted at scale 8: a fee in some other currency, an
        // unknown fee currency, or a missing exposure.
        if (feeCurrency != null && quoteAsset != null && !feeCurrency.equalsIgnoreCase(quoteAsset)) {
            return fee.setScale(8, RoundingMode.HALF_UP);
        }
        return fee.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Maps an execution result to an event label. The order of checks matters: UNKNOWN,
     * PENDING_CONFIRMATION and NEW count as pending even when the result reports executed. A null
     * result counts as failed.
     */
    private String terminalEvent(ExecutionResult result) {
        if (result == null) {
            return "EXECUTION_FAILED";
        }
        if (result.getStatus() == OrderStatus.UNKNOWN
                || result.getStatus() == OrderStatus.PENDING_CONFIRMATION
                || result.getStatus() == OrderStatus.NEW) {
            return "EXECUTION_PENDING_CONFIRMATION";
        }
        if (result.isExecuted()) {
            if (result.getStatus() == OrderStatus.FILLED) {
                return "EXECUTION_FILLED";
            }
            if (result.getStatus() == OrderStatus.PARTIALLY_FILLED) {
                return "PARTIAL_FILL";
            }
            return "EXECUTION_SUBMITTED";
        }
        // Reached only for results that are not executed, so a CANCELED status with isExecuted
        // true would already have produced a submitted label above.
        if (result.getStatus() == OrderStatus.CANCELED || result.getStatus() == OrderStatus.REJECTED) {
            return "EXECUTION_REJECTED_BY_LIFECYCLE";
        }
        // Falls back to case-insensitive keyword matching on the message. "blocked", "disabled"
        // and "skipped" are checked before "failed", so a message with both kinds of word is
        // labeled skipped. A null or empty message ends as EXECUTION_REJECTED.
        String message = result.getMessage() == null ? "" : result.getMessage().toLowerCase();
        if (message.contains("blocked") || message.contains("disabled") || message.contains("skipped")) {
            return "EXECUTION_SKIPPED";
        }
        if (message.contains("failed")) {
            return "EXECUTION_FAILED";
        }
        return "EXECUTION_REJECTED";
    }

    /**
     * Null-to-zero helper used throughout, so compareTo, add and multiply never receive null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Outcome of a pre-order check: whether the order may be sent, the request and quantity to
     * use, its expected notional, and why it was refused.
     */
    private record OrderPrecheckResult(boolean executable, OrderRequest request, BigDecimal quantity, BigDecimal expectedNotional, String rejectionReason) {
    }

    /**
     * Outcome of a dust check that compares the requested and normalized quantity and notional
     * against the effective minimums, plus the plan to execute when cleanup is needed.
     */
    private record DustAssessment(boolean cleanupRequired, BigDecimal requestedQty, BigDecimal normalizedQty,
                                  BigDecimal effectiveMinQty, BigDecimal expectedNotional, BigDecimal effectiveMinNotional,
                                  String reason, ExecutableOrderPlan executableOrderPlan) {
    }

    /**
     * Returns a response only when one of the fallback orders is accepted; otherwise returns null
     * after logging. It acts only on a margin reduce or close whose signal is BUY, rejected with
     * an insufficient-balance message; every other rejection returns null at once and records no
     * failure.
     */
    private OrderResponse tryEmergencyCloseFallback(RiskDecision riskDecision,
                                                   OrderRequest originalRequest,
                                                   ExchangeInstrumentRules rules,
                                                   AccountSnapshot accountSnapshot,
                                                   SpotPortfolioSnapshot beforePortfolio,
                                                   boolean marginActive,
                                                   boolean reduceOrClose,
                                                   Exception rejection) {
        if (!marginActive || !reduceOrClose || riskDecision == null || riskDecision.getSignalType() != SignalType.BUY || !isInsufficientBalance(rejection)) {
            return null;
        }
        // The contract id is the key for every emergency engine call and client order id below. It
        // falls back to the trace id, then "UNKNOWN", so it is never null.
        Position position = positionManager.getCurrentPosition();
        String contractId = contractId(position, riskDecision);
        BigDecimal exactCoverQty = emergencyExactCoverQty(originalRequest, position, accountSnapshot, beforePortfolio, rules);
        // A zero quantity after normalization skips the whole fallback before any failure is
        // recorded with the emergency engine.
        if (exactCoverQty.compareTo(BigDecimal.ZERO) <= 0) {
            appendExecutionEvent(riskDecision, "DUST_OR_RESIDUAL_RECOVERY", "EMERGENCY_CLOSE", BigDecimal.ZERO, "SKIPPED",
                    "Emergency short cover could not compute executable cover quantity after insufficient balance.");
            return null;
        }
        // The original rejection is recorded before the retry, so the failure count already
        // includes it when the STARTED and RETRY events are written.
        EmergencyCloseEngine.EmergencyDecision retry = emergencyCloseEngine.recordFailure(
                contractId, rejection.getMessage(), config.isEmergencyBorrowEnabled());
        appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_STARTED", retry, exactCoverQty, rejection.getMessage());
        appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_RETRY_WITHOUT_BUFFER", retry, exactCoverQty,
                "Retrying short cover BUY without liability buffer after insufficient balance.");
        // Same order with the exact quantity, base-coin units and a new client order id, so the
        // exchange does not treat it as a duplicate of the rejected order.
        OrderRequest exactRequest = emergencyRequest(originalRequest, exactCoverQty, contractId);
        try {
            appendOrderAuditEvent(riskDecision, exactRequest, null, "EMERGENCY_CLOSE_RETRY_WITHOUT_BUFFER",
                    "Retrying cover BUY with exact liability/remaining size quantity and no buffer");
            OrderResponse response = spotOrderService.createOrder(exactRequest);
            // Success is recorded as soon as createOrder returns without throwing; the order
            // status in the response is not inspected here.
            emergencyCloseEngine.recordSuccess(contractId);
            return attachRequestIdentity(response, exactRequest);
        } catch (Exception retryFailure) {
            appendOrderAuditEvent(riskDecision, exactRequest, null, "ORDER_REJECTED_BY_EXCHANGE", retryFailure.getMessage());
            EmergencyCloseEngine.EmergencyDecision sync = emergencyCloseEngine.recordFailure(
                    contractId, retryFailure.getMessage(), config.isEmergencyBorrowEnabled());
            appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_SYNC_STATE", sync, exactCoverQty,
                    "Exact emergency retry failed; syncing wallet/liability before partial max fallback.");
            // Fetches a fresh snapshot, because the exact retry may have changed balances and the
            // partial size must use the current quoteFree.
            AccountSnapshot latestSnapshot = safeAccountSnapshot();
            // Uses the decision's entry price as the reference price; a missing or non-positive
            // price yields zero and skips the partial attempt.
            BigDecimal partialQty = emergencyAffordableBaseQty(exactCoverQty, riskDecision.getEntryPrice(), latestSnapshot, rules);
            if (partialQty.compareTo(BigDecimal.ZERO) <= 0) {
                appendExecutionEvent(riskDecision, "DUST_OR_RESIDUAL_RECOVERY", "EMERGENCY_CLOSE", exactCoverQty, "SKIPPED",
                        "Emergency partial max skipped because quote balance cannot buy minimum cover quantity.");
                return null;
            }
            // A third failure is recorded just to enter the partial step, so one pass through this
            // path can add up to four failures for the contract.
            EmergencyCloseEngine.EmergencyDecision partial = emergencyCloseEngine.recordFailure(
                    contractId, "partial max close required", config.isEmergencyBorrowEnabled());
            appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_PARTIAL_MAX", partial, partialQty,
                    "Trying maximum affordable short cover after exact emergency retry failed.");
            OrderRequest partialRequest = emergencyRequest(originalRequest, partialQty, contractId);
            try {
                appendOrderAuditEvent(riskDecision, partialRequest, null, "EMERGENCY_CLOSE_PARTIAL_MAX",
                        "Emergency partial max cover BUY built from quoteFree and exchange rules");
                OrderResponse response = spotOrderService.createOrder(partialRequest);
                emergencyCloseEngine.recordSuccess(contractId);
                return attachRequestIdentity(response, partialRequest);
            } catch (Exception partialFailure) {
                appendOrderAuditEvent(riskDecision, partialRequest, null, "ORDER_REJECTED_BY_EXCHANGE", partialFailure.getMessage());
                EmergencyCloseEngine.EmergencyDecision next = emergencyCloseEngine.recordFailure(
                        contractId, partialFailure.getMessage(), config.isEmergencyBorrowEnabled());
                // The borrow path sizes the cover with exactCoverQty, not the smaller partial
                // quantity, and is tried only when the engine's latest decision is
                // BORROW_EMERGENCY.
                if (next.state() == EmergencyState.BORROW_EMERGENCY) {
                    appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_BORROW_QUOTE", next, exactCoverQty,
                            "Emergency borrow is enabled; borrowing quote for cover only, not as entry/reversal.");
                    OrderResponse borrowedClose = tryEmergencyQuoteBorrowAndClose(riskDecision, originalRequest, exactCoverQty, contractId, latestSnapshot, rules);
                    if (borrowedClose != null) {
                        return borrowedClose;
                    }
                }
                // Pausing and the critical state are only marked and logged here; the method still
                // returns null and the position and liability are left as they are.
                if (next.pauseNewEntries()) {
                    appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_PAUSE_NEW_ENTRIES", next, exactCoverQty,
                            "Emergency close failures reached circuit breaker level; new entries paused.");
                }
                if (next.state() == EmergencyState.CRITICAL_UNCLOSABLE_POSITION) {
                    appendEmergencyEvent(riskDecision, "CRITICAL_UNCLOSABLE_POSITION", next, exactCoverQty,
                            "Emergency close failed repeatedly; preserving position and liability state.");
                }
                return null;
            }
        }
    }

    /**
     * Borrows only the quote shortfall for the exact cover, then resends the cover. Worked
     * example: cover 2 at price 100 with 150 quote free needs 200, so the shortfall of 50 is
     * normalized down and borrowed. If free quote already covers the cost, the amount is zero and
     * nothing is borrowed.
     */
    private OrderResponse tryEmergencyQuoteBorrowAndClose(RiskDecision riskDecision,
                                                         OrderRequest originalRequest,
                                                         BigDecimal exactCoverQty,
                                                         String contractId,
                                                         AccountSnapshot accountSnapshot,
                                                         ExchangeInstrumentRules rules) {
        if (!config.isEmergencyBorrowEnabled()) {
            return null;
        }
        BigDecimal borrowAmount = emergencyQuoteBorrowAmount(exactCoverQty, riskDecision.getEntryPrice(), accountSnapshot, rules);
        if (borrowAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        // Uses USDT as the quote coin when the rules are missing or name no quote coin.
        String quoteCoin = rules == null || rules.getQuoteCoin() == null || rules.getQuoteCoin().isBlank()
                ? "USDT" : rules.getQuoteCoin();
        try {
            MarginLifecycleResult borrowResult = spotMarginBorrowManager == null
                    ? spotAccountService.borrow(quoteCoin, borrowAmount, riskDecision.getTraceId())
                    : spotMarginBorrowManager.borrow(quoteCoin, borrowAmount, riskDecision.getTraceId());
            appendExecutionEvent(riskDecision, "EMERGENCY_CLOSE_BORROW_QUOTE", "EMERGENCY_CLOSE",
                    borrowAmount, borrowResult == null ? "UNKNOWN" : borrowResult.getStatus(),
                    "Emergency quote borrow requested strictly for short cover; not an entry, scale-in, or reversal.");
            // An unconfirmed or null borrow result is still logged above, but no cover order is
            // sent.
            if (borrowResult == null || !borrowResult.isConfirmed()) {
                return null;
            }
            OrderRequest request = emergencyRequest(originalRequest, exactCoverQty, contractId);
            appendOrderAuditEvent(riskDecision, request, null, "EMERGENCY_CLOSE_AFTER_BORROW",
                    "Retrying emergency short cover after quote borrow confirmation");
            OrderResponse response = spotOrderService.createOrder(request);
            emergencyCloseEngine.recordSuccess(contractId);
            return attachRequestIdentity(response, request);
        } catch (Exception exception) {
            appendExecutionEvent(riskDecision, "EMERGENCY_CLOSE_BORROW_QUOTE", "EMERGENCY_CLOSE",
                    borrowAmount, "FAILED", exception.getMessage());
            return null;
        }
    }

    /**
     * Marks the position with the engine's decision before logging, so the position state and the
     * event carry the same contract id, failure count, state and action.
     */
    private void appendEmergencyEvent(RiskDecision riskDecision,
                                     String event,
                                     EmergencyCloseEngine.EmergencyDecision decision,
                                     BigDecimal attemptedQty,
                                     String note) {
        positionManager.markEmergencyState(decision.positionContractId(), decision.failureCount(), decision.state(), decision.action());
        appendExecutionEvent(riskDecision, event, "EMERGENCY_CLOSE", attemptedQty, decision.state().name(),
                note + " | positionContractId=" + decision.positionContractId()
                        + "; failureCount=" + decision.failureCount()
                        + "; action=" + decision.action());
    }

    /**
     * The client order id is "emg-", up to the first 12 characters of the contract id, "-" and 8
     * random UUID characters; contract id "UNKNOWN" gives "emg-UNKNOWN-" plus 8 characters.
     * marketUnit baseCoin makes the quantity a base-asset amount.
     */
    private OrderRequest emergencyRequest(OrderRequest original, BigDecimal quantity, String contractId) {
        return original.toBuilder()
                .quantity(quantity)
                .marketUnit("baseCoin")
                .clientOrderId("emg-" + contractId.substring(0, Math.min(12, contractId.length())) + "-"
                        + UUID.randomUUID().toString().substring(0, 8))
                .build();
    }

    /**
     * Worked example: borrowed 1.2 plus interest 0.003 gives account debt 1.203; exposure
     * liabilities of 1.1 lose to it, so 1.203 is normalized down. Remaining size or the requested
     * quantity is used only when both debt figures are zero or less.
     */
    private BigDecimal emergencyExactCoverQty(OrderRequest originalRequest,
                                              Position position,
                                              AccountSnapshot accountSnapshot,
                                              SpotPortfolioSnapshot beforePortfolio,
                                              ExchangeInstrumentRules rules) {
        BigDecimal accountDebt = value(accountSnapshot == null ? null : accountSnapshot.getBaseBorrowed())
                .add(value(accountSnapshot == null ? null : accountSnapshot.getBaseInterest()));
        BigDecimal exposureDebt = beforePortfolio == null || beforePortfolio.getExposure() == null
                ? BigDecimal.ZERO : value(beforePortfolio.getExposure().totalBaseLiabilities());
        BigDecimal remainingSize = value(position == null ? null : position.getSize());
        BigDecimal requested = value(originalRequest == null ? null : originalRequest.getQuantity());
        // Prefer outstanding liability, then remaining position size, then the originally requested quantity
        BigDecimal raw = accountDebt.max(exposureDebt);
        if (raw.compareTo(BigDecimal.ZERO) <= 0) {
            raw = remainingSize;
        }
        if (raw.compareTo(BigDecimal.ZERO) <= 0) {
            raw = requested;
        }
        return QuantityNormalizer.normalizeBaseDown(config.getSymbol(), raw, rules);
    }

    /**
     * Quantity is capped by what quoteFree can buy at the reference price, with exchange rules
     * applied by the policy; a non-positive price returns zero before the policy is called.
     */
    private BigDecimal emergencyAffordableBaseQty(BigDecimal exactCoverQty,
                                                 BigDecimal referencePrice,
                                                 AccountSnapshot accountSnapshot,
                                                 ExchangeInstrumentRules rules) {
        BigDecimal price = value(referencePrice);
        if (price.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        return EmergencyCloseQuantityPolicy.partialMaxCoverQty(config.getSymbol(), exactCoverQty, price, quoteFree, rules);
    }

    /**
     * The shortfall is floored at zero before normalization, so free quote above the required
     * notional never produces a negative borrow.
     */
    private BigDecimal emergencyQuoteBorrowAmount(BigDecimal exactCoverQty,
                                                  BigDecimal referencePrice,
                                                  AccountSnapshot accountSnapshot,
                                                  ExchangeInstrumentRules rules) {
        BigDecimal required = QuantityNormalizer.estimateNotional(exactCoverQty, referencePrice);
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        BigDecimal shortfall = required.subtract(quoteFree).max(BigDecimal.ZERO);
        return QuantityNormalizer.normalizeQuoteDown(config.getSymbol(), shortfall, rules);
    }

    /**
     * String.valueOf turns a null message into the text "null", so a null exception or message
     * never matches and is never treated as insufficient balance.
     */
    private boolean isInsufficientBalance(Exception exception) {
        String message = exception == null ? "" : String.valueOf(exception.getMessage()).toLowerCase();
        return message.contains("insufficient balance")
                || message.contains("remaining quota is insufficient");
    }

    private String contractId(Position position, RiskDecision riskDecision) {
        if (position != null && position.getPositionContractId() != null && !position.getPositionContractId().isBlank()) {
            return position.getPositionContractId();
        }
        return riskDecision == null || riskDecision.getTraceId() == null || riskDecision.getTraceId().isBlank()
                ? "UNKNOWN" : riskDecision.getTraceId();
    }

    /**
     * True only for a listed protection type that also sets a positive stop-loss or take-profit; a
     * HOLD with neither set does not count.
     */
    private boolean isProtectionAction(PositionAction action) {
        return action != null
                && PROTECTION_ACTIONS.contains(action.getAction())
                && (hasProtectiveStop(action) || hasProtectiveTakeProfit(action));
    }

    private boolean hasProtectiveStop(PositionAction action) {
        return action.getUpdatedStopLoss() != null
                && action.getUpdatedStopLoss().compareTo(BigDecimal.ZERO) > 0;
    }

    private boolean hasProtectiveTakeProfit(PositionAction action) {
        return action.getUpdatedTakeProfit() != null
                && action.getUpdatedTakeProfit().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Immutable result of margin planning; the with methods copy every field and replace only the
     * margin plan or the contract.
     */
    private record MarginExecutablePlan(boolean executable,
                                        ExecutionSizingPlan executionSizingPlan,
                                        SpotMarginExecutionPlan marginPlan,
                                        BorrowReadinessResult borrowReadiness,
                                        SpotBorrowCheckResult borrowCheck,
                                        MarginExecutionContract contract,
                                        String rejectionReason) {

        private MarginExecutablePlan withMarginPlan(SpotMarginExecutionPlan updatedPlan) {
            return new MarginExecutablePlan(executable, executionSizingPlan, updatedPlan, borrowReadiness, borrowCheck, contract, rejectionReason);
        }

        private MarginExecutablePlan withContract(MarginExecutionContract updatedContract) {
            return new MarginExecutablePlan(executable, executionSizingPlan, marginPlan, borrowReadiness, borrowCheck, updatedContract, rejectionReason);
        }
    }
}
