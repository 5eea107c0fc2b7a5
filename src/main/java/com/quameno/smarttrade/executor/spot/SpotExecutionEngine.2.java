/*
 * Turns an approved risk decision into one live spot market order, with optional margin borrowing,
 * and records every stage of the attempt. The execute path runs in a fixed order. It checks
 * approval and simulation, reads the portfolio and classifies the action, then sizes against a
 * budgeted account snapshot. With margin active it builds and validates a margin contract. It then
 * normalizes and prechecks the order, borrows, submits, reconciles and repays, and finally updates
 * positions and writes audit records. The two nested records carry precheck and margin-plan state
 * between those steps. The injected collaborators in final fields are the only shared state.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.SimulatedExecutionEngine;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangeRuleService;
import com.quameno.smarttrade.executor.exchange.ExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.executor.exchange.NormalizedExecutionRequest;
import com.quameno.smarttrade.executor.exchange.PositionSizer;
import com.quameno.smarttrade.executor.exchange.PositionSizingResult;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginAccountDiagnostic;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.safety.EmergencyCloseEngine;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionOrchestrator;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.BorrowReadinessResult;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each rejection returns early through reject with the quantity known at that stage. Before sizing
 * that is the requested size, after sizing the normalized plan quantity, and once the order is
 * checked the precheck quantity.
 */
public class SpotExecutionEngine implements ExecutionEngine {
    private final AgentConfig config;
    private final TradingContext tradingContext;
    private final SpotOrderService spotOrderService;
    private final SimulatedExecutionEngine simulatedExecutionEngine;
    private final PositionManager positionManager;
    private final AgentLogger logger;
    private final ExchangeRuleService exchangeRuleService;
    private final ExecutionNormalizer executionNormalizer;
    private final PositionSizer positionSizer;
    /**
     * Moves a margin operation record through the submitted, order-state, pending-confirmation and
     * recoverable-failure marks. Each mark returns a record that replaces the local operation
     * variable, so later steps see the latest state.
     */
    private final MarginExecutionSaga marginExecutionSaga;
    /**
     * Starts and refreshes margin operation records, records liabilities with a truth level and a
     * source label, and maps a margin plan plus the prior portfolio to its liability asset.
     */
    private final SpotBorrowManager borrowManager;
    /**
     * Receives the lifecycle trail of a margin command: borrow confirmed, order filled, repay
     * requested and confirmed, position opened, protection placed and liability-only recovery. Its
     * shouldRepayAfterOrder also decides whether the repay step runs at all.
     */
    private final MarginExecutionOrchestrator marginExecutionOrchestrator;
    /**
     * Consulted twice. It is asked before sizing whether new entries are paused, and it backs the
     * fallback tried when order submission throws.
     */
    private final EmergencyCloseEngine emergencyCloseEngine;

    /**
     * Outcome of checking one order request. The quantity and expectedNotional stay filled in when
     * executable is false, because every rejection path passes the quantity on to reject.
     */
    private record OrderPrecheckResult(
            boolean executable,
            OrderRequest request,
            BigDecimal quantity,
            BigDecimal expectedNotional,
            String rejectionReason) {
    }

    /**
     * Bundles the margin sizing, borrow readiness, borrow check and contract for one decision. It
     * is immutable, so updates go through the with-methods, which copy every other component
     * unchanged.
     */
    private record MarginExecutablePlan(
            boolean executable,
            ExecutionSizingPlan executionSizingPlan,
            SpotMarginExecutionPlan marginPlan,
            BorrowReadinessResult borrowReadiness,
            SpotBorrowCheckResult borrowCheck,
            MarginExecutionContract contract,
            String rejectionReason) {
        /**
         * Returns a copy with only the margin plan replaced. It is used after a contract has
         * rewritten the plan's borrow coin, borrow amount and order quantity.
         */
        private MarginExecutablePlan withMarginPlan(SpotMarginExecutionPlan updatedPlan) {
            return new MarginExecutablePlan(
                    executable,
                    executionSizingPlan,
                    updatedPlan,
                    borrowReadiness,
                    borrowCheck,
                    contract,
                    rejectionReason
            );
        }

        /**
         * Returns a copy with only the contract replaced. The caller chains it after
         * withMarginPlan so the plan and its contract stay in step.
         */
        private MarginExecutablePlan withContract(MarginExecutionContract updatedContract) {
            return new MarginExecutablePlan(
                    executable,
                    executionSizingPlan,
                    marginPlan,
                    borrowReadiness,
                    borrowCheck,
                    updatedContract,
                    rejectionReason
            );
        }
    }

