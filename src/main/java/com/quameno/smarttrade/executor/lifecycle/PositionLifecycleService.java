/*
 * Carries one trade intent through normalisation, validation, risk assessment, position-action
 * resolution, execution, post-execution sync and trade history. Each stage appends an
 * execution-history record under the intent's trace id, so one run can be replayed from the store.
 * processTradeIntent is the only public entry point, and every path through it ends with a
 * terminal lifecycle record and a PositionLifecycleResult. The position manager's current position
 * is the shared state: validation, close sizing and every record re-read it, so records made after
 * execution show the position as updated by the engine.
 */
package com.quameno.smarttrade.executor.lifecycle;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.SyncEngine;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.executor.model.PositionManagementContext;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.model.SyncResult;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.RiskContext;
import com.quameno.smarttrade.risk.RiskManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Single orchestration path for lifecycle changes:
 * intent -> risk/action -> execution -> sync/reconciliation.
 */
public class PositionLifecycleService {
    /**
     * Fallback symbol for intents that arrive without one or with a blank one.
     */
    private final String symbol;
    private final RiskManager riskManager;
    private final PositionManager positionManager;
    private final ExecutionEngine executionEngine;
    private final SyncEngine syncEngine;
    /**
     * May be null; append then drops every record without error.
     */
    private final ExecutionHistoryStore executionHistoryStore;
    /**
     * Null when built through the six-argument constructor; recordTradeLifecycle then returns
     * without writing anything.
     */
    private final TradeHistoryStore tradeHistoryStore;

    /**
     * Minimum quote notional (size times price) for both the closed slice and any non-zero
     * remainder of a gated partial close. For example, size 2 at price 8 gives a notional of 16;
     * closing half gives 8, which is below 10, so the close is turned into a hold.
     */
    private static final BigDecimal MIN_PARTIAL_CLOSE_NOTIONAL = new BigDecimal("10.00");

    /**
     * Builds a service that keeps execution history but no trade history, by passing a null trade
     * store.
     */
    public PositionLifecycleService(
            String symbol,
            RiskManager riskManager,
            PositionManager positionManager,
            ExecutionEngine executionEngine,
            SyncEngine syncEngine,
            ExecutionHistoryStore executionHistoryStore) {
        this(symbol, riskManager, positionManager, executionEngine, syncEngine, executionHistoryStore, null);
    }

    /**
     * Stores collaborators as given. Only the two history stores are checked for null later; the
     * manager, engines and symbol are used without checks.
     */
    public PositionLifecycleService(
            String symbol,
            RiskManager riskManager,
            PositionManager positionManager,
            ExecutionEngine executionEngine,
            SyncEngine syncEngine,
            ExecutionHistoryStore executionHistoryStore,
            TradeHistoryStore tradeHistoryStore) {
        this.symbol = symbol;
        this.riskManager = riskManager;
        this.positionManager = positionManager;
        this.executionEngine = executionEngine;
        this.syncEngine = syncEngine;
        this.executionHistoryStore = executionHistoryStore;
        this.tradeHistoryStore = tradeHistoryStore;
    }

