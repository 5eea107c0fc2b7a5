/*
 * Routes risk-approved trade decisions and position-management actions either to a simulation
 * engine or to live Bybit order submission, and answers position, order, trade and account queries
 * from whichever side is active. A live entry passes through an exchange rules lookup, leverage
 * setup, position sizing, order normalization and a margin-and-reserve check before it is
 * submitted with retries. The result then updates the position manager and is appended to
 * execution history. Every outcome, including blocks, rejections and failures, is written to the
 * execution history store, and management orders also record realized profit and loss in trade
 * history. Results are cached per decision key, so a repeated identical decision returns the
 * earlier result instead of sending a second order.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangeRuleService;
import com.quameno.smarttrade.executor.exchange.ExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.executor.exchange.LeverageService;
import com.quameno.smarttrade.executor.exchange.LeverageSettings;
import com.quameno.smarttrade.executor.exchange.NormalizedExecutionRequest;
import com.quameno.smarttrade.executor.exchange.PositionSizer;
import com.quameno.smarttrade.executor.exchange.PositionSizingResult;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionPlan;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.service.BybitExecutionService;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared mutable state is limited to the result cache and the two volatile runtime settings, so
 * calls from several threads see the latest mode and leverage without extra locking.
 */
public class DefaultExecutionEngine implements ExecutionEngine {

    private final AgentConfig config;
    private final BybitExecutionService executionService;
    private final SimulatedExecutionEngine simulationEngine;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    private final TradeHistoryStore tradeHistoryStore;
    private final AgentLogger logger;
    private final ExchangeRuleService exchangeRuleService;
    private final ExecutionNormalizer executionNormalizer;
    private final PositionSizer positionSizer;
    private final LeverageService leverageService;
    /**
     * Maps a decision key to the first result produced for it. Entries are only ever added, never
     * removed. Simulated results and live submissions are stored, but rejections and caught
     * failures are not, so an identical decision after one of those is evaluated again.
     */
    private final Map<String, ExecutionResult> decisionsByKey = new ConcurrentHashMap<>();
    /**
     * Starts from the configured mode and is replaced by setExecutionMode. It feeds currentPolicy
     * on every call, so a change affects the next decision, but it does not choose between
     * simulation and live; isSimulation reads config only.
     */
    private volatile ExecutionMode executionMode;
    /**
     * Starts as the configured default leverage and is reapplied by prepareLeverage before each
     * live entry when the policy allows leverage. setLeverage overwrites it once rules are found,
     * before configure runs, so it keeps the new value even if configure then fails.
     */
    private volatile BigDecimal requestedLeverage;

    public DefaultExecutionEngine(
            AgentConfig config,
            BybitExecutionService executionService,
            SimulatedExecutionEngine simulationEngine,
            PositionManager positionManager,
            ExecutionHistoryStore executionHistoryStore,
            TradeHistoryStore tradeHistoryStore,
            AgentLogger logger,
            ExchangeRuleService exchangeRuleService,
            ExecutionNormalizer executionNormalizer,
            PositionSizer positionSizer,
            LeverageService leverageService
    ) {
        this.config = config;
        this.executionService = executionService;
        this.simulationEngine = simulationEngine;
        this.positionManager = positionManager;
        this.executionHistoryStore = executionHistoryStore;
        this.tradeHistoryStore = tradeHistoryStore;
        this.logger = logger;
        this.exchangeRuleService = exchangeRuleService;
        this.executionNormalizer = executionNormalizer;
        this.positionSizer = positionSizer;
        this.leverageService = leverageService;
        this.executionMode = config.getExecutionMode();
        this.requestedLeverage = BigDecimal.valueOf(config.getDefaultLeverage());
    }

