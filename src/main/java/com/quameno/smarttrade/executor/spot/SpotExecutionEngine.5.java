/*
 * Turns a risk decision into a spot margin order plan that can be sent to the exchange.
 * buildMarginExecutablePlan classifies the action and sends reduce or close work to its own
 * builder, rejects reversals, and checks borrow readiness before sizing an open. It then clamps
 * and rounds the quantity, checks minimum notional and works out how much to borrow. BUY orders
 * are reshaped into a quote-coin market buy and SELL orders into a base-coin short sell. Every
 * step returns a new immutable plan built with a builder or a copy, so no plan is changed in
 * place.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exchange.QuantityNormalizer;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.BorrowReadinessResult;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Builds and adjusts margin-executable order plans for spot trades, covering borrow sizing,
 * quote and base caps, and minimum notional checks.
 */
public class SpotExecutionEngine implements ExecutionEngine {

    /**
     * Result of margin sizing: either a rejection carrying its reason, or the adjusted sizing plan
     * with the margin plan, readiness, borrow check and contract that produced it.
     */
    private record MarginExecutablePlan(boolean executable,
                                        ExecutionSizingPlan executionSizingPlan,
                                        SpotMarginExecutionPlan marginPlan,
                                        BorrowReadinessResult borrowReadiness,
                                        SpotBorrowCheckResult borrowCheck,
                                        MarginExecutionContract contract,
                                        String rejectionReason) {

        /**
         * Returns a copy with only the margin plan swapped; every other component, including the
         * executable flag and rejection reason, is carried over unchanged.
         */
        private MarginExecutablePlan withMarginPlan(SpotMarginExecutionPlan updatedMarginPlan) {
            return new MarginExecutablePlan(executable, executionSizingPlan, updatedMarginPlan, borrowReadiness, borrowCheck, contract, rejectionReason);
        }

        /**
         * Returns a copy with only the contract swapped, keeping the rest of the plan as is.
         */
        private MarginExecutablePlan withContract(MarginExecutionContract updatedContract) {
            return new MarginExecutablePlan(executable, executionSizingPlan, marginPlan, borrowReadiness, borrowCheck, updatedContract, rejectionReason);
        }
    }

    /**
     * Fixed quote buffer of 1 unit. It is the lower bound for the configured quote reserve on
     * market buys, and it is subtracted from capacity when capping borrowed opens.
     */
    private static final BigDecimal SPOT_MARGIN_OPEN_QUOTE_BUFFER = new BigDecimal("1.00000000");

    private final AgentConfig config;

    private final AgentLogger logger;

    private final SpotBorrowManager borrowManager;

    /**
     * Optional; when null, open orders skip the readiness check and are planned by borrowManager
     * alone.
     */
    private final BybitSpotMarginBorrowManager spotMarginBorrowManager;

