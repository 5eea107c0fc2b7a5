/*
 * Decides whether a spot margin trade may go ahead by building a pre-trade diagnostic and, after a
 * borrow, by waiting for the borrowed coin to show up as free in the wallet. runPreTradeDiagnostic
 * combines per-asset borrow readiness from the borrow manager, an account-wide borrowing status,
 * the plan's own readiness and borrow check, the account snapshot and the margin contract into a
 * list of blocking reasons. appendPreTradeDiagnosticEvents then logs that outcome, so it runs
 * after the diagnostic exists. waitForBorrowedAssetUsable re-reads wallet snapshots after a
 * borrow. Every step writes events to the shared execution history store, tagged with the
 * decision's trace id and the current position.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginAccountDiagnostic;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.MarginIntent;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.Quantity;
import com.quameno.smarttrade.executor.model.QuantityUnit;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowReadiness;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.BorrowReadinessResult;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Spot-market execution engine whose margin path is guarded by the diagnostic and wallet-sync
 * checks below; all state lives in the final collaborators set at construction.
 */
public class SpotExecutionEngine implements ExecutionEngine {
    private final AgentConfig config;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    /**
     * May be null; every use checks for that and falls back to the account-wide borrowing status
     * or treats collateral as enabled.
     */
    private final BybitSpotMarginBorrowManager spotMarginBorrowManager;

    /**
     * Immutable bundle of one margin sizing attempt: whether it is executable, the sizing and
     * margin plans, operational readiness and borrow-check results, the contract and any rejection
     * reason.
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
         * Copies every component and replaces only the margin plan, so the original record is
         * never changed.
         */
        private MarginExecutablePlan withMarginPlan(SpotMarginExecutionPlan updatedPlan) {
            return new MarginExecutablePlan(executable, executionSizingPlan, updatedPlan, borrowReadiness, borrowCheck, contract, rejectionReason);
        }