    @Override
    public ExecutionResult execute(RiskDecision riskDecision) {
        // A denied decision never reaches the duplicate cache or the simulation engine. It is
        // logged with quantity zero, and its message starts with "Execution blocked", which
        // terminalEvent maps to EXECUTION_SKIPPED for a result that is not marked executed.
        if (!riskDecision.isApproved()) {
            ExecutionResult blocked = ExecutionResult.skipped(riskDecision.getTraceId(), "Execution blocked: " + riskDecision.getReason());
            recordTerminalExecution(riskDecision, blocked, null, null, "executor preflight denied request");
            return blocked;
        }

        // Each part is rounded to four places, so a BUY at 65000.12345 with size 0.01 on symbol
        // XYZ gives "XYZ-BUY-65000.1235-0.0100". Two decisions that differ only beyond the fourth
        // decimal share one key and are treated as duplicates.
        String decisionKey = buildDecisionKey(riskDecision);
        ExecutionResult prior = decisionsByKey.get(decisionKey);
        // A cache hit writes no new history record, so only this warning shows that no order was
        // sent for the repeat.
        if (prior != null) {
            logger.warnEvent("executor", "duplicate_execution_prevented", riskDecision.getTraceId(),
                    Map.of("decisionKey", decisionKey, "orderId", prior.getOrderId()));
            return prior;
        }

        // Simulated results share the cache with live ones, so switching from simulation to live
        // does not resend a decision already simulated. This branch itself writes no history
        // record.
        if (isSimulation()) {
            ExecutionResult simulated = simulationEngine.execute(riskDecision);
            decisionsByKey.put(decisionKey, simulated);
            return simulated;
        }

        try {
            // The policy is rebuilt from the current mode and config on each call, so runtime mode
            // changes apply here immediately.
            ExecutionPolicy policy = currentPolicy();
            // When the live fetch fails, this returns an all-zero snapshot instead of throwing,
            // and the reserve check then rejects any positive notional for lack of balance.
            AccountSnapshot accountSnapshot = getAccountSnapshot();
            // Missing rules raise an IOException, which the catch below turns into a recorded
            // failure.
            ExchangeInstrumentRules rules = requireRules(policy, riskDecision.getTraceId());
            // Leverage is configured before sizing, so it is applied on the exchange even if
            // sizing, normalization or the reserve check later rejects the order.
            LeverageSettings leverageSettings = prepareLeverage(policy, rules);
            PositionSizingResult sizingResult = positionSizer.size(
                    accountSnapshot,
                    riskDecision,
                    riskDecision.getAiDecision(),
                    rules,
                    policy
            );

            // A sizing rejection passes a null quantity, which the history record stores as zero.
            if (!sizingResult.isExecutable()) {
                return reject(riskDecision, sizingResult.getRejectionReason(), null, null);
            }

            // The decision key is reused as the client order id, which ties the exchange order to
            // its cache entry.
            OrderRequest request = OrderRequest.builder()
                    .traceId(riskDecision.getTraceId())
                    .symbol(config.getSymbol())
                    .side(riskDecision.getSignalType())
                    .quantity(sizingResult.getNormalizedQuantity())
                    .stopLoss(riskDecision.getAdjustedStopLoss())
                    .takeProfit(riskDecision.getAdjustedTakeProfit())
                    .orderType("Market")
                    .clientOrderId(decisionKey)
                    .build();
            // The decision's entry price serves as the reference price for normalization, which
            // may adjust the quantity according to the instrument rules and the policy's
            // auto-adjust flags.
            NormalizedExecutionRequest normalized = executionNormalizer.normalize(request, rules, riskDecision.getEntryPrice(), policy);

            if (!normalized.isExecutable()) {
                return reject(riskDecision, normalized.getRejectionReason(), normalized.getRequest(), normalized.getNormalizedQuantity());
            }

            // Throws IllegalStateException on a shortfall, which is caught below and recorded as a
            // failure after leverage has already been set.
            validateReserve(accountSnapshot, normalized.getExpectedNotional(), sizingResult.getLeverageUsed(), policy);

            logger.infoEvent("executor", "execution_prepared", riskDecision.getTraceId(),
                    Map.of("mode", policy.getMode(), "notes", normalized.getNotes(), "sizing", sizingResult, "leverage", leverageSettings));
            OrderResponse response = submitWithRetry(normalized.getRequest());
            ExecutionResult result = toExecutionResult(riskDecision.getTraceId(), response, "Bybit order submitted status=" + response.getStatus());
            // The result is cached before the position and history updates. If one of those later
            // throws, the catch records a failure, yet a repeat of this decision still returns the
            // submitted result and no second order is sent.
            decisionsByKey.put(decisionKey, result);
            // The position manager receives a copy of the decision whose units and size are
            // replaced by the sized and normalized values, because the decision's own size can
            // differ from what was submitted.
            positionManager.updateFromExecution(
                    riskDecision.toBuilder()
                            .positionUnits(sizingResult.getExecutableUnits())
                            .positionSize(normalized.getRequest().getQuantity())
                            .build(),
                    result
            );
            // A live submission produces two history rows: an ORDER_SUBMITTED row with source
            // LOCAL and a terminal row with source EXECUTOR.
            appendExecutionRecord(riskDecision, response, result, normalized.getRequest().getQuantity(), "ORDER_SUBMITTED");
            recordTerminalExecution(riskDecision, result, response, normalized.getRequest().getQuantity(), "derivatives executor completed");
            logger.infoEvent("executor", "order_response", riskDecision.getTraceId(), response);
            return result;
        } catch (Exception exception) {
            logger.errorEvent("executor", "execution_failure", riskDecision.getTraceId(), riskDecision, exception);
            ExecutionResult failed = ExecutionResult.failure(riskDecision.getTraceId(), "Execution failed: " + exception.getMessage());
            recordTerminalExecution(riskDecision, failed, null, riskDecision.getPositionSize(), "derivatives executor failure");
            return failed;
        }
    }

