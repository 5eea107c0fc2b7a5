/*
 * Guards and records spot margin orders. preflightMarginExecution checks a margin execution
 * contract against borrow readiness and the exchange's trade caps. It either hands back the
 * caller's precheck unchanged or a rejected OrderPrecheckResult that rejectPrecheck builds and
 * logs. When an order comes back UNKNOWN, reconcileUnknownOrder queries it again a bounded number
 * of times and merges the known ids into the confirmed response. Helpers enrich a RiskDecision's
 * audit map by building a copy through toBuilder. Finished orders and audit events go to the
 * execution history store with the position manager's current position attached.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderRole;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.BorrowReadinessResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Spot execution layer built on Bybit spot account/order APIs.
 */
public class SpotExecutionEngine implements ExecutionEngine {

    /**
     * Supplies the traded symbol, used in decision keys, borrow-coin resolution and every history
     * record, and the retry count for reconciling UNKNOWN orders.
     */
    private final AgentConfig config;
    /**
     * Queried by reconcileUnknownOrder to fetch an order's current state by exchange order id or
     * client order id.
     */
    private final SpotOrderService spotOrderService;
    /**
     * Read only for its current position, which is attached to every history record written here.
     */
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    private final AgentLogger logger;

    /**
     * Outcome of order prechecks: rejectPrecheck always creates it with executable false and a
     * reason, while a passing preflight returns the caller's own instance as is.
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
     * Immutable bundle of everything that decides whether a margin order may go ahead; the with
     * methods return copies with one component swapped, since record fields cannot be reassigned.
     */
    private record MarginExecutablePlan(
            boolean executable,
            ExecutionSizingPlan executionSizingPlan,
            SpotMarginExecutionPlan marginPlan,
            BorrowReadinessResult borrowReadiness,
            SpotBorrowCheckResult borrowCheck,
            MarginExecutionContract contract,
            String rejectionReason
    ) {
        /**
         * Copies every other component unchanged, including executable and rejectionReason, so
         * swapping the plan does not re-evaluate whether the order is executable.
         */
        private MarginExecutablePlan withMarginPlan(SpotMarginExecutionPlan updatedPlan) {
            return new MarginExecutablePlan(executable, executionSizingPlan, updatedPlan, borrowReadiness, borrowCheck,
                    contract, rejectionReason);
        }

        private MarginExecutablePlan withContract(MarginExecutionContract updatedContract) {
            return new MarginExecutablePlan(executable, executionSizingPlan, marginPlan, borrowReadiness, borrowCheck,
                    updatedContract, rejectionReason);
        }
    }

