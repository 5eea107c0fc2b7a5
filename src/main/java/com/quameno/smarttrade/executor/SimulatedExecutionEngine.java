/*
 * Simulates order execution without contacting an exchange. Each approved risk decision or
 * executable position action is filled at once, at the decision's entry price or the position's
 * current price. Every fill is stored in an in-memory order map and passed to the position
 * manager. It is then appended to execution history and logged, and position actions also record a
 * realized trade outcome net of estimated costs. The status, open-order and trade queries all read
 * that same map, and the account snapshot is derived from the current position.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.brain.cost.TradingCostModel;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionPlan;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedExecutionEngine implements ExecutionEngine {
    /**
     * Used only in result messages; no request is ever sent to this address.
     */
    private final String baseUrl;
    private final String symbol;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    private final TradeHistoryStore tradeHistoryStore;
    private final AgentLogger logger;
    private final AgentConfig config;
    private final TradingCostModel tradingCostModel;

    /**
     * Holds every simulated order under its generated id for the life of the engine, and nothing
     * here removes entries, so getRecentTrades grows with each fill; the concurrent map lets
     * queries iterate while new fills are added.
     */
    private final Map<String, OrderResponse> orderById = new ConcurrentHashMap<>();

    public SimulatedExecutionEngine(String baseUrl, String symbol, PositionManager positionManager,
                                    ExecutionHistoryStore executionHistoryStore, TradeHistoryStore tradeHistoryStore,
                                    AgentLogger logger) {
        this(baseUrl, symbol, positionManager, executionHistoryStore, tradeHistoryStore, logger,
                AgentConfig.defaultConfig());
    }

    public SimulatedExecutionEngine(String baseUrl, String symbol, PositionManager positionManager,
                                    ExecutionHistoryStore executionHistoryStore, TradeHistoryStore tradeHistoryStore,
                                    AgentLogger logger, AgentConfig config) {
        this.baseUrl = baseUrl;
        this.symbol = symbol;
        this.positionManager = positionManager;
        this.executionHistoryStore = executionHistoryStore;
        this.tradeHistoryStore = tradeHistoryStore;
        this.logger = logger;
        // Falling back to the default here lets recordTradeOutcome read execution and trading
        // modes without a null check on the config itself.
        this.config = config == null ? AgentConfig.defaultConfig() : config;
        this.tradingCostModel = new TradingCostModel();
    }

    @Override
    public ExecutionResult execute(RiskDecision riskDecision) {
        // A rejected decision creates no order, no history entry and no position change; it only
        // logs a warning and returns a failure carrying the decision's reason.
        if (!riskDecision.isApproved()) {
            logger.warnEvent("executor", "execution_rejected", riskDecision.getTraceId(), riskDecision);
            return ExecutionResult.failure(riskDecision.getTraceId(), "Execution skipped: " + riskDecision.getReason());
        }

        // The "SIM-" prefix separates entry fills from the "SIM-MANAGE-" ids used for position
        // actions, and the random UUID keeps keys in orderById unique.
        String orderId = "SIM-" + UUID.randomUUID();
        // The full position size is filled at the decision's entry price, with no slippage,
        // partial fill or pending state.
        OrderResponse orderResponse = OrderResponse.builder()
                .orderId(orderId)
                .clientOrderId(riskDecision.getTraceId())
                .symbol(symbol)
                .side(riskDecision.getSignalType().name())
                .status(OrderStatus.FILLED)
                .executedQty(riskDecision.getPositionSize())
                .averagePrice(riskDecision.getEntryPrice())
                .rawStatus("Filled")
                .build();
        orderById.put(orderId, orderResponse);

        ExecutionResult result = ExecutionResult.builder()
                .traceId(riskDecision.getTraceId())
                .executed(true)
                .orderId(orderId)
                .status(OrderStatus.FILLED)
                .message("Simulated order routed to " + baseUrl)
                .timestamp(Instant.now())
                .build();

        // The position manager is updated before the history append, so the record's position
        // field shows the position after this fill.
        positionManager.updateFromExecution(riskDecision, result);
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event("ORDER_FILLED")
                .source("SIMULATED_EXECUTOR")
                .symbol(symbol)
                .side(riskDecision.getSignalType().name())
                .price(riskDecision.getEntryPrice())
                .qty(riskDecision.getPositionSize())
                .status(result.getStatus().name())
                .exchangeOrderId(orderId)
                .note(result.getMessage())
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
        logger.infoEvent("executor", "execution_simulated", riskDecision.getTraceId(), orderResponse);
        return result;
    }

    @Override
    public ExecutionResult executePositionAction(PositionAction action) {
        // Actions that need no order return a skipped result rather than a failure, so callers can
        // tell "nothing to do" from "could not do it".
        if (!action.requiresExecution()) {
            return ExecutionResult.skipped(action.getTraceId(), "No position execution required");
        }
        // The position is read once, and this reference supplies the fill price and the trade
        // outcome below even after the manager has applied the action.
        Position current = positionManager.getCurrentPosition();
        if (current == null || current.getStatus() != PositionStatus.OPEN) {
            return ExecutionResult.skipped(action.getTraceId(), "No open position to manage");
        }

        // The manager's plan decides the quantity and the order side; a non-executable plan
        // becomes a failure with its rejection reason.
        PositionActionPlan plan = positionManager.planPositionAction(action);
        if (!plan.isExecutable()) {
            return ExecutionResult.failure(action.getTraceId(), plan.getRejectionReason());
        }

        BigDecimal closeQty = plan.getQuantity();
        String orderId = "SIM-MANAGE-" + UUID.randomUUID();
        OrderResponse orderResponse = OrderResponse.builder()
                .orderId(orderId)
                .clientOrderId(action.getTraceId())
                .symbol(symbol)
                .side(plan.getExecutionSide().name())
                .status(OrderStatus.FILLED)
                .executedQty(closeQty)
                .averagePrice(current.getCurrentPrice())
                .rawStatus("Filled")
                .build();
        orderById.put(orderId, orderResponse);

        ExecutionResult result = ExecutionResult.builder()
                .traceId(action.getTraceId())
                .executed(true)
                .orderId(orderId)
                .status(OrderStatus.FILLED)
                .message("Simulated position action routed to " + baseUrl)
                .timestamp(Instant.now())
                .build();

        // History is written after this update, so the record's position reflects the post-action
        // state while the price and quantity describe the fill.
        positionManager.updateFromPositionAction(action, result);
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(action.getAction().name())
                .source("SIMULATED_EXECUTOR")
                .symbol(symbol)
                .side(orderResponse.getSide())
                .price(current.getCurrentPrice())
                .qty(closeQty)
                .status(result.getStatus().name())
                .exchangeOrderId(orderId)
                .note(action.getReason())
                .positionAction(action)
                .position(positionManager.getCurrentPosition())
                .build());
        // The outcome is computed from the position as read before the update, so its side and
        // entry price still describe the trade being closed.
        recordTradeOutcome(current, action, closeQty, current.getCurrentPrice(), result.getTimestamp());
        logger.infoEvent("executor", "position_execution_simulated", action.getTraceId(), orderResponse);
        return result;
    }

    @Override
    public void cancelOrder(String orderId) {
        // Unknown ids are ignored apart from the log entry written below.
        OrderResponse existing = orderById.get(orderId);
        if (existing != null) {
            // The response is rebuilt with CANCELED status and a "Cancelled" raw status, and every
            // other field is copied from the existing entry.
            orderById.put(orderId, OrderResponse.builder()
                    .orderId(existing.getOrderId())
                    .clientOrderId(existing.getClientOrderId())
                    .symbol(existing.getSymbol())
                    .side(existing.getSide())
                    .status(OrderStatus.CANCELED)
                    .executedQty(existing.getExecutedQty())
                    .averagePrice(existing.getAveragePrice())
                    .rawStatus("Cancelled")
                    .build());
        }
        logger.infoEvent("executor", "order_canceled", orderId, Map.of("orderId", orderId));
    }

    @Override
    public Position getCurrentPosition() {
        Position position = positionManager.getCurrentPosition();
        // Callers never get null; with no managed position they receive a flat position for this
        // engine's symbol.
        return position == null ? Position.flat(symbol) : position;
    }

    @Override
    public OrderStatus getOrderStatus(String orderId) {
        OrderResponse response = orderById.get(orderId);
        return response == null ? OrderStatus.UNKNOWN : response.getStatus();
    }

    @Override
    public List<OrderResponse> getOpenOrders() {
        List<OrderResponse> open = new ArrayList<>();
        for (OrderResponse response : orderById.values()) {
            // Only NEW and PARTIALLY_FILLED count as open, and orders created in this class are
            // stored as FILLED.
            if (response.getStatus() == OrderStatus.NEW || response.getStatus() == OrderStatus.PARTIALLY_FILLED) {
                open.add(response);
            }
        }
        return open;
    }

    @Override
    public List<OrderResponse> getRecentTrades() {
        // Returns a fresh list of every stored order, including canceled ones, in the map's
        // unspecified iteration order.
        return new ArrayList<>(orderById.values());
    }

    @Override
    public AccountSnapshot getAccountSnapshot() {
        Position position = getCurrentPosition();
        // Used margin is entry price times size for an open position (for example 100 × 0.5 gives
        // 50.0000) and zero otherwise; total and available balance are always reported as zero.
        BigDecimal usedMargin = position.getStatus() == PositionStatus.OPEN
                ? position.getEntryPrice().multiply(position.getSize()).setScale(4, RoundingMode.HALF_UP)
                : BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        // A missing unrealized PnL is reported as zero at the same four-place scale as the other
        // amounts.
        BigDecimal unrealizedPnl = position.getUnrealizedPnl() == null
                ? BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP)
                : position.getUnrealizedPnl().setScale(4, RoundingMode.HALF_UP);
        return AccountSnapshot.builder()
                .totalBalance(BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP))
                .availableBalance(BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP))
                .usedMargin(usedMargin)
                .unrealizedPnl(unrealizedPnl)
                .baseBorrowed(BigDecimal.ZERO)
                .baseInterest(BigDecimal.ZERO)
                .quoteBorrowed(BigDecimal.ZERO)
                .quoteInterest(BigDecimal.ZERO)
                .source("SIMULATED")
                .build();
    }

    private void recordTradeOutcome(Position position, PositionAction action, BigDecimal qty, BigDecimal exitPrice,
                                    Instant timestamp) {
        // Nothing is recorded for a missing or non-open position, a null, zero or negative
        // quantity, or a missing exit price.
        if (position == null || position.getStatus() != PositionStatus.OPEN || qty == null
                || qty.compareTo(BigDecimal.ZERO) <= 0 || exitPrice == null) {
            return;
        }
        // Gross PnL follows the position side: a BUY at 100 closed at 110 for qty 2 gives 20, and
        // a SELL with the same prices gives -20.
        BigDecimal realizedPnl = position.getSide() == SignalType.BUY
                ? exitPrice.subtract(position.getEntryPrice()).multiply(qty)
                : position.getEntryPrice().subtract(exitPrice).multiply(qty);
        // The cost estimate is in points per unit at the exit price; the borrow part is reported
        // as interest and the remainder as fees and friction.
        TradingCostEstimate cost = tradingCostModel.estimate(config, exitPrice);
        BigDecimal interest = cost.getBorrowCostPoints().multiply(qty).setScale(8, RoundingMode.HALF_UP);
        // For example, total cost 0.5 with borrow cost 0.1 at qty 2 gives interest 0.20000000 and
        // fees 0.80000000, so gross 20 nets 19.00000000.
        BigDecimal feesAndFriction = cost.getTotalTradingCostPoints()
                .subtract(cost.getBorrowCostPoints())
                .multiply(qty)
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal netRealizedPnl = realizedPnl.subtract(feesAndFriction).subtract(interest).setScale(8, RoundingMode.HALF_UP);
        // The outcome is decided on net PnL after costs, so a small gross gain that costs outweigh
        // counts as a LOSS; exactly zero at eight places is BREAKEVEN.
        TradeOutcome outcome = netRealizedPnl.compareTo(BigDecimal.ZERO) > 0
                ? TradeOutcome.WIN
                : netRealizedPnl.compareTo(BigDecimal.ZERO) < 0 ? TradeOutcome.LOSS : TradeOutcome.BREAKEVEN;
        // Gross PnL is stored at four decimal places, while fees, interest and net PnL keep eight,
        // so net may not equal the rounded gross minus costs exactly.
        tradeHistoryStore.record(TradeRecord.builder()
                .timestamp(timestamp)
                .signalType(position.getSide())
                .entryPrice(position.getEntryPrice())
                .stopLoss(position.getStopLoss())
                .takeProfit(position.getTakeProfit())
                .positionSize(qty.setScale(6, RoundingMode.HALF_UP))
                .riskAmount(riskAmount(position, qty))
                .realizedPnl(realizedPnl.setScale(4, RoundingMode.HALF_UP))
                .fees(feesAndFriction)
                .interest(interest)
                .netRealizedPnl(netRealizedPnl)
                .outcome(outcome)
                .traceId(action == null ? null : action.getTraceId())
                .origin("SIMULATED_EXECUTOR")
                .executionMode(config.getExecutionMode() == null ? null : config.getExecutionMode().name())
                .tradingMode(config.getTradingMode() == null ? null : config.getTradingMode().name())
                .closeReason(action == null || action.getClosePolicy() == null ? null : action.getClosePolicy().name())
                .lifecycleEvent("REALIZED_CLOSE")
                .build());
    }

    /**
     * Risk is the entry-to-stop distance times the closed quantity, whatever the side: entry 100,
     * stop 95, qty 2 gives 10.0000.
     */
    private BigDecimal riskAmount(Position position, BigDecimal qty) {
        // A missing entry price or stop loss yields zero risk instead of failing the trade record.
        if (position.getEntryPrice() == null || position.getStopLoss() == null) {
            return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        }
        return position.getEntryPrice().subtract(position.getStopLoss()).abs()
                .multiply(qty)
                .setScale(4, RoundingMode.HALF_UP);
    }
}