    @Override
    public ExecutionResult executePositionAction(PositionAction action) {
        // Actions that need no order are recorded with quantity zero and the position as tracked
        // locally, and they never contact the exchange or the simulation engine.
        if (!action.requiresExecution()) {
            ExecutionResult skipped = ExecutionResult.skipped(action.getTraceId(), "No position execution required");
            recordTerminalExecutionForAction(action, positionManager.getCurrentPosition(), skipped, null, BigDecimal.ZERO, "position action skipped before executor submission");
            return skipped;
        }

        Position currentPosition = positionManager.getCurrentPosition();
        // An open position is checked against the local position manager before the simulation
        // branch, so simulated actions also need a locally tracked open position.
        if (currentPosition == null || currentPosition.getStatus() != PositionStatus.OPEN) {
            ExecutionResult skipped = ExecutionResult.skipped(action.getTraceId(), "No open position to manage");
            recordTerminalExecutionForAction(action, currentPosition, skipped, null, BigDecimal.ZERO, "position action rejected because there is no open position");
            return skipped;
        }

        // Simulated actions are logged with the whole current position size as quantity, whatever
        // amount the action itself concerns.
        if (isSimulation()) {
            ExecutionResult simulated = simulationEngine.executePositionAction(action);
            recordTerminalExecutionForAction(action, currentPosition, simulated, null, currentPosition.getSize(), "position action handled by simulation engine");
            return simulated;
        }

        try {
            // Rules are needed even for reducing or closing orders; without them the action fails
            // through the catch.
            ExchangeInstrumentRules rules = requireRules(currentPolicy(), action.getTraceId());
            // Planning happens only after the rules check, and the order side comes from the plan
            // rather than from the held position.
            PositionActionPlan plan = positionManager.planPositionAction(action);
            if (!plan.isExecutable()) {
                ExecutionResult rejected = ExecutionResult.failure(action.getTraceId(), plan.getRejectionReason());
                recordTerminalExecutionForAction(action, currentPosition, rejected, null, BigDecimal.ZERO, "position action planning rejected request");
                return rejected;
            }
            BigDecimal requestedQuantity = plan.getQuantity();
            SignalType requestSide = plan.getExecutionSide();

            // Management orders carry no stop loss or take profit. Their client id comes from the
            // trace id, and they bypass the decision cache, so the same action can be sent again.
            OrderRequest request = OrderRequest.builder()
                    .traceId(action.getTraceId())
                    .symbol(config.getSymbol())
                    .side(requestSide)
                    .quantity(requestedQuantity)
                    .orderType("Market")
                    .clientOrderId("manage-" + action.getTraceId())
                    .build();

            // The reference price is the position's current price instead of an entry price. The
            // policy is built again here and reflects the mode at this moment.
            NormalizedExecutionRequest normalized = executionNormalizer.normalize(request, rules, currentPosition.getCurrentPrice(), currentPolicy());
            if (!normalized.isExecutable()) {
                logger.warnEvent("executor", "position_execution_rejected", action.getTraceId(), normalized.getRejectionReason());
                ExecutionResult rejected = ExecutionResult.failure(action.getTraceId(), normalized.getRejectionReason());
                recordTerminalExecutionForAction(action, currentPosition, rejected, null, requestedQuantity, "position action normalization rejected request");
                return rejected;
            }

            OrderResponse response = submitWithRetry(normalized.getRequest());
            ExecutionResult result = toExecutionResult(action.getTraceId(), response, "Bybit management order submitted status=" + response.getStatus());
            // The position manager is updated before the history row is built, so that row's
            // position field shows the state after the action, while currentPosition still holds
            // the state before it.
            positionManager.updateFromPositionAction(action, result);
            executionHistoryStore.append(ExecutionRecord.builder()
                    .traceId(result.getTraceId())
                    .timestamp(result.getTimestamp().toEpochMilli())
                    .event(action.getAction().name())
                    .source("LOCAL")
                    .symbol(config.getSymbol())
                    .side(normalized.getRequest().getSide().name())
                    .price(response.getAveragePrice())
                    .qty(normalized.getRequest().getQuantity())
                    .status(result.getStatus().name())
                    .exchangeOrderId(result.getOrderId())
                    .note(action.getReason())
                    .positionAction(action)
                    .position(positionManager.getCurrentPosition())
                    .build());
            // Trade outcome uses the position as it was before the action, so entry price, side
            // and stop loss describe what was held when the order was placed.
            recordTradeOutcome(currentPosition, normalized.getRequest().getQuantity(), response, result.getTimestamp());
            recordTerminalExecutionForAction(action, currentPosition, result, response, normalized.getRequest().getQuantity(), "position action executor completed");
            return result;
        } catch (Exception exception) {
            logger.errorEvent("executor", "position_execution_failure", action.getTraceId(), action, exception);
            ExecutionResult failed = ExecutionResult.failure(action.getTraceId(), "Position execution failed: " + exception.getMessage());
            recordTerminalExecutionForAction(action, currentPosition, failed, null, currentPosition == null ? BigDecimal.ZERO : currentPosition.getSize(), "position action executor failure");
            return failed;
        }
    }

