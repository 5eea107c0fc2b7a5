/*
 * Coordinates margin borrowing and repayment around spot orders for the one configured symbol,
 * recording each step in a persisted saga and an append-only history store. Before an order,
 * planExecution sizes the borrow and maybeBorrowBeforeOrder requests it. After a fill,
 * maybeRepayAfterOrder runs repayLiveLiability, which loops over fresh account snapshots, asks the
 * exchange manager or the wallet how much can be repaid, and writes each request and result to the
 * saga. After a restart, recoverPendingMarginOperations and reconcileOrphanLiabilities compare
 * saga records with live debt and exposure, then repay, complete, defer or hand them to manual
 * work. An in-memory map of RecoverySnapshot values, keyed by symbol and liability asset, stops
 * recovery events from repeating when nothing material has changed.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginOperationStep;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Borrow and repay orchestrator for spot margin execution.
 *
 * <p>A BUY borrows the quote asset and a SELL borrows the base asset; liabilities are repaid
 * after exchange-confirmed fills. Repay amounts prefer Bybit repayment truth
 * ({@code lossLessRepaymentAmount}) over the wallet balance, and restart recovery is driven
 * by the persisted margin saga state.
 */
public class SpotBorrowManager {
    /**
     * Floor, in quote units, that a repayable amount must strictly exceed before a repay is sent;
     * base amounts are first multiplied by a price. Example: exactly 0.01 quote is not above it,
     * while 0.0000002 base at price 60000 gives 0.012, which is.
     */
    private static final BigDecimal MIN_REPAY_THRESHOLD_USDT = new BigDecimal("0.01");

    /**
     * Smallest absolute interest change, 1e-8, that RecoverySnapshot.hasMaterialChangeFrom treats
     * as material; smaller drifts between polls do not re-emit recovery events.
     */
    private static final BigDecimal INTEREST_CHANGE_THRESHOLD = new BigDecimal("0.00000001");
    /**
     * Gap between repay attempts once the exchange reports that interest is being calculated:
     * markRepayCooldownPending sets nextRetryAt to now plus 15 000 ms, and recovery skips the
     * operation until then.
     */
    private static final long REPAY_COOLDOWN_RETRY_DELAY_MS = 15_000L;
    /**
     * Length of the whole cooldown window, 300 000 ms, counted from the first blocked attempt;
     * once retryUntil passes and the debt is still material, recovery stops waiting and marks a
     * recoverable failure.
     */
    private static final long REPAY_COOLDOWN_RETRY_WINDOW_MS = 5 * 60_000L;

    private final AgentConfig config;
    private final SpotAccountService spotAccountService;
    private final MarginExecutionSaga marginExecutionSaga;
    private final ExecutionHistoryStore executionHistoryStore;
    private final AgentLogger logger;
    private final Supplier<AccountSnapshot> accountSnapshotSupplier;
    private final SpotMarginBorrowPlanner borrowPlanner;
    private final BybitSpotMarginBorrowManager spotMarginBorrowManager;
    /**
     * Sleeps between repay attempts. Both retry loops run min(size + 1, 3) attempts, so at most
     * the first two delays are ever used and the first attempt never waits.
     */
    private final List<Long> repayRetryDelaysMs;
    /**
     * Last recovery reading per symbol and liability asset, held only in this instance's memory. A
     * new instance starts empty and treats its first reading of each asset as a change.
     */
    private final Map<String, RecoverySnapshot> recoverySnapshots = new HashMap<>();

    /**
     * Creates the borrow manager with default retry delays.
     *
     * @param config runtime configuration
     * @param spotAccountService exchange-backed margin wrapper
     * @param marginExecutionSaga persisted borrow/repay saga
     * @param executionHistoryStore append-only lifecycle history
     * @param logger shared logger
     * @param accountSnapshotSupplier fresh account snapshot provider
     */
    public SpotBorrowManager(AgentConfig config,
                             SpotAccountService spotAccountService,
                             MarginExecutionSaga marginExecutionSaga,
                             ExecutionHistoryStore executionHistoryStore,
                             AgentLogger logger,
                             Supplier<AccountSnapshot> accountSnapshotSupplier) {
        // Without a BybitSpotMarginBorrowManager, borrow and repay go only through
        // spotAccountService, borrow rules come from the local BorrowingStatus fallback, and the
        // repayable amount falls back to the wallet's free balance.
        this(config, spotAccountService, marginExecutionSaga, executionHistoryStore, logger, accountSnapshotSupplier, null,
                List.of(2_000L, 5_000L));
    }

    /**
     * Creates the borrow manager with an exchange borrow-rule manager.
     */
    public SpotBorrowManager(AgentConfig config,
                             SpotAccountService spotAccountService,
                             MarginExecutionSaga marginExecutionSaga,
                             ExecutionHistoryStore executionHistoryStore,
                             AgentLogger logger,
                             Supplier<AccountSnapshot> accountSnapshotSupplier,
                             BybitSpotMarginBorrowManager spotMarginBorrowManager) {
        // Uses the same default delays of 2 000 and 5 000 ms as the shorter constructor, which
        // gives three repay attempts per loop.
        this(config, spotAccountService, marginExecutionSaga, executionHistoryStore, logger,
                accountSnapshotSupplier, spotMarginBorrowManager, List.of(2_000L, 5_000L));
    }

    /**
     * Creates the borrow manager with explicit retry timing.
     */
    public SpotBorrowManager(AgentConfig config,
                             SpotAccountService spotAccountService,
                             MarginExecutionSaga marginExecutionSaga,
                             ExecutionHistoryStore executionHistoryStore,
                             AgentLogger logger,
                             Supplier<AccountSnapshot> accountSnapshotSupplier,
                             BybitSpotMarginBorrowManager spotMarginBorrowManager,
                             List<Long> repayRetryDelaysMs) {
        this.config = config;
        this.spotAccountService = spotAccountService;
        this.marginExecutionSaga = marginExecutionSaga;
        this.executionHistoryStore = executionHistoryStore;
        this.logger = logger;
        this.accountSnapshotSupplier = accountSnapshotSupplier;
        // The planner is bound to the symbol read at construction, while the base and quote asset
        // helpers resolve the symbol from config on every call.
        this.borrowPlanner = new SpotMarginBorrowPlanner(config.getSymbol());
        this.spotMarginBorrowManager = spotMarginBorrowManager;
        // A null or empty delay list falls back to the 2 000 and 5 000 ms defaults, so every retry
        // loop has at least two attempts; List.copyOf takes an unmodifiable copy and rejects null
        // elements.
        this.repayRetryDelaysMs = repayRetryDelaysMs == null || repayRetryDelaysMs.isEmpty()
                ? List.of(2_000L, 5_000L)
                : List.copyOf(repayRetryDelaysMs);
    }

    /**
     * Returns the current borrowing status snapshot from the exchange-backed account service.
     */
    public BorrowingStatus borrowingStatus() {
        return spotAccountService.borrowingStatus();
    }

    /**
     * Emits borrowing diagnostics for the current trace and phase.
     */
    public void logBorrowingDiagnostics(String traceId, String phase) {
        spotAccountService.logBorrowingDiagnostics(traceId, phase);
    }

    /**
     * Starts a persisted borrow/repay saga for an approved execution plan.
     */
    public MarginOperationRecord startOperation(RiskDecision decision,
                                                SpotPortfolioSnapshot beforePortfolio,
                                                BigDecimal requestedQuantity,
                                                BigDecimal expectedNotional,
                                                SpotMarginExecutionPlan plan) {
        // The saga is keyed on the liability asset rather than the borrow coin, so a BUY that
        // covers a short can be recorded against the base asset even though no quote is borrowed.
        return marginExecutionSaga.start(decision,
                config.getSymbol(),
                liabilityAssetFor(plan, beforePortfolio),
                requestedQuantity,
                expectedNotional);
    }

    /**
     * Plans borrow/repay requirements from a risk decision and current account state.
     */
    public SpotMarginExecutionPlan planExecution(RiskDecision decision,
                                                 AccountSnapshot snapshot,
                                                 SpotPortfolioSnapshot beforePortfolio,
                                                 String traceId) {
        // A null decision or sizing plan gives zero quantity and notional and side NONE, and the
        // planner receives these unchanged.
        ExecutionSizingPlan sizingPlan = decision == null ? null : decision.getExecutionSizingPlan();
        BigDecimal orderQty = sizingPlan == null ? BigDecimal.ZERO : value(sizingPlan.getNormalizedQty());
        BigDecimal expectedNotional = sizingPlan == null ? BigDecimal.ZERO : value(sizingPlan.getFinalNotional());
        // BUY borrows the quote asset, and any other non-null side, including NONE, resolves to
        // the base asset here. The raw overload does its own lookup by side, so rules are fetched
        // twice for BUY or SELL.
        String borrowAsset = decision == null || decision.getSignalType() == null
                ? null
                : decision.getSignalType() == SignalType.BUY ? symbolQuoteAsset() : symbolBaseAsset();
        BorrowRules borrowRules = borrowAsset == null ? null : borrowRules(borrowAsset, traceId);
        SpotMarginExecutionPlan plan = planExecution(
                decision == null ? SignalType.NONE : decision.getSignalType(),
                orderQty,
                expectedNotional,
                decision == null ? BigDecimal.ZERO : decision.getEntryPrice(),
                snapshot,
                beforePortfolio,
                traceId
        );
        // Without a sizing plan, the planner's own borrow amount and rules stand.
        if (sizingPlan == null) {
            return plan;
        }
        // The sizing plan's borrow amount replaces the planner's, and rules are attached only when
        // that amount is positive, so a plan without a borrow carries no rules.
        return plan.toBuilder()
                .borrowAmount(value(sizingPlan.getBorrowAmount()))
                .borrowRules(value(sizingPlan.getBorrowAmount()).compareTo(BigDecimal.ZERO) > 0 ? borrowRules : null)
                .orderQty(orderQty)
                .build();
    }

    /**
     * Plans borrow/repay requirements from raw side/quantity inputs.
     */
    public SpotMarginExecutionPlan planExecution(SignalType side,
                                                 BigDecimal normalizedQty,
                                                 BigDecimal expectedNotional,
                                                 BigDecimal referencePrice,
                                                 AccountSnapshot snapshot,
                                                 SpotPortfolioSnapshot beforePortfolio,
                                                 String traceId) {
        String borrowAsset;
        if (side == SignalType.BUY) {
            // BUY requires borrowing quote asset (e.g. USDT)
            borrowAsset = symbolQuoteAsset();
        } else if (side == SignalType.SELL) {
            // SELL requires borrowing base asset (e.g. BTC)
            borrowAsset = symbolBaseAsset();
        } else {
            // NONE or unknown side has no borrow asset, so no borrow rules are looked up
            borrowAsset = null;
        }
        // The null check skips the rules lookup for a side that has no borrow asset.
        BorrowRules borrowRules = borrowAsset == null ? null : borrowRules(borrowAsset, traceId);
        // Adapts the optional AccountSnapshot to the planner's narrow view. A null snapshot reads
        // as zero free and locked base and zero free quote, and the planner sees nothing else from
        // the snapshot.
        return borrowPlanner.plan(side, normalizedQty, referencePrice, expectedNotional, new SpotMarginBorrowPlanner.AccountLikeSnapshot() {
            @Override
            public BigDecimal baseFree() {
                return snapshot == null ? BigDecimal.ZERO : snapshot.getBaseFree();
            }

            @Override
            public BigDecimal baseLocked() {
                return snapshot == null ? BigDecimal.ZERO : snapshot.getBaseLocked();
            }

            @Override
            public BigDecimal quoteFree() {
                return snapshot == null ? BigDecimal.ZERO : snapshot.getQuoteFree();
            }
        }, beforePortfolio, borrowRules);
    }

    /**
     * Reloads an operation from the saga, falling back to the given record.
     */
    public MarginOperationRecord refreshOperation(MarginOperationRecord operation) {
        if (operation == null) {
            return null;
        }
        // Falls back to the record passed in when the saga has no entry for its id, so a non-null
        // input always yields a non-null record.
        return marginExecutionSaga.findByOperationId(operation.getOperationId()).orElse(operation);
    }

    /**
     * Marks a lifecycle operation as recoverable failed.
     */
    public void markRecoverableFailure(MarginOperationRecord operation, String reason, TruthLevel truthLevel) {
        // A null operation, which callers pass when no saga was started, makes this a no-op;
        // recordLiability below follows the same rule.
        if (operation != null) {
            marginExecutionSaga.markRecoverableFailure(operation, reason, truthLevel);
        }
    }

    /**
     * Records a liability snapshot after a lifecycle event.
     */
    public void recordLiability(MarginOperationRecord operation,
                                AccountSnapshot snapshot,
                                String source,
                                TruthLevel truthLevel) {
        if (operation != null) {
            marginExecutionSaga.recordLiability(operation, snapshot, source, truthLevel);
        }
    }