    /**
     * Sizes a spot margin open order against borrow readiness, exchange rules and the available
     * balance, and returns the adjusted sizing plan together with the margin plan.
     */
    private MarginExecutablePlan buildMarginExecutablePlan(RiskDecision riskDecision,
                                                           AccountSnapshot accountSnapshot,
                                                           SpotPortfolioSnapshot beforePortfolio,
                                                           ExecutionSizingPlan executionSizingPlan,
                                                           ExchangeInstrumentRules rules) {
        // Without a sizing plan, the action is classified from the risk decision's position size
        // instead of the normalized quantity.
        String actionType = classifyActionType(beforePortfolio,
                riskDecision.getSignalType(),
                executionSizingPlan == null ? riskDecision.getPositionSize() : executionSizingPlan.getNormalizedQty());
        // Reduce and close actions are handled by a separate builder, so nothing below this point
        // deals with shrinking an existing position.
        if (isReduceOrCloseAction(actionType, riskDecision)) {
            return buildMarginReduceClosePlan(riskDecision, accountSnapshot, beforePortfolio, executionSizingPlan, rules, actionType);
        }
        // A reversal is refused outright rather than split into two orders here.
        if ("reverse".equalsIgnoreCase(actionType)) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, null, null, null,
                    "spot margin reverse requires explicit close/reopen flow");
        }
        // No margin borrow manager: the plan is executable as the borrow manager designs it, with
        // no readiness, borrow check or quantity clamping.
        if (spotMarginBorrowManager == null) {
            SpotMarginExecutionPlan marginPlan = borrowManager.planExecution(
                    riskDecision,
                    accountSnapshot,
                    beforePortfolio,
                    riskDecision.getTraceId()
            );
            return new MarginExecutablePlan(true, executionSizingPlan, marginPlan, null, null, null, null);
        }
        // Readiness is requested for the coin this side would borrow, using the normalized
        // quantity and the entry price of the intended order.
        BorrowReadinessResult readiness = spotMarginBorrowManager.getBorrowReadiness(
                borrowCoin(riskDecision.getSignalType()),
                riskDecision.getTraceId(),
                config.getSymbol(),
                riskDecision.getSignalType(),
                executionSizingPlan.getNormalizedQty(),
                riskDecision.getEntryPrice()
        );
        // A missing readiness result and a not-ready one both reject, keeping whatever readiness
        // came back so the caller can inspect it.
        if (readiness == null || !readiness.isReady()) {
            String rejected = readiness == null ? "spot margin readiness unavailable" : readiness.getReason();
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, null, null, rejected);
        }
        SpotBorrowCheckResult borrowCheck = readiness.getBorrowCheckResult();
        // The quantity is first clamped by quota and balance limits, then rounded to the
        // instrument's quantity rules; only a positive result goes forward.
        BigDecimal clampedQty = clampMarginExecutableQty(riskDecision, accountSnapshot, executionSizingPlan, readiness, borrowCheck, rules);
        BigDecimal roundedQty = ExchangePrecisionPolicy.roundOrderQty(clampedQty, rules);
        if (roundedQty.compareTo(BigDecimal.ZERO) <= 0) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, borrowCheck, null,
                    "spot margin executable quantity is zero after quota and balance constraints");
        }
        // The entry notional is the rounded quantity times the entry price, e.g. 0.5 at 100 gives
        // 50, and this is what is compared with the symbol minimum.
        BigDecimal normalizedEntryNotional = ExchangePrecisionPolicy.roundNotional(roundedQty.multiply(value(riskDecision.getEntryPrice())));
        BigDecimal symbolMinNotional = effectiveMinNotional(rules);
        // When no minimum notional is known, the check is skipped rather than rejecting.
        if (symbolMinNotional != null && normalizedEntryNotional.compareTo(symbolMinNotional) < 0) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, borrowCheck, null,
                    "BELOW_EXCHANGE_MIN_NOTIONAL: executable notional " + normalizedEntryNotional
                            + " is below minOrderAmt " + symbolMinNotional);
        }
        // A BUY spends free quote only. A SELL counts both free and locked base toward what it
        // already holds.
        BigDecimal availableBalance = riskDecision.getSignalType() == SignalType.BUY
                ? value(accountSnapshot.getQuoteFree())
                : value(accountSnapshot.getBaseFree()).add(value(accountSnapshot.getBaseLocked()));
        // A BUY borrows the notional shortfall, e.g. notional 150 with 100 quote free borrows 50,
        // floored at zero. A SELL borrows the missing base with safety margin and reserve.
        BigDecimal borrowQty = riskDecision.getSignalType() == SignalType.BUY
                ? normalizedEntryNotional.subtract(availableBalance).max(BigDecimal.ZERO)
                : shortBorrowAmount(roundedQty, availableBalance);
        BorrowRules borrowRules = readiness.getBorrowRules();
        // Without borrow rules, the borrow amount stays unrounded and uncapped. With them, it is
        // rounded, and it is clamped only when a positive maximum exists and is exceeded.
        if (borrowRules != null) {
            borrowQty = ExchangePrecisionPolicy.roundBorrowQty(borrowQty, borrowRules);
            BigDecimal maxBorrow = borrowRules.effectiveMaximumBorrow();
            if (maxBorrow.compareTo(BigDecimal.ZERO) > 0 && borrowQty.compareTo(maxBorrow) > 0) {
                borrowQty = ExchangePrecisionPolicy.clampBorrowQty(borrowQty, borrowRules);
            }
        }
        // First pass normalizes the open in base-coin units with the borrow amount attached; the
        // side-specific step below may replace this plan entirely.
        ExecutableOrderPlan orderPlan = ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                executionSizingPlan.getRawQty(),
                roundedQty,
                riskDecision.getEntryPrice(),
                rules,
                "baseCoin",
                borrowQty,
                borrowRules);
        // BUY orders are turned into a quote-coin market buy. SELL orders recompute their borrow
        // from the account snapshot and stay in base coin.
        orderPlan = riskDecision.getSignalType() == SignalType.BUY
                ? marketBuyQuoteCoinPlan(executionSizingPlan, orderPlan, accountSnapshot, rules, borrowRules)
                : shortSellBaseCoinPlan(executionSizingPlan, orderPlan, accountSnapshot, riskDecision.getEntryPrice(), rules, borrowRules);
        // A rejection from the side-specific plan is passed through with its own reason, and no
        // margin plan is built.
        if (!orderPlan.isExecutable()) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, borrowCheck, null, orderPlan.getRejectionReason());
        }
        // Quantity, notional and borrow are re-read from the final order plan, because the
        // side-specific step may have changed all three.
        roundedQty = orderPlan.getNormalizedQty();
        normalizedEntryNotional = orderPlan.getExpectedNotional();
        borrowQty = orderPlan.getBorrowAmount();

        // The sizing plan is rebuilt from the final order plan so callers see the exact executable
        // figures. The readiness source version is preferred for symbolRulesVersion when present.
        ExecutionSizingPlan marginAdjustedPlan = executionSizingPlan.toBuilder()
                .rawQty(executionSizingPlan.getRawQty())
                .normalizedQty(orderPlan.getNormalizedQty())
                .finalNotional(orderPlan.getExpectedNotional())
                .minRequiredNotional(orderPlan.getEffectiveMinNotional())
                .effectiveMinQty(orderPlan.getEffectiveMinQty())
                .qtyStep(orderPlan.getQtyStep())
                .priceStep(orderPlan.getPriceStep())
                .borrowAmount(orderPlan.getBorrowAmount())
                .marketUnit(orderPlan.getMarketUnit())
                .dustClassification(orderPlan.getDustClassification())
                .dustAction(orderPlan.getDustAction())
                .rejectionReason(orderPlan.getRejectionReason())
                .executableOrderPlan(orderPlan)
                .symbolRulesVersion(readiness.getBorrowCheckSourceVersion() == null
                        ? executionSizingPlan.getSymbolRulesVersion()
                        : readiness.getBorrowCheckSourceVersion())
                .build();
        // For a quote-coin BUY, the sizing plan's base quantity is passed instead of the order
        // plan's quantity. The notional still comes from the final order plan.
        SpotMarginExecutionPlan marginPlan = borrowManager.planExecution(
                riskDecision.getSignalType(),
                riskDecision.getSignalType() == SignalType.BUY && "quoteCoin".equals(orderPlan.getMarketUnit())
                        ? executionSizingPlan.getNormalizedQty()
                        : roundedQty,
                normalizedEntryNotional,
                riskDecision.getEntryPrice(),
                accountSnapshot,
                beforePortfolio,
                riskDecision.getTraceId()
        );
        // The planned quantity and borrow are overwritten with the normalized values. The base
        // asset becomes the borrow coin only for a SELL that actually borrows, and borrow rules
        // are dropped when nothing is borrowed.
        if (marginPlan != null) {
            marginPlan = marginPlan.toBuilder()
                    .orderQty(roundedQty)
                    .borrowAmount(borrowQty)
                    .borrowCoin(riskDecision.getSignalType() == SignalType.SELL && borrowQty.compareTo(BigDecimal.ZERO) > 0
                            ? SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                            : marginPlan.getBorrowCoin())
                    .borrowRules(borrowQty.compareTo(BigDecimal.ZERO) > 0 ? borrowRules : null)
                    .build();
        }
        // Success carries the margin-adjusted sizing plan; the contract is left null here.
        return new MarginExecutablePlan(true, marginAdjustedPlan, marginPlan, readiness, borrowCheck, null, null);
    }

    /**
     * Caps an open order that borrows: BUY orders to the quote capacity, SELL orders to the
     * borrowed base amount.
     */
    private ExecutableOrderPlan capOpenOrderToBorrowedBalance(SignalType signalType,
                                                              BigDecimal rawOrderQty,
                                                              ExecutableOrderPlan executableOrderPlan,
                                                              AccountSnapshot accountSnapshot,
                                                              BigDecimal entryPrice,
                                                              ExchangeInstrumentRules rules,
                                                              BorrowRules borrowRules) {
        // Orders that borrow nothing are returned untouched, so capping only ever applies to
        // borrowed opens.
        if (executableOrderPlan == null || value(executableOrderPlan.getBorrowAmount()).compareTo(BigDecimal.ZERO) <= 0) {
            return executableOrderPlan;
        }
        if (signalType == SignalType.BUY) {
            return capBuyOpenOrderToQuoteCapacity(rawOrderQty, executableOrderPlan, accountSnapshot, entryPrice, rules, borrowRules);
        }
        return capSellOpenOrderToBaseCapacity(rawOrderQty, executableOrderPlan, accountSnapshot, entryPrice, rules, borrowRules);
    }

    private ExecutableOrderPlan marketBuyQuoteCoinPlan(ExecutionSizingPlan executionSizingPlan,
                                                       ExecutableOrderPlan executableOrderPlan,
                                                       AccountSnapshot accountSnapshot,
                                                       ExchangeInstrumentRules rules,
                                                       BorrowRules borrowRules) {
        // Spendable quote is free quote plus the borrowed quote, scaled to 8 decimals.
        BigDecimal borrowAmount = value(executableOrderPlan.getBorrowAmount());
        BigDecimal quoteCapacity = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree())
                .add(borrowAmount)
                .setScale(8, RoundingMode.HALF_UP);
        // The reserve is the configured minimum or the fixed buffer, whichever is larger. For
        // example, with a reserve of 2, 100 free and 50 borrowed, the safe capacity is 148.
        BigDecimal quoteReserve = BigDecimal.valueOf(config.getSpotMarginMinQuoteReserve())
                .max(SPOT_MARGIN_OPEN_QUOTE_BUFFER)
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal safeQuoteCapacity = quoteCapacity.subtract(quoteReserve).max(BigDecimal.ZERO);
        // The risk-approved notional from the sizing plan is preferred; when it is absent or
        // non-positive, the order plan's expected notional is used.
        BigDecimal riskApprovedNotional = value(executionSizingPlan == null ? null : executionSizingPlan.getFinalNotional());
        if (riskApprovedNotional.compareTo(BigDecimal.ZERO) <= 0) {
            riskApprovedNotional = value(executableOrderPlan.getExpectedNotional());
        }
        BigDecimal safetyPct = BigDecimal.valueOf(config.getSpotMarginMarketBuyQuoteSafetyPct());
        // A safety fraction outside (0, 1] falls back to 0.98, so the spend can never exceed the
        // capped amount.
        if (safetyPct.compareTo(BigDecimal.ZERO) <= 0 || safetyPct.compareTo(BigDecimal.ONE) > 0) {
            safetyPct = new BigDecimal("0.98");
        }
        // Spend is the smaller of approved notional and safe capacity, times the safety fraction,
        // truncated. For example, min(200, 148) × 0.98 = 145.04.
        BigDecimal quoteToSpend = riskApprovedNotional.min(safeQuoteCapacity)
                .multiply(safetyPct)
                .setScale(8, RoundingMode.DOWN);
        BigDecimal rawQuoteQty = quoteToSpend;
        // The truncated spend is normalized downward to the symbol's quote rules, and the
        // pre-normalization figure is kept for the log.
        quoteToSpend = QuantityNormalizer.normalizeQuoteDown(config.getSymbol(), quoteToSpend, rules);
        BigDecimal symbolMinNotional = effectiveMinNotional(rules);
        // A zero spend, or one below the minimum notional, yields a plan with zero quantity and
        // quote and a rejection reason, still marked as quoteCoin.
        if (quoteToSpend.compareTo(BigDecimal.ZERO) <= 0
                || (symbolMinNotional != null && quoteToSpend.compareTo(symbolMinNotional) < 0)) {
            return executableOrderPlan.toBuilder()
                    .normalizedQty(BigDecimal.ZERO.setScale(8, RoundingMode.DOWN))
                    .quantity(BigDecimal.ZERO.setScale(8, RoundingMode.DOWN))
                    .quoteAmount(BigDecimal.ZERO.setScale(8, RoundingMode.DOWN))
                    .marketUnit("quoteCoin")
                    .rejectionReason("BELOW_EXCHANGE_MIN_NOTIONAL: quoteCoin spend " + quoteToSpend
                            + " is below minOrderAmt " + symbolMinNotional)
                    .build();
        }

        // Logs the raw and normalized quote spend so the downward rounding can be traced per
        // order.
        logger.infoEvent("spot_executor", "QUOTE_QTY_NORMALIZED", null, Map.of(
                "symbol", config.getSymbol(),
                "rawQty", rawQuoteQty,
                "normalizedQty", quoteToSpend,
                "unit", "QUOTE",
                "asset", SymbolResolver.resolve(config.getSymbol()).getQuoteAsset(),
                "roundingMode", "DOWN",
                "minRuleType", "MIN_NOTIONAL"
        ));
        // The final plan is expressed as a quote amount with the borrow attached, and it records
        // the quote asset as the borrowed asset.
        return ExchangePrecisionPolicy.normalizeMarketBuyQuoteAmount(
                        config.getSymbol(),
                        executionSizingPlan == null ? executableOrderPlan.getRawQty() : executionSizingPlan.getRawQty(),
                        executableOrderPlan.getNormalizedQty(),
                        quoteToSpend,
                        BigDecimal.ZERO,
                        rules,
                        borrowAmount,
                        borrowRules
                ).toBuilder()
                .borrowedAsset(SymbolResolver.resolve(config.getSymbol()).getQuoteAsset())
                .build();
    }

    private ExecutableOrderPlan shortSellBaseCoinPlan(ExecutionSizingPlan executionSizingPlan,
                                                      ExecutableOrderPlan executableOrderPlan,
                                                      AccountSnapshot accountSnapshot,
                                                      BigDecimal entryPrice,
                                                      ExchangeInstrumentRules rules,
                                                      BorrowRules borrowRules) {
        BigDecimal sellQty = value(executableOrderPlan.getNormalizedQty());
        // Locked base is counted as held, matching the available-balance rule used when the borrow
        // is first computed.
        BigDecimal baseAvailable = value(accountSnapshot == null ? null : accountSnapshot.getBaseFree())
                .add(value(accountSnapshot == null ? null : accountSnapshot.getBaseLocked()));
        // The borrow is recomputed from the normalized sell quantity, then rounded and clamped
        // under the same conditions as in buildMarginExecutablePlan.
        BigDecimal borrowAmount = shortBorrowAmount(sellQty, baseAvailable);
        if (borrowRules != null) {
            borrowAmount = ExchangePrecisionPolicy.roundBorrowQty(borrowAmount, borrowRules);
            BigDecimal maxBorrow = borrowRules.effectiveMaximumBorrow();
            if (maxBorrow.compareTo(BigDecimal.ZERO) > 0 && borrowAmount.compareTo(maxBorrow) > 0) {
                borrowAmount = ExchangePrecisionPolicy.clampBorrowQty(borrowAmount, borrowRules);
            }
        }
        // Without a sizing plan, the sell quantity also serves as the raw quantity.
        ExecutableOrderPlan preparedPlan = ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                executionSizingPlan == null ? sellQty : executionSizingPlan.getRawQty(),
                sellQty,
                entryPrice,
                rules,
                "baseCoin",
                borrowAmount,
                borrowRules);
        // The order quantity is set to the normalized quantity. The base asset is named as
        // borrowed only when the borrow is positive.
        return preparedPlan.toBuilder()
                .quantity(preparedPlan.getNormalizedQty())
                .borrowedAsset(borrowAmount.compareTo(BigDecimal.ZERO) > 0
                        ? SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                        : null)
                .build();
    }

    /**
     * Base amount to borrow for a short sell: the missing base times the borrow safety factor,
     * plus the minimum base reserve.
     */
    private BigDecimal shortBorrowAmount(BigDecimal sellQty, BigDecimal baseAvailable) {
        // The missing base is never negative, so a fully covered sell borrows exactly zero.
        BigDecimal missingBase = value(sellQty).subtract(value(baseAvailable)).max(BigDecimal.ZERO);
        if (missingBase.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal borrowSafetyPct = BigDecimal.valueOf(config.getSpotMarginShortBaseBorrowSafetyPct());
        // Only a factor below 1 is replaced with 1.01. Larger configured factors are kept, so the
        // borrow is always at least the shortfall.
        if (borrowSafetyPct.compareTo(BigDecimal.ONE) < 0) {
            borrowSafetyPct = new BigDecimal("1.01");
        }
        // A negative reserve is treated as zero. For example, a shortfall of 0.5, factor 1.01 and
        // reserve 0.001 borrows 0.506.
        BigDecimal minBaseReserve = BigDecimal.valueOf(config.getSpotMarginShortMinBaseReserve())
                .max(BigDecimal.ZERO);
        // Rounding up at 8 decimals keeps the borrow from falling below the computed need.
        return missingBase.multiply(borrowSafetyPct)
                .add(minBaseReserve)
                .setScale(8, RoundingMode.UP);
    }

    private ExecutableOrderPlan capBuyOpenOrderToQuoteCapacity(BigDecimal rawOrderQty,
                                                               ExecutableOrderPlan executableOrderPlan,
                                                               AccountSnapshot accountSnapshot,
                                                               BigDecimal entryPrice,
                                                               ExchangeInstrumentRules rules,
                                                               BorrowRules borrowRules) {
        // A non-positive entry price leaves the plan unchanged, since it would make the division
        // below impossible.
        BigDecimal safeEntryPrice = value(entryPrice);
        if (safeEntryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return executableOrderPlan;
        }
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        BigDecimal borrowAmount = value(executableOrderPlan.getBorrowAmount());
        // Buy capacity is free quote plus borrowed quote, less the fixed buffer, floored at zero.
        BigDecimal acceptedBuyCapacity = quoteFree.add(borrowAmount).setScale(8, RoundingMode.HALF_UP);
        BigDecimal safeNotional = acceptedBuyCapacity.subtract(SPOT_MARGIN_OPEN_QUOTE_BUFFER)
                .max(BigDecimal.ZERO)
                .setScale(8, RoundingMode.DOWN);
        BigDecimal currentNotional = value(executableOrderPlan.getExpectedNotional());
        // Orders already within capacity keep their existing plan.
        if (currentNotional.compareTo(safeNotional) <= 0) {
            return executableOrderPlan;
        }
        // The quantity is cut to capacity over price, truncated. For example, 150 capacity minus
        // the buffer of 1 at price 100 gives 1.49, before instrument rounding.
        BigDecimal adjustedQty = safeNotional.divide(safeEntryPrice, 8, RoundingMode.DOWN);
        adjustedQty = ExchangePrecisionPolicy.roundOrderQty(adjustedQty, rules);
        // The capped quantity is re-normalized with the original raw quantity and the unchanged
        // borrow amount.
        return ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                rawOrderQty,
                adjustedQty,
                safeEntryPrice,
                rules,
                "baseCoin",
                executableOrderPlan.getBorrowAmount(),
                borrowRules);
    }

    private ExecutableOrderPlan capSellOpenOrderToBaseCapacity(BigDecimal rawOrderQty,
                                                               ExecutableOrderPlan executableOrderPlan,
                                                               AccountSnapshot accountSnapshot,
                                                               BigDecimal entryPrice,
                                                               ExchangeInstrumentRules rules,
                                                               BorrowRules borrowRules) {
        BigDecimal safeEntryPrice = value(entryPrice);
        if (safeEntryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return executableOrderPlan;
        }
        // The quote buffer is converted to base at the entry price and rounded up. For example, 1
        // at price 200 is 0.005 base.
        BigDecimal baseBufferFromQuoteReserve = SPOT_MARGIN_OPEN_QUOTE_BUFFER.divide(safeEntryPrice, 8, RoundingMode.UP);
        // A sell is capped at the borrowed base minus that buffer, e.g. 0.5 − 0.005 = 0.495. Base
        // already held is not counted toward this cap.
        BigDecimal exposureCap = value(executableOrderPlan.getBorrowAmount()).subtract(baseBufferFromQuoteReserve)
                .max(BigDecimal.ZERO)
                .setScale(8, RoundingMode.DOWN);
        BigDecimal currentQty = value(executableOrderPlan.getNormalizedQty());
        // Quantities within the cap are left as planned; larger ones are rounded down to the cap
        // and re-normalized with the same borrow.
        if (currentQty.compareTo(exposureCap) <= 0) {
            return executableOrderPlan;
        }
        BigDecimal adjustedQty = ExchangePrecisionPolicy.roundOrderQty(exposureCap, rules);
        return ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                rawOrderQty,
                adjustedQty,
                entryPrice,
                rules,
                "baseCoin",
                executableOrderPlan.getBorrowAmount(),
                borrowRules);
    }
}