    @Override
    public void cancelOrder(String orderId) {
        // In simulation, cancellation goes only to the simulation engine and no exchange call is
        // made.
        if (isSimulation()) {
            simulationEngine.cancelOrder(orderId);
            return;
        }
        try {
            // A failed live cancel is only logged; callers get no signal and should query the
            // order status to confirm.
            executionService.cancelOrder(orderId);
            logger.infoEvent("executor", "order_canceled", null, Map.of("orderId", orderId));
        } catch (IOException exception) {
            logger.errorEvent("executor", "cancel_failure", null, Map.of("orderId", orderId), exception);
        }
    }

    @Override
    public Position getCurrentPosition() {
        if (isSimulation()) {
            return simulationEngine.getCurrentPosition();
        }
        try {
            // If the exchange query fails, the locally tracked position is returned, which may lag
            // behind the exchange.
            return executionService.getCurrentPosition();
        } catch (IOException exception) {
            logger.errorEvent("executor", "position_fetch_failure", null, config.getSymbol(), exception);
            return positionManager.getCurrentPosition();
        }
    }

    @Override
    public OrderStatus getOrderStatus(String orderId) {
        if (isSimulation()) {
            return simulationEngine.getOrderStatus(orderId);
        }
        try {
            // A failed live query returns UNKNOWN rather than throwing, so callers must treat
            // UNKNOWN as "could not check".
            return executionService.getOrderStatus(orderId);
        } catch (IOException exception) {
            logger.errorEvent("executor", "order_status_failure", null, Map.of("orderId", orderId), exception);
            return OrderStatus.UNKNOWN;
        }
    }

    @Override
    public List<OrderResponse> getOpenOrders() {
        if (isSimulation()) {
            return simulationEngine.getOpenOrders();
        }
        try {
            // A failed fetch returns an empty list, which looks the same as having no open orders.
            return executionService.getOpenOrders();
        } catch (IOException exception) {
            logger.errorEvent("executor", "open_orders_failure", null, config.getSymbol(), exception);
            return List.of();
        }
    }