    /**
     * Borrows the planned amount before the exchange order is submitted.
     */
    public MarginLifecycleResult maybeBorrowBeforeOrder(RiskDecision decision,
                                                        SpotMarginExecutionPlan plan,
                                                        SpotPortfolioSnapshot beforePortfolio,
                                                        MarginOperationRecord operation) {
        // Exposure is read from the pre-order portfolio and is used only for the short-cover
        // record when no borrow is needed.
        SpotExposure exposure = beforePortfolio == null ? null : beforePortfolio.getExposure();
        if (plan != null && plan.requiresBorrow()) {
            // The decision must be non-null on this path because its trace id and side are read.
            // Rules attached by planExecution are reused; otherwise they are looked up for the
            // borrow coin.
            BorrowRules rules = plan.getBorrowRules() == null ? borrowRules(plan.getBorrowCoin(), decision.getTraceId()) : plan.getBorrowRules();
            // The amount is rounded to 8 decimals with HALF_UP before the alignment check, so the
            // value that is checked, persisted and sent is the same one; for example 0.123456785
            // becomes 0.12345679.
            BigDecimal borrowAmount = value(plan.getBorrowAmount()).setScale(8, RoundingMode.HALF_UP);
            // A misaligned amount fails before the saga or the exchange is touched, and nothing is
            // written to the history store for it.
            if (rules != null && !rules.isAligned(borrowAmount)) {
                return failedLifecycle("BORROW", plan.getBorrowCoin(), borrowAmount, "Borrow amount is not aligned with exchange borrow rules");
            }
            // Diagnostics use a phase such as before_borrow_buy, so the signal type must be
            // non-null here.
            logBorrowingDiagnostics(decision.getTraceId(), "before_borrow_" + decision.getSignalType().name().toLowerCase());
            if (operation != null) {
                // The saga moves to borrow-requested before the exchange call, so a crash during
                // the call leaves a record that restart recovery can find.
                operation = marginExecutionSaga.markBorrowRequested(operation, borrowAmount);
            }
            MarginLifecycleResult result = borrow(plan.getBorrowCoin(), borrowAmount, decision.getTraceId());
            // A null from every borrow route becomes a FAILED result, so the history record and
            // the return value are never null on this path.
            if (result == null) {
                result = failedLifecycle("BORROW", plan.getBorrowCoin(), borrowAmount, "Borrow response unavailable");
            }
            // Only a confirmed borrow advances the saga; a failed one leaves it at the requested
            // step for the caller to resolve.
            if (operation != null && result.isConfirmed()) {
                marginExecutionSaga.markBorrowConfirmed(operation, borrowAmount, result.getTransactionReference());
            }
            // The event name carries the result status, for example MARGIN_BORROW_CONFIRMED or
            // MARGIN_BORROW_FAILED.
            appendMarginLifecycleRecord(decision, result, "MARGIN_BORROW_" + result.getStatus());
            return result;
        }
        // With no borrow, a BUY while net base is negative counts as covering a short. Only a
        // REQUESTED history record is written here, and the base debt is repaid after the fill.
        // The decision is read only when the exposure is short.
        if (exposure != null && exposure.netBase().compareTo(BigDecimal.ZERO) < 0 && decision.getSignalType() == SignalType.BUY) {
            appendMarginLifecycleRecord(decision,
                    MarginLifecycleResult.builder()
                            .action("COVER")
                            .asset(symbolBaseAsset())
                            .quantity(plan == null ? BigDecimal.ZERO : plan.getOrderQty())
                            .confirmed(false)
                            .failed(false)
                            .status("REQUESTED")
                            .reason("Buy submitted to neutralize short exposure before repay")
                            .build(),
                    "MARGIN_COVER_REQUESTED");
        }
        // Null means no borrow was attempted, which callers must tell apart from a failed result.
        return null;
    }

    /**
     * Borrow rules for the given asset. Delegates to {@link BybitSpotMarginBorrowManager}
     * when present and it returns rules; otherwise builds {@link BorrowRules} locally from
     * the current {@link BorrowingStatus}.
     */
    public BorrowRules borrowRules(String asset, String traceId) {
        // A null or blank asset yields null rules, which effectiveBorrowCapacity turns into zero
        // capacity.
        if (asset == null || asset.isBlank()) {
            return null;
        }
        // Primary path: delegate to the exchange borrow manager.
        if (spotMarginBorrowManager != null) {
            // A null from the exchange manager falls through to the local fallback instead of
            // being returned.
            BorrowRules rules = spotMarginBorrowManager.borrowRules(asset, traceId);
            if (rules != null) {
                return rules;
            }
        }
        // Fallback path: construct BorrowRules from the local BorrowingStatus.
        BorrowingStatus status = borrowingStatus();
        BigDecimal maxBorrow = BigDecimal.ZERO;
        if (status != null) {
            if (asset.equalsIgnoreCase(symbolBaseAsset())) {
                maxBorrow = value(status.getMaxBorrowableBase());
            } else if (asset.equalsIgnoreCase(symbolQuoteAsset())) {
                maxBorrow = value(status.getMaxBorrowableQuote());
            }
        }
        // The minimum comes from the floor policy for the symbol and asset, and the step is zero.
        // The LOCAL_BORROW_STATUS_FALLBACK source and the status's truth level, or UNKNOWN without
        // a status, mark these rules as locally built.
        return BorrowRules.builder()
                .asset(asset)
                .minBorrow(ExchangeExecutionFloorPolicy.minimumBorrowForAsset(config.getSymbol(), asset))
                .maxBorrow(maxBorrow)
                .borrowStep(BigDecimal.ZERO)
                .truthLevel(status == null ? TruthLevel.UNKNOWN : status.getTruthLevel())
                .source("LOCAL_BORROW_STATUS_FALLBACK")
                .build();
    }

    /**
     * Returns zero at scale 8 when no rules exist. This happens only for a null or blank asset,
     * because the fallback always builds rules; otherwise the cap comes from
     * BorrowRules.effectiveMaximumBorrow.
     */
    public BigDecimal effectiveBorrowCapacity(String asset, String traceId) {
        BorrowRules rules = borrowRules(asset, traceId);
        return rules == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : rules.effectiveMaximumBorrow();
    }

    /**
     * Repays the live liability once the exchange order is filled or partially filled.
     */
    public MarginLifecycleResult maybeRepayAfterOrder(RiskDecision decision,
                                                      OrderResponse response,
                                                      SpotMarginExecutionPlan plan,
                                                      SpotPortfolioSnapshot beforePortfolio,
                                                      MarginOperationRecord operation) {
        // The liability asset is resolved before the status check, and response must be non-null
        // because its status is read.
        String liabilityAsset = liabilityAssetFor(plan, beforePortfolio);
        // Any status other than FILLED or PARTIALLY_FILLED defers the repay without touching the
        // saga. The result is neither confirmed nor failed, so the repay has to be driven again
        // after a later fill.
        if (response.getStatus() != OrderStatus.FILLED && response.getStatus() != OrderStatus.PARTIALLY_FILLED) {
            return MarginLifecycleResult.builder()
                    .action("REPAY")
                    .asset(liabilityAsset)
                    .quantity(plan == null ? BigDecimal.ZERO : plan.getOrderQty())
                    .confirmed(false)
                    .failed(false)
                    .status("PENDING_FILL")
                    .reason("Repay deferred until exchange fill is confirmed")
                    .truthLevel(TruthLevel.BEST_EFFORT)
                    .build();
        }
        // POSITION_CLOSED is logged only for a full fill of an operation whose action type
        // contains CLOSE or REDUCE; a partial fill writes no such event. The decision must be
        // non-null because its fields are read.
        if (isCloseOrReduceOperation(operation) && response.getStatus() == OrderStatus.FILLED) {
            appendLifecycleEvent(decision.getTraceId(), "POSITION_CLOSED", "ENGINE",
                    decision.getSignalType().name(), decision.getEntryPrice(), value(response.getExecutedQty()), "FILLED",
                    "Filled " + operation.getActionType() + " order; refreshing wallet/liability before repay");
        }

        // A partial fill caps the repay at what the fill produced: the filled base qty after a BUY,
        // or the quote proceeds at the average fill price after a SELL.
        BigDecimal fillCap = partialFillRepayCap(response, plan);
        // Capping applies only to a partial fill. A full fill passes capToFill false, so the whole
        // live liability is eligible and the full-close near-full and wait-for-full rules in
        // repayLiveLiability can apply.
        RepayOutcome outcome = repayLiveLiability(
                decision.getTraceId(),
                liabilityAsset,
                fillCap,
                response.getStatus() == OrderStatus.PARTIALLY_FILLED,
                operation,
                "ENGINE",
                decision,
                decision.getEntryPrice());
        // With no saga operation, nothing is marked even if debt remains; the caller only gets the
        // last repay result.
        if (outcome.operation != null && outcome.remaining.compareTo(BigDecimal.ZERO) > 0) {
            // An interest-calculation rejection is not treated as a failure: the operation enters
            // the timed cooldown with zero net exposure recorded, and recovery retries it later.
            if (isInterestCalculationRetryable(outcome.result)) {
                markRepayCooldownPending(
                        decision.getTraceId(),
                        "ENGINE",
                        outcome.operation,
                        liabilityAsset,
                        outcome.remaining,
                        BigDecimal.ZERO,
                        decision.getEntryPrice(),
                        outcome,
                        outcome.result.getReason());
                return outcome.result;
            }
            // Any other leftover debt marks the saga recoverable, with the outstanding, repayable
            // and requested amounts and a dust classification in the reason, so restart recovery
            // has the figures.
            marginExecutionSaga.markRecoverableFailure(
                    outcome.operation,
                    "Repay pending after position close; live liability=" + outcome.remaining
                            + "; repayable=" + outcome.repayable
                            + "; lastRequested=" + outcome.requestedAmount
                            + "; residualClassification=" + residualClassification(liabilityAsset, outcome.remaining, decision.getEntryPrice()),
                    outcome.truthLevel());
            // Writes an OPEN recovery event only when the recovery snapshot changed materially or
            // its event type changed, so the same event is not repeated on every pass.
            appendRecoveryEventIfNeeded(
                    decision.getTraceId(),
                    "ENGINE",
                    liabilityAsset,
                    decision.getEntryPrice(),
                    outcome,
                    "Position closed but liability remains open");
        } else if (outcome.operation != null) {
            // A null result means no repay result came back, and zero remaining means the debt is
            // gone, so the saga is completed here; a confirmed repay has already updated it
            // through markRepayResult.
            if (outcome.result == null) {
                marginExecutionSaga.complete(outcome.operation, "No liability remained after order fill");
            }
            // The logged quantity is the last requested amount, which is zero when no repay was
            // sent.
            appendLifecycleEvent(
                    decision.getTraceId(),
                    "LIABILITY_REPAY_COMPLETED",
                    "ENGINE",
                    liabilityAsset,
                    decision.getEntryPrice(),
                    outcome.requestedAmount,
                    "CLOSED",
                    "Live liability was fully repaid after position close");
        }
        // May be null when nothing was repaid.
        return outcome.result;
    }