        /**
         * Same copy pattern as withMarginPlan, replacing only the contract.
         */
        private MarginExecutablePlan withContract(MarginExecutionContract updatedContract) {
            return new MarginExecutablePlan(executable, executionSizingPlan, marginPlan, borrowReadiness, borrowCheck, updatedContract, rejectionReason);
        }
    }

    /**
     * Builds the diagnostic in a fixed order: borrowability, collateral, planned borrow, blocking
     * reasons, then a possibly patched short contract. BUY is checked on the quote side (borrowed
     * quote pays for base) and SELL on the base side (borrowed base is sold short). The trade is
     * operable only if no blocking reason was added.
     */
    private MarginAccountDiagnostic runPreTradeDiagnostic(RiskDecision riskDecision, AccountSnapshot accountSnapshot, SpotMarginExecutionPlan marginPlan, MarginExecutablePlan marginExecutablePlan, MarginExecutionContract contract) {
        // The logged quantity is the margin plan's order quantity when a plan exists, otherwise
        // the decision's position size.
        appendExecutionEvent(riskDecision, "PRE_TRADE_DIAGNOSTIC_STARTED", "EXECUTOR", marginPlan == null ? value(riskDecision.getPositionSize()) : value(marginPlan.getOrderQty()), "STARTED", "Checking Bybit account, collateral, borrowability and usable wallet before margin trade");
        SymbolSpec symbolSpec = SymbolResolver.resolve(config.getSymbol());
        BorrowingStatus borrowingStatus = borrowingStatus();
        // Both readiness lookups are skipped when there is no borrow manager, which makes the
        // lines below fall back to the borrowing status.
        BybitSpotMarginBorrowReadiness baseReadiness = spotMarginBorrowManager == null ? null : spotMarginBorrowManager.assessBorrowReadiness(symbolSpec.getBaseAsset(), riskDecision.getTraceId());
        BybitSpotMarginBorrowReadiness quoteReadiness = spotMarginBorrowManager == null ? null : spotMarginBorrowManager.assessBorrowReadiness(symbolSpec.getQuoteAsset(), riskDecision.getTraceId());
        BorrowReadinessResult operationalReadiness = marginExecutablePlan == null ? null : marginExecutablePlan.borrowReadiness();
        SpotBorrowCheckResult operationalBorrowCheck = marginExecutablePlan == null ? null : marginExecutablePlan.borrowCheck();
        BigDecimal baseMaxBorrowable = value(baseReadiness == null ? borrowingStatus.getMaxBorrowableBase() : baseReadiness.getMaxBorrowable());
        BigDecimal quoteMaxBorrowable = value(quoteReadiness == null ? borrowingStatus.getMaxBorrowableQuote() : quoteReadiness.getMaxBorrowable());
        // With per-asset readiness, an asset is borrowable only if it reports ready and a positive
        // maximum; without it, a positive maximum alone is enough.
        boolean baseBorrowable = baseReadiness == null ? baseMaxBorrowable.compareTo(BigDecimal.ZERO) > 0 : baseReadiness.isReady() && baseMaxBorrowable.compareTo(BigDecimal.ZERO) > 0;
        boolean quoteBorrowable = quoteReadiness == null ? quoteMaxBorrowable.compareTo(BigDecimal.ZERO) > 0 : quoteReadiness.isReady() && quoteMaxBorrowable.compareTo(BigDecimal.ZERO) > 0;
        // A ready operational readiness from the plan overrides the side this trade borrows on and
        // raises its maximum. For example, quote max 0 and operational max 500 give
        // quoteBorrowable true and quoteMaxBorrowable 500 for a BUY.
        if (riskDecision.getSignalType() == SignalType.BUY && operationalReadiness != null && operationalReadiness.isReady()) {
            quoteBorrowable = true;
            quoteMaxBorrowable = quoteMaxBorrowable.max(value(operationalReadiness.getMaxBorrowable()));
        } else if (riskDecision.getSignalType() == SignalType.SELL && operationalReadiness != null && operationalReadiness.isReady()) {
            baseBorrowable = true;
            baseMaxBorrowable = baseMaxBorrowable.max(value(operationalReadiness.getMaxBorrowable()));
        }
        // The collateral query runs only when a manager exists and the asset is not already
        // borrowable, because short-circuiting skips the remote check in both other cases.
        boolean baseCollateralEnabled = spotMarginBorrowManager == null || baseBorrowable || spotMarginBorrowManager.isCollateralEnabled(symbolSpec.getBaseAsset(), riskDecision.getTraceId());
        boolean quoteCollateralEnabled = spotMarginBorrowManager == null || quoteBorrowable || spotMarginBorrowManager.isCollateralEnabled(symbolSpec.getQuoteAsset(), riskDecision.getTraceId());
        BigDecimal plannedBorrow = value(marginPlan == null ? null : marginPlan.getBorrowAmount());
        // The contract's borrow amount takes precedence over the margin plan's amount.
        if (contract != null && contract.getBorrowAmount() != null) {
            plannedBorrow = contract.getBorrowAmount().amount();
        }
        BigDecimal baseFree = value(accountSnapshot == null ? null : accountSnapshot.getBaseFree());
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        BigDecimal entryPrice = value(riskDecision.getEntryPrice());
        // Values free base in quote terms, for example 0.5 base at entry price 60000 gives
        // 30000.00000000; it counts as zero when base collateral is not enabled.
        BigDecimal baseCollateralEstimate = baseCollateralEnabled ? baseFree.multiply(entryPrice).setScale(8, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        BigDecimal confirmedTradeAmount = value(operationalBorrowCheck == null ? null : operationalBorrowCheck.getMaxTradeAmount());
        BigDecimal confirmedTradeQty = value(operationalBorrowCheck == null ? null : operationalBorrowCheck.getMaxTradeQty());
        // Quota counts as confirmed only when the operational readiness is ready and the borrow
        // check reported a positive trade amount or quantity. This lets a confirmed quota bypass
        // an inconclusive or unconfirmed borrowing status below.
        boolean operationalQuotaConfirmed = operationalReadiness != null && operationalReadiness.isReady() && (confirmedTradeAmount.compareTo(BigDecimal.ZERO) > 0 || confirmedTradeQty.compareTo(BigDecimal.ZERO) > 0);
        List<String> blockingReasons = new ArrayList<>();
        // A null status is handled in the first branch, which is why the else-if can call
        // borrowingStatus without a null check.
        if (!operationalQuotaConfirmed && (borrowingStatus == null || borrowingStatus.resolvedClassification() == BorrowingStatusClassification.INCONCLUSIVE)) {
            blockingReasons.add("BORROWABILITY_INCONCLUSIVE: Bybit returned partial/missing max borrowable amount; real margin trade blocked.");
        } else if (!operationalQuotaConfirmed && borrowingStatus.resolvedClassification() != BorrowingStatusClassification.CONFIRMED_ENABLED) {
            blockingReasons.add("BORROWABILITY_NOT_CONFIRMED: " + borrowingStatus.getReason());
        }
        if (borrowingStatus != null && !borrowingStatus.isSupported()) {
            blockingReasons.add("SPOT_MARGIN_DISABLED_OR_UNSUPPORTED");
        }
        // Margin mode must be exactly 1; an unknown mode blocks as well as any other value.
        Integer spotMarginMode = diagnosticSpotMarginMode(riskDecision, baseReadiness, quoteReadiness);
        if (spotMarginMode == null) {
            blockingReasons.add("SPOT_MARGIN_MODE_UNCONFIRMED");
        } else if (spotMarginMode != 1) {
            blockingReasons.add("SPOT_MARGIN_MODE_DISABLED: spotMarginMode=" + spotMarginMode);
        }
        if (riskDecision.getSignalType() == SignalType.BUY) {
            if (!quoteBorrowable) {
                blockingReasons.add("QUOTE_NOT_BORROWABLE: " + readinessReason(quoteReadiness, borrowingStatus));
            }
            // Blocks when the planned borrow exceeds what may be borrowed, for example planned 800
            // against max 500.
            if (quoteMaxBorrowable.compareTo(plannedBorrow) < 0) {
                blockingReasons.add("QUOTE_MAX_BORROWABLE_TOO_LOW: planned=" + plannedBorrow + " max=" + quoteMaxBorrowable);
            }
            // In a quoteCoin market buy the order quantity is already in quote units, so it is
            // used as the notional as it stands. Otherwise quantity times entry price is used, for
            // example 0.01 at 60000 gives 600.00000000.
            boolean quoteCoinMarketBuy = marginExecutablePlan != null && marginExecutablePlan.executionSizingPlan() != null
                    && "quoteCoin".equals(marginExecutablePlan.executionSizingPlan().getMarketUnit());
            BigDecimal plannedNotional = quoteCoinMarketBuy
                    ? value(marginPlan == null ? null : marginPlan.getOrderQty())
                    : value(marginPlan == null ? null : marginPlan.getOrderQty()).multiply(entryPrice).setScale(8, RoundingMode.HALF_UP);
            // The borrow-check limit is enforced only when the check returned a positive amount; a
            // zero amount adds no reason here.
            if (confirmedTradeAmount.compareTo(BigDecimal.ZERO) > 0 && confirmedTradeAmount.compareTo(plannedNotional) < 0) {
                blockingReasons.add("QUOTE_SPOT_BORROW_CHECK_TOO_LOW: plannedNotional=" + plannedNotional + " maxTradeAmount=" + confirmedTradeAmount);
            }
            if (!quoteCollateralEnabled) blockingReasons.add("QUOTE_COLLATERAL_NOT_CONFIRMED");
        } else if (riskDecision.getSignalType() == SignalType.SELL) {
            if (!baseBorrowable) {
                blockingReasons.add("BASE_NOT_BORROWABLE: " + readinessReason(baseReadiness, borrowingStatus));
            }
            if (baseMaxBorrowable.compareTo(plannedBorrow) < 0) {
                blockingReasons.add("BASE_MAX_BORROWABLE_TOO_LOW: planned=" + plannedBorrow + " max=" + baseMaxBorrowable);
            }
            // Same rule on the base side: a positive maxTradeQty below the order quantity blocks
            // the short.
            if (confirmedTradeQty.compareTo(BigDecimal.ZERO) > 0
                    && confirmedTradeQty.compareTo(value(marginPlan == null ? null : marginPlan.getOrderQty())) < 0) {
                blockingReasons.add("BASE_SPOT_BORROW_CHECK_TOO_LOW: orderQty=" + value(marginPlan == null ? null : marginPlan.getOrderQty()) + " maxTradeQty=" + confirmedTradeQty);
            }
            // A short is blocked only when all three sources of backing are zero or negative: free
            // quote, estimated base collateral and borrow-check quantity.
            if (quoteFree.compareTo(BigDecimal.ZERO) <= 0 && baseCollateralEstimate.compareTo(BigDecimal.ZERO) <= 0 && confirmedTradeQty.compareTo(BigDecimal.ZERO) <= 0) {
                blockingReasons.add("SHORT_COLLATERAL_UNAVAILABLE: no confirmed quote, base collateral, or spot-borrow-check capacity");
            }
            if (!baseCollateralEnabled && !quoteCollateralEnabled) {
                blockingReasons.add("COLLATERAL_NOT_CONFIRMED");
            }
        }
        // Signal types other than BUY and SELL leave both flags false even with no blocking
        // reasons.
        boolean buyOperable = riskDecision.getSignalType() == SignalType.BUY && blockingReasons.isEmpty();
        boolean sellOperable = riskDecision.getSignalType() == SignalType.SELL && blockingReasons.isEmpty();
        // Without a supplied contract, an OPEN contract is built from the plan's sizing, margin
        // plan and snapshot so the diagnostic always reports one when it can.
        MarginExecutionContract diagnosticContract = contract == null
                ? buildMarginContract(riskDecision, "OPEN", marginExecutablePlan == null ? null : marginExecutablePlan.executionSizingPlan(), marginPlan, accountSnapshot)
                : contract;
        // A short that needs more base than is free must carry a base borrow in its contract
        if (riskDecision.getSignalType() == SignalType.SELL && diagnosticContract != null && diagnosticContract.getIntent() == MarginIntent.OPEN_SHORT) {
            BigDecimal orderQty = diagnosticContract.getOrderQty() == null ? BigDecimal.ZERO : diagnosticContract.getOrderQty().amount();
            // For example, an order of 1.5 base with 0.4 free gives 1.1 missing; zero or negative
            // results mean the free balance already covers the order.
            BigDecimal missingBase = orderQty.subtract(baseFree).max(BigDecimal.ZERO);
            if (missingBase.compareTo(BigDecimal.ZERO) > 0
                    && (!diagnosticContract.isBorrowRequired()
                    || diagnosticContract.getBorrowAmount() == null
                    || diagnosticContract.getBorrowAmount().amount().compareTo(BigDecimal.ZERO) <= 0)) {
                BigDecimal borrowAmount = shortBorrowAmount(orderQty, baseFree);
                diagnosticContract = diagnosticContract.toBuilder()
                        .borrowRequired(true)
                        .borrowAsset(symbolSpec.getBaseAsset())
                        .borrowAmount(Quantity.of(borrowAmount, QuantityUnit.BASE, symbolSpec.getBaseAsset()))
                        .build();
                // The reported planned borrow follows the patched contract, while the limit checks
                // above were made with the earlier value.
                plannedBorrow = borrowAmount;
            }
        }
        // Insertion order is kept so the sanitized sources read in a stable order; entries hold
        // endpoint paths and statuses rather than raw responses.
        Map<String, Object> rawSources = new LinkedHashMap<>();
        rawSources.put("spotMarginState", "v5/spot-margin-trade/state");
        rawSources.put("walletBalance", "v5/account/wallet-balance?accountType=UNIFIED&coin=" + symbolSpec.getBaseAsset() + "," + symbolSpec.getQuoteAsset());
        rawSources.put("baseCollateralInfo", "v5/account/collateral-info?currency=" + symbolSpec.getBaseAsset());
        rawSources.put("quoteCollateralInfo", "v5/account/collateral-info?currency=" + symbolSpec.getQuoteAsset());
        rawSources.put("baseReadiness", baseReadiness == null ? null : baseReadiness.getStatus());
        rawSources.put("quoteReadiness", quoteReadiness == null ? null : quoteReadiness.getStatus());
        rawSources.put("borrowingStatusReason", borrowingStatus == null ? null : borrowingStatus.getReason());
        rawSources.put("operationalBorrowCheck", operationalBorrowCheck == null ? null : operationalBorrowCheck.getFieldAudit());
        rawSources.put("baseCollateralEstimate", baseCollateralEstimate);
        // Both wallet fields carry the same snapshot. The contract is stamped with the trace id as
        // its source diagnostic id, and the blocking reasons are stored as an unmodifiable copy.
        return MarginAccountDiagnostic.builder()
                .accountType("UNIFIED")
                .spotMarginMode(spotMarginMode)
                .leverage(diagnosticLeverage(baseReadiness, quoteReadiness))
                .symbol(config.getSymbol())
                .baseCoin(symbolSpec.getBaseAsset())
                .quoteCoin(symbolSpec.getQuoteAsset())
                .baseWallet(accountSnapshot)
                .quoteWallet(accountSnapshot)
                .baseFree(baseFree)
                .quoteFree(quoteFree)
                .baseCollateralEnabled(baseCollateralEnabled)
                .quoteCollateralEnabled(quoteCollateralEnabled)
                .baseBorrowable(baseBorrowable)
                .quoteBorrowable(quoteBorrowable)
                .baseMaxBorrowable(baseMaxBorrowable)
                .quoteMaxBorrowable(quoteMaxBorrowable)
                .buyOperable(buyOperable)
                .sellOperable(sellOperable)
                .borrowingStatus(borrowingStatus == null ? "UNKNOWN" : borrowingStatus.resolvedClassification().name())
                .plannedBorrow(plannedBorrow)
                .executionContract(diagnosticContract == null ? null : diagnosticContract.toBuilder().sourceDiagnosticId(riskDecision.getTraceId()).build())
                .blockingReasons(List.copyOf(blockingReasons))
                .rawSourcesSanitized(rawSources)
                .build();
    }

    /**
     * Writes a general completion event carrying the diagnostic summary, then a side-specific
     * event whose note joins the blocking reasons with semicolons; an operable diagnostic gives an
     * empty note.
     */
    private void appendPreTradeDiagnosticEvents(RiskDecision riskDecision, MarginAccountDiagnostic diagnostic, boolean operable) {
        appendExecutionEvent(riskDecision, "PRE_TRADE_DIAGNOSTIC_COMPLETED", "EXECUTOR", value(riskDecision.getPositionSize()), operable ? "OPERABLE" : "BLOCKED", "diagnostic=" + diagnosticSummary(diagnostic));
        // Any signal other than BUY is logged with the SELL event names.
        String event = riskDecision.getSignalType() == SignalType.BUY
                ? (operable ? "MARGIN_BUY_OPERABLE" : "MARGIN_BUY_BLOCKED")
                : (operable ? "MARGIN_SELL_OPERABLE" : "MARGIN_SELL_BLOCKED");
        appendExecutionEvent(riskDecision, event, "EXECUTOR", value(riskDecision.getPositionSize()), operable ? "OPERABLE" : "BLOCKED", String.join("; ", diagnostic.getBlockingReasons()));
    }

    /**
     * Returns the first snapshot in which the borrowed coin covers the request, or null after five
     * failed checks. A null result means the caller must recover by repaying; the degraded event
     * is already written. The marginPlan is dereferenced unconditionally here, so it must not be
     * null.
     */
    private AccountSnapshot waitForBorrowedAssetUsable(RiskDecision riskDecision, SpotMarginExecutionPlan marginPlan, OrderRequest request) {
        appendExecutionEvent(riskDecision, "WALLET_SYNC_AFTER_BORROW_STARTED", "EXECUTOR", request == null ? value(marginPlan.getOrderQty()) : value(request.getQuantity()), "STARTED", "Waiting for borrowed " + marginPlan.getBorrowCoin() + " to become usable");
        // Increasing waits before each wallet re-check
        long[] delays = {0L, 500L, 1_000L, 2_000L, 3_000L};
        // The first check runs without waiting, and later checks wait progressively longer, adding
        // up to 6.5 seconds of sleep over all attempts; the logged attempt number starts at 1.
        for (int attempt = 0; attempt < delays.length; attempt++) {
            sleepQuietly(delays[attempt]);
            AccountSnapshot snapshot = safeAccountSnapshot();
            if (borrowedAssetUsable(riskDecision, marginPlan, request, snapshot)) {
                appendExecutionEvent(riskDecision, "WALLET_SYNC_AFTER_BORROW_CONFIRMED", "EXECUTOR", request == null ? value(marginPlan.getOrderQty()) : value(request.getQuantity()), "CONFIRMED", "Borrowed " + marginPlan.getBorrowCoin() + " is usable after wallet sync attempt=" + (attempt + 1));
                return snapshot;
            }
        }
        appendExecutionEvent(riskDecision, "DEGRADED_RECOVERY_ENTERED", "EXECUTOR", request == null ? value(marginPlan.getOrderQty()) : value(request.getQuantity()), "DEGRADED_RECOVERY", "Borrowed asset did not become usable; repayment recovery required");
        return null;
    }

    /**
     * Compares the free balance of the coin the order spends against the request quantity: quote
     * for BUY, base for anything else. Missing input always counts as not usable.
     */
    private boolean borrowedAssetUsable(RiskDecision riskDecision, SpotMarginExecutionPlan marginPlan, OrderRequest request, AccountSnapshot snapshot) {
        if (snapshot == null || marginPlan == null || request == null) return false;
        // Only non-Bybit snapshots may count the planned borrow as already available
        boolean realBybitSnapshot = snapshot.getSource() != null && snapshot.getSource().toUpperCase(Locale.ROOT).contains("BYBIT");
        if (riskDecision.getSignalType() == SignalType.BUY) {
            BigDecimal quoteFree = value(snapshot.getQuoteFree());
            // For example, 650 free quote covers a 600 request. With 100 free and a borrow of 500,
            // only a snapshot whose source does not contain BYBIT may add the borrow and pass.
            if (quoteFree.compareTo(value(request.getQuantity())) >= 0) return true;
            return !realBybitSnapshot && quoteFree.add(value(marginPlan.getBorrowAmount())).compareTo(value(request.getQuantity())) >= 0;
        }
        BigDecimal baseFree = value(snapshot.getBaseFree());
        if (baseFree.compareTo(value(request.getQuantity())) >= 0) return true;
        return !realBybitSnapshot && baseFree.add(value(marginPlan.getBorrowAmount())).compareTo(value(request.getQuantity())) >= 0;
    }

    /**
     * Does nothing for a null decision. A null quantity is recorded as zero, and the position is
     * read at append time, so each event reflects the position as it stands then.
     */
    private void appendExecutionEvent(RiskDecision riskDecision, String event, String source, BigDecimal qty, String status, String note) {
        if (riskDecision == null) return;
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(riskDecision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source(source)
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(riskDecision.getEntryPrice())
                .qty(qty == null ? BigDecimal.ZERO : qty)
                .status(status)
                .note(note)
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

}