    /**
     * Returns accepted=false when validation or the open-intent risk check rejects the intent, or
     * when the engine reports a non-executed result. A hold or no-op returns accepted=true. Every
     * branch writes a terminal record before returning, and the initial intent record is always
     * written first, so rejected intents still show up in history.
     */
    public PositionLifecycleResult processTradeIntent(TradeIntent intent) {
        // Normalising first guarantees a trace id, symbol, origin and type, which appendIntent
        // needs because it calls name() on origin and type.
        TradeIntent normalized = normalize(intent);
        appendIntent(normalized);

        // A validation failure stops before any risk call or action, so the result carries neither
        // a risk decision nor a position action.
        String validationError = validate(normalized);
        if (validationError != null) {
            ExecutionResult rejected = ExecutionResult.failure(normalized.getTraceId(), validationError);
            appendLifecycleTerminal(normalized, null, null, rejected, "POSITION_LIFECYCLE_REJECTED", validationError);
            return result(normalized, null, null, rejected, null, false, validationError);
        }

        // Only open intents need an approved decision here. For close, recovery or hold intents
        // the decision is passed through as supplied and may be null.
        RiskDecision riskDecision = resolveRiskDecision(normalized);
        if (normalized.isOpenIntent() && (riskDecision == null || !riskDecision.isApproved())) {
            String reason = riskDecision == null ? "Missing approved risk decision for open intent" : riskDecision.getReason();
            ExecutionResult rejected = ExecutionResult.skipped(normalized.getTraceId(), reason);
            appendLifecycleTerminal(normalized, null, riskDecision, rejected, "POSITION_LIFECYCLE_REJECTED", reason);
            return result(normalized, null, riskDecision, rejected, null, false, reason);
        }

        // The action record is written even when no action was produced, so the history shows why
        // nothing executed.
        PositionAction action = resolvePositionAction(normalized, riskDecision);
        appendPositionAction(normalized, action);
        // HOLD and non-executing actions count as completed, not rejected. The position manager
        // still sees the skipped result, which lets it record the decision without an order.
        if (action == null || action.getAction() == PositionActionType.HOLD || !action.requiresExecution()) {
            ExecutionResult skipped = ExecutionResult.skipped(
                    normalized.getTraceId(),
                    action == null ? "Position lifecycle produced no action" : action.getReason()
            );
            if (action != null) {
                positionManager.updateFromPositionAction(action, skipped);
            }
            appendLifecycleTerminal(normalized, action, riskDecision, skipped, "POSITION_LIFECYCLE_COMPLETED", skipped.getMessage());
            return result(normalized, action, riskDecision, skipped, null, true, skipped.getMessage());
        }

        // The order-plan record is written before the engine call, so an attempt that fails inside
        // the engine is still preceded by its plan.
        appendOrderPlan(normalized, action, riskDecision);
        ExecutionResult executionResult = execute(normalized, action, riskDecision);
        // The contract check runs only after a real fill, full or partial. It only writes history
        // records and never changes the returned result.
        if (executionResult != null
                && executionResult.isExecuted()
                && (executionResult.getStatus() == OrderStatus.FILLED
                || executionResult.getStatus() == OrderStatus.PARTIALLY_FILLED)) {
            validateOpenedPositionContract(normalized, action, riskDecision, executionResult);
        }
        // Sync runs once per executed or filled order and uses the same trace id, linking
        // reconciliation to this intent.
        SyncResult syncResult = shouldSync(executionResult) ? syncEngine.sync(normalized.getTraceId(), "after_execution") : null;
        recordTradeLifecycle(normalized, action, riskDecision, executionResult);
        // Whether the run counts as completed or rejected depends only on the engine's executed
        // flag, not on the order status.
        appendLifecycleTerminal(
                normalized,
                action,
                riskDecision,
                executionResult,
                executionResult.isExecuted() ? "POSITION_LIFECYCLE_COMPLETED" : "POSITION_LIFECYCLE_REJECTED",
                executionResult.getMessage()
        );
        return result(normalized, action, riskDecision, executionResult, syncResult, executionResult.isExecuted(), executionResult.getMessage());
    }

    /**
     * A null intent becomes a HOLD intent with RECOVERY origin, which passes validation and ends
     * as a no-op hold. Missing fields get defaults: a random trace id, the service symbol,
     * AUTO_SIGNAL origin, HOLD type and the current time. The repayment default is computed from
     * the incoming intent, so a null incoming type yields RECOVERY_ONLY even though the type
     * becomes HOLD.
     */
    private TradeIntent normalize(TradeIntent intent) {
        if (intent == null) {
            return TradeIntent.builder()
                    .traceId("lifecycle-invalid-" + UUID.randomUUID())
                    .symbol(symbol)
                    .origin(IntentOrigin.RECOVERY)
                    .type(IntentType.HOLD)
                    .reason("Missing trade intent")
                    .createdAt(Instant.now())
                    .build();
        }
        return intent.toBuilder()
                .traceId(blank(intent.getTraceId()) ? "lifecycle-" + UUID.randomUUID() : intent.getTraceId())
                .symbol(blank(intent.getSymbol()) ? symbol : intent.getSymbol())
                .origin(intent.getOrigin() == null ? IntentOrigin.AUTO_SIGNAL : intent.getOrigin())
                .type(intent.getType() == null ? IntentType.HOLD : intent.getType())
                .repaymentPolicy(intent.getRepaymentPolicy() == null ? defaultRepaymentPolicy(intent) : intent.getRepaymentPolicy())
                .createdAt(intent.getCreatedAt() == null ? Instant.now() : intent.getCreatedAt())
                .build();
    }

    /**
     * Maps the intent type to a repayment rule. Opens never repay, partial reductions repay
     * proportionally, a full close repays on close, and HOLD or unknown types fall back to
     * RECOVERY_ONLY.
     */
    private RepaymentPolicy defaultRepaymentPolicy(TradeIntent intent) {
        if (intent == null || intent.getType() == null) {
            return RepaymentPolicy.RECOVERY_ONLY;
        }
        return switch (intent.getType()) {
            case OPEN, REVERSE -> RepaymentPolicy.NONE_ON_OPEN;
            case CLOSE_PARTIAL, REDUCE, COVER -> RepaymentPolicy.REPAY_PROPORTIONAL_ON_REDUCE;
            case CLOSE_FULL -> RepaymentPolicy.REPAY_ON_CLOSE;
            case RECOVERY -> RepaymentPolicy.RECOVERY_ONLY;
            default -> RepaymentPolicy.RECOVERY_ONLY;
        };
    }