    /**
     * Any missing input, no fill, or an intent other than the two repay intents yields zero.
     * currentRepayable treats a zero cap as no cap at all, so such a partial fill is repaid
     * without a fill limit.
     */
    private BigDecimal partialFillRepayCap(OrderResponse response, SpotMarginExecutionPlan plan) {
        if (response == null || plan == null || plan.getRepaymentIntent() == null) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal filledQty = value(response.getExecutedQty()).setScale(8, RoundingMode.HALF_UP);
        if (filledQty.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        if (plan.getRepaymentIntent() == SpotMarginRepaymentIntent.REPAY_BASE_AFTER_BUY) {
            return filledQty;
        }
        if (plan.getRepaymentIntent() == SpotMarginRepaymentIntent.REPAY_QUOTE_AFTER_SELL) {
            // When the exchange reports no positive average price, the plan's reference price is
            // used instead. Rounding DOWN keeps the cap from exceeding what the sale raised; for
            // example 0.015 at 60000.000000007 still gives 900.00000000.
            BigDecimal price = value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0
                    ? value(response.getAveragePrice()) : value(plan.getReferencePrice());
            return filledQty.multiply(price).setScale(8, RoundingMode.DOWN);
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Calls the exchange up to min(delays + 1, 3) times and retries only when the failure reason
     * says interest is being calculated. With the default delays, the attempts follow waits of 0,
     * 2 000 and 5 000 ms, about 7 s in all.
     */
    public MarginLifecycleResult repay(String asset, BigDecimal quantity, String traceId) {
        // A null asset, a null quantity, or a quantity of zero or less fails at once without any
        // exchange call.
        if (asset == null || quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) {
            return MarginLifecycleResult.builder()
                    .action("REPAY")
                    .asset(asset)
                    .quantity(quantity == null ? BigDecimal.ZERO : quantity)
                    .confirmed(false)
                    .failed(true)
                    .status("FAILED")
                    .reason("Invalid repay request")
                    .truthLevel(TruthLevel.UNKNOWN)
                    .build();
        }
        MarginLifecycleResult lastResult = null;
        int attempts = Math.min(repayRetryDelaysMs.size() + 1, 3);
        for (int attempt = 0; attempt < attempts; attempt++) {
            long delayMs = attempt == 0 ? 0L : repayRetryDelaysMs.get(attempt - 1);
            if (delayMs > 0) {
                sleepBeforeRepayRetry(traceId, delayMs, attempt + 1);
            }
            lastResult = repayOnce(asset, quantity, traceId);
            // A null result, a confirmation, or any other failure reason ends the loop; only the
            // interest-calculation message leads to another attempt.
            if (lastResult == null || lastResult.isConfirmed() || !isInterestCalculationRetryable(lastResult)) {
                return lastResult;
            }
            logger.warnEvent("borrow_manager", "repay_retry_scheduled_interest_calculation", traceId,
                    Map.of(
                            "asset", asset,
                            "quantity", scale(quantity),
                            "attempt", attempt + 1,
                            "maxAttempts", attempts,
                            "reason", lastResult.getReason() == null ? "" : lastResult.getReason()
                    ));
        }
        // After the last attempt, the final interest-calculation failure is returned, still
        // unconfirmed.
        return lastResult;
    }

    private MarginLifecycleResult repayOnce(String asset, BigDecimal quantity, String traceId) {
        // When the exchange manager is present it repays without conversion. A null from it falls
        // back to spotAccountService, and only if that is also null and the trace id is a real one
        // (not null, blank or "none") are the overloads without a trace id tried, in the same
        // order.
        MarginLifecycleResult result = spotMarginBorrowManager == null
                ? spotAccountService.repay(asset, quantity, traceId)
                : spotMarginBorrowManager.repayWithoutConversion(asset, quantity, traceId);
        if (result == null) {
            result = spotAccountService.repay(asset, quantity, traceId);
        }
        if (result == null && traceId != null && !traceId.isBlank() && !"none".equalsIgnoreCase(traceId)) {
            result = spotMarginBorrowManager == null
                    ? spotAccountService.repay(asset, quantity)
                    : spotMarginBorrowManager.repayWithoutConversion(asset, quantity);
            if (result == null) {
                result = spotAccountService.repay(asset, quantity);
            }
        }
        return result;
    }

    private boolean isInterestCalculationRetryable(MarginLifecycleResult result) {
        if (result == null || result.isConfirmed()) {
            return false;
        }
        // Matches substrings of the failure reason case-insensitively. Confirmed or null results
        // are never retryable, and a reason with none of the three phrases ends retrying.
        String reason = result.getReason() == null ? "" : result.getReason().toLowerCase();
        return reason.contains("interest is being calculated")
                || reason.contains("interest being calculated")
                || reason.contains("calculating interest");
    }

    private void sleepBeforeRepayRetry(String traceId, long delayMs, int attempt) {
        // An interrupt restores the thread's flag and lets the retry go ahead. While the flag is
        // set, any later Thread.sleep throws at once, so the remaining retries follow without
        // delay.
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            logger.warnEvent("borrow_manager", "repay_retry_interrupted", traceId,
                    Map.of("attempt", attempt, "delayMs", delayMs));
        }
    }

    /**
     * Recovers active borrow operations after restart using live account state.
     */
    public List<MarginOperationRecord> recoverPendingMarginOperations(String traceId, SpotPortfolioSnapshot livePortfolio) {
        // One account snapshot is read for the whole pass and reused for every operation, except
        // where a repay path reads its own. An unread account skips the pass, as in
        // reconcileOrphanLiabilities, so no operation is settled on debt that was not read.
        AccountSnapshot snapshot = safeAccountSnapshot();
        if (snapshot == null) {
            return marginExecutionSaga.activeOperations();
        }
        List<MarginOperationRecord> active = marginExecutionSaga.activeOperations();
        for (MarginOperationRecord operation : active) {
            // Operations still waiting for order confirmation are left alone until the order
            // outcome is known.
            if (operation.getStep() == MarginOperationStep.ORDER_PENDING_CONFIRMATION) {
                logger.warnEvent("borrow_manager", "margin_recovery_waiting_order_confirmation", traceId, operation);
                continue;
            }
            // Orphan records go through their own repay rules in recoverOrphanLiability.
            if (operation.getStep() == MarginOperationStep.ORPHAN_LIABILITY) {
                recoverOrphanLiability(traceId, operation, snapshot, livePortfolio);
                continue;
            }
            // Liabilities recovered alongside live exposure are only logged here; they are neither
            // repaid nor completed.
            if (operation.getStep() == MarginOperationStep.LIABILITY_RECOVERED) {
                logger.warnEvent("borrow_manager", "recovered_liability_associated_with_live_exposure", traceId, operation);
                continue;
            }
            // Outstanding is debt plus accrued interest. Live exposure counts only when the
            // portfolio's liability side matches this operation's asset, and is zero otherwise.
            BigDecimal outstanding = currentLiabilityForAsset(snapshot, operation.getLiabilityAsset());
            BigDecimal liveExposureQty = liveExposureQuantityFor(operation, livePortfolio);
            // Cooldown operations wait until nextRetryAt. After retryUntil a material debt becomes
            // a recoverable failure, and any other cooldown case falls through to a normal
            // recovery attempt.
            if (operation.getStep() == MarginOperationStep.REPAY_COOLDOWN_PENDING) {
                long now = java.time.Instant.now().toEpochMilli();
                Long nextRetryAt = operation.getNextRetryAt();
                Long retryUntil = operation.getRetryUntil();
                // Before the next retry time, only an audit event is written and nothing is
                // repaid.
                if (nextRetryAt != null && now < nextRetryAt) {
                    appendDebtExposureAuditEvent(traceId, "REPAY_COOLDOWN_PENDING", "RECOVERY", operation.getLiabilityAsset(),
                            referencePrice(livePortfolio), outstanding, liveExposureQty, BigDecimal.ZERO, availableToRepay(snapshot, operation.getLiabilityAsset()),
                            "awaiting next retry window", "REPAY_COOLDOWN", nextRetryAt, retryUntil);
                    continue;
                }
                if (retryUntil != null && now > retryUntil
                        && isMaterialDebt(operation.getLiabilityAsset(), outstanding, referencePrice(livePortfolio))) {
                    marginExecutionSaga.markRecoverableFailure(
                            operation,
                            "Repay cooldown expired with REAL_DEBT; realDebtAmount=" + scale(outstanding)
                                    + "; realDebtNotional=" + debtNotional(operation.getLiabilityAsset(), outstanding, referencePrice(livePortfolio))
                                    + "; netExposureBase=" + scale(liveExposureQty)
                                    + "; netExposureNotional=" + exposureNotional(liveExposureQty, referencePrice(livePortfolio))
                                    + "; classification=REAL_DEBT",
                            TruthLevel.EXCHANGE_CONFIRMED);
                    continue;
                }
            }
            // The live liability is recorded before any branching, so the saga always holds this
            // pass's reading.
            marginExecutionSaga.recordLiability(operation, snapshot, "RECOVERY", TruthLevel.EXCHANGE_CONFIRMED);
            if (outstanding.compareTo(BigDecimal.ZERO) == 0) {
                // Step checks compare enum ordinals, so they depend on MarginOperationStep
                // declaring later lifecycle steps after ORDER_PARTIALLY_FILLED. With no debt, a
                // filled operation that still has material exposure goes to manual intervention
                // instead of being completed.
                if (operation.getStep().ordinal() >= MarginOperationStep.ORDER_PARTIALLY_FILLED.ordinal()
                        && isMaterialLiveExposure(liveExposureQty, referencePrice(livePortfolio))) {
                    marginExecutionSaga.markManualIntervention(
                            operation,
                            "Recovered after restart: exchange liability is zero but live exposure remains open; liveExposure=" + liveExposureQty
                                    + "; exposureNotional=" + exposureNotional(liveExposureQty, referencePrice(livePortfolio))
                                    + "; classification=EXTERNAL_EXCHANGE_POSITION_OPEN");
                    logger.warnEvent("borrow_manager", "margin_recovery_live_exposure_without_liability", traceId, operation);
                    continue;
                }
                // Zero debt, with no material exposure or with an operation that never reached a
                // fill, completes the saga.
                marginExecutionSaga.complete(operation, "Recovered after restart: exchange liability is zero and live exposure is " + liveExposureQty);
                continue;
            }
            // Before any fill and with no exposure, the borrowed funds are repaid at once. Only a
            // confirmed repay that clears the debt ends the pass for this operation; otherwise the
            // later checks run on the values read before the repay.
            if (operation.getStep().ordinal() < MarginOperationStep.ORDER_PARTIALLY_FILLED.ordinal()
                    && liveExposureQty.compareTo(BigDecimal.ZERO) == 0) {
                RepayOutcome outcome = repayLiveLiability(
                        traceId,
                        operation.getLiabilityAsset(),
                        null,
                        false,
                        operation,
                        "RECOVERY",
                        null,
                        referencePrice(livePortfolio));
                // An unread account has already left the operation to the next pass.
                if (outcome.operation == null) {
                    continue;
                }
                if (outcome.result != null && outcome.result.isConfirmed() && outcome.remaining.compareTo(BigDecimal.ZERO) == 0) {
                    appendLifecycleEvent(traceId, "LIABILITY_REPAY_COMPLETED", "RECOVERY", operation.getLiabilityAsset(),
                            referencePrice(livePortfolio), outcome.requestedAmount, "CLOSED", "Recovery repaid live liability after unfilled order");
                    logger.warnEvent("borrow_manager", "margin_recovery_repaid_unfilled_order", traceId, outcome.operation);
                    continue;
                }
            }
            // When live exchange state no longer matches the saga record, as decided by
            // shouldSupersedeRecovery, the operation is handed to manual intervention.
            if (shouldSupersedeRecovery(operation, livePortfolio, liveExposureQty)) {
                marginExecutionSaga.markManualIntervention(
                        operation,
                        "Recovered after restart with live exchange state superseding historical quantity=" + operation.getRequestedQuantity()
                                + "; liveExposure=" + liveExposureQty
                                + "; liabilityAsset=" + operation.getLiabilityAsset());
                logger.warnEvent("borrow_manager", "margin_recovery_superseded_by_live_state", traceId, operation);
                continue;
            }
            // Repayable here is the wallet's free balance capped at outstanding, and it is used
            // only by the pending-repay branch further down.
            BigDecimal repayable = availableToRepay(snapshot, operation.getLiabilityAsset()).min(outstanding);
            // After a fill, with no exposure and no open orders (a null count counts as none), the
            // position is taken as closed and the debt is repaid in full.
            if (operation.getStep().ordinal() >= MarginOperationStep.ORDER_PARTIALLY_FILLED.ordinal()
                    && liveExposureQty.compareTo(BigDecimal.ZERO) == 0
                    && (snapshot.getOpenOrdersCount() == null || snapshot.getOpenOrdersCount() == 0)) {
                RepayOutcome outcome = repayLiveLiability(
                        traceId,
                        operation.getLiabilityAsset(),
                        null,
                        false,
                        operation,
                        "RECOVERY",
                        null,
                        referencePrice(livePortfolio));
                // If the first pass sent nothing because a dust gap left the balance just short of
                // the debt, one near-full repay is tried.
                outcome = repayNearFullClosedExposureIfNeeded(traceId, operation, outcome, referencePrice(livePortfolio));
                // An unread account has already left the operation to the next pass.
                if (outcome.operation == null) {
                    continue;
                }
                if (outcome.remaining.compareTo(BigDecimal.ZERO) > 0) {
                    // An interest-calculation rejection puts the operation into the timed
                    // cooldown, with the live exposure recorded.
                    if (isInterestCalculationRetryable(outcome.result)) {
                        markRepayCooldownPending(
                                traceId,
                                "RECOVERY",
                                outcome.operation,
                                operation.getLiabilityAsset(),
                                outcome.remaining,
                                liveExposureQty,
                                referencePrice(livePortfolio),
                                outcome,
                                outcome.result.getReason());
                        logger.warnEvent("borrow_manager", "margin_recovery_repay_cooldown_pending", traceId, outcome.operation);
                        continue;
                    }
                    // Otherwise the operation is marked recoverable with the figures. The log
                    // event then tells apart a partial repay waiting for more balance, a failed
                    // repay with balance available, and no balance at all.
                    marginExecutionSaga.markRecoverableFailure(
                            outcome.operation,
                            "Recovered after restart with closed exposure and repay pending; live liability=" + outcome.remaining
                                    + "; repayable=" + outcome.repayable
                                    + "; requested=" + outcome.requestedAmount
                                    + "; residualClassification=" + residualClassification(operation.getLiabilityAsset(), outcome.remaining, referencePrice(livePortfolio)),
                            outcome.truthLevel());
                    appendRecoveryEventIfNeeded(traceId, "RECOVERY", operation.getLiabilityAsset(), referencePrice(livePortfolio),
                            outcome, "Recovered closed exposure but liability remains open");
                    if (outcome.result != null && outcome.result.isConfirmed() && outcome.requestedAmount.compareTo(BigDecimal.ZERO) > 0) {
                        logger.warnEvent("borrow_manager", "margin_recovery_partial_repay_waiting_balance", traceId, outcome.operation);
                        continue;
                    }
                    if (outcome.repayable.compareTo(BigDecimal.ZERO) > 0) {
                        logger.warnEvent("borrow_manager", "margin_recovery_repay_failed_after_filled_close", traceId, outcome.operation);
                        continue;
                    }
                    logger.warnEvent("borrow_manager", "margin_recovery_waiting_sufficient_balance", traceId, outcome.operation);
                    continue;
                }
                // Remaining debt is zero here, so the completion event is written; the saga
                // already holds the liability reading from the repay loop.
                appendLifecycleEvent(traceId, "LIABILITY_REPAY_COMPLETED", "RECOVERY", operation.getLiabilityAsset(),
                        referencePrice(livePortfolio), outcome.requestedAmount, "CLOSED", "Recovery fully repaid liability after closed exposure");
                logger.warnEvent("borrow_manager", "margin_recovery_repay_completed_after_filled_close", traceId, outcome.operation);
                continue;
            }
            // With exposure still open after a fill, repayable debt is not repaid here; the
            // operation is only marked recoverable with the amounts.
            if (repayable.compareTo(BigDecimal.ZERO) > 0
                    && operation.getStep().ordinal() >= MarginOperationStep.ORDER_PARTIALLY_FILLED.ordinal()) {
                marginExecutionSaga.markRecoverableFailure(
                        operation,
                        "Recovered after restart with repayable live liability=" + outstanding + " and live exposure=" + liveExposureQty
                                + "; repayable=" + repayable,
                        TruthLevel.EXCHANGE_CONFIRMED);
                logger.warnEvent("borrow_manager", "margin_recovery_pending_repay", traceId, operation);
                continue;
            }
            // Every remaining case, such as debt with no repayable balance, or a pre-fill
            // operation with open exposure, goes to manual intervention.
            marginExecutionSaga.markManualIntervention(
                    operation,
                    "Recovered after restart but liability remains and cannot be repaid automatically; live exposure=" + liveExposureQty);
            logger.warnEvent("borrow_manager", "margin_recovery_manual_intervention", traceId, operation);
        }
        // Reads the active list again after all updates instead of returning the list that was
        // iterated.
        return marginExecutionSaga.activeOperations();
    }

    private RepayOutcome repayNearFullClosedExposureIfNeeded(String traceId,
                                                             MarginOperationRecord operation,
                                                             RepayOutcome outcome,
                                                             BigDecimal referencePrice) {
        // Runs only when the previous outcome requested nothing, the operation is a full close,
        // and the repayable balance is within the dust tolerance of the debt. Example for quote
        // debt: with 100.00 owed and 99.995 repayable, the gap is inside the 0.01 tolerance, so
        // 99.995 is requested.
        if (operation == null || outcome == null || outcome.requestedAmount.compareTo(BigDecimal.ZERO) > 0) {
            return outcome;
        }
        if (!isFullCloseOperation(operation)
                || !isNearlyFullRepayAvailable(outcome.remaining, outcome.repayable, operation.getLiabilityAsset())) {
            return outcome;
        }
        BigDecimal requestQty = outcome.repayable.min(outcome.remaining);
        // A near-full amount must still clear the minimum repay threshold.
        if (!isRepayableAboveThreshold(operation.getLiabilityAsset(), requestQty, referencePrice)) {
            return outcome;
        }
        // Requested is persisted before the exchange call, as in the main loop.
        MarginOperationRecord working = marginExecutionSaga.markRepayRequested(operation, requestQty);
        MarginLifecycleResult result = repay(operation.getLiabilityAsset(), requestQty, traceId);
        appendRepayLifecycle(traceId, null, referencePrice, result);
        AccountSnapshot afterAttempt = safeAccountSnapshot();
        if (afterAttempt == null) {
            return unreadAccountOutcome(working, result, outcome.remaining, requestQty);
        }
        BigDecimal remaining = currentLiabilityForAsset(afterAttempt, operation.getLiabilityAsset());
        // Only a confirmed repay writes the remaining debt to the saga. An unconfirmed one is
        // still returned with requestQty, so callers can see that a request was made.
        if (result != null && result.isConfirmed()) {
            working = marginExecutionSaga.markRepayResult(working, requestQty, remaining, result.getTransactionReference());
            marginExecutionSaga.recordLiability(working, afterAttempt, "RECOVERY", TruthLevel.EXCHANGE_CONFIRMED);
            appendLifecycleEvent(traceId, remaining.compareTo(BigDecimal.ZERO) <= 0 ? "REPAY_CONFIRMED" : "PARTIAL_REPAY_CONFIRMED",
                    "RECOVERY", operation.getLiabilityAsset(), referencePrice, requestQty, result.getStatus(),
                    "Near-full repay executed after closed exposure left repayable amount below live liability by dust");
        }
        // Repayable is recomputed from the post-attempt snapshot, without a fill cap.
        BigDecimal repayable = currentRepayable(traceId, afterAttempt, operation.getLiabilityAsset(), remaining, null, false, referencePrice);
        return new RepayOutcome(working, result, remaining, repayable, requestQty);
    }

    /**
     * Scans borrowing account state for non-dust base/quote debt that no local operation tracks
     * and records it as an orphan or recovered liability. Nothing is repaid here; a later
     * recovery pass handles the recorded ORPHAN_LIABILITY operation.
     */
    public List<MarginOperationRecord> reconcileOrphanLiabilities(String traceId, SpotPortfolioSnapshot livePortfolio) {
        AccountSnapshot snapshot = safeAccountSnapshot();
        // A null snapshot skips the scan entirely.
        if (snapshot == null) {
            return marginExecutionSaga.activeOperations();
        }
        // Base and quote debt are checked separately, so both can be recorded in one pass.
        reconcileOrphanLiabilityAsset(traceId, livePortfolio, snapshot, symbolBaseAsset(), currentLiabilityForAsset(snapshot, symbolBaseAsset()));
        reconcileOrphanLiabilityAsset(traceId, livePortfolio, snapshot, symbolQuoteAsset(), currentLiabilityForAsset(snapshot, symbolQuoteAsset()));
        return marginExecutionSaga.activeOperations();
    }

    private void reconcileOrphanLiabilityAsset(String traceId,
                                               SpotPortfolioSnapshot livePortfolio,
                                               AccountSnapshot snapshot,
                                               String liabilityAsset,
                                               BigDecimal outstanding) {
        // Zero or dust debt is ignored; the price for the base dust test comes from the live
        // portfolio.
        if (liabilityAsset == null || liabilityAsset.isBlank() || isLiabilityDust(liabilityAsset, outstanding, livePortfolio)) {
            return;
        }
        // Debt already covered by an active operation or an open saga liability on the same asset
        // is only logged, so repeated scans do not create duplicate orphan records.
        if (hasTrackedOpenLiability(liabilityAsset)) {
            logger.infoEvent("borrow_manager", "exchange_liability_already_tracked", traceId,
                    orphanLiabilityAudit(livePortfolio, liabilityAsset, outstanding, true, "tracked_locally"));
            return;
        }
        BigDecimal liveExposureQty = liveExposureQuantity(livePortfolio);
        // Quote debt with a long position, or base debt with a short one, is recorded as a
        // recovered liability with the matching side; anything else is recorded as an orphan with
        // side NONE.
        boolean associated = isAssociatedWithExposure(liabilityAsset, liveExposureQty);
        SignalType side = associated ? (liabilityAsset.equalsIgnoreCase(symbolQuoteAsset()) ? SignalType.BUY : SignalType.SELL) : SignalType.NONE;
        String reason = (associated
                ? "Recovered exchange liability associated with live exposure"
                : "ORPHAN_LIABILITY")
                + "; asset=" + liabilityAsset
                + "; outstanding=" + scale(outstanding)
                + "; liveExposureQty=" + scale(liveExposureQty.abs())
                + "; baseFree=" + scale(value(snapshot.getBaseFree()))
                + "; quoteFree=" + scale(value(snapshot.getQuoteFree()));
        // The saga record carries the absolute exposure and the association flag, and
        // recoverPendingMarginOperations later handles it by its step.
        MarginOperationRecord operation = marginExecutionSaga.recordOrphanLiability(
                traceId,
                config.getSymbol(),
                side,
                liabilityAsset,
                outstanding,
                liveExposureQty.abs(),
                associated,
                reason);
        // The operation id goes into the exchangeOrderId field, which lets this history entry be
        // joined to the saga record.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(traceId)
                .timestamp(java.time.Instant.now().toEpochMilli())
                .event(associated ? "LIABILITY_RECOVERED_FROM_EXCHANGE" : "ORPHAN_LIABILITY")
                .source("RECOVERY")
                .symbol(config.getSymbol())
                .side(side.name())
                .price(referencePrice(livePortfolio))
                .qty(liveExposureQty.abs())
                .status("OPEN")
                .exchangeOrderId(operation.getOperationId())
                .note(reason)
                .build());
        logger.warnEvent("borrow_manager", associated ? "exchange_liability_recovered" : "orphan_liability_detected", traceId,
                orphanLiabilityAudit(livePortfolio, liabilityAsset, outstanding, associated, operation.getOperationId()));
    }

    private void recoverOrphanLiability(String traceId,
                                        MarginOperationRecord operation,
                                        AccountSnapshot snapshot,
                                        SpotPortfolioSnapshot livePortfolio) {
        // Debt is read from the snapshot that the recovery pass took once for all operations.
        BigDecimal outstanding = currentLiabilityForAsset(snapshot, operation.getLiabilityAsset());
        BigDecimal liveExposureQty = liveExposureQuantityFor(operation, livePortfolio);
        // Cleared debt completes the operation before the final reading is recorded.
        if (outstanding.compareTo(BigDecimal.ZERO) == 0) {
            marginExecutionSaga.complete(operation, "Recovered orphan liability: exchange liability is now zero");
            marginExecutionSaga.recordLiability(operation, snapshot, "RECOVERY", TruthLevel.EXCHANGE_CONFIRMED);
            logger.warnEvent("borrow_manager", "orphan_liability_cleared", traceId, operation);
            return;
        }
        // A repay is sent only when safeToRepayOrphanLiability holds, and it asks for the full
        // outstanding amount without consulting the exchange's repayable figure.
        if (safeToRepayOrphanLiability(operation, snapshot, liveExposureQty, outstanding)) {
            operation = marginExecutionSaga.markRepayRequested(operation, outstanding);
            MarginLifecycleResult repayResult = repay(operation.getLiabilityAsset(), outstanding, traceId);
            // A confirmed repay records the remaining debt but does not complete the operation; a
            // later pass completes it once the debt reads zero.
            if (repayResult != null && repayResult.isConfirmed()) {
                AccountSnapshot afterRepay = safeAccountSnapshot();
                if (afterRepay == null) {
                    unreadAccountOutcome(operation, repayResult, outstanding, outstanding);
                    return;
                }
                BigDecimal remaining = currentLiabilityForAsset(afterRepay, operation.getLiabilityAsset());
                operation = marginExecutionSaga.markRepayResult(operation, outstanding, remaining, repayResult.getTransactionReference());
                marginExecutionSaga.recordLiability(operation, afterRepay, "RECOVERY", TruthLevel.EXCHANGE_CONFIRMED);
                logger.warnEvent("borrow_manager", "orphan_liability_safe_repay_completed", traceId, operation);
                return;
            }
            // An unconfirmed repay marks a recoverable failure with UNKNOWN truth, since the
            // exchange state after the call was not read.
            marginExecutionSaga.markRecoverableFailure(operation,
                    "ORPHAN_LIABILITY repay was safe but exchange did not confirm repay",
                    TruthLevel.UNKNOWN);
            logger.warnEvent("borrow_manager", "orphan_liability_safe_repay_unconfirmed", traceId, operation);
            return;
        }
        // In every other case the debt is left for manual handling, with outstanding, exposure and
        // free balance in the reason.
        marginExecutionSaga.markManualIntervention(operation,
                "ORPHAN_LIABILITY requires resolution plan; outstanding=" + scale(outstanding)
                        + "; liveExposure=" + scale(liveExposureQty)
                        + "; availableToRepay=" + scale(availableToRepay(snapshot, operation.getLiabilityAsset())));
        logger.warnEvent("borrow_manager", "orphan_liability_resolution_required", traceId, operation);
    }

    /**
     * Returns the current active borrow/repay saga operations.
     */
    public List<MarginOperationRecord> activeOperations() {
        return marginExecutionSaga.activeOperations();
    }

    /**
     * Returns the liability asset most likely associated with the current plan.
     */
    public String liabilityAssetFor(SpotMarginExecutionPlan plan, SpotPortfolioSnapshot beforePortfolio) {
        // The planner's answer wins, and the fallbacks below run only when it returns null.
        String planned = borrowPlanner.liabilityAssetFor(plan);
        if (planned != null) {
            return planned;
        }
        // A BUY against a short position repays base debt, so the base asset is the liability even
        // though a BUY would otherwise point to quote.
        if (plan != null && plan.getSide() == SignalType.BUY
                && beforePortfolio != null
                && beforePortfolio.getExposure() != null
                && beforePortfolio.getExposure().netBase().compareTo(BigDecimal.ZERO) < 0) {
            return symbolBaseAsset();
        }
        // Any non-BUY side, or a null plan, defaults to the base asset.
        return plan != null && plan.getSide() == SignalType.BUY ? symbolQuoteAsset() : symbolBaseAsset();
    }

    /**
     * Returns the backing exchange borrow-rule manager, if present.
     */
    public BybitSpotMarginBorrowManager spotMarginBorrowManager() {
        return spotMarginBorrowManager;
    }

    private void appendMarginLifecycleRecord(RiskDecision decision, MarginLifecycleResult lifecycle, String event) {
        // The side field carries the lifecycle action, such as BORROW, COVER or REPAY, and the
        // price is the decision's entry price; the decision must be non-null.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(decision.getTraceId())
                .timestamp(java.time.Instant.now().toEpochMilli())
                .event(event)
                .source("ENGINE")
                .symbol(config.getSymbol())
                .side(lifecycle.getAction())
                .price(decision.getEntryPrice())
                .qty(lifecycle.getQuantity())
                .status(lifecycle.getStatus())
                .note(lifecycle.getReason())
                .build());
    }