    @Override
    public List<OrderResponse> getRecentTrades() {
        if (isSimulation()) {
            return simulationEngine.getRecentTrades();
        }
        try {
            // A failed fetch returns an empty list, which looks the same as having no recent
            // trades.
            return executionService.getRecentTrades();
        } catch (IOException exception) {
            logger.errorEvent("executor", "recent_trades_failure", null, config.getSymbol(), exception);
            return List.of();
        }
    }

    @Override
    public AccountSnapshot getAccountSnapshot() {
        // The simulated snapshot is derived, not fetched. With an initial balance of 10000, an
        // open position at entry 50000 with size 0.1 and unrealized 120, used margin is 5000.0000
        // and available is 10000 − 5000 + 120 = 5120.0000. Used margin is the full notional with
        // no leverage division, and the total stays at the configured initial balance.
        if (isSimulation()) {
            Position position = simulationEngine.getCurrentPosition();
            BigDecimal usedMargin = position.getStatus() == PositionStatus.OPEN
                    ? position.getEntryPrice().multiply(position.getSize()).setScale(4, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
            BigDecimal unrealizedPnl = position.getUnrealizedPnl() == null ? BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP) : position.getUnrealizedPnl().setScale(4, RoundingMode.HALF_UP);
            BigDecimal totalBalance = BigDecimal.valueOf(config.getInitialBalance()).setScale(4, RoundingMode.HALF_UP);
            return AccountSnapshot.builder()
                    .totalBalance(totalBalance)
                    .availableBalance(totalBalance.subtract(usedMargin).add(unrealizedPnl).setScale(4, RoundingMode.HALF_UP))
                    .usedMargin(usedMargin)
                    .unrealizedPnl(unrealizedPnl)
                    .baseBorrowed(BigDecimal.ZERO)
                    .baseInterest(BigDecimal.ZERO)
                    .quoteBorrowed(BigDecimal.ZERO)
                    .quoteInterest(BigDecimal.ZERO)
                    .source("SIMULATED")
                    .build();
        }
        try {
            return executionService.getAccountSnapshot();
        } catch (IOException exception) {
            logger.errorEvent("executor", "account_snapshot_failure", null, config.getSymbol(), exception);
            // The UNAVAILABLE source marks a zeroed fallback, so consumers can tell it apart from
            // a real empty account.
            return AccountSnapshot.builder()
                    .totalBalance(BigDecimal.ZERO)
                    .availableBalance(BigDecimal.ZERO)
                    .usedMargin(BigDecimal.ZERO)
                    .unrealizedPnl(BigDecimal.ZERO)
                    .baseBorrowed(BigDecimal.ZERO)
                    .baseInterest(BigDecimal.ZERO)
                    .quoteBorrowed(BigDecimal.ZERO)
                    .quoteInterest(BigDecimal.ZERO)
                    .source("UNAVAILABLE")
                    .build();
        }
    }

    @Override
    public ExecutionMode executionMode() {
        return executionMode;
    }

    @Override
    public void setExecutionMode(ExecutionMode mode) {
        // Changes only the policy mode used for sizing and normalization; it does not switch
        // between simulated and live execution.
        this.executionMode = mode;
        logger.infoEvent("executor", "mode_updated", null, mode);
    }

    @Override
    public LeverageSettings setLeverage(BigDecimal leverage) {
        // Failures never propagate. The caller gets an unapplied 1x descriptor carrying the
        // exception message, and the requested value may already have been stored for later
        // entries.
        try {
            ExchangeInstrumentRules rules = requireRules(currentPolicy(), null);
            this.requestedLeverage = leverage;
            return leverageService.configure(leverage, rules);
        } catch (Exception exception) {
            logger.errorEvent("executor", "leverage_update_failure", null, leverage, exception);
            return LeverageSettings.builder()
                    .buyLeverage(BigDecimal.ONE)
                    .sellLeverage(BigDecimal.ONE)
                    .applied(false)
                    .message(exception.getMessage())
                    .build();
        }
    }

    @Override
    public LeverageSettings leverageStatus() {
        return leverageService.status();
    }