    /**
     * Runs checks in a fixed order and stops at the first failure: null contract, contract
     * validation issues, entry readiness, zero base borrow on SELL entries, then base quantity and
     * quote amount against exchange caps. Non-entry contracts skip every borrow check and only
     * need a valid contract. On success it logs the full sizing context and returns precheck
     * unchanged, so the caller keeps its original request and quantity.
     */
    private OrderPrecheckResult preflightMarginExecution(
            RiskDecision riskDecision,
            OrderPrecheckResult precheck,
            ExecutionSizingPlan executionSizingPlan,
            ExchangeInstrumentRules rules,
            BorrowReadinessResult borrowReadiness,
            SpotBorrowCheckResult borrowCheck,
            MarginExecutionContract contract
    ) {
        // Checked before validate() so a null contract cannot throw; with no contract, the
        // rejection reports the sizing plan's normalized quantity instead.
        if (contract == null) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    executionSizingPlan.getNormalizedQty(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    "CONTRACT_INVALID: margin execution contract unavailable");
        }
        // validate() returns all issues found, joined with "; " so one rejection carries every
        // one; the order quantity may itself be null here, hence the zero fallback.
        List<String> contractIssues = contract.validate();
        if (!contractIssues.isEmpty()) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    contract.getOrderQty() == null ? BigDecimal.ZERO : contract.getOrderQty().amount(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    "CONTRACT_INVALID: " + String.join("; ", contractIssues));
        }

        // Readiness is required only for entries; a null readiness counts as not ready and gets
        // its own reason string.
        boolean entryContract = contract.getOrderRole() == OrderRole.ENTRY;
        if (entryContract && (borrowReadiness == null || !borrowReadiness.isReady())) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    contract.getOrderQty().amount(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    borrowReadiness == null ? "spot margin readiness unavailable" : borrowReadiness.getReason());
        }

        // A SELL entry maps to borrowing the base asset, so a reported maxTradeQty of zero or less
        // refuses the order outright. A null borrowCheck skips this check and the cap checks
        // below.
        if (entryContract && riskDecision.getSignalType() == SignalType.SELL && borrowCheck != null && value(borrowCheck.getMaxTradeQty()).compareTo(BigDecimal.ZERO) <= 0) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    executionSizingPlan.getNormalizedQty(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    "NO_BASE_BORROW_AVAILABLE: exchange reports zero maxTradeQty for base borrow");
        }

        // Caps apply only when the exchange reports a positive limit, and only in the contract's
        // own unit: base quantities against maxTradeQty, quote amounts against maxTradeAmount.
        // Example: base qty 0.5 with maxTradeQty 0.3 is rejected; a BUY entry with maxTradeQty 0
        // applies no cap at all.
        if (entryContract && borrowCheck != null) {
            BigDecimal maxTradeQty = value(borrowCheck.getMaxTradeQty());
            if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0 && contract.getOrderQty().isBase() && contract.getOrderQty().amount().compareTo(maxTradeQty) > 0) {
                return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                        contract.getOrderQty().amount(), executionSizingPlan.getFinalNotional(),
                        rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                        "spot borrow preflight qty exceeds exchange maxTradeQty; approvedQty=" + contract.getOrderQty().amount()
                                + " maxTradeQty=" + maxTradeQty);
            }
            BigDecimal maxTradeAmount = value(borrowCheck.getMaxTradeAmount());
            // For quote-sized orders the contract amount is the notional itself, so it is reported
            // as both the truncated quantity and the expected notional.
            if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0 && contract.getOrderQty().isQuote() && contract.getOrderQty().amount().compareTo(maxTradeAmount) > 0) {
                return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                        contract.getOrderQty().amount(), contract.getOrderQty().amount(),
                        rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                        "spot borrow preflight notional exceeds exchange maxTradeAmount; finalNotional=" + contract.getOrderQty().amount()
                                + " maxTradeAmount=" + maxTradeAmount);
            }
        }

        // LinkedHashMap keeps log fields in insertion order; borrowBeforeOrder is always logged as
        // false here.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("side", riskDecision.getSignalType());
        details.put("riskQty", value(riskDecision.getPositionSize()));
        details.put("orderQty", contract.getOrderQty().amount());
        details.put("orderQtyUnit", contract.getOrderQty().getUnit());
        details.put("orderQtyAsset", contract.getOrderQty().getAsset());
        details.put("borrowAmount", contract.getBorrowAmount() == null ? BigDecimal.ZERO : contract.getBorrowAmount().amount());
        details.put("borrowAmountUnit", contract.getBorrowAmount() == null ? null : contract.getBorrowAmount().getUnit());
        details.put("borrowAsset", contract.getBorrowAsset());
        details.put("finalNotional", value(executionSizingPlan.getFinalNotional()));
        details.put("minOrderAmt", value(executionSizingPlan.getMinRequiredNotional()));
        details.put("maxTradeQty", borrowCheck == null ? BigDecimal.ZERO : value(borrowCheck.getMaxTradeQty()));
        details.put("maxTradeAmount", borrowCheck == null ? BigDecimal.ZERO : value(borrowCheck.getMaxTradeAmount()));
        details.put("maxBorrowable", borrowReadiness == null ? BigDecimal.ZERO : value(borrowReadiness.getMaxBorrowable()));
        details.put("borrowCoin", borrowReadiness == null ? null : borrowReadiness.getCoin());
        details.put("marketUnit", executionSizingPlan.getMarketUnit());
        details.put("borrowBeforeOrder", false);
        logger.infoEvent("spot_executor", "order_preflight_passed", riskDecision.getTraceId(), details);
        return precheck;
    }

    /**
     * SELL maps to the symbol's base asset; every other side, NONE included, maps to the quote
     * asset. The symbol is resolved afresh on each call.
     */
    private String borrowCoin(SignalType side) {
        return side == SignalType.SELL
                ? SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                : SymbolResolver.resolve(config.getSymbol()).getQuoteAsset();
    }

    /**
     * Logs one execution_attempt event; every nested source may be null and then logs zero or null
     * instead of throwing. preflightPass is true only when the caller reports a pass and the
     * precheck exists and is executable.
     */
    private void logExecutionAttempt(
            RiskDecision riskDecision,
            ExecutionSizingPlan executionSizingPlan,
            OrderPrecheckResult precheck,
            SpotMarginExecutionPlan marginPlan,
            MarginExecutablePlan marginExecutablePlan,
            boolean preflightPassed
    ) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("traceId", riskDecision.getTraceId());
        details.put("riskQty", value(riskDecision.getPositionSize()));
        details.put("normalizedQty", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getNormalizedQty()));
        details.put("borrowAmount", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getBorrowAmount()));
        details.put("maxTradeQty", marginExecutablePlan == null || marginExecutablePlan.borrowCheck() == null
                ? BigDecimal.ZERO
                : value(marginExecutablePlan.borrowCheck().getMaxTradeQty()));
        details.put("maxTradeAmount", marginExecutablePlan == null || marginExecutablePlan.borrowCheck() == null
                ? BigDecimal.ZERO
                : value(marginExecutablePlan.borrowCheck().getMaxTradeAmount()));
        details.put("maxBorrowable", marginExecutablePlan == null || marginExecutablePlan.borrowReadiness() == null
                ? BigDecimal.ZERO
                : value(marginExecutablePlan.borrowReadiness().getMaxBorrowable()));
        details.put("finalNotional", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getFinalNotional()));
        details.put("minOrderAmt", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getMinRequiredNotional()));
        details.put("marketUnit", executionSizingPlan == null ? null : executionSizingPlan.getMarketUnit());
        details.put("executableOrderPlan", executionSizingPlan == null ? null : executionSizingPlan.getExecutableOrderPlan());
        details.put("preflightPass", preflightPassed && precheck != null && precheck.executable());
        details.put("borrowBeforeOrder", false);
        details.put("precheckReason", precheck == null ? null : precheck.rejectionReason());
        logger.infoEvent("spot_executor", "execution_attempt", riskDecision.getTraceId(), details);
    }

    /**
     * Logs the rejection and builds a non-executable result. Map.of rejects null keys and values,
     * so every value passed in raw (context, truncatedQty, expectedNotional, reason) must be
     * non-null; only side and qty fall back when request is null.
     */
    private OrderPrecheckResult rejectPrecheck(String traceId,
                                               String context,
                                               OrderRequest request,
                                               BigDecimal truncatedQty,
                                               BigDecimal expectedNotional,
                                               BigDecimal qtyStep,
                                               BigDecimal minQty,
                                               BigDecimal minNotional,
                                               String reason) {
        logger.warnEvent("spot_executor", "order_precheck_rejected", traceId, Map.of(
                "context", context,
                "side", request == null ? SignalType.NONE : request.getSide(),
                "qty", value(request == null ? null : request.getQuantity()),
                "truncatedQty", truncatedQty,
                "qtyStep", value(qtyStep),
                "minQty", value(minQty),
                "expectedNotional", expectedNotional,
                "minNotional", value(minNotional),
                "reason", reason
        ));
        return new OrderPrecheckResult(false, request, truncatedQty, expectedNotional, reason);
    }

    /**
     * Key is symbol-side-trace-price-size, for example SYM-BUY-abc-65000.1235-0.01000000 for entry
     * 65000.12345 and size 0.01. Fixed scales (4 for price, 8 for size, HALF_UP) give equal keys
     * for equal values whatever their BigDecimal scale. A null trace id becomes the literal
     * "trace".
     */
    private String buildDecisionKey(RiskDecision riskDecision) {
        return "%s-%s-%s-%s-%s".formatted(
                config.getSymbol(),
                riskDecision.getSignalType(),
                riskDecision.getTraceId() == null ? "trace" : riskDecision.getTraceId(),
                value(riskDecision.getEntryPrice()).setScale(4, RoundingMode.HALF_UP).toPlainString(),
                value(riskDecision.getPositionSize()).setScale(8, RoundingMode.HALF_UP).toPlainString()
        );
    }

    /**
     * Only UNKNOWN responses are reconciled; any other status, or null, passes straight through.
     * Queries run back to back with no delay, and the first non-UNKNOWN result wins. If every
     * attempt fails or stays UNKNOWN, the original UNKNOWN response is returned, so the caller
     * must treat the order as unconfirmed.
     */
    private OrderResponse reconcileUnknownOrder(RiskDecision riskDecision, OrderRequest request, OrderResponse response) {
        if (response == null || response.getStatus() != OrderStatus.UNKNOWN) {
            return response;
        }
        String orderId = response.getOrderId();
        // Prefers the response's client id and falls back to the request's only when the response
        // has none.
        String clientOrderId = response.getClientOrderId() == null && request != null ? request.getClientOrderId() : response.getClientOrderId();
        // Guarantees at least one query even when the configured retry count is zero or negative;
        // 0 gives 1 attempt, 3 gives 3.
        int attempts = Math.max(1, config.getExecutionRetryCount());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                Optional<OrderResponse> reconciled = spotOrderService.getOrder(orderId, clientOrderId);
                if (reconciled.isPresent() && reconciled.get().getStatus() != OrderStatus.UNKNOWN) {
                    logger.infoEvent("spot_executor", "unknown_order_reconciled", riskDecision.getTraceId(), Map.of(
                            "attempt", attempt,
                            "orderId", orderId == null ? "" : orderId,
                            "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                            "status", reconciled.get().getStatus()
                    ));
                    // Fills any id the query result lacks from what was already known, so the
                    // returned response keeps its identity.
                    return mergeOrderIdentity(response, reconciled.get(), clientOrderId);
                }
            } catch (IOException exception) {
                // A query IOException is logged and the loop moves on to the next attempt instead
                // of aborting reconciliation.
                logger.warnEvent("spot_executor", "unknown_order_query_failed", riskDecision.getTraceId(), Map.of(
                        "attempt", attempt,
                        "orderId", orderId == null ? "" : orderId,
                        "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                        "reason", exception.getMessage()
                ));
            }
        }
        // Reached only after all attempts are used up; logged as pending confirmation, not as a
        // failure.
        logger.warnEvent("spot_executor", "unknown_order_pending_confirmation", riskDecision.getTraceId(), Map.of(
                "orderId", orderId == null ? "" : orderId,
                "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                "attempts", attempts
        ));
        return response;
    }

    /**
     * Adds the request's client order id only when the response has none, so an exchange-supplied
     * id is never overwritten; blank ids count as absent on both sides.
     */
    private OrderResponse attachRequestIdentity(OrderResponse response, OrderRequest request) {
        if (response == null || request == null || request.getClientOrderId() == null || request.getClientOrderId().isBlank()) {
            return response;
        }
        if (response.getClientOrderId() != null && !response.getClientOrderId().isBlank()) {
            return response;
        }
        return response.toBuilder().clientOrderId(request.getClientOrderId()).build();
    }

    /**
     * Copies the existing audit into a new map and adds detectedAction in upper case, but
     * putIfAbsent keeps any earlier value. A null decision or blank action returns the input
     * untouched.
     */
    private RiskDecision riskDecisionWithActionAudit(RiskDecision riskDecision, String actionType) {
        if (riskDecision == null || actionType == null || actionType.isBlank()) {
            return riskDecision;
        }
        Map<String, Object> audit = new LinkedHashMap<>();
        if (riskDecision.getRiskAudit() != null) {
            audit.putAll(riskDecision.getRiskAudit());
        }
        audit.putIfAbsent("detectedAction", actionType.toUpperCase());
        return riskDecision.toBuilder().riskAudit(audit).build();
    }

    /**
     * Adds margin liability fields to a copy of the audit, overwriting existing keys of the same
     * name; returns the input untouched if any argument is null.
     */
    private RiskDecision riskDecisionWithMarginContract(
            RiskDecision riskDecision,
            SpotMarginExecutionPlan marginPlan,
            MarginOperationRecord operation
    ) {
        if (riskDecision == null || marginPlan == null || operation == null) {
            return riskDecision;
        }
        Map<String, Object> audit = new LinkedHashMap<>();
        if (riskDecision.getRiskAudit() != null) {
            audit.putAll(riskDecision.getRiskAudit());
        }
        // The plan's borrow coin wins; the operation's liability asset is used only when it is
        // null or blank.
        String borrowedAsset = marginPlan.getBorrowCoin();
        if (borrowedAsset == null || borrowedAsset.isBlank()) {
            borrowedAsset = operation.getLiabilityAsset();
        }
        audit.put("borrowedAsset", borrowedAsset);
        audit.put("liabilityId", operation.getOperationId());
        audit.put("liabilityAmount", operation.getBorrowAmount());
        // Every margin-backed decision is tagged with the hard stop-loss close policy, whatever
        // the plan says.
        audit.put("closePlan", PositionClosePolicy.HARD_STOP_LOSS.name());
        return riskDecision.toBuilder().riskAudit(audit).build();
    }

    /**
     * Reconciled data wins; only a missing order id or client id is filled from the original
     * response or the fallback id.
     */
    private OrderResponse mergeOrderIdentity(OrderResponse original, OrderResponse reconciled, String fallbackClientOrderId) {
        return reconciled.toBuilder()
                .orderId(reconciled.getOrderId() == null ? original.getOrderId() : reconciled.getOrderId())
                .clientOrderId(reconciled.getClientOrderId() == null ? fallbackClientOrderId : reconciled.getClientOrderId())
                .build();
    }

    /**
     * Only CANCELED and REJECTED count as failed; null or UNKNOWN responses are not treated as
     * failures here.
     */
    private boolean isFailedOrder(OrderResponse response) {
        return response != null && (response.getStatus() == OrderStatus.CANCELED || response.getStatus() == OrderStatus.REJECTED);
    }

    /**
     * Writes a LOCAL record of a finished order, using the fill's average price when present and
     * the decision's entry price otherwise. The note appends before and after borrow balances and
     * the operation id, with zero or NONE when a snapshot or the operation is missing. The
     * decision's signal type must be non-null because name() is called on it directly.
     */
    private void appendSpotOrderRecord(
            RiskDecision riskDecision,
            ExecutionResult result,
            OrderResponse response,
            BigDecimal quantity,
            SpotPortfolioSnapshot beforePortfolio,
            AccountSnapshot afterAccountSnapshot,
            MarginOperationRecord operation,
            String event
    ) {
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(event)
                .source("LOCAL")
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType().name())
                .price(response != null && response.getAveragePrice() != null ? response.getAveragePrice() : riskDecision.getEntryPrice())
                .qty(quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .note(result.getMessage()
                        + " beforeNetBase=" + (beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().netBase())
                        + " beforeBaseBorrowed=" + (beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getBaseBorrowed())
                        + " beforeQuoteBorrowed=" + (beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getQuoteBorrowed())
                        + " afterBaseBorrowed=" + value(afterAccountSnapshot == null ? null : afterAccountSnapshot.getBaseBorrowed())
                        + " afterQuoteBorrowed=" + value(afterAccountSnapshot == null ? null : afterAccountSnapshot.getQuoteBorrowed())
                        + " operationId=" + (operation == null ? "NONE" : operation.getOperationId()))
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /**
     * Writes an EXECUTOR audit record stamped with the current wall-clock time, and nothing at all
     * without a decision or request. Status reads REQUESTED until a response carrying a status
     * exists, and side falls back to NONE.
     */
    private void appendOrderAuditEvent(RiskDecision riskDecision, OrderRequest request, OrderResponse response, String event, String note) {
        if (riskDecision == null || request == null) {
            return;
        }
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(riskDecision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(riskDecision.getEntryPrice())
                .qty(request.getQuantity())
                .status(response != null && response.getStatus() != null ? response.getStatus().name() : "REQUESTED")
                .exchangeOrderId(response == null ? null : response.getOrderId())
                .note(note + " | payload=" + sanitizedBybitPayload(request))
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }
}