    private MarginLifecycleResult borrow(String asset, BigDecimal quantity, String traceId) {
        // Follows the same order as repayOnce: the exchange manager first when present, then
        // spotAccountService, then the overloads without a trace id only for a real trace id.
        MarginLifecycleResult result = spotMarginBorrowManager == null
                ? spotAccountService.borrow(asset, quantity, traceId)
                : spotMarginBorrowManager.borrow(asset, quantity, traceId);
        if (result == null) {
            result = spotAccountService.borrow(asset, quantity, traceId);
        }
        if (result == null && traceId != null && !traceId.isBlank() && !"none".equalsIgnoreCase(traceId)) {
            result = spotMarginBorrowManager == null
                    ? spotAccountService.borrow(asset, quantity)
                    : spotMarginBorrowManager.borrow(asset, quantity);
            if (result == null) {
                result = spotAccountService.borrow(asset, quantity);
            }
        }
        return result;
    }

    private MarginLifecycleResult failedLifecycle(String action, String asset, BigDecimal quantity, String reason) {
        // Quantity is scaled to 8 decimals, with null read as zero, and the result is failed,
        // unconfirmed and of UNKNOWN truth.
        return MarginLifecycleResult.builder()
                .action(action)
                .asset(asset)
                .quantity(scale(quantity))
                .confirmed(false)
                .failed(true)
                .status("FAILED")
                .reason(reason)
                .truthLevel(TruthLevel.UNKNOWN)
                .build();
    }