    /**
     * Every exit returns an ExecutionResult rather than throwing. IllegalArgumentException and
     * IllegalStateException become a "rejected" failure, and any other exception becomes an
     * "execution failed" failure. Both catch paths record a terminal execution with the decision's
     * original position size and no order response.
     */
    @Override
    public ExecutionResult execute(RiskDecision riskDecision) {
        // An unapproved decision is recorded as skipped with its own size and no response, before
        // any account, portfolio or exchange read.
        if (!riskDecision.isApproved()) {
            ExecutionResult result = ExecutionResult.skipped(
                    riskDecision.getTraceId(),
                    "Execution blocked: " + riskDecision.getReason()
            );
            recordTerminalExecution(
                    riskDecision,
                    result,
                    null,
                    riskDecision.getPositionSize(),
                    "spot executor preflight denied request"
            );
            return result;
        }

        // Simulation mode hands the whole decision to the simulated engine, so none of the live
        // steps, audit events or position updates below run.
        if (isSimulation()) {
            return simulatedExecutionEngine.execute(riskDecision);
        }

        try {
            // Read once so the margin branches below agree. Operation start at the later margin
            // check queries the mode again instead of using this value.
            boolean marginActive = isMarginActive();
            // The portfolio is valued at the decision's entry price. When none is present,
            // beforePortfolio is null and every before-exposure field logged later falls back to
            // zero.
            SpotPortfolioSnapshot beforePortfolio = (SpotPortfolioSnapshot) currentSpotPortfolio(riskDecision.getEntryPrice()).orElse(null);
            // The action type depends on existing exposure as well as the signal, so a BUY against
            // a short reads differently from a BUY on a flat book. It drives the margin command,
            // the reduce-or-close test and the position update route.
            String actionType = classifyActionType(beforePortfolio, riskDecision.getSignalType(), riskDecision.getPositionSize());
            MarginExecutionOrchestrator.MarginCommand marginCommand = marginActive
                    ? marginExecutionOrchestrator.commandFor(riskDecision.getSignalType(), actionType)
                    : null;
            // Reduce and close actions bypass the emergency pause and the pre-trade margin
            // diagnostic, since they shrink exposure rather than add to it.
            boolean reduceOrClose = isReduceOrCloseAction(actionType, riskDecision);
            if (!reduceOrClose && emergencyCloseEngine.shouldPauseNewEntries()) {
                appendExecutionEvent(
                        riskDecision,
                        "EMERGENCY_CLOSE_PAUSE_NEW_ENTRIES",
                        "EMERGENCY_CLOSE",
                        riskDecision.getPositionSize(),
                        "REJECTED",
                        "New entries are paused because an emergency close circuit is active; close/sync/repay/recovery remain allowed."
                );
                return reject(riskDecision, "Emergency close circuit is active; new entries paused until position risk is reduced", null, riskDecision.getPositionSize(), "emergency close circuit paused new entry");
            }
            // Sizing sees the budgeted snapshot widened with margin buying power when margin is
            // active. The contract, risk validation and repay steps keep the unwidened budgeted
            // snapshot.
            AccountSnapshot accountSnapshot = applyCapitalBudget(getAccountSnapshot());
            AccountSnapshot sizingSnapshot = marginActive
                    ? withMarginBuyingPower(accountSnapshot, riskDecision)
                    : accountSnapshot;
            ExchangeInstrumentRules rules = exchangeRuleService.requireRules();
            // One policy built from the execution mode, the two reserve percentages and the
            // auto-adjust flags serves both sizing and normalization, so both apply the same
            // limits.
            ExecutionPolicy policy = ExecutionPolicy.fromMode(
                    tradingContext.executionMode(),
                    BigDecimal.valueOf(config.getMinBalanceReservePct()),
                    BigDecimal.valueOf(config.getAggressiveMinBalanceReservePct()),
                    marginActive,
                    config.isAutoAdjustQuantity(),
                    config.isAutoAdjustPrice(),
                    config.isAllowMinQtyBumpInAggressiveMode()
            );
            // The sizing result also supplies the executable units that later go into the executed
            // decision copy.
            PositionSizingResult sizing = positionSizer.size(sizingSnapshot, riskDecision, riskDecision.getAiDecision(), rules, policy);
            if (!sizing.isExecutable()) {
                return reject(riskDecision, sizing.getRejectionReason(), null, sizing.getRequestedQuantity(), "position sizing rejected request");
            }
            // The plain sizing plan carries the normalized quantity and the executable order plan.
            // With margin active it is only the starting point for the margin executable plan,
            // which may replace it.
            ExecutionSizingPlan executionSizingPlan = activeSizingPlan(riskDecision, sizing, rules);
            MarginExecutablePlan marginExecutablePlan = marginActive
                    ? buildMarginExecutablePlan(riskDecision, accountSnapshot, beforePortfolio, executionSizingPlan, rules)
                    : null;
            // A null plan and a non-executable plan are both rejected. The null case gets a fixed
            // reason, and both report the plain plan's normalized quantity.
            if (marginActive && (marginExecutablePlan == null || !marginExecutablePlan.executable())) {
                String reason = marginExecutablePlan == null ? "spot margin executable plan unavailable" : marginExecutablePlan.rejectionReason();
                return reject(riskDecision, reason, null, executionSizingPlan.getNormalizedQty(), "spot margin executable sizing rejected request");
            }
            ExecutionSizingPlan activeExecutionPlan = marginActive
                    ? marginExecutablePlan.executionSizingPlan()
                    : executionSizingPlan;
            SpotMarginExecutionPlan marginPlan = marginActive
                    ? marginExecutablePlan.marginPlan()
                    : null;
            MarginExecutionContract contract = marginActive
                    ? buildMarginContract(riskDecision, actionType, activeExecutionPlan, marginPlan, accountSnapshot)
                    : null;
            // The contract overrides the margin plan field by field. The borrow coin changes only
            // when a borrow is required, and the borrow amount and order quantity only when the
            // contract sets them. For example, a contract with borrowRequired false and orderQty
            // 0.01 keeps the plan's borrow coin and amount but sets orderQty to 0.01.
            if (marginActive && marginPlan != null && contract != null) {
                marginPlan = marginPlan.toBuilder()
                        .borrowCoin(contract.isBorrowRequired() ? contract.getBorrowAsset() : marginPlan.getBorrowCoin())
                        .borrowAmount(contract.getBorrowAmount() == null ? marginPlan.getBorrowAmount() : contract.getBorrowAmount().amount())
                        .orderQty(contract.getOrderQty() == null ? marginPlan.getOrderQty() : contract.getOrderQty().amount())
                        .executionContract(contract)
                        .build();
                marginExecutablePlan = marginExecutablePlan.withMarginPlan(marginPlan).withContract(contract);
                appendContractEvent(riskDecision, contract, "CONTRACT_CREATED", "CREATED", "Margin execution contract created from diagnostic/execution plan");
            }
            // Builds an immediate-or-cancel market order. With margin, the market unit and
            // quantity come from the contract, the filter is "Order" and borrow is enabled.
            // Without margin, it is a baseCoin order for the plan's normalized quantity. The
            // client order id is the decision key, which ties the exchange order to this decision.
            OrderRequest request = OrderRequest.builder()
                    .marketUnit(marginActive ? contract.getMarketUnit() : "baseCoin")
                    .traceId(riskDecision.getTraceId())
                    .symbol(config.getSymbol())
                    .side(riskDecision.getSignalType())
                    .quantity(marginActive ? contract.getOrderQty().amount() : activeExecutionPlan.getNormalizedQty())
                    .orderType("Market")
                    .orderFilter(marginActive ? "Order" : null)
                    .timeInForce("IOC")
                    .clientOrderId(buildDecisionKey(riskDecision))
                    .marginBorrowEnabled(marginActive)
                    .executableOrderPlan(activeExecutionPlan.getExecutableOrderPlan())
                    .build();
            // Normalization can reject before any check runs, for example when the quantity cannot
            // be fitted to the instrument rules under the policy. The reject then reports the
            // pre-normalization quantity.
            NormalizedExecutionRequest normalized = executionNormalizer.normalize(request, rules, riskDecision.getEntryPrice(), policy);
            if (!normalized.isExecutable()) {
                return reject(riskDecision, normalized.getRejectionReason(), null, normalized.getOriginalQuantity(), "execution normalization rejected request");
            }
            // The plain precheck runs on every live path, but its verdict is applied only after
            // the diagnostic and margin preflight. A failing plain precheck therefore does not
            // stop the margin diagnostic from running.
            OrderPrecheckResult precheck = precheckOrder(normalized.getRequest(), rules, riskDecision.getEntryPrice(), riskDecision.getTraceId(), "entry", activeExecutionPlan);
            MarginAccountDiagnostic diagnostic = null;
            // Only new margin entries run the pre-trade diagnostic. If it returns its own
            // contract, that contract replaces the current one and the margin plan is rebuilt from
            // it with the same field-by-field rules as above.
            if (marginActive && !reduceOrClose) {
                diagnostic = runPreTradeDiagnostic(riskDecision, accountSnapshot, marginPlan, marginExecutablePlan, contract);
                contract = diagnostic.getExecutionContract() == null ? contract : diagnostic.getExecutionContract();
                // A null margin plan stays null here. The contract is still attached to the
                // executable plan by the chained with-calls below.
                marginPlan = marginPlan == null ? null : marginPlan.toBuilder()
                        .borrowCoin(contract.isBorrowRequired() ? contract.getBorrowAsset() : marginPlan.getBorrowCoin())
                        .borrowAmount(contract.getBorrowAmount() == null ? marginPlan.getBorrowAmount() : contract.getBorrowAmount().amount())
                        .orderQty(contract.getOrderQty() == null ? marginPlan.getOrderQty() : contract.getOrderQty().amount())
                        .executionContract(contract)
                        .build();
                marginExecutablePlan = marginExecutablePlan.withMarginPlan(marginPlan).withContract(contract);
                // BUY is checked against buy operability. Every other signal type, including
                // anything that is not SELL, is checked against sell operability.
                boolean operable = riskDecision.getSignalType() == SignalType.BUY
                        ? diagnostic.operableForBuy()
                        : diagnostic.operableForSell();
                appendPreTradeDiagnosticEvents(riskDecision, diagnostic, operable);
                appendMarginDiagnosticReport(riskDecision, diagnostic, null, null, null, operable ? "OPERABLE" : "BLOCKED_PRE_TRADE");
                if (!operable) {
                    // An INCONCLUSIVE blocking reason gets an extra event first. The rejection
                    // reason then joins all blocking reasons with semicolons after a
                    // MARGIN_BUY_BLOCKED or MARGIN_SELL_BLOCKED prefix.
                    if (diagnostic.getBlockingReasons().stream().anyMatch(blockingReason -> blockingReason.contains("INCONCLUSIVE"))) {
                        appendExecutionEvent(riskDecision, "BORROWABILITY_INCONCLUSIVE_BLOCKED", "EXECUTOR", precheck.quantity(), "REJECTED", "Bybit returned partial/missing max borrowable amount; real margin trade blocked.");
                    }
                    return reject(
                            riskDecision,
                            (riskDecision.getSignalType() == SignalType.BUY
                                    ? "MARGIN_BUY_BLOCKED: " : "MARGIN_SELL_BLOCKED: ")
                                    + String.join("; ", diagnostic.getBlockingReasons()),
                            null,
                            precheck.quantity(),
                            "pre-trade margin diagnostic blocked request"
                    );
                }
            }
            // With margin active, the margin preflight result replaces the plain precheck and
            // alone decides. Without margin, the plain precheck decides.
            if (marginActive) {
                precheck = preflightMarginExecution(riskDecision, precheck, activeExecutionPlan, rules, marginExecutablePlan.borrowReadiness(), marginExecutablePlan.borrowCheck(), contract);
                if (!precheck.executable()) {
                    appendContractEvent(riskDecision, contract, "CONTRACT_INVALID", "REJECTED", precheck.rejectionReason());
                    return reject(riskDecision, precheck.rejectionReason(), null, precheck.quantity(), "spot margin preflight rejected request");
                }
                appendContractEvent(riskDecision, contract, "CONTRACT_VALIDATED", "VALIDATED", "Margin execution contract passed preflight validation");
            } else if (!precheck.executable()) {
                return reject(riskDecision, precheck.rejectionReason(), null, precheck.quantity(), "order precheck rejected request");
            }

            if (marginActive) {
                borrowManager.logBorrowingDiagnostics(riskDecision.getTraceId(), "pre_execution_validation");
            }
            if (marginActive) appendContractEvent(riskDecision, contract, "CONTRACT_EXECUTION_STARTED", "STARTED", "Executor is translating validated contract to Bybit requests");
            logExecutionAttempt(riskDecision, activeExecutionPlan, precheck, marginPlan, marginExecutablePlan, true);
            appendOrderAuditEvent(riskDecision, precheck.request(), null, "ORDER_REQUEST_BUILT", "Bybit order payload built locally");
            if (marginActive && reduceOrClose && riskDecision.getSignalType() == SignalType.BUY) {
                appendExecutionEvent(riskDecision, "COVER_BUY_BUILT", "EXECUTOR", precheck.request().getQuantity(), "REQUEST_BUILT", "Short cover BUY built with baseCoin quantity rounded up to cover BTC liability");
            }
            // The risk validation returns nothing, so a failure can only surface as an exception.
            // The outer catch turns it into a failed result before any operation record, borrow or
            // order exists.
            validateSpotRisk(
                    precheck.request(),
                    precheck.expectedNotional(),
                    accountSnapshot,
                    riskDecision.getSignalType(),
                    riskDecision.getEntryPrice(),
                    riskDecision.getAdjustedStopLoss(),
                    marginPlan,
                    marginExecutablePlan == null ? null : marginExecutablePlan.borrowCheck()
            );
            // The operation record started here carries the borrow, order and liability state from
            // now on. It is started from a copy of the decision with the action type attached.
            MarginOperationRecord operation = isMarginActive()
                    ? borrowManager.startOperation(riskDecisionWithActionAudit(riskDecision, actionType), beforePortfolio, precheck.quantity(), precheck.expectedNotional(), marginPlan)
                    : null;
            // Only new entries rewrite the decision to carry the margin plan and operation. Every
            // later event and record for an entry uses that rewritten decision.
            if (marginActive && operation != null && !reduceOrClose) {
                riskDecision = riskDecisionWithMarginContract(riskDecision, marginPlan, operation);
            }
            if (marginActive && contract != null && contract.isBorrowRequired()) {
                appendContractEvent(riskDecision, contract, "BORROW_REQUEST_BUILT", "REQUEST_BUILT", "Borrow request built from margin execution contract");
            }
            // The borrow happens before the order so the borrowed coin is in the wallet when the
            // order executes. The null checks that follow allow for no borrow result at all.
            MarginLifecycleResult borrowResult = maybeBorrowBeforeOrder(riskDecision, marginPlan, beforePortfolio, operation);
            if (operation != null) operation = borrowManager.refreshOperation(operation);
            // A failed borrow marks the operation as a recoverable failure with UNKNOWN truth,
            // since the exchange's liability state is not confirmed, and the order is never sent.
            if (borrowResult != null && borrowResult.isFailed()) {
                if (operation != null) {
                    marginExecutionSaga.markRecoverableFailure(operation, "Borrow failed: " + borrowResult.getReason(), TruthLevel.UNKNOWN);
                }
                return reject(riskDecision, "Spot margin borrow failed: " + borrowResult.getReason(), null, precheck.quantity(), "spot margin borrow failed");
            }
            AccountSnapshot walletAfterBorrow = null;
            // Only a confirmed borrow for a new margin entry waits for the borrowed coin to become
            // usable. A null snapshot means it never did. In that case the borrow is compensated,
            // the liability is recorded with UNKNOWN truth, and a failure is returned without
            // sending the order.
            if (marginActive && !reduceOrClose && marginPlan != null && marginPlan.requiresBorrow()
                    && borrowResult != null && borrowResult.isConfirmed()) {
                walletAfterBorrow = waitForBorrowedAssetUsable(riskDecision, marginPlan, precheck.request());
                if (walletAfterBorrow == null) {
                    appendExecutionEvent(riskDecision, "BORROW_CONFIRMED_BUT_NOT_USABLE", "EXECUTOR", precheck.quantity(), "DEGRADED_RECOVERY", "Borrow was confirmed but wallet sync did not expose usable " + marginPlan.getBorrowCoin());
                    operation = compensateBorrowAfterSubmitFailure(riskDecision, marginPlan, borrowResult, operation, "borrow confirmed but not usable after wallet sync");
                    if (operation != null) borrowManager.recordLiability(operation, safeAccountSnapshot(), "ENGINE", TruthLevel.UNKNOWN);
                    appendMarginDiagnosticReport(riskDecision, diagnostic, null, null, walletAfterBorrow, "BORROWED_BUT_NOT_USABLE");
                    ExecutionResult blocked = ExecutionResult.failure(riskDecision.getTraceId(), "Spot margin borrow confirmed but " + marginPlan.getBorrowCoin() + " was not usable after wallet sync");
                    recordTerminalExecution(riskDecision, blocked, null, precheck.quantity(), "borrow confirmed but not usable");
                    return blocked;
                }
            }
            if (marginActive) marginExecutionOrchestrator.recordBorrowConfirmed(riskDecision.getTraceId(), marginCommand, borrowResult, riskDecision.getEntryPrice());

            // LinkedHashMap keeps insertion order, so the logged fields appear in the order they
            // are put.
            Map<String, Object> executionData = new LinkedHashMap<>();
            executionData.put("mode", tradingMode());
            executionData.put("actionType", actionType);
            executionData.put("side", riskDecision.getSignalType());
            executionData.put("quantity", precheck.quantity());
            executionData.put("beforeNetBase", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().netBase());
            executionData.put("beforeAvgEntry", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getAvgEntryPrice());
            executionData.put("beforeAvgShortEntry", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getAvgShortEntryPrice());
            executionData.put("beforeBaseBorrowed", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getBaseBorrowed());
            executionData.put("beforeQuoteBorrowed", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getQuoteBorrowed());
            executionData.put("borrowCoin", marginPlan == null ? null : marginPlan.getBorrowCoin());
            executionData.put("borrowAmount", marginPlan == null ? BigDecimal.ZERO : marginPlan.getBorrowAmount());
            executionData.put("repaymentIntent", marginPlan == null ? null : marginPlan.getRepaymentIntent());
            executionData.put("operationId", operation == null ? null : operation.getOperationId());
            logger.infoEvent("spot_executor", "execution_request", riskDecision.getTraceId(), executionData);

            OrderResponse response;
            // Set when the response came from the emergency close fallback. That response skips
            // attaching the request identity but otherwise goes through reconciliation like a
            // normal one.
            boolean emergencySubmitted = false;
            try {
                appendOrderAuditEvent(riskDecision, precheck.request(), null, "ORDER_SEND_ATTEMPTED", "HTTP order create attempt started");
                response = spotOrderService.createOrder(precheck.request());
            } catch (Exception exception) {
                appendOrderAuditEvent(riskDecision, precheck.request(), null, "ORDER_REJECTED_BY_EXCHANGE", exception.getMessage());
                OrderResponse emergencyResponse = tryEmergencyCloseFallback(
                        riskDecision,
                        precheck.request(),
                        rules,
                        accountSnapshot,
                        beforePortfolio,
                        marginActive,
                        reduceOrClose,
                        exception
                );
                if (emergencyResponse == null) {
                    compensateBorrowAfterSubmitFailure(riskDecision, marginPlan, borrowResult, operation, exception.getMessage());
                    throw exception;
                }
                response = emergencyResponse;
                emergencySubmitted = true;
            }
            if (!emergencySubmitted) {
                response = attachRequestIdentity(response, precheck.request());
            }
            appendOrderAuditEvent(riskDecision, precheck.request(), response, "ORDER_ACCEPTED_BY_EXCHANGE", "Bybit create-order ack received; awaiting terminal execution status");
            // The operation is marked once with the raw acknowledgement and again with the
            // reconciled state, so both stages appear in its history.
            if (operation != null) operation = marginExecutionSaga.markOrderSubmitted(operation, response);
            response = reconcileUnknownOrder(riskDecision, precheck.request(), response);
            if (operation != null) operation = marginExecutionSaga.markOrderState(operation, response);

            if (marginActive) {
                // The recorded price is the average fill price when it is above zero, otherwise
                // the decision's entry price. An average of 0 therefore records the entry price.
                marginExecutionOrchestrator.recordOrderFilled(riskDecision.getTraceId(), marginCommand, response,
                        value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0 ? response.getAveragePrice() : riskDecision.getEntryPrice());
                if (reduceOrClose && riskDecision.getSignalType() == SignalType.BUY
                        && (response.getStatus() == OrderStatus.FILLED || response.getStatus() == OrderStatus.PARTIALLY_FILLED)) {
                    appendExecutionEvent(riskDecision, "COVER_BUY_FILLED", "EXECUTOR", response.getExecutedQty(), response.getStatus().name(), "Short cover BUY execution confirmed by exchange reconciliation");
                }
            }

            // A reconciled failure compensates any borrow and records the liability with
            // EXCHANGE_CONFIRMED truth. It returns a non-executed result without repay, exposure
            // checks or a position update.
            if (isFailedOrder(response)) {
                appendOrderAuditEvent(riskDecision, precheck.request(), response, "ORDER_TERMINAL_CANCELLED", "Exchange terminal status=" + response.getStatus());
                operation = compensateBorrowAfterSubmitFailure(riskDecision, marginPlan, borrowResult, operation, "order reconciled as " + response.getStatus());
                AccountSnapshot afterAccountSnapshot = safeAccountSnapshot();
                if (operation != null) borrowManager.recordLiability(operation, afterAccountSnapshot, "ENGINE", TruthLevel.EXCHANGE_CONFIRMED);
                ExecutionResult result = ExecutionResult.builder()
                        .traceId(riskDecision.getTraceId())
                        .executed(false)
                        .orderId(response.getOrderId())
                        .status(response.getStatus())
                        .message("Spot order failed after reconciliation status=" + response.getStatus())
                        .timestamp(Instant.now())
                        .build();
                appendSpotOrderRecord(riskDecision, result, response, precheck.request().getQuantity(), beforePortfolio, afterAccountSnapshot, operation, "ORDER_REJECTED_BY_EXCHANGE");
                appendMarginDiagnosticReport(riskDecision, diagnostic, precheck.request(), response, afterAccountSnapshot, "ORDER_REJECTED");
                recordTerminalExecution(riskDecision, result, response, precheck.request().getQuantity(), "spot order reconciled as failed");
                return result;
            }

            // A status still UNKNOWN after reconciliation becomes PENDING_CONFIRMATION rather than
            // a failure. The borrow is not compensated, the liability is recorded with UNKNOWN
            // truth, and the result is reported as not executed.
            if (response.getStatus() == OrderStatus.UNKNOWN) {
                response = response.toBuilder()
                        .status(OrderStatus.PENDING_CONFIRMATION)
                        .rawStatus("PENDING_CONFIRMATION")
                        .build();
                if (operation != null) operation = marginExecutionSaga.markOrderPendingConfirmation(operation, response);
                AccountSnapshot afterAccountSnapshot = safeAccountSnapshot();
                if (operation != null) borrowManager.recordLiability(operation, afterAccountSnapshot, "ENGINE", TruthLevel.UNKNOWN);
                ExecutionResult result = ExecutionResult.builder()
                        .traceId(riskDecision.getTraceId())
                        .executed(false)
                        .orderId(response.getOrderId())
                        .status(OrderStatus.PENDING_CONFIRMATION)
                        .message("PENDING_CONFIRMATION: exchange order status unresolved after reconciliation")
                        .timestamp(Instant.now())
                        .build();
                appendSpotOrderRecord(riskDecision, result, response, precheck.request().getQuantity(), beforePortfolio, afterAccountSnapshot, operation, "ORDER_ACCEPTED_BY_EXCHANGE");
                appendMarginDiagnosticReport(riskDecision, diagnostic, precheck.request(), response, afterAccountSnapshot, "ORDER_ACCEPTED");
                recordTerminalExecution(riskDecision, result, response, precheck.request().getQuantity(), "spot order pending confirmation");
                return result;
            }

            MarginLifecycleResult repayResult = null;
            // Repay runs only when the orchestrator says the command needs it. The requested event
            // uses the liability asset when a margin plan exists, otherwise null, and the executed
            // quantity from the reconciled response.
            if (marginActive && marginExecutionOrchestrator.shouldRepayAfterOrder(marginCommand)) {
                marginExecutionOrchestrator.recordRepayRequested(riskDecision.getTraceId(), marginCommand,
                        marginPlan == null ? null : borrowManager.liabilityAssetFor(marginPlan, beforePortfolio),
                        riskDecision.getEntryPrice(), response.getExecutedQty());
                repayResult = maybeRepayAfterOrder(riskDecision, response, marginPlan, beforePortfolio, accountSnapshot, operation);
                marginExecutionOrchestrator.recordRepayConfirmed(riskDecision.getTraceId(), marginCommand, repayResult, riskDecision.getEntryPrice());
            }

            if (operation != null) operation = borrowManager.refreshOperation(operation);
            // This post-trade snapshot feeds the exposure checks, the remaining-liability lookup,
            // the liability record and every record written below.
            AccountSnapshot afterAccountSnapshot = safeAccountSnapshot();
            // Entries verify that exposure opened and then record position-opened and protection
            // events. Reduce and close actions verify that exposure fell. For a close command with
            // liability still above zero they enter liability-only recovery. For example, a close
            // that leaves 0.002 of borrowed coin owed records 0.002 as remaining.
            if (marginActive && !reduceOrClose) {
                verifyMarginExposureOpened(riskDecision, response, marginPlan, borrowResult, afterAccountSnapshot, operation);
                marginExecutionOrchestrator.recordPositionOpened(riskDecision.getTraceId(), marginCommand, response,
                        value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0 ? response.getAveragePrice() : riskDecision.getEntryPrice());
                marginExecutionOrchestrator.recordProtectionPlaced(riskDecision.getTraceId(), marginCommand, riskDecision.getEntryPrice(), response.getExecutedQty(), "Timeframe point stop/take contract persisted by PositionManager");
            } else if (marginActive) {
                verifyMarginExposureReduced(riskDecision, response, beforePortfolio, actionType);
                // Without a margin plan, the liability asset is inferred from the signal and the
                // prior portfolio rather than from the borrow manager.
                String liabilityAsset = marginPlan == null ? liabilityAssetFor(riskDecision.getSignalType(), beforePortfolio) : borrowManager.liabilityAssetFor(marginPlan, beforePortfolio);
                BigDecimal remainingLiability = currentLiabilityForAsset(afterAccountSnapshot, liabilityAsset);
                if (marginCommand != null && marginCommand.isClose() && remainingLiability.compareTo(BigDecimal.ZERO) > 0) {
                    marginExecutionOrchestrator.recordLiabilityOnlyRecoveryEntered(riskDecision.getTraceId(), marginCommand, liabilityAsset, riskDecision.getEntryPrice(), remainingLiability, "Directional close completed but margin liability remains");
                }
            }
            if (operation != null) borrowManager.recordLiability(operation, afterAccountSnapshot, "ENGINE", TruthLevel.EXCHANGE_CONFIRMED);

            // The result counts as executed only for FILLED or PARTIALLY_FILLED. Any other
            // non-failed status, such as a pending-confirmation response from the fallback, is
            // returned as not executed.
            ExecutionResult result = ExecutionResult.builder()
                    .traceId(riskDecision.getTraceId())
                    .executed(response.getStatus() == OrderStatus.FILLED || response.getStatus() == OrderStatus.PARTIALLY_FILLED)
                    .orderId(response.getOrderId())
                    .status(response.getStatus())
                    .message(buildMarginAwareMessage(marginActive ? "Spot margin" : "Spot", actionType, response, borrowResult, repayResult))
                    .timestamp(Instant.now())
                    .build();
            recordSpotTradeOutcomeIfRealized(riskDecision, response, beforePortfolio, result, actionType);

            // The position size becomes the executed quantity when it is above zero, otherwise the
            // plan's normalized quantity. For example, executedQty 0.004 on a 0.005 plan records
            // 0.004, while executedQty 0 records 0.005.
            RiskDecision executedDecision = riskDecision.toBuilder()
                    .positionUnits(sizing.getExecutableUnits())
                    .positionSize(value(response.getExecutedQty()).compareTo(BigDecimal.ZERO) > 0
                            ? value(response.getExecutedQty())
                            : activeExecutionPlan.getNormalizedQty())
                    .executionSizingPlan(activeExecutionPlan)
                    .executableOrderPlan(activeExecutionPlan.getExecutableOrderPlan())
                    .build();
            PositionAction positionAction = positionActionFromRiskDecision(executedDecision, actionType);
            // Exactly one position route runs. Margin reduce or close syncs from the live
            // portfolio. A non-partial result with a position action updates from that action. Any
            // other reduce or close syncs from the portfolio, and everything else updates from the
            // executed decision.
            if (marginActive && reduceOrClose) {
                // The response variable is reassigned above, so an effectively final copy is
                // needed inside the lambda.
                OrderResponse finalResponse = response;
                currentSpotPortfolio().ifPresent(portfolio -> positionManager.syncWithSpotPortfolio(portfolio, finalResponse == null ? List.of() : List.of(finalResponse)));
                appendContractEvent(riskDecision, contract, "SYNC_RECONCILED_WITH_CONTRACT", "RECONCILED", "Reduce/cover fill reconciled using original margin execution contract");
            } else if (positionAction != null && result.getStatus() != OrderStatus.PARTIALLY_FILLED) {
                positionManager.updateFromPositionAction(positionAction, result);
            } else if (reduceOrClose) {
                OrderResponse finalResponse = response;
                currentSpotPortfolio().ifPresent(portfolio -> positionManager.syncWithSpotPortfolio(portfolio, finalResponse == null ? List.of() : List.of(finalResponse)));
            } else {
                positionManager.updateFromExecution(executedDecision, result);
            }
            appendSpotOrderRecord(riskDecision, result, response, precheck.request().getQuantity(), beforePortfolio, afterAccountSnapshot, operation, terminalOrderEvent(response));
            // The report label is FILLED_POSITION_OPENED even when the fill reduced or closed a
            // position. Every status other than FILLED and PARTIALLY_FILLED maps to
            // MANUAL_REQUIRED.
            String reportDecision = response.getStatus() == OrderStatus.FILLED ? "FILLED_POSITION_OPENED"
                    : response.getStatus() == OrderStatus.PARTIALLY_FILLED ? "ORDER_TERMINAL_PARTIAL" : "MANUAL_REQUIRED";
            appendMarginDiagnosticReport(riskDecision, diagnostic, precheck.request(), response, afterAccountSnapshot, reportDecision);
            recordTerminalExecution(riskDecision, result, response, precheck.request().getQuantity(), "spot executor completed");
            return result;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            logger.warnEvent("spot_executor", "execution_rejected", riskDecision.getTraceId(), Map.of(
                    "reason", exception.getMessage(),
                    "side", riskDecision.getSignalType(),
                    "qty", riskDecision.getPositionSize()
            ));
            ExecutionResult result = ExecutionResult.failure(riskDecision.getTraceId(), "Spot execution rejected: " + exception.getMessage());
            recordTerminalExecution(riskDecision, result, null, riskDecision.getPositionSize(), "spot executor rejected request");
            return result;
        } catch (Exception exception) {
            logger.errorEvent("spot_executor", "execution_failure", riskDecision.getTraceId(), riskDecision, exception);
            ExecutionResult result = ExecutionResult.failure(riskDecision.getTraceId(), "Spot execution failed: " + exception.getMessage());
            recordTerminalExecution(riskDecision, result, null, riskDecision.getPositionSize(), "spot executor failure");
            return result;
        }
    }

}