    /**
     * Checks run in order and the first failure message is returned; null means the intent is
     * valid. The open-position block exempts a requested SCALE_IN action, so adding to an existing
     * position stays possible. A liability-only recovery position is already caught by the
     * margin-recovery check above. Because normalize gives OPEN intents NONE_ON_OPEN by default,
     * the repayment check fails only on an explicitly supplied conflicting policy.
     */
    private String validate(TradeIntent intent) {
        if (intent.getType() == IntentType.OPEN && intent.getRequestedSide() == null) {
            return "Open intent requires BUY or SELL side";
        }
        if (intent.isOpenIntent() && hasBlockingRecoveryState()) {
            return "New entry blocked by margin recovery state: " + executionEngine.entryBlockingReason();
        }
        if (intent.isOpenIntent()
                && (intent.getRequestedAction() == null || intent.getRequestedAction().getAction() != PositionActionType.SCALE_IN)
                && positionManager.getCurrentPosition() != null
                && positionManager.getCurrentPosition().getStatus() == PositionStatus.OPEN
                && !positionManager.getCurrentPosition().isLiabilityOnlyRecovery()) {
            return "New entry blocked because a position is already open";
        }
        if (intent.getRepaymentPolicy() != null
                && intent.getRepaymentPolicy() != RepaymentPolicy.NONE_ON_OPEN
                && intent.getType() == IntentType.OPEN) {
            return "Open intent cannot request repay policy " + intent.getRepaymentPolicy();
        }
        return null;
    }

    /**
     * Entry is blocked if the engine reports a blocking margin state, or if the current position
     * is carrying only liability during recovery.
     */
    private boolean hasBlockingRecoveryState() {
        Position position = positionManager.getCurrentPosition();
        return executionEngine.hasEntryBlockingMarginState()
                || (position != null && position.isLiabilityOnlyRecovery());
    }

    /**
     * For open intents a supplied decision wins. Otherwise the risk manager assesses the AI
     * decision, using an empty risk context when none is given. With neither a decision nor an AI
     * decision, null is returned, and processTradeIntent rejects the open.
     */
    private RiskDecision resolveRiskDecision(TradeIntent intent) {
        if (!intent.isOpenIntent()) {
            return intent.getRiskDecision();
        }
        if (intent.getRiskDecision() != null) {
            return intent.getRiskDecision();
        }
        AIDecision aiDecision = intent.getAiDecision();
        if (aiDecision == null) {
            return null;
        }
        RiskContext context = intent.getRiskContext() == null ? RiskContext.empty() : intent.getRiskContext();
        return riskManager.assess(aiDecision, context);
    }

    /**
     * A caller-supplied action bypasses all evaluation. OPEN and REVERSE go to the position
     * manager, and close-type intents are sized locally by closeAction. RECOVERY and any other
     * type become a hold with confidence 0.5, so they always end on the skipped path without an
     * order.
     */
    private PositionAction resolvePositionAction(TradeIntent intent, RiskDecision riskDecision) {
        if (intent.getRequestedAction() != null) {
            return intent.getRequestedAction();
        }
        return switch (intent.getType()) {
            case OPEN, REVERSE -> positionManager.evaluatePosition(
                    intent.getTraceId(),
                    intent.getTechnicalSignal() == null ? signalFromIntent(intent) : intent.getTechnicalSignal(),
                    intent.getIndicatorResult(),
                    intent.getAiDecision(),
                    intent.getRecentCandles() == null ? List.of() : intent.getRecentCandles(),
                    intent.getReferencePrice(),
                    managementContextFromIntent(intent, riskDecision)
            );
            case CLOSE_PARTIAL, REDUCE, COVER, CLOSE_FULL -> closeAction(intent);
            case RECOVERY -> PositionAction.hold(
                    intent.getTraceId(),
                    intent.getReason() == null ? "Recovery intent accepted for sync/reconciliation" : intent.getReason(),
                    BigDecimal.valueOf(0.5)
            );
            default -> PositionAction.hold(
                    intent.getTraceId(),
                    intent.getReason() == null ? "Lifecycle hold requested" : intent.getReason(),
                    BigDecimal.valueOf(0.5)
            );
        };
    }

    /**
     * Builds a fixed management context. Execution is allowed, there is no pending confirmation or
     * degraded mode, and liability is zero and marked exchange-confirmed. None of these values is
     * read from the engine or the exchange.
     */
    private PositionManagementContext managementContextFromIntent(TradeIntent intent, RiskDecision riskDecision) {
        return PositionManagementContext.builder()
                .marketContext(intent.getMarketContext())
                .riskDecision(riskDecision)
                .executionAllowed(true)
                .pendingConfirmation(false)
                .degradedModeActive(false)
                .liabilityOutstanding(BigDecimal.ZERO)
                .liabilityTruthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .liabilityTruthReason("position_lifecycle_intent")
                .build();
    }