    @Override
    public Optional<ExchangeInstrumentRules> currentRules() {
        // Returns whatever rules are currently held, without fetching; refreshRules below asks the
        // rule service to reload them.
        return exchangeRuleService.currentRules();
    }

    @Override
    public Optional<ExchangeInstrumentRules> refreshRules() {
        return exchangeRuleService.refreshRules();
    }

    private boolean isSimulation() {
        // Checked on every call, so live trading needs the simulation flag off and both
        // credentials non-blank. Either credential being blank silently routes everything to the
        // simulation engine.
        return config.isExecutionSimulationMode()
                || config.getBybitApiKey().isBlank()
                || config.getBybitApiSecret().isBlank();
    }

    private ExecutionPolicy currentPolicy() {
        // Combines the runtime mode with the reserve, leverage and auto-adjust settings read fresh
        // from config each time.
        return ExecutionPolicy.fromMode(
                executionMode,
                BigDecimal.valueOf(config.getMinBalanceReservePct()),
                BigDecimal.valueOf(config.getAggressiveMinBalanceReservePct()),
                config.isLeverageEnabled(),
                config.isAutoAdjustQuantity(),
                config.isAutoAdjustPrice(),
                config.isAllowMinQtyBumpInAggressiveMode()
        );
    }

    /**
     * Cached rules are used when present. Otherwise a forced fetch runs only when the policy
     * demands complete rules and constraints are enforced. In every other case the call fails, so
     * execution never proceeds without rules.
     */
    private ExchangeInstrumentRules requireRules(ExecutionPolicy policy, String traceId) throws IOException {
        Optional<ExchangeInstrumentRules> rules = exchangeRuleService.currentRules();
        if (rules.isPresent()) {
            return rules.get();
        }
        if (policy.isRequireCompleteRules() && config.isEnforceExchangeConstraints()) {
            logger.warnEvent("executor", "rules_missing_refreshing", traceId, config.getSymbol());
            return exchangeRuleService.requireRules();
        }
        throw new IOException("Missing exchange rules");
    }

    private LeverageSettings prepareLeverage(ExecutionPolicy policy, ExchangeInstrumentRules rules) throws IOException {
        // When the policy disallows leverage, a 1x unapplied descriptor is returned without
        // contacting the leverage service.
        if (!policy.isAllowLeverage()) {
            return LeverageSettings.builder()
                    .buyLeverage(BigDecimal.ONE)
                    .sellLeverage(BigDecimal.ONE)
                    .applied(false)
                    .message("leverage disabled by policy")
                    .build();
        }
        return leverageService.configure(requestedLeverage, rules);
    }

    /**
     * Requires both balances; a null snapshot field fails the check rather than being treated as
     * zero.
     */
    private void validateReserve(AccountSnapshot accountSnapshot, BigDecimal expectedNotional, BigDecimal leverageUsed, ExecutionPolicy policy) {
        if (accountSnapshot == null || accountSnapshot.getAvailableBalance() == null || accountSnapshot.getTotalBalance() == null) {
            throw new IllegalStateException("Account snapshot unavailable for execution");
        }
        // Leverage that is null or below 1 counts as 1, so the required margin is never more than
        // the notional.
        BigDecimal effectiveLeverage = leverageUsed == null || leverageUsed.compareTo(BigDecimal.ONE) < 0
                ? BigDecimal.ONE
                : leverageUsed;
        // For example, a notional of 1000 at leverage 5 needs 200.00000000 margin. With 1200
        // available, a total of 5000 and a reserve multiplier of 0.1, the reserve is 500 and 1200
        // − 200 = 1000 passes. With only 600 available, the first check passes but 400 < 500
        // breaches the reserve.
        BigDecimal requiredMargin = expectedNotional.divide(effectiveLeverage, 8, RoundingMode.HALF_UP);
        if (accountSnapshot.getAvailableBalance().compareTo(requiredMargin) < 0) {
            throw new IllegalStateException("insufficient available balance");
        }
        // The reserve percentage is applied as a plain multiplier of the total balance, so 0.1
        // keeps a tenth of the total untouched.
        BigDecimal reserve = accountSnapshot.getTotalBalance().multiply(policy.getMinBalanceReservePct()).setScale(8, RoundingMode.HALF_UP);
        if (accountSnapshot.getAvailableBalance().subtract(requiredMargin).compareTo(reserve) < 0) {
            throw new IllegalStateException("reserve threshold breach");
        }
    }