    private RepayOutcome unreadAccountOutcome(MarginOperationRecord operation,
                                              MarginLifecycleResult result,
                                              BigDecimal lastKnownDebt,
                                              BigDecimal requestedAmount) {
        // An unread account leaves the debt unknown: the operation is left for the recovery pass
        // to read it again, and none is handed back for the caller to settle.
        if (operation != null) {
            marginExecutionSaga.markRecoverableFailure(operation,
                    "Account snapshot unavailable; live liability unknown", TruthLevel.UNKNOWN);
        }
        return new RepayOutcome(null, result, lastKnownDebt, null, requestedAmount);
    }

    private AccountSnapshot safeAccountSnapshot() {
        try {
            // A read that fails, by an exception or as the engine's zeroed UNAVAILABLE fallback,
            // gives null like a null from the supplier: the debt is then unknown, not zero.
            AccountSnapshot snapshot = accountSnapshotSupplier.get();
            return snapshot == null || "UNAVAILABLE".equalsIgnoreCase(snapshot.getSource()) ? null : snapshot;
        } catch (Exception exception) {
            return null;
        }
    }

    private RepayOutcome repayLiveLiability(String traceId,
                                           String liabilityAsset,
                                           BigDecimal fillCap,
                                           boolean capToFill,
                                           MarginOperationRecord operation,
                                           String source,
                                           RiskDecision decision,
                                           BigDecimal referencePrice) {
        // Repays the live debt in up to min(delays + 1, 3) rounds, each starting from a fresh
        // snapshot. A round stops early when the debt is gone, the repayable amount is below
        // threshold, a full close must wait for more balance, or a repay is confirmed. The outcome
        // holds the updated operation, last result, remaining debt, repayable amount and last
        // requested amount.
        MarginOperationRecord working = operation;
        MarginLifecycleResult lastResult = null;
        AccountSnapshot latestSnapshot = safeAccountSnapshot();
        BigDecimal latestDebt = debtForAsset(latestSnapshot, liabilityAsset);
        BigDecimal latestInterest = interestForAsset(latestSnapshot, liabilityAsset);
        BigDecimal latestOutstanding = scale(latestDebt.add(latestInterest));
        BigDecimal latestRepayable = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal lastRequested = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        boolean attemptedFullRepay = false;
        int attempts = Math.min(repayRetryDelaysMs.size() + 1, 3);
        boolean enteredThisCycle = false;
        // The stored snapshot for this asset decides whether this call sees a material change; it
        // carries over between calls in recoverySnapshots.
        RecoverySnapshot previous = recoverySnapshots.get(recoveryKey(liabilityAsset));
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Only rounds after the first wait, using the configured delays, before the account is
            // read again.
            long delayMs = attempt == 0 ? 0L : repayRetryDelaysMs.get(attempt - 1);
            latestSnapshot = refreshedSnapshotForRepay(traceId, source, delayMs);
            if (latestSnapshot == null) {
                return unreadAccountOutcome(working, lastResult, latestOutstanding, lastRequested);
            }
            latestDebt = debtForAsset(latestSnapshot, liabilityAsset);
            latestInterest = interestForAsset(latestSnapshot, liabilityAsset);
            latestOutstanding = scale(latestDebt.add(latestInterest));
            // Debt already cleared: a COMPLETED snapshot is stored, the liability reading is
            // recorded, and the outcome reports zero repayable with whatever was last requested.
            if (latestOutstanding.compareTo(BigDecimal.ZERO) <= 0) {
                RecoverySnapshot completed = recoverySnapshot(
                        liabilityAsset,
                        latestDebt,
                        latestInterest,
                        availableToRepay(latestSnapshot, liabilityAsset),
                        BigDecimal.ZERO,
                        RecoveryState.COMPLETED,
                        "LIABILITY_REPAY_COMPLETED");
                recoverySnapshots.put(completed.key(), completed);
                if (working != null) {
                    marginExecutionSaga.recordLiability(working, latestSnapshot, source, TruthLevel.EXCHANGE_CONFIRMED);
                }
                return new RepayOutcome(working, lastResult, latestOutstanding, BigDecimal.ZERO, lastRequested);
            }
            // Repayable prefers the exchange figure, falls back to the free balance, and is capped
            // by the fill when capToFill is set.
            latestRepayable = currentRepayable(traceId, latestSnapshot, liabilityAsset, latestOutstanding, fillCap, capToFill, referencePrice);
            RecoveryState state = recoveryState(latestOutstanding, latestRepayable, liabilityAsset, referencePrice);
            RecoverySnapshot current = recoverySnapshot(
                    liabilityAsset,
                    latestDebt,
                    latestInterest,
                    availableToRepay(latestSnapshot, liabilityAsset),
                    latestRepayable,
                    state,
                    null);
            boolean firstEntry = previous == null;
            // On first entry, or after a material change from the stored snapshot, the new
            // snapshot replaces it; otherwise the older one stays as the basis for comparison.
            boolean changed = firstEntry || current.hasMaterialChangeFrom(previous, liabilityAsset, referencePrice);
            if (firstEntry || changed) {
                recoverySnapshots.put(current.key(), current);
                previous = current;
            }
            if (working != null) {
                marginExecutionSaga.recordLiability(working, latestSnapshot, source, TruthLevel.EXCHANGE_CONFIRMED);
            }
            if (latestOutstanding.compareTo(BigDecimal.ZERO) <= 0) {
                recoverySnapshots.put(current.key(), current.toBuilder()
                        .lastRecoveryState(RecoveryState.COMPLETED)
                        .lastEventType("LIABILITY_REPAY_COMPLETED")
                        .updatedAt(java.time.Instant.now().toEpochMilli())
                        .build());
                return new RepayOutcome(working, lastResult, latestOutstanding, latestRepayable, lastRequested);
            }
            // A repayable amount at or below threshold ends the loop without a request.
            // enteredThisCycle records that the state was new, so that a waiting-for-balance log
            // is written at the end when there is a saga operation.
            if (!isRepayableAboveThreshold(liabilityAsset, latestRepayable, referencePrice)) {
                if (changed || firstEntry) {
                    enteredThisCycle = true;
                }
                break;
            }
            // For an uncapped full close, a repayable amount within dust of the debt is treated as
            // the whole debt, so the request below becomes the repayable amount. Example: debt
            // 100.00 quote and repayable 99.995 give a request of 99.995.
            if (!capToFill && isFullCloseOperation(working)
                    && isNearlyFullRepayAvailable(latestOutstanding, latestRepayable, liabilityAsset)) {
                latestOutstanding = latestRepayable;
            }
            // For an uncapped full close with material debt, a repayable amount short by more than
            // dust is not sent. The loop stops and logs the missing amount, and the debt is repaid
            // in one request later.
            if (!capToFill && shouldWaitForFullRepay(working, latestOutstanding, latestRepayable, liabilityAsset, referencePrice)) {
                logger.warnEvent("borrow_manager", "repay_waiting_full_balance", traceId,
                        Map.of(
                                "operationId", working == null ? "" : working.getOperationId(),
                                "liabilityAsset", liabilityAsset,
                                "requiredAmount", latestOutstanding,
                                "availableAmount", latestRepayable,
                                "missingAmount", latestOutstanding.subtract(latestRepayable).max(BigDecimal.ZERO),
                                "requiredNotional", debtNotional(liabilityAsset, latestOutstanding, referencePrice),
                                "missingNotional", debtNotional(liabilityAsset, latestOutstanding.subtract(latestRepayable).max(BigDecimal.ZERO), referencePrice),
                                "classification", "WAITING_FOR_REPAY_BALANCE"
                        ));
                break;
            }
            if (!changed && source != null && "RECOVERY".equalsIgnoreCase(source) && state != RecoveryState.ACTIVE) {
                logger.infoEvent("borrow_manager", "recovery_waiting_without_snapshot_change", traceId,
                        Map.of(
                                "symbol", config.getSymbol(),
                                "liabilityAsset", liabilityAsset,
                                "outstanding", latestOutstanding,
                                "repayable", latestRepayable,
                                "state", state.name()
                        ));
                break;
            }
            // The request never exceeds either the repayable amount or the debt.
            BigDecimal requestQty = latestOutstanding.min(latestRepayable);
            // If the previous round already asked for the full debt and this one would again, the
            // request is reduced by a dust-sized decrement; the reduced amount is used only when
            // it is positive and smaller than the full one.
            if (attemptedFullRepay && requestQty.compareTo(latestOutstanding) == 0) {
                BigDecimal fallbackPartial = fallbackPartialRepayQty(liabilityAsset, requestQty);
                if (fallbackPartial.compareTo(BigDecimal.ZERO) > 0 && fallbackPartial.compareTo(requestQty) < 0) {
                    requestQty = fallbackPartial;
                }
            }
            lastRequested = requestQty;
            // Whether this round asked for the full debt decides whether the next round shrinks
            // its request.
            attemptedFullRepay = requestQty.compareTo(latestOutstanding) == 0;
            logBorrowingDiagnostics(traceId, "before_repay_attempt_" + (attempt + 1));
            if (working != null) {
                // Requested is persisted before the call, so a crash leaves the amount in the
                // saga.
                working = marginExecutionSaga.markRepayRequested(working, requestQty);
            }
            // repay may itself wait and retry on interest calculation, so one round can sleep
            // longer than its own delay.
            lastResult = repay(liabilityAsset, requestQty, traceId);
            appendRepayLifecycle(traceId, decision, referencePrice, lastResult);
            // The post-repay snapshot is read without delay, and its source label gets a
            // _post_repay suffix for the interrupt log.
            AccountSnapshot afterAttempt = refreshedSnapshotForRepay(traceId, source + "_post_repay", 0L);
            if (afterAttempt == null) {
                return unreadAccountOutcome(working, lastResult, latestOutstanding, requestQty);
            }
            latestDebt = debtForAsset(afterAttempt, liabilityAsset);
            latestInterest = interestForAsset(afterAttempt, liabilityAsset);
            latestOutstanding = scale(latestDebt.add(latestInterest));
            latestRepayable = currentRepayable(traceId, afterAttempt, liabilityAsset, latestOutstanding, fillCap, capToFill, referencePrice);
            RecoveryState afterState = recoveryState(latestOutstanding, latestRepayable, liabilityAsset, referencePrice);
            RecoverySnapshot afterSnapshot = recoverySnapshot(
                    liabilityAsset,
                    latestDebt,
                    latestInterest,
                    availableToRepay(afterAttempt, liabilityAsset),
                    latestRepayable,
                    afterState,
                    null);
            // After an attempt the snapshot is stored unconditionally, so the next round compares
            // against the post-repay state.
            recoverySnapshots.put(afterSnapshot.key(), afterSnapshot);
            previous = afterSnapshot;
            // A null result is recorded with UNKNOWN truth.
            TruthLevel truthLevel = lastResult == null ? TruthLevel.UNKNOWN : lastResult.getTruthLevel();
            if (working != null) {
                marginExecutionSaga.recordLiability(working, afterAttempt, source, truthLevel);
            }
            // A confirmed repay ends the loop even if debt remains. The partial-repay event, plus
            // a DUST_DEBT_OPEN event for a dust residue, signal that the rest must be handled
            // separately.
            if (lastResult != null && lastResult.isConfirmed()) {
                if (working != null) {
                    working = marginExecutionSaga.markRepayResult(working, requestQty, latestOutstanding, lastResult.getTransactionReference());
                    marginExecutionSaga.recordLiability(working, afterAttempt, source, TruthLevel.EXCHANGE_CONFIRMED);
                }
                String repayEvent = latestOutstanding.compareTo(BigDecimal.ZERO) <= 0 ? "REPAY_CONFIRMED" : "PARTIAL_REPAY_CONFIRMED";
                appendLifecycleEvent(traceId, repayEvent, source, liabilityAsset, referencePrice, requestQty,
                        lastResult.getStatus(), "Repay confirmed using Bybit repayment-available amount; remaining=" + latestOutstanding);
                if (latestOutstanding.compareTo(BigDecimal.ZERO) > 0 && isResidualDust(liabilityAsset, latestOutstanding, referencePrice)) {
                    appendLifecycleEvent(traceId, "DUST_DEBT_OPEN", source, liabilityAsset, referencePrice, latestOutstanding,
                            "MANUAL_REPAY_REQUIRED", "Residual liability is below executable close threshold; close loop disabled");
                }
                return new RepayOutcome(working, lastResult, latestOutstanding, latestRepayable, requestQty);
            }
            // An unconfirmed repay with enough balance left moves on to the next round after its
            // delay; without such balance the loop ends.
            if (isRepayableAboveThreshold(liabilityAsset, latestRepayable, referencePrice)) {
                continue;
            }
            break;
        }
        RepayOutcome outcome = new RepayOutcome(working, lastResult, latestOutstanding, latestRepayable, lastRequested);
        // The waiting log is written at most once per call, and only for a new or changed state
        // with a saga operation.
        if (enteredThisCycle && working != null) {
            logger.infoEvent("borrow_manager", "recovery_entered_waiting_for_balance", traceId,
                    Map.of(
                            "operationId", working.getOperationId(),
                            "liabilityAsset", liabilityAsset,
                            "outstanding", latestOutstanding,
                            "repayable", latestRepayable
                    ));
        }
        return outcome;
    }

    /**
     * Appends a lifecycle record for a repay attempt.
     */
    private void appendRepayLifecycle(String traceId,
                                      RiskDecision decision,
                                      BigDecimal referencePrice,
                                      MarginLifecycleResult result) {
        // Null results leave no record.
        if (result == null) {
            return;
        }
        // An interest-calculation rejection writes REPAY_TIME_BLOCKED with source RECOVERY and
        // maps to MARGIN_REPAY_DEFERRED; other results map to MARGIN_REPAY_ plus their status,
        // such as MARGIN_REPAY_CONFIRMED.
        boolean repayCooldown = isInterestCalculationRetryable(result);
        if (repayCooldown) {
            appendLifecycleEvent(
                    traceId,
                    "REPAY_TIME_BLOCKED",
                    "RECOVERY",
                    result.getAsset(),
                    referencePrice,
                    result.getQuantity(),
                    "DEGRADED_RECOVERY",
                    result.getReason());
        }
        String repayEvent = repayCooldown ? "MARGIN_REPAY_DEFERRED" : "MARGIN_REPAY_" + result.getStatus();
        String status = repayCooldown ? "WAITING_REPAY_COOLDOWN" : result.getStatus();
        // With a decision, the record uses its trace id and entry price and the result's own
        // status. Without one, the generic event uses the reference price and the mapped status,
        // and the side field holds the result's action.
        if (decision != null) {
            appendMarginLifecycleRecord(decision, result, repayEvent);
        } else {
            appendLifecycleEvent(traceId, repayEvent, "RECOVERY", result.getAction(), referencePrice,
                    result.getQuantity(), status, result.getReason());
        }
    }

    /**
     * Sleeps for the given delay, if any, and refreshes the account snapshot.
     */
    private AccountSnapshot refreshedSnapshotForRepay(String traceId, String source, long delayMs) {
        // An interrupted sleep restores the flag and still reads the account.
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                logger.warnEvent("borrow_manager", "repay_retry_interrupted", traceId,
                        Map.of("source", source, "delayMs", delayMs));
            }
        }
        return safeAccountSnapshot();
    }

    /**
     * Resolves the currently repayable amount for an asset/liability pair.
     */
    private BigDecimal currentRepayable(String traceId,
                                        AccountSnapshot snapshot,
                                        String liabilityAsset,
                                        BigDecimal outstanding,
                                        BigDecimal fillCap,
                                        boolean capToFill,
                                        BigDecimal referencePrice) {
        // Example: with debt 100, an exchange figure of zero (unavailable) and a free balance of
        // 80, the result is 80; with capToFill and a fill cap of 50 it becomes 50.
        BigDecimal repayable = bybitRepaymentAvailableAmount(traceId, liabilityAsset, outstanding, referencePrice);
        if (repayable.compareTo(BigDecimal.ZERO) <= 0) {
            repayable = availableToRepay(snapshot, liabilityAsset).min(outstanding);
        }
        if (capToFill && fillCap != null && fillCap.compareTo(BigDecimal.ZERO) > 0) {
            repayable = repayable.min(fillCap);
        }
        return scale(repayable);
    }

    private BigDecimal bybitRepaymentAvailableAmount(String traceId, String liabilityAsset,
                                                     BigDecimal outstanding, BigDecimal referencePrice) {
        // Without the exchange manager or an asset, the exchange figure is zero, which sends
        // currentRepayable to the wallet balance.
        if (spotMarginBorrowManager == null || liabilityAsset == null || liabilityAsset.isBlank()) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        try {
            // The exchange figure is capped at outstanding, and every successful fetch appends a
            // history record, so one repay loop can write several.
            BigDecimal repayable = spotMarginBorrowManager.getRepayableAmount(liabilityAsset, traceId)
                    .min(value(outstanding))
                    .setScale(8, RoundingMode.HALF_UP);
            appendLifecycleEvent(traceId, "REPAY_AVAILABLE_AMOUNT_FETCHED", "BYBIT", liabilityAsset,
                    referencePrice, repayable, "FETCHED",
                    "Bybit lossLessRepaymentAmount used as repay source of truth");
            return repayable;
        } catch (Exception exception) {
            // Any exception is logged and read as zero, so the wallet fallback is used.
            logger.warnEvent("borrow_manager", "repay_available_amount_fetch_failed", traceId,
                    Map.of("liabilityAsset", liabilityAsset, "reason", exception.getMessage() == null ? "" : exception.getMessage()));
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
    }

    private RecoveryState recoveryState(BigDecimal liveDebt, BigDecimal repayable, String liabilityAsset,
                                        BigDecimal referencePrice) {
        // Zero or negative debt is COMPLETED; otherwise the state depends only on whether the
        // repayable amount clears the threshold.
        if (value(liveDebt).compareTo(BigDecimal.ZERO) <= 0) {
            return RecoveryState.COMPLETED;
        }
        return isRepayableAboveThreshold(liabilityAsset, repayable, referencePrice)
                ? RecoveryState.ACTIVE
                : RecoveryState.WAITING_FOR_BALANCE;
    }

    private boolean isRepayableAboveThreshold(String liabilityAsset, BigDecimal repayable, BigDecimal referencePrice) {
        BigDecimal amount = value(repayable);
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        // Quote amounts are compared directly. Base amounts are converted with the reference
        // price, and with no positive price the raw base amount is compared against the quote
        // threshold.
        if (liabilityAsset != null && liabilityAsset.equalsIgnoreCase(symbolQuoteAsset())) {
            return amount.compareTo(MIN_REPAY_THRESHOLD_USDT) > 0;
        }
        BigDecimal price = value(referencePrice);
        if (price.compareTo(BigDecimal.ZERO) > 0) {
            return amount.multiply(price).compareTo(MIN_REPAY_THRESHOLD_USDT) > 0;
        }
        return amount.compareTo(MIN_REPAY_THRESHOLD_USDT) > 0;
    }

    private RecoverySnapshot recoverySnapshot(String liabilityAsset,
                                              BigDecimal debt,
                                              BigDecimal interest,
                                              BigDecimal freeBalance,
                                              BigDecimal repayable,
                                              RecoveryState state,
                                              String eventType) {
        // freeBalance is the free balance of the liability asset, base or quote, and is stored in
        // the lastKnownFreeQuote field; every amount is scaled to 8 decimals.
        return RecoverySnapshot.builder()
                .symbol(config.getSymbol())
                .liabilityAsset(liabilityAsset)
                .lastKnownLiability(scale(debt))
                .lastKnownInterest(scale(interest))
                .lastKnownFreeQuote(scale(freeBalance))
                .lastRepayableAmount(scale(repayable))
                .lastRecoveryState(state)
                .lastEventType(eventType)
                .updatedAt(java.time.Instant.now().toEpochMilli())
                .build();
    }

    private String eventTypeForState(RecoveryState state,
                                     BigDecimal repayable,
                                     String liabilityAsset,
                                     BigDecimal referencePrice,
                                     BigDecimal remaining) {
        // Checks run in order: completed, then dust residue, then whether the repayable amount
        // clears the threshold, which gives LIABILITY_REPAY_PENDING or WAITING_BALANCE_TOPUP.
        if (state == RecoveryState.COMPLETED) {
            return "LIABILITY_REPAY_COMPLETED";
        }
        if (isResidualDust(liabilityAsset, remaining, referencePrice)) {
            return "DUST_DEBT_OPEN";
        }
        return isRepayableAboveThreshold(liabilityAsset, repayable, referencePrice)
                ? "LIABILITY_REPAY_PENDING"
                : "WAITING_BALANCE_TOPUP";
    }

    private void appendRecoveryEventIfNeeded(String traceId,
                                             String source,
                                             String liabilityAsset,
                                             BigDecimal referencePrice,
                                             RepayOutcome outcome,
                                             String notePrefix) {
        // Nothing is emitted for an outcome with no remaining debt.
        if (outcome == null || value(outcome.remaining).compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        RecoveryState state = recoveryState(outcome.remaining, outcome.repayable, liabilityAsset, referencePrice);
        String event = eventTypeForState(state, outcome.repayable, liabilityAsset, referencePrice, outcome.remaining);
        RecoverySnapshot previous = recoverySnapshots.get(recoveryKey(liabilityAsset));
        // Without a stored snapshot, a new one is built from the outcome with zero interest and
        // the repayable amount in both the free-balance and repayable fields. Otherwise only the
        // state, event type and time of the stored one change.
        RecoverySnapshot current = previous == null
                ? recoverySnapshot(
                liabilityAsset,
                outcome.remaining,
                BigDecimal.ZERO,
                outcome.repayable,
                outcome.repayable,
                state,
                event)
                : previous.toBuilder()
                .lastRecoveryState(state)
                .lastEventType(event)
                .updatedAt(java.time.Instant.now().toEpochMilli())
                .build();
        // An event is written on first sight, after a material change or a new event type, or for
        // an active state after a request; otherwise the snapshot is still updated but nothing is
        // appended.
        boolean shouldEmit = previous == null
                || current.hasMaterialChangeFrom(previous, liabilityAsset, referencePrice)
                || !event.equals(previous.getLastEventType())
                || (state == RecoveryState.ACTIVE && value(outcome.requestedAmount).compareTo(BigDecimal.ZERO) > 0);
        recoverySnapshots.put(recoveryKey(liabilityAsset), current);
        if (!shouldEmit) {
            return;
        }
        appendLifecycleEvent(traceId, event, source, liabilityAsset, referencePrice, outcome.remaining,
                "OPEN", notePrefix + "; outstanding=" + outcome.remaining + "; repayable=" + outcome.repayable
                        + "; residualClassification=" + residualClassification(liabilityAsset, outcome.remaining, referencePrice)
                        + "; recoveryState=" + state.name());
    }

    private void markRepayCooldownPending(String traceId,
                                          String source,
                                          MarginOperationRecord operation,
                                          String liabilityAsset,
                                          BigDecimal realDebtAmount,
                                          BigDecimal netExposureBase,
                                          BigDecimal referencePrice,
                                          RepayOutcome outcome,
                                          String reason) {
        // The first block sets retryUntil to now plus 300 000 ms; later blocks keep the stored
        // retryUntil and only move nextRetryAt to 15 000 ms after the current time. Example: a
        // block at T gives nextRetryAt T+15 000 and retryUntil T+300 000; another block at T+20
        // 000 gives nextRetryAt T+35 000 and leaves retryUntil unchanged.
        long now = java.time.Instant.now().toEpochMilli();
        long firstBlockedAt = operation.getRetryUntil() == null ? now : operation.getRetryUntil() - REPAY_COOLDOWN_RETRY_WINDOW_MS;
        long nextRetryAt = now + REPAY_COOLDOWN_RETRY_DELAY_MS;
        long retryUntil = operation.getRetryUntil() == null ? firstBlockedAt + REPAY_COOLDOWN_RETRY_WINDOW_MS : operation.getRetryUntil();
        BigDecimal realDebtNotional = debtNotional(liabilityAsset, realDebtAmount, referencePrice);
        BigDecimal exposureNotional = exposureNotional(netExposureBase, referencePrice);
        // The outcome's repayable amount is used as both the repayable and the available balance,
        // and missing is the debt beyond it, never below zero.
        BigDecimal available = outcome == null ? BigDecimal.ZERO : outcome.repayable;
        BigDecimal missing = value(realDebtAmount).subtract(value(available)).max(BigDecimal.ZERO);
        MarginOperationRecord updated = marginExecutionSaga.markRepayCooldownPending(
                operation,
                realDebtAmount,
                realDebtNotional,
                netExposureBase,
                exposureNotional,
                available,
                available,
                missing,
                reason,
                nextRetryAt,
                retryUntil);
        appendDebtExposureAuditEvent(traceId, "REPAY_COOLDOWN_PENDING", source, liabilityAsset, referencePrice,
                realDebtAmount, netExposureBase, available, available, reason, "REPAY_COOLDOWN", nextRetryAt, retryUntil);
        logger.warnEvent("borrow_manager", "repay_cooldown_pending", traceId, updated);
    }

    private void appendDebtExposureAuditEvent(String traceId,
                                              String event,
                                              String source,
                                              String liabilityAsset,
                                              BigDecimal referencePrice,
                                              BigDecimal realDebtAmount,
                                              BigDecimal netExposureBase,
                                              BigDecimal repayableAmount,
                                              BigDecimal availableRepayBalance,
                                              String repayBlockedReason,
                                              String classification,
                                              Long nextRetryAt,
                                              Long retryUntil) {
        // Missing is debt minus available balance, floored at zero. All figures go into the note
        // as key=value pairs, and the classification goes into the status field.
        BigDecimal missing = value(realDebtAmount).subtract(value(availableRepayBalance)).max(BigDecimal.ZERO);
        appendLifecycleEvent(traceId, event, source, liabilityAsset, referencePrice, realDebtAmount, classification,
                "realDebtAsset=" + liabilityAsset
                        + "; realDebtAmount=" + scale(realDebtAmount)
                        + "; realDebtNotional=" + debtNotional(liabilityAsset, realDebtAmount, referencePrice)
                        + "; netExposureBase=" + scale(netExposureBase)
                        + "; netExposureNotional=" + exposureNotional(netExposureBase, referencePrice)
                        + "; repayableAmount=" + scale(repayableAmount)
                        + "; availableRepayBalance=" + scale(availableRepayBalance)
                        + "; missingRepayAmount=" + scale(missing)
                        + "; repayBlockedReason=" + (repayBlockedReason == null ? "" : repayBlockedReason)
                        + "; classification=" + classification
                        + "; nextRetryAt=" + nextRetryAt
                        + "; retryUntil=" + retryUntil);
    }

    private boolean shouldWaitForFullRepay(MarginOperationRecord operation,
                                           BigDecimal totalDebtAmount,
                                           BigDecimal repayableAmount,
                                           String liabilityAsset,
                                           BigDecimal referencePrice) {
        // Waiting applies only to CLOSE or CLOSE_FULL operations whose debt is at least the
        // symbol's effective minimum notional. Example: a debt of 100 quote with 60 repayable
        // waits; 99.995 repayable does not, because it is near full.
        if (!isFullCloseOperation(operation) || !isMaterialDebt(liabilityAsset, totalDebtAmount, referencePrice)) {
            return false;
        }
        BigDecimal debt = value(totalDebtAmount);
        BigDecimal repayable = value(repayableAmount);
        return repayable.compareTo(BigDecimal.ZERO) > 0
                && repayable.compareTo(debt) < 0
                && !isNearlyFullRepayAvailable(debt, repayable, liabilityAsset);
    }

    private boolean isNearlyFullRepayAvailable(BigDecimal totalDebtAmount, BigDecimal repayableAmount, String liabilityAsset) {
        BigDecimal debt = value(totalDebtAmount);
        BigDecimal repayable = value(repayableAmount);
        if (debt.compareTo(BigDecimal.ZERO) <= 0 || repayable.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        // The tolerance is the base dust quantity for base debt and the quote threshold otherwise.
        // The debt minus the tolerance, floored at zero, is the level the repayable amount must
        // reach.
        BigDecimal tolerance = liabilityAsset != null && liabilityAsset.equalsIgnoreCase(symbolBaseAsset())
                ? ExchangePrecisionPolicy.BTC_UNTRADABLE_DUST_QTY
                : MIN_REPAY_THRESHOLD_USDT;
        BigDecimal nearFullThreshold = debt.subtract(tolerance).max(BigDecimal.ZERO);
        return repayable.compareTo(nearFullThreshold) >= 0;
    }

    private boolean isFullCloseOperation(MarginOperationRecord operation) {
        if (operation == null || operation.getActionType() == null) {
            return false;
        }
        // Matches CLOSE or CLOSE_FULL exactly, ignoring case, unlike isCloseOrReduceOperation,
        // which accepts any action containing CLOSE or REDUCE.
        return "CLOSE".equalsIgnoreCase(operation.getActionType())
                || "CLOSE_FULL".equalsIgnoreCase(operation.getActionType());
    }

    private boolean isMaterialDebt(String liabilityAsset, BigDecimal debtAmount, BigDecimal referencePrice) {
        // Base debt with no positive reference price has zero notional, so it is never material.
        return debtNotional(liabilityAsset, debtAmount, referencePrice)
                .compareTo(ExchangePrecisionPolicy.effectiveMinNotional(config.getSymbol(), null)) >= 0;
    }

    private boolean isMaterialLiveExposure(BigDecimal liveExposureQty, BigDecimal referencePrice) {
        BigDecimal qty = value(liveExposureQty).abs();
        // Exposure of 0.000001 or less never counts. With no positive price any larger exposure
        // counts; otherwise its notional must not be economic dust.
        if (qty.compareTo(new BigDecimal("0.00000100")) <= 0) {
            return false;
        }
        BigDecimal price = value(referencePrice);
        if (price.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        return !ExchangePrecisionPolicy.isEconomicDust(qty.multiply(price));
    }

    private BigDecimal debtNotional(String liabilityAsset, BigDecimal debtAmount, BigDecimal referencePrice) {
        BigDecimal amount = value(debtAmount);
        if (liabilityAsset != null && liabilityAsset.equalsIgnoreCase(symbolQuoteAsset())) {
            // Quote debt is already denominated in the quote asset, so no price conversion applies.
            return scale(amount);
        }
        // Base debt is valued as absolute quantity times the reference price.
        return exposureNotional(amount, referencePrice);
    }

    private BigDecimal exposureNotional(BigDecimal netExposureBase, BigDecimal referencePrice) {
        // Absolute quantity times price, rounded HALF_UP to 8 decimals; a null price gives zero.
        return value(netExposureBase).abs().multiply(value(referencePrice)).setScale(8, RoundingMode.HALF_UP);
    }

    private boolean isResidualDust(String liabilityAsset, BigDecimal remaining, BigDecimal referencePrice) {
        BigDecimal amount = value(remaining);
        // A non-positive remaining amount counts as dust, so callers that only care about positive
        // residue check the amount first.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        if (liabilityAsset != null && liabilityAsset.equalsIgnoreCase(symbolQuoteAsset())) {
            return ExchangePrecisionPolicy.isEconomicDust(amount);
        }
        if (liabilityAsset != null && liabilityAsset.equalsIgnoreCase(symbolBaseAsset())) {
            // Base residue is dust if its quantity is below the tradable size or, with a positive
            // price, its notional is economic dust; with no price only the quantity test applies.
            if (ExchangePrecisionPolicy.isUntradableBaseDust(config.getSymbol(), amount)) {
                return true;
            }
            BigDecimal price = value(referencePrice);
            return price.compareTo(BigDecimal.ZERO) > 0
                    && ExchangePrecisionPolicy.isEconomicDust(amount.multiply(price));
        }
        return ExchangePrecisionPolicy.isEconomicDust(amount);
    }

    private String residualClassification(String liabilityAsset, BigDecimal remaining, BigDecimal referencePrice) {
        // Classification order: dust first, then a positive notional below the minimum economic
        // notional, and anything else blocks recovery.
        if (isResidualDust(liabilityAsset, remaining, referencePrice)) {
            return "LIABILITY_DUST_RESIDUAL";
        }
        BigDecimal repayableNotional = liabilityAsset != null && liabilityAsset.equalsIgnoreCase(symbolQuoteAsset())
                ? value(remaining)
                : value(remaining).multiply(value(referencePrice));
        BigDecimal minNotional = com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy.MIN_ECONOMIC_NOTIONAL;
        if (repayableNotional.compareTo(BigDecimal.ZERO) > 0 && repayableNotional.compareTo(minNotional) < 0) {
            return "ECONOMIC_DUST";
        }
        return "RECOVERY_BLOCKING_RESIDUAL";
    }

    private BigDecimal fallbackPartialRepayQty(String liabilityAsset, BigDecimal fullAmount) {
        // The decrement is the base dust quantity for base debt and the minimum economic notional
        // otherwise. A result of zero or less becomes zero, so the caller keeps the full amount; a
        // positive result is rounded down to 8 decimals.
        BigDecimal decrement = liabilityAsset != null && liabilityAsset.equalsIgnoreCase(symbolBaseAsset())
                ? com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy.BTC_UNTRADABLE_DUST_QTY
                : com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy.MIN_ECONOMIC_NOTIONAL;
        BigDecimal partial = value(fullAmount).subtract(decrement);
        return partial.compareTo(BigDecimal.ZERO) > 0 ? partial.setScale(8, RoundingMode.DOWN) : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    private boolean isCloseOrReduceOperation(MarginOperationRecord operation) {
        if (operation == null || operation.getActionType() == null) {
            return false;
        }
        // Substring match, so any action type containing CLOSE or REDUCE qualifies.
        return operation.getActionType().contains("CLOSE") || operation.getActionType().contains("REDUCE");
    }

    private void appendLifecycleEvent(String traceId,
                                      String event,
                                      String source,
                                      String side,
                                      BigDecimal price,
                                      BigDecimal qty,
                                      String status,
                                      String note) {
        // Price and quantity are scaled to 8 decimals, with null read as zero; callers pass either
        // a trade side or an asset name in the side field.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(traceId)
                .timestamp(java.time.Instant.now().toEpochMilli())
                .event(event)
                .source(source)
                .symbol(config.getSymbol())
                .side(side)
                .price(scale(price))
                .qty(scale(qty))
                .status(status)
                .note(note)
                .build());
    }

    /**
     * ACTIVE means the repayable balance clears the threshold, WAITING_FOR_BALANCE means debt
     * remains but the balance does not clear it, and COMPLETED means the debt is zero.
     */
    public enum RecoveryState {
        ACTIVE,
        WAITING_FOR_BALANCE,
        COMPLETED
    }

    /**
     * Immutable record of the last recovery reading for one symbol and liability asset, used only
     * to decide whether a later reading differs enough to emit events again.
     */
    private static final class RecoverySnapshot {
        private final String symbol;
        private final String liabilityAsset;
        private final BigDecimal lastKnownLiability;
        private final BigDecimal lastKnownInterest;
        private final BigDecimal lastKnownFreeQuote;
        private final BigDecimal lastRepayableAmount;
        private final RecoveryState lastRecoveryState;
        private final String lastEventType;
        private final long updatedAt;

        private RecoverySnapshot(Builder builder) {
            this.symbol = builder.symbol;
            this.liabilityAsset = builder.liabilityAsset;
            this.lastKnownLiability = builder.lastKnownLiability;
            this.lastKnownInterest = builder.lastKnownInterest;
            this.lastKnownFreeQuote = builder.lastKnownFreeQuote;
            this.lastRepayableAmount = builder.lastRepayableAmount;
            this.lastRecoveryState = builder.lastRecoveryState;
            this.lastEventType = builder.lastEventType;
            this.updatedAt = builder.updatedAt;
        }

        private static Builder builder() {
            return new Builder();
        }

        private Builder toBuilder() {
            return new Builder()
                    .symbol(symbol)
                    .liabilityAsset(liabilityAsset)
                    .lastKnownLiability(lastKnownLiability)
                    .lastKnownInterest(lastKnownInterest)
                    .lastKnownFreeQuote(lastKnownFreeQuote)
                    .lastRepayableAmount(lastRepayableAmount)
                    .lastRecoveryState(lastRecoveryState)
                    .lastEventType(lastEventType)
                    .updatedAt(updatedAt);
        }

        private String key() {
            return symbol + "|" + liabilityAsset;
        }

        private String getLastEventType() {
            return lastEventType;
        }

        private boolean hasMaterialChangeFrom(RecoverySnapshot prior, String liabilityAsset, BigDecimal referencePrice) {
            // Counts as material: a rise in free balance, any change in debt, an interest move of
            // at least 1e-8, a state change, or the repayable amount crossing the threshold. A
            // fall in free balance alone does not.
            if (prior == null) {
                return true;
            }
            if (compare(lastKnownFreeQuote, prior.lastKnownFreeQuote) > 0) {
                return true;
            }
            if (compare(lastKnownLiability, prior.lastKnownLiability) != 0) {
                return true;
            }
            if (value(lastKnownInterest).subtract(value(prior.lastKnownInterest)).abs().compareTo(INTEREST_CHANGE_THRESHOLD) >= 0) {
                return true;
            }
            if (lastRecoveryState != prior.lastRecoveryState) {
                return true;
            }
            return repayableCrossedThreshold(prior, liabilityAsset, referencePrice);
        }

        private boolean repayableCrossedThreshold(RecoverySnapshot prior, String liabilityAsset, BigDecimal referencePrice) {
            // Uses its own static threshold test, because this nested class is static and cannot
            // reach the outer instance helpers.
            boolean wasAbove = repayableAboveThreshold(liabilityAsset, prior.lastRepayableAmount, referencePrice);
            boolean isAbove = repayableAboveThreshold(liabilityAsset, lastRepayableAmount, referencePrice);
            return wasAbove != isAbove;
        }

        private static int compare(BigDecimal left, BigDecimal right) {
            return value(left).compareTo(value(right));
        }

        private static BigDecimal value(BigDecimal amount) {
            return amount == null ? BigDecimal.ZERO : amount;
        }

        private static boolean repayableAboveThreshold(String liabilityAsset, BigDecimal repayable, BigDecimal referencePrice) {
            BigDecimal amount = value(repayable);
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                return false;
            }
            // Only an asset named USDT is compared directly in quote terms here; any other asset
            // is priced with the reference price, or compared raw when the price is not positive.
            if (liabilityAsset != null && liabilityAsset.equalsIgnoreCase("USDT")) {
                return amount.compareTo(MIN_REPAY_THRESHOLD_USDT) > 0;
            }
            BigDecimal price = value(referencePrice);
            if (price.compareTo(BigDecimal.ZERO) > 0) {
                return amount.multiply(price).compareTo(MIN_REPAY_THRESHOLD_USDT) > 0;
            }
            return amount.compareTo(MIN_REPAY_THRESHOLD_USDT) > 0;
        }

        private static final class Builder {
            private String symbol;
            private String liabilityAsset;
            /**
             * Amount fields default to zero and their setters turn null into zero, so comparisons
             * never see null; the state defaults to ACTIVE.
             */
            private BigDecimal lastKnownLiability = BigDecimal.ZERO;
            private BigDecimal lastKnownInterest = BigDecimal.ZERO;
            private BigDecimal lastKnownFreeQuote = BigDecimal.ZERO;
            private BigDecimal lastRepayableAmount = BigDecimal.ZERO;
            private RecoveryState lastRecoveryState = RecoveryState.ACTIVE;
            private String lastEventType;
            private long updatedAt;

            private Builder symbol(String value) { this.symbol = value; return this; }
            private Builder liabilityAsset(String value) { this.liabilityAsset = value; return this; }
            private Builder lastKnownLiability(BigDecimal value) { this.lastKnownLiability = value(value); return this; }
            private Builder lastKnownInterest(BigDecimal value) { this.lastKnownInterest = value(value); return this; }
            private Builder lastKnownFreeQuote(BigDecimal value) { this.lastKnownFreeQuote = value(value); return this; }
            private Builder lastRepayableAmount(BigDecimal value) { this.lastRepayableAmount = value(value); return this; }
            private Builder lastRecoveryState(RecoveryState value) { this.lastRecoveryState = value; return this; }
            private Builder lastEventType(String value) { this.lastEventType = value; return this; }
            private Builder updatedAt(long value) { this.updatedAt = value; return this; }
            private RecoverySnapshot build() { return new RecoverySnapshot(this); }
        }
    }

    private static final class RepayOutcome {
        /**
         * Result of one repay loop: the operation as last updated (null when the account could not
         * be read), the last exchange result (null when none came back), the remaining debt, the
         * repayable amount and the last requested amount.
         */
        private final MarginOperationRecord operation;
        private final MarginLifecycleResult result;
        private final BigDecimal remaining;
        private final BigDecimal repayable;
        private final BigDecimal requestedAmount;

        private RepayOutcome(MarginOperationRecord operation,
                             MarginLifecycleResult result,
                             BigDecimal remaining,
                             BigDecimal repayable,
                             BigDecimal requestedAmount) {
            this.operation = operation;
            this.result = result;
            // Null amounts become zero at scale 8, so callers can compare them without null
            // checks.
            this.remaining = remaining == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : remaining;
            this.repayable = repayable == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : repayable;
            this.requestedAmount = requestedAmount == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : requestedAmount;
        }

        private TruthLevel truthLevel() {
            // A null result, meaning no repay result came back, is reported as EXCHANGE_CONFIRMED;
            // otherwise the result's own level is used.
            return result == null ? TruthLevel.EXCHANGE_CONFIRMED : result.getTruthLevel();
        }
    }

    private boolean shouldSupersedeRecovery(MarginOperationRecord operation,
                                            SpotPortfolioSnapshot livePortfolio,
                                            BigDecimal liveExposureQty) {
        // Out of market, only a pre-fill operation with zero exposure is superseded. In market, a
        // different live liability asset supersedes; otherwise exposure above 0.000001 must differ
        // from the requested quantity by more than 0.0000005. Example: requested 0.01000000 and
        // live 0.00900000 differ by 0.001, so the record is superseded.
        if (operation == null) {
            return false;
        }
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            return liveExposureQty.compareTo(BigDecimal.ZERO) == 0 && operation.getStep().ordinal() < MarginOperationStep.ORDER_PARTIALLY_FILLED.ordinal();
        }
        String liveLiabilityAsset = liveLiabilityAsset(livePortfolio, operation.getLiabilityAsset());
        if (liveLiabilityAsset == null) {
            return false;
        }
        if (!liveLiabilityAsset.equalsIgnoreCase(operation.getLiabilityAsset())) {
            return true;
        }
        if (liveExposureQty == null || liveExposureQty.abs().compareTo(new BigDecimal("0.00000100")) <= 0) {
            return false;
        }
        BigDecimal requested = value(operation.getRequestedQuantity());
        // A non-positive requested quantity or exposure never supersedes; the exposure passed in
        // by recovery is already absolute.
        if (requested.compareTo(BigDecimal.ZERO) <= 0 || liveExposureQty.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        BigDecimal delta = requested.subtract(liveExposureQty).abs();
        BigDecimal tolerance = new BigDecimal("0.00000050");
        return delta.compareTo(tolerance) > 0;
    }

    private boolean hasTrackedOpenLiability(String liabilityAsset) {
        // Any active operation on the same asset that is not COMPLETED counts as tracked, and this
        // is checked before the saga's liability list.
        boolean activeOperation = marginExecutionSaga.activeOperations().stream()
                .anyMatch(operation -> operation.getLiabilityAsset() != null
                        && operation.getLiabilityAsset().equalsIgnoreCase(liabilityAsset)
                        && operation.getStep() != MarginOperationStep.COMPLETED);
        if (activeOperation) {
            return true;
        }
        // An OPEN saga liability counts only if its outstanding amount is not dust. No portfolio
        // is passed, so the price is zero and base amounts get only the quantity dust test.
        return marginExecutionSaga.liabilities().stream()
                .anyMatch(liability -> liability.getLiabilityAsset() != null
                        && liability.getLiabilityAsset().equalsIgnoreCase(liabilityAsset)
                        && "OPEN".equalsIgnoreCase(liability.getStatus())
                        && !isLiabilityDust(liabilityAsset, value(liability.getOutstandingAmount()), null));
    }

    private boolean isLiabilityDust(String liabilityAsset, BigDecimal outstanding, SpotPortfolioSnapshot livePortfolio) {
        // liabilityAsset must be non-null because equalsIgnoreCase is called on it; the sign of
        // the amount is ignored.
        BigDecimal amount = value(outstanding).abs();
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        if (liabilityAsset.equalsIgnoreCase(symbolQuoteAsset())) {
            return ExchangePrecisionPolicy.isEconomicDust(amount);
        }
        if (liabilityAsset.equalsIgnoreCase(symbolBaseAsset())) {
            BigDecimal price = referencePrice(livePortfolio);
            if (ExchangePrecisionPolicy.isUntradableBaseDust(config.getSymbol(), amount)) {
                return true;
            }
            return price.compareTo(BigDecimal.ZERO) > 0
                    && ExchangePrecisionPolicy.isEconomicDust(amount.multiply(price));
        }
        return ExchangePrecisionPolicy.isEconomicDust(amount);
    }

    private boolean isAssociatedWithExposure(String liabilityAsset, BigDecimal liveExposureQty) {
        BigDecimal netBase = value(liveExposureQty);
        // Quote debt pairs with a long net base and base debt with a short one; an asset outside
        // the symbol never associates.
        if (liabilityAsset.equalsIgnoreCase(symbolQuoteAsset())) {
            return netBase.compareTo(BigDecimal.ZERO) > 0;
        }
        if (liabilityAsset.equalsIgnoreCase(symbolBaseAsset())) {
            return netBase.compareTo(BigDecimal.ZERO) < 0;
        }
        return false;
    }

    private boolean safeToRepayOrphanLiability(MarginOperationRecord operation,
                                               AccountSnapshot snapshot,
                                               BigDecimal liveExposureQty,
                                               BigDecimal outstanding) {
        // Orphan repay requires all of these: an ORPHAN_LIABILITY source, no live exposure for the
        // asset, no open orders, and a free balance covering the whole outstanding debt.
        if (operation == null || operation.getSource() == null || !"ORPHAN_LIABILITY".equalsIgnoreCase(operation.getSource())) {
            return false;
        }
        if (value(liveExposureQty).compareTo(BigDecimal.ZERO) != 0) {
            return false;
        }
        if (snapshot != null && snapshot.getOpenOrdersCount() != null && snapshot.getOpenOrdersCount() > 0) {
            return false;
        }
        return availableToRepay(snapshot, operation.getLiabilityAsset()).compareTo(value(outstanding)) >= 0;
    }

    private BigDecimal liveExposureQuantity(SpotPortfolioSnapshot livePortfolio) {
        if (livePortfolio == null || livePortfolio.getExposure() == null) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        // Signed net base, negative for a short, at 8 decimals; zero when no exposure is known.
        return value(livePortfolio.getExposure().netBase()).setScale(8, RoundingMode.HALF_UP);
    }

    private BigDecimal referencePrice(SpotPortfolioSnapshot livePortfolio) {
        if (livePortfolio == null || livePortfolio.getExposure() == null) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        // The exposure's current price is the reference price. It is zero when absent, which turns
        // off base conversions in the threshold and dust checks.
        return value(livePortfolio.getExposure().getCurrentPrice()).setScale(8, RoundingMode.HALF_UP);
    }

    private java.util.Map<String, Object> orphanLiabilityAudit(SpotPortfolioSnapshot livePortfolio,
                                                               String liabilityAsset,
                                                               BigDecimal outstanding,
                                                               boolean associated,
                                                               String localState) {
        // LinkedHashMap keeps keys in insertion order in the log output, and balance fields are
        // added only when exposure is present.
        Map<String, Object> audit = new java.util.LinkedHashMap<>();
        audit.put("symbol", config.getSymbol());
        audit.put("liabilityAsset", liabilityAsset);
        audit.put("outstanding", scale(outstanding));
        audit.put("associatedWithExposure", associated);
        audit.put("localState", localState);
        audit.put("liveNetBase", liveExposureQuantity(livePortfolio));
        audit.put("referencePrice", referencePrice(livePortfolio));
        if (livePortfolio != null && livePortfolio.getExposure() != null) {
            audit.put("baseFree", livePortfolio.getExposure().getBaseFree());
            audit.put("baseBorrowed", livePortfolio.getExposure().getBaseBorrowed());
            audit.put("baseInterest", livePortfolio.getExposure().getBaseInterest());
            audit.put("quoteFree", livePortfolio.getExposure().getQuoteFree());
            audit.put("quoteBorrowed", livePortfolio.getExposure().getQuoteBorrowed());
            audit.put("quoteInterest", livePortfolio.getExposure().getQuoteInterest());
            audit.put("positionType", livePortfolio.getExposure().getPositionType());
            audit.put("liabilityState", livePortfolio.getExposure().getLiabilityState());
        }
        return audit;
    }

    private BigDecimal liveExposureQuantityFor(MarginOperationRecord operation, SpotPortfolioSnapshot livePortfolio) {
        // Absolute net base, only when in market and when the live liability asset matches the
        // operation's; otherwise zero, so a position on the other side does not count as this
        // operation's exposure.
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        String liveLiabilityAsset = liveLiabilityAsset(livePortfolio, operation == null ? null : operation.getLiabilityAsset());
        if (liveLiabilityAsset == null || operation == null || !liveLiabilityAsset.equalsIgnoreCase(operation.getLiabilityAsset())) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return livePortfolio.getExposure().netBase().abs().setScale(8, RoundingMode.HALF_UP);
    }

    private String liveLiabilityAsset(SpotPortfolioSnapshot livePortfolio, String fallbackAsset) {
        // A short position owes base; a long position keeps the fallback asset, or quote when none
        // is given; flat or unknown exposure returns the fallback unchanged.
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            return fallbackAsset;
        }
        BigDecimal netBase = livePortfolio.getExposure().netBase();
        if (netBase.compareTo(BigDecimal.ZERO) < 0) {
            return symbolBaseAsset();
        }
        if (netBase.compareTo(BigDecimal.ZERO) > 0) {
            return fallbackAsset == null ? symbolQuoteAsset() : fallbackAsset;
        }
        return fallbackAsset;
    }

    private BigDecimal currentLiabilityForAsset(AccountSnapshot snapshot, String asset) {
        // Debt plus interest, scaled to 8 decimals.
        return scale(debtForAsset(snapshot, asset).add(interestForAsset(snapshot, asset)));
    }

    private BigDecimal debtForAsset(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        // Matches against the snapshot's own asset names, ignoring case; an asset that matches
        // neither reads as zero.
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return scale(value(snapshot.getBaseBorrowed()));
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return scale(value(snapshot.getQuoteBorrowed()));
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    private BigDecimal interestForAsset(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return scale(value(snapshot.getBaseInterest()));
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return scale(value(snapshot.getQuoteInterest()));
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    private BigDecimal availableToRepay(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        // Only the free balance counts; locked balances are not used for repay.
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return scale(value(snapshot.getBaseFree()));
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return scale(value(snapshot.getQuoteFree()));
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    private String symbolBaseAsset() {
        // Resolved from config on every call.
        return SymbolResolver.resolve(config.getSymbol()).getBaseAsset();
    }

    private String symbolQuoteAsset() {
        return SymbolResolver.resolve(config.getSymbol()).getQuoteAsset();
    }

    private String recoveryKey(String liabilityAsset) {
        // Upper-cases the asset and uses UNKNOWN for null.
        return config.getSymbol() + "|" + (liabilityAsset == null ? "UNKNOWN" : liabilityAsset.toUpperCase());
    }

    private BigDecimal scale(BigDecimal amount) {
        // Rounds HALF_UP to 8 decimals, with null read as zero.
        return value(amount).setScale(8, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