    private Signal signalFromIntent(TradeIntent intent) {
        return Signal.builder()
                .signalType(intent.getRequestedSide() == null ? SignalType.NONE : intent.getRequestedSide())
                .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                .reason(intent.getReason())
                .timestamp(intent.getMarketSnapshot() == null ? null : intent.getMarketSnapshot().getTimestamp())
                .build();
    }

    /**
     * Turns a close request into unit counts for the current position. It returns a
     * zero-confidence hold when there is no open, non-recovery position, or when the fraction is
     * outside (0, 1]; a missing fraction means 1. The notional gate applies only to partial closes
     * under AI_CLOSE policy or of type REDUCE, so manual partial closes skip it.
     */
    private PositionAction closeAction(TradeIntent intent) {
        Position current = positionManager.getCurrentPosition();
        if (current == null || current.getStatus() != PositionStatus.OPEN || current.isLiabilityOnlyRecovery()) {
            return PositionAction.hold(intent.getTraceId(), "No open position to close", BigDecimal.ZERO.setScale(2));
        }
        BigDecimal fraction = intent.getRequestedFraction() == null ? BigDecimal.ONE : intent.getRequestedFraction();
        if (fraction.compareTo(BigDecimal.ZERO) <= 0 || fraction.compareTo(BigDecimal.ONE) > 0) {
            return PositionAction.hold(intent.getTraceId(), "Invalid close fraction", BigDecimal.ZERO.setScale(2));
        }
        boolean partial = intent.getType() == IntentType.CLOSE_PARTIAL
                || intent.getType() == IntentType.REDUCE
                || fraction.compareTo(BigDecimal.ONE) < 0;
        boolean economicGateApplies = partial
                && (intent.getClosePolicy() == PositionClosePolicy.AI_CLOSE
                || intent.getType() == IntentType.REDUCE);
        if (economicGateApplies) {
            // Price fallback order: the intent's reference price, then the position's current
            // price, then its entry price. value() turns nulls into zero, so if all three are
            // missing the notional is 0 and the gate blocks the close.
            BigDecimal referencePrice = value(intent.getReferencePrice()).compareTo(BigDecimal.ZERO) > 0
                    ? value(intent.getReferencePrice())
                    : value(current.getCurrentPrice()).compareTo(BigDecimal.ZERO) > 0
                    ? value(current.getCurrentPrice())
                    : value(current.getEntryPrice());
            BigDecimal currentNotional = value(current.getSize()).multiply(referencePrice).setScale(8, RoundingMode.HALF_UP);
            BigDecimal closeNotional = currentNotional.multiply(fraction).setScale(8, RoundingMode.HALF_UP);
            BigDecimal remainingNotional = currentNotional.subtract(closeNotional).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
            // Worked case: size 0.5 at price 100 gives a notional of 50. A fraction of 0.3 closes
            // 15 and leaves 35, which passes. A fraction of 0.9 closes 45 and leaves 5, a positive
            // remainder below 10, so it is blocked. Closing everything leaves 0, so only the close
            // notional is checked.
            if (closeNotional.compareTo(MIN_PARTIAL_CLOSE_NOTIONAL) < 0
                    || (remainingNotional.compareTo(BigDecimal.ZERO) > 0
                    && remainingNotional.compareTo(MIN_PARTIAL_CLOSE_NOTIONAL) < 0)) {
                return PositionAction.hold(
                        intent.getTraceId(),
                        "Partial close blocked because close/remaining notional is below economic minimum"
                                + "; closeNotional=" + closeNotional
                                + ",remainingNotional=" + remainingNotional
                                + ",minimum=" + MIN_PARTIAL_CLOSE_NOTIONAL,
                        BigDecimal.ZERO.setScale(2)
                );
            }
        }
        // A missing or non-positive unit count is treated as one unit, so a close always targets
        // at least one unit.
        int currentUnits = current.getUnitCount() == null || current.getUnitCount().intValue() <= 0
                ? 1 : current.getUnitCount().intValue();
        // Full when the type is CLOSE_FULL, even with a fraction below 1, or when the fraction
        // compares equal to 1 (1.00 counts). Partial units round up and are at least 1. For
        // example, 3 units at 0.5 gives ceil(1.5) = 2, and 3 units at 0.1 gives ceil(0.3) = 1.
        boolean full = intent.getType() == IntentType.CLOSE_FULL || fraction.compareTo(BigDecimal.ONE) == 0;
        int units = full ? currentUnits : Math.max(
                1,
                fraction.multiply(BigDecimal.valueOf(currentUnits)).setScale(0, RoundingMode.CEILING).intValue()
        );
        // Stop loss and take profit are carried over unchanged from the current position. The
        // close policy defaults to MANUAL_CLOSE.
        return PositionAction.builder()
                .traceId(intent.getTraceId())
                .action(full ? PositionActionType.CLOSE_FULL : PositionActionType.CLOSE_PARTIAL)
                .unitsToClose(units)
                .unitsToOpen(0)
                .updatedStopLoss(current.getStopLoss())
                .updatedTakeProfit(current.getTakeProfit())
                .closePolicy(intent.getClosePolicy() == null ? PositionClosePolicy.MANUAL_CLOSE : intent.getClosePolicy())
                .confidence(BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP))
                .reason(intent.getReason() == null ? "Position lifecycle close requested" : intent.getReason())
                .build();
    }

    /**
     * Opening and scaling in are sized by the risk decision through the engine's risk path. Every
     * other action type is sent as a position action.
     */
    private ExecutionResult execute(TradeIntent intent, PositionAction action, RiskDecision riskDecision) {
        if (action.getAction() == PositionActionType.OPEN || action.getAction() == PositionActionType.SCALE_IN) {
            return executionEngine.execute(riskDecision);
        }
        return executionEngine.executePositionAction(action);
    }

    /**
     * Sync also runs when the status reports a fill even though the executed flag is false.
     */
    private boolean shouldSync(ExecutionResult executionResult) {
        return executionResult != null
                && (executionResult.isExecuted()
                || executionResult.getStatus() == OrderStatus.PARTIALLY_FILLED
                || executionResult.getStatus() == OrderStatus.FILLED);
    }

    private PositionLifecycleResult result(
            TradeIntent intent,
            PositionAction action,
            RiskDecision riskDecision,
            ExecutionResult executionResult,
            SyncResult syncResult,
            boolean accepted,
            String message
    ) {
        return PositionLifecycleResult.builder()
                .intent(intent)
                .positionAction(action)
                .riskDecision(riskDecision)
                .executionResult(executionResult)
                .syncResult(syncResult)
                .accepted(accepted)
                .message(message)
                .build();
    }

    /**
     * Records the intent as received after normalisation. It stores the intent's own risk decision
     * and requested action, not the ones resolved later, and puts the intent type in the status
     * field.
     */
    private void appendIntent(TradeIntent intent) {
        append(ExecutionRecord.builder()
                .traceId(intent.getTraceId())
                .timestamp(intent.resolvedCreatedAt().toEpochMilli())
                .event("TRADE_INTENT_CREATED")
                .source(intent.getOrigin().name())
                .symbol(intent.getSymbol())
                .side(intent.getRequestedSide() == null ? SignalType.NONE.name() : intent.getRequestedSide().name())
                .price(intent.getReferencePrice())
                .qty(intent.getRequestedSize())
                .status(intent.getType().name())
                .marketData(intent.getMarketSnapshot())
                .indicatorResult(intent.getIndicatorResult())
                .signal(intent.getTechnicalSignal())
                .marketContext(intent.getMarketContext())
                .aiDecision(intent.getAiDecision())
                .riskDecision(intent.getRiskDecision())
                .positionAction(intent.getRequestedAction())
                .bybitCategory(intent.getBybitCategory())
                .position(positionManager.getCurrentPosition())
                .note(intent.getReason())
                .build());
    }

    /**
     * The status is the action type, or NONE when no action was produced. The risk decision stored
     * is the one supplied with the intent, so a decision computed by the risk manager first
     * appears in the order-plan record.
     */
    private void appendPositionAction(TradeIntent intent, PositionAction action) {
        append(ExecutionRecord.builder()
                .traceId(intent.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event("POSITION_ACTION_CREATED")
                .source("POSITION_MANAGER")
                .symbol(intent.getSymbol())
                .side(intent.getRequestedSide() == null ? SignalType.NONE.name() : intent.getRequestedSide().name())
                .price(intent.getReferencePrice())
                .qty(intent.getRequestedSize())
                .status(action == null || action.getAction() == null ? "NONE" : action.getAction().name())
                .marketData(intent.getMarketSnapshot())
                .indicatorResult(intent.getIndicatorResult())
                .signal(intent.getTechnicalSignal())
                .marketContext(intent.getMarketContext())
                .aiDecision(intent.getAiDecision())
                .riskDecision(intent.getRiskDecision())
                .positionAction(action)
                .bybitCategory(intent.getBybitCategory())
                .position(positionManager.getCurrentPosition())
                .note(action == null ? "No action created" : action.getReason())
                .build());
    }

    /**
     * Only reached with a non-null executing action. The quantity prefers the risk decision's
     * position size over the requested size, and the note records the repayment policy in force.
     */
    private void appendOrderPlan(TradeIntent intent, PositionAction action, RiskDecision riskDecision) {
        append(ExecutionRecord.builder()
                .traceId(intent.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event("ORDER_INTENT_CREATED")
                .source("POSITION_LIFECYCLE")
                .symbol(intent.getSymbol())
                .side(resolveExecutionSide(intent, action, riskDecision))
                .price(intent.getReferencePrice())
                .qty(riskDecision == null ? intent.getRequestedSize() : riskDecision.getPositionSize())
                .status(action.getAction().name())
                .marketData(intent.getMarketSnapshot())
                .indicatorResult(intent.getIndicatorResult())
                .signal(intent.getTechnicalSignal())
                .marketContext(intent.getMarketContext())
                .aiDecision(intent.getAiDecision())
                .riskDecision(riskDecision)
                .positionAction(action)
                .bybitCategory(intent.getBybitCategory())
                .position(positionManager.getCurrentPosition())
                .note("repaymentPolicy=" + intent.getRepaymentPolicy())
                .build());
    }

    /**
     * Side priority: the risk decision's signal type, then the requested side, then the current
     * position's side, then NONE. For a close intent without a side this reports the side of the
     * position being closed.
     */
    private String resolveExecutionSide(TradeIntent intent, PositionAction action, RiskDecision riskDecision) {
        if (riskDecision != null && riskDecision.getSignalType() != null) {
            return riskDecision.getSignalType().name();
        }
        if (intent.getRequestedSide() != null) {
            return intent.getRequestedSide().name();
        }
        Position current = positionManager.getCurrentPosition();
        return current == null || current.getSide() == null ? SignalType.NONE.name() : current.getSide().name();
    }

    /**
     * Records an engine-side order event. The status is SUBMITTED when there is no result yet. The
     * EXECUTOR source makes enrich copy the status into the executor-result field.
     */
    private void appendOrderEvent(
            TradeIntent intent,
            PositionAction action,
            RiskDecision riskDecision,
            ExecutionResult executionResult,
            String event
    ) {
        append(ExecutionRecord.builder()
                .traceId(intent.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("EXECUTOR")
                .symbol(intent.getSymbol())
                .side(resolveExecutionSide(intent, action, riskDecision))
                .price(intent.getReferencePrice())
                .qty(riskDecision == null ? intent.getRequestedSize() : riskDecision.getPositionSize())
                .status(executionResult == null || executionResult.getStatus() == null ? "SUBMITTED" : executionResult.getStatus().name())
                .exchangeOrderId(executionResult == null ? null : executionResult.getOrderId())
                .marketData(intent.getMarketSnapshot())
                .indicatorResult(intent.getIndicatorResult())
                .signal(intent.getTechnicalSignal())
                .marketContext(intent.getMarketContext())
                .aiDecision(intent.getAiDecision())
                .riskDecision(riskDecision)
                .positionAction(action)
                .bybitCategory(intent.getBybitCategory())
                .position(positionManager.getCurrentPosition())
                .note(executionResult == null ? "Order submitted by position lifecycle" : executionResult.getMessage())
                .build());
    }

    /**
     * Applies only to open intents in SPOT_MARGIN mode; other modes return without writing
     * anything. A complete, non-recovery position yields a contract-created record and a
     * protection record carrying its stop loss and take profit. Otherwise one rejected-contract
     * record is written, with side and size taken from the intent and risk decision, because the
     * position may be null. The returned lifecycle result is not changed either way.
     */
    private void validateOpenedPositionContract(
            TradeIntent intent,
            PositionAction action,
            RiskDecision riskDecision,
            ExecutionResult executionResult
    ) {
        if (intent == null || !intent.isOpenIntent()) {
            return;
        }
        if (intent.getTradingMode() != TradingMode.SPOT_MARGIN) {
            return;
        }
        Position position = positionManager.getCurrentPosition();
        if (position != null && position.hasCompleteOpenContract() && !position.isLiabilityOnlyRecovery()) {
            append(ExecutionRecord.builder()
                    .traceId(intent.getTraceId())
                    .timestamp(System.currentTimeMillis())
                    .event("POSITION_CONTRACT_CREATED")
                    .source("POSITION_LIFECYCLE")
                    .symbol(intent.getSymbol())
                    .side(position.getSide().name())
                    .price(position.getEntryPrice())
                    .qty(position.getSize())
                    .status("VALID")
                    .exchangeOrderId(executionResult.getOrderId())
                    .marketData(intent.getMarketSnapshot())
                    .indicatorResult(intent.getIndicatorResult())
                    .signal(intent.getTechnicalSignal())
                    .marketContext(intent.getMarketContext())
                    .aiDecision(intent.getAiDecision())
                    .riskDecision(riskDecision)
                    .positionAction(action)
                    .bybitCategory(intent.getBybitCategory())
                    .position(position)
                    .note("Complete SPOT_MARGIN position contract validated")
                    .build());
            append(ExecutionRecord.builder()
                    .traceId(intent.getTraceId())
                    .timestamp(System.currentTimeMillis())
                    .event("PROTECTION_PLACED")
                    .source("POSITION_LIFECYCLE")
                    .symbol(intent.getSymbol())
                    .side(position.getSide().name())
                    .price(position.getEntryPrice())
                    .qty(position.getSize())
                    .status("ACTIVE")
                    .exchangeOrderId(executionResult.getOrderId())
                    .marketData(intent.getMarketSnapshot())
                    .indicatorResult(intent.getIndicatorResult())
                    .signal(intent.getTechnicalSignal())
                    .marketContext(intent.getMarketContext())
                    .aiDecision(intent.getAiDecision())
                    .riskDecision(riskDecision)
                    .positionAction(action)
                    .bybitCategory(intent.getBybitCategory())
                    .position(position)
                    .note("stopLoss=" + position.getStopLoss() + "; takeProfit=" + position.getTakeProfit())
                    .build());
            return;
        }
        append(ExecutionRecord.builder()
                .traceId(intent.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event("POSITION_CONTRACT_INVALID")
                .source("POSITION_LIFECYCLE")
                .symbol(intent.getSymbol())
                .side(resolveExecutionSide(intent, action, riskDecision))
                .price(intent.getReferencePrice())
                .qty(riskDecision == null ? intent.getRequestedSize() : riskDecision.getPositionSize())
                .status("REJECTED")
                .exchangeOrderId(executionResult.getOrderId())
                .marketData(intent.getMarketSnapshot())
                .indicatorResult(intent.getIndicatorResult())
                .signal(intent.getTechnicalSignal())
                .marketContext(intent.getMarketContext())
                .aiDecision(intent.getAiDecision())
                .riskDecision(riskDecision)
                .positionAction(action)
                .bybitCategory(intent.getBybitCategory())
                .position(position)
                .note("SPOT_MARGIN open did not produce a complete manageable contract")
                .build());
    }

    /**
     * Writes the final record of a run. The status is UNKNOWN when there is no result or no
     * status, and the position stored is the one held after execution and sync.
     */
    private void appendLifecycleTerminal(
            TradeIntent intent,
            PositionAction action,
            RiskDecision riskDecision,
            ExecutionResult executionResult,
            String event,
            String note
    ) {
        append(ExecutionRecord.builder()
                .traceId(intent.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("POSITION_LIFECYCLE")
                .symbol(intent.getSymbol())
                .side(resolveExecutionSide(intent, action, riskDecision))
                .price(intent.getReferencePrice())
                .qty(riskDecision == null ? intent.getRequestedSize() : riskDecision.getPositionSize())
                .status(executionResult == null || executionResult.getStatus() == null ? "UNKNOWN" : executionResult.getStatus().name())
                .marketData(intent.getMarketSnapshot())
                .indicatorResult(intent.getIndicatorResult())
                .signal(intent.getTechnicalSignal())
                .marketContext(intent.getMarketContext())
                .aiDecision(intent.getAiDecision())
                .riskDecision(riskDecision)
                .positionAction(action)
                .bybitCategory(intent.getBybitCategory())
                .position(positionManager.getCurrentPosition())
                .note(note)
                .build());
    }

    /**
     * Every record in this class passes through here, so enrichment is applied uniformly. Null
     * records or a missing store are silently dropped.
     */
    private void append(ExecutionRecord record) {
        if (executionHistoryStore != null && record != null) {
            executionHistoryStore.append(enrich(record));
        }
    }

    /**
     * Fills derived fields only where the record leaves them null, so explicitly set values win.
     * Regime and entry scores come from the market context, and the signal, AI and risk reasons
     * come from their objects. The AI reason prefers the technical reason over the general one.
     * The executor result is copied from the status for EXECUTOR-sourced records or events whose
     * name contains EXECUTION.
     */
    private ExecutionRecord enrich(ExecutionRecord record) {
        MarketContext context = record.getMarketContext();
        ExecutionRecord.ExecutionRecordBuilder builder = record.toBuilder();
        if (context != null) {
            if (record.getMarketRegime() == null) {
                builder.marketRegime(context.getMarketRegime() == null ? null : context.getMarketRegime().name());
            }
            if (record.getBuyEntryScore() == null) {
                builder.buyEntryScore(context.getBuyEntryScore());
            }
            if (record.getSellEntryScore() == null) {
                builder.sellEntryScore(context.getSellEntryScore());
            }
        }
        if (record.getSignalReason() == null && record.getSignal() != null) {
            builder.signalReason(record.getSignal().getReason());
        }
        if (record.getAiReason() == null && record.getAiDecision() != null) {
            builder.aiReason(firstNonBlank(record.getAiDecision().getTechnicalReason(), record.getAiDecision().getReason()));
        }
        if (record.getRiskReason() == null && record.getRiskDecision() != null) {
            builder.riskReason(record.getRiskDecision().getReason());
        }
        if (record.getLifecycleAction() == null && record.getPositionAction() != null
                && record.getPositionAction().getLifecycleAction() != null) {
            builder.lifecycleAction(record.getPositionAction().getLifecycleAction().name());
        }
        if (record.getExecutorResult() == null && ("EXECUTOR".equals(record.getSource())
                || (record.getEvent() != null && record.getEvent().contains("EXECUTION")))) {
            builder.executorResult(record.getStatus());
        }
        return builder.build();
    }

    /**
     * Returns the fallback whenever the preferred value is null or blank, even if the fallback
     * itself is null.
     */
    private String firstNonBlank(String preferred, String fallback) {
        return preferred == null || preferred.isBlank() ? fallback : preferred;
    }

    /**
     * Writes trade history only for executed intents of type OPEN; REVERSE and close intents never
     * create a trade row here. The row starts as OPEN with zero realised PnL, fees and interest at
     * scale 8. The quantity prefers the risk decision's size, and the entry price comes from the
     * risk decision or falls back to the reference price. Without a risk decision, the stop loss,
     * take profit and risk amount are zero. Wallet balance fields come from the position held
     * after sync.
     */
    private void recordTradeLifecycle(
            TradeIntent intent,
            PositionAction action,
            RiskDecision riskDecision,
            ExecutionResult executionResult
    ) {
        if (tradeHistoryStore == null || intent == null || executionResult == null || !executionResult.isExecuted()) {
            return;
        }
        if (intent.getType() != IntentType.OPEN) {
            return;
        }
        BigDecimal qty = riskDecision == null || riskDecision.getPositionSize() == null
                ? value(intent.getRequestedSize())
                : value(riskDecision.getPositionSize());
        Position position = positionManager.getCurrentPosition();
        tradeHistoryStore.record(TradeRecord.builder()
                .timestamp(executionResult.getTimestamp())
                .signalType(resolveTradeSide(intent, riskDecision))
                .entryPrice(riskDecision == null ? value(intent.getReferencePrice()) : value(riskDecision.getEntryPrice()))
                .stopLoss(riskDecision == null ? BigDecimal.ZERO : value(riskDecision.getAdjustedStopLoss()))
                .takeProfit(riskDecision == null ? BigDecimal.ZERO : value(riskDecision.getAdjustedTakeProfit()))
                .positionSize(qty)
                .riskAmount(riskDecision == null ? BigDecimal.ZERO : value(riskDecision.getRiskAmount()))
                .realizedPnl(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .fees(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .interest(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .netRealizedPnl(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .outcome(TradeOutcome.OPEN)
                .traceId(intent.getTraceId())
                .origin(intent.getOrigin().name())
                .executionMode(intent.getExecutionMode() == null ? null : intent.getExecutionMode().name())
                .tradingMode(intent.getTradingMode() == null ? null : intent.getTradingMode().name())
                .closeReason(intent.getClosePolicy() == null ? null : intent.getClosePolicy().name())
                .orderId(executionResult.getOrderId())
                .lifecycleEvent(intent.getType().name())
                .favorableMovePoints(action == null ? null : action.getFavorableMovePoints())
                .maxFavorableExcursionPoints(action == null ? null : action.getMaxFavorableExcursionPoints())
                .mfeCaptureRatio(action == null ? null : action.getMfeCaptureRatio())
                .givebackPoints(action == null ? null : action.getGivebackPoints())
                .openingTotalBalance(position == null ? null : position.getOpeningTotalBalance())
                .currentTotalBalance(position == null ? null : position.getCurrentTotalBalance())
                .walletPnl(position == null ? null : position.getWalletPnl())
                .walletPnlSource(position == null ? null : position.getWalletPnlSource())
                .build());
    }

    /**
     * Same priority as resolveExecutionSide without the current-position fallback: the risk
     * decision's side, then the requested side, then NONE.
     */
    private SignalType resolveTradeSide(TradeIntent intent, RiskDecision riskDecision) {
        if (riskDecision != null && riskDecision.getSignalType() != null) {
            return riskDecision.getSignalType();
        }
        return intent.getRequestedSide() == null ? SignalType.NONE : intent.getRequestedSide();
    }

    /**
     * Null becomes zero at scale 8, so arithmetic and stored amounts never see null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : value;
    }

    /**
     * Treats null, empty and whitespace-only strings alike when normalize decides whether to
     * substitute a default.
     */
    private boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