    private OrderResponse submitWithRetry(OrderRequest orderRequest) throws IOException {
        IOException last = null;
        // The retry count is the total number of attempts, with no delay between them. Only
        // IOException is retried; anything else propagates at once. A count of zero or less makes
        // no attempt and throws "Unknown execution failure".
        for (int attempt = 1; attempt <= config.getExecutionRetryCount(); attempt++) {
            try {
                return executionService.createOrder(orderRequest);
            } catch (IOException exception) {
                last = exception;
                logger.warnEvent("executor", "order_retry", orderRequest.getTraceId(),
                        Map.of("attempt", attempt, "reason", String.valueOf(exception.getMessage())));
            }
        }
        throw last == null ? new IOException("Unknown execution failure") : last;
    }

    private ExecutionResult toExecutionResult(String traceId, OrderResponse response, String message) {
        // Only FILLED and NEW count as executed; any other status, such as REJECTED, is marked not
        // executed. The timestamp is local time at conversion, not exchange time.
        return ExecutionResult.builder()
                .traceId(traceId)
                .executed(response.getStatus() == OrderStatus.FILLED || response.getStatus() == OrderStatus.NEW)
                .orderId(response.getOrderId())
                .status(response.getStatus())
                .message(message)
                .timestamp(Instant.now())
                .build();
    }

    /**
     * Rejections are not cached, so the same decision can be evaluated again later.
     */
    private ExecutionResult reject(RiskDecision riskDecision, String reason, OrderRequest request, BigDecimal quantity) {
        logger.warnEvent("executor", "execution_rejected", riskDecision.getTraceId(), reason);
        ExecutionResult rejected = ExecutionResult.failure(riskDecision.getTraceId(), reason);
        recordTerminalExecution(riskDecision, rejected, null, quantity, "derivatives executor rejected request");
        return rejected;
    }

    /**
     * Uses the decision's signal side rather than the request side, and stores the exchange
     * average price, which can be null for an unfilled order.
     */
    private void appendExecutionRecord(RiskDecision riskDecision, OrderResponse response, ExecutionResult result, BigDecimal quantity, String event) {
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(event)
                .source("LOCAL")
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType().name())
                .price(response.getAveragePrice())
                .qty(quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .note(result.getMessage())
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    private void recordTerminalExecution(RiskDecision riskDecision, ExecutionResult result, OrderResponse response, BigDecimal quantity, String detail) {
        // Written for every entry outcome. The price falls back to the decision's entry price when
        // there is no response or no fill price, and a null quantity is stored as zero.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(terminalEvent(result))
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(riskDecision == null || riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(response == null || response.getAveragePrice() == null
                        ? (riskDecision == null ? null : riskDecision.getEntryPrice())
                        : response.getAveragePrice())
                .qty(quantity == null ? BigDecimal.ZERO : quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .note(detail + " | " + result.getMessage())
                .aiDecision(riskDecision == null ? null : riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    private void recordTerminalExecutionForAction(PositionAction action,
                                                  Position currentPosition,
                                                  ExecutionResult result,
                                                  OrderResponse response,
                                                  BigDecimal quantity,
                                                  String detail) {
        // The side and the fallback price come from the position held before the action, with zero
        // used when there is no position, so skipped or failed actions still produce a complete
        // row.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(terminalEvent(result))
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(currentPosition == null || currentPosition.getSide() == null ? "NONE" : currentPosition.getSide().name())
                .price(response == null || response.getAveragePrice() == null
                        ? (currentPosition == null ? BigDecimal.ZERO : currentPosition.getCurrentPrice())
                        : response.getAveragePrice())
                .qty(quantity == null ? BigDecimal.ZERO : quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .note(detail + " | " + result.getMessage())
                .positionAction(action)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    private String terminalEvent(ExecutionResult result) {
        // The order of checks matters. Executed results are classified first, then message
        // keywords, then lifecycle statuses, and "failed" last. A non-executed failure whose
        // message mentions "disabled" is classed as skipped, and "Execution failed: reserve
        // threshold breach" becomes EXECUTION_FAILED unless its status is REJECTED or CANCELED.
        if (result == null) {
            return "EXECUTION_FAILED";
        }
        if (result.isExecuted()) {
            return result.getStatus() == OrderStatus.FILLED ? "EXECUTION_FILLED" : "EXECUTION_SUBMITTED";
        }
        String message = result.getMessage() == null ? "" : result.getMessage().toLowerCase();
        if (message.contains("blocked")
                || message.contains("disabled")
                || message.contains("skipped")) {
            return "EXECUTION_SKIPPED";
        }
        if (result.getStatus() == OrderStatus.REJECTED || result.getStatus() == OrderStatus.CANCELED) {
            return "EXECUTION_REJECTED_BY_LIFECYCLE";
        }
        return message.contains("failed") ? "EXECUTION_FAILED" : "EXECUTION_REJECTED";
    }

    private String buildDecisionKey(RiskDecision riskDecision) {
        // A null price or size becomes "0" through scale, so decisions lacking both share a key
        // for the same symbol and side.
        return "%s-%s-%s-%s".formatted(
                config.getSymbol(),
                riskDecision.getSignalType(),
                scale(riskDecision.getEntryPrice()),
                scale(riskDecision.getPositionSize())
        );
    }

    private String scale(BigDecimal value) {
        // Uses toPlainString so large or small values never appear in exponent form inside the
        // key.
        return value == null ? "0" : value.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    private void recordTradeOutcome(Position position, BigDecimal qty, OrderResponse response, Instant timestamp) {
        BigDecimal exitPrice = response == null ? null : response.getAveragePrice();
        // Records only when the position was open before the action, the quantity is positive and
        // a fill price is known. The whole order quantity is treated as closed against the held
        // entry price.
        if (position == null || position.getStatus() != PositionStatus.OPEN || qty == null || qty.compareTo(BigDecimal.ZERO) <= 0 || exitPrice == null) {
            return;
        }
        // For example, a long entered at 100 and exited at 110 on quantity 2 gives 20, and a fee
        // of 0.5 leaves 19.5000, a WIN. A short with the same prices gives −20 and counts as a
        // LOSS.
        BigDecimal realizedPnl = position.getSide() == com.quameno.smarttrade.model.SignalType.BUY
                ? exitPrice.subtract(position.getEntryPrice()).multiply(qty)
                : position.getEntryPrice().subtract(exitPrice).multiply(qty);
        // A missing fee counts as zero, and interest is always recorded as zero.
        BigDecimal fees = response == null || response.getExecFee() == null
                ? BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP)
                : response.getExecFee().setScale(4, RoundingMode.HALF_UP);
        BigDecimal netRealizedPnl = realizedPnl.subtract(fees).setScale(4, RoundingMode.HALF_UP);
        TradeOutcome outcome = netRealizedPnl.compareTo(BigDecimal.ZERO) > 0 ? TradeOutcome.WIN
                : netRealizedPnl.compareTo(BigDecimal.ZERO) < 0 ? TradeOutcome.LOSS : TradeOutcome.BREAKEVEN;
        tradeHistoryStore.record(TradeRecord.builder()
                .timestamp(timestamp)
                .signalType(position.getSide())
                .entryPrice(position.getEntryPrice())
                .stopLoss(position.getStopLoss())
                .takeProfit(position.getTakeProfit())
                .positionSize(qty.setScale(6, RoundingMode.HALF_UP))
                .riskAmount(riskAmount(position, qty))
                .realizedPnl(realizedPnl.setScale(4, RoundingMode.HALF_UP))
                .fees(fees)
                .interest(BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP))
                .netRealizedPnl(netRealizedPnl)
                .outcome(outcome)
                .build());
    }

    private BigDecimal riskAmount(Position position, BigDecimal qty) {
        // Without an entry or stop price the risk amount is zero. Otherwise it uses the absolute
        // distance, so both sides work: entry 100 and stop 95 on quantity 2 give 10.0000.
        if (position.getEntryPrice() == null || position.getStopLoss() == null) {
            return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        }
        return position.getEntryPrice()
                .subtract(position.getStopLoss())
                .abs()
                .multiply(qty)
                .setScale(4, RoundingMode.HALF_UP);
    }
}
