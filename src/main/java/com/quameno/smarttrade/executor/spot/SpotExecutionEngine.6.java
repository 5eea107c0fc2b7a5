/*
 * Sizes and describes spot margin orders from a risk decision, using the live account and exposure
 * snapshots and exchange instrument rules. A reduce or close request is capped by live exposure; a
 * buy-side full close (short cover) is then scaled up to cover base debt and capped by the free
 * quote budget. The result is normalized to exchange precision into an execution sizing plan and a
 * margin plan, and those two are the inputs buildMarginContract turns into an intent, order role,
 * borrow and repay contract. Opening orders are clamped separately against balances, borrow limits
 * and order limits. Every step reads the symbol and cover buffer from config, and events are
 * logged under the decision's trace id.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exchange.QuantityNormalizer;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.MarginIntent;
import com.quameno.smarttrade.executor.model.MinRuleType;
import com.quameno.smarttrade.executor.model.OrderRole;
import com.quameno.smarttrade.executor.model.Quantity;
import com.quameno.smarttrade.executor.model.QuantityUnit;
import com.quameno.smarttrade.executor.model.RepayAmountPolicy;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.safety.EmergencyCloseQuantityPolicy;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.BorrowReadinessResult;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class SpotExecutionEngine implements ExecutionEngine {
    private final AgentConfig config;
    private final AgentLogger logger;

    /**
     * Carries one planning outcome: when executable is false only rejectionReason and the passed
     * sizing plan are meaningful. The with-methods copy every other component unchanged, so later
     * steps can attach a margin plan or a contract without rebuilding the rest.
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
        private MarginExecutablePlan withMarginPlan(SpotMarginExecutionPlan updatedPlan) {
            return new MarginExecutablePlan(executable, executionSizingPlan, updatedPlan, borrowReadiness, borrowCheck, contract, rejectionReason);
        }

        private MarginExecutablePlan withContract(MarginExecutionContract updatedContract) {
            return new MarginExecutablePlan(executable, executionSizingPlan, marginPlan, borrowReadiness, borrowCheck, updatedContract, rejectionReason);
        }
    }

    private MarginExecutablePlan buildMarginReduceClosePlan(RiskDecision riskDecision,
                                                            AccountSnapshot accountSnapshot,
                                                            SpotPortfolioSnapshot beforePortfolio,
                                                            ExecutionSizingPlan basePlan,
                                                            ExchangeInstrumentRules rules,
                                                            String actionType) {
        // Without a live exposure snapshot there is no upper bound for the close, so the plan is
        // rejected and the caller keeps the base sizing plan.
        if (beforePortfolio == null || beforePortfolio.getExposure() == null) {
            return new MarginExecutablePlan(false, basePlan, null, null, null, null, "spot margin reduce/close requires live exposure snapshot");
        }
        // Taking the absolute net base makes long and short exposure the same positive size; the
        // direction comes only from the signal side.
        BigDecimal exposureQty = beforePortfolio.getExposure().netBase().abs().setScale(8, RoundingMode.HALF_UP);
        BigDecimal requestedQty = value(basePlan == null ? null : basePlan.getNormalizedQty());
        // A missing or non-positive normalized quantity falls back to the decision's position
        // size.
        if (requestedQty.compareTo(BigDecimal.ZERO) <= 0) {
            requestedQty = value(riskDecision.getPositionSize());
        }
        boolean forceFullClose = isFullCloseRequested(riskDecision, actionType);
        if (forceFullClose) {
            requestedQty = exposureQty;
        }
        // Closing never exceeds exposure; for example, a request of 0.5 against exposure 0.3
        // becomes 0.30000000, rounded down at 8 places.
        BigDecimal closeQty = requestedQty.min(exposureQty).setScale(8, RoundingMode.DOWN);
        // A request that reaches the exposure counts as a full close even when no close action was
        // requested, as in the 0.5 versus 0.3 case.
        boolean fullClose = forceFullClose || closeQty.compareTo(exposureQty) >= 0;
        // Only buy-side full closes get the buffered, rounded-up quantity; sell-side closes keep
        // the exposure-capped size.
        if (fullClose && riskDecision.getSignalType() == SignalType.BUY) {
            // 平空：按 base 负债（含利息）加缓冲向上归一，再用可用 quote 预算封顶。
            closeQty = feeBufferedShortCoverQty(exposureQty, accountSnapshot, rules);
            // Quote capacity is free quote times 0.995 divided by the entry price floored at one;
            // for example, 1000 free quote at price 50 gives 19.9 base.
            BigDecimal quoteCapacity = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree())
                    .multiply(new BigDecimal("0.995"))
                    .divide(value(riskDecision.getEntryPrice()).max(BigDecimal.ONE), 8, RoundingMode.DOWN);
            if (quoteCapacity.compareTo(closeQty) < 0) {
                BigDecimal executableCoverQty = EmergencyCloseQuantityPolicy.partialMaxCoverQty(
                        config.getSymbol(),
                        closeQty,
                        riskDecision.getEntryPrice(),
                        accountSnapshot == null ? BigDecimal.ZERO : accountSnapshot.getQuoteFree(),
                        rules
                );
                // The partial quantity is used only when it is positive and strictly smaller than
                // the buffered size; otherwise the buffered size goes on to precision
                // normalization unchanged.
                if (executableCoverQty.compareTo(BigDecimal.ZERO) > 0 && executableCoverQty.compareTo(closeQty) < 0) {
                    logger.warnEvent("spot_executor", "COVER_QTY_CAPPED_BY_EXECUTABLE_QUOTE", riskDecision.getTraceId(), Map.of(
                            "symbol", config.getSymbol(),
                            "rawQty", closeQty,
                            "normalizedQty", executableCoverQty,
                            "quoteFree", value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree()),
                            "referencePrice", value(riskDecision.getEntryPrice())
                    ));
                    closeQty = executableCoverQty;
                }
            }
            // This is logged for every buy-side full close, even when capped; rawQty here is the
            // unbuffered exposure.
            logger.infoEvent("spot_executor", "COVER_QTY_NORMALIZED_UP", riskDecision.getTraceId(), Map.of(
                    "symbol", config.getSymbol(),
                    "rawQty", exposureQty,
                    "normalizedQty", closeQty,
                    "unit", "BASE",
                    "asset", SymbolResolver.resolve(config.getSymbol()).getBaseAsset(),
                    "roundingMode", "UP",
                    "bufferPct", BigDecimal.valueOf(config.getCloseShortCoverBufferPct())
            ));
        }
        // The second quantity passed is the larger of closeQty and exposureQty, which for a
        // buffered cover is the cover size itself.
        ExecutableOrderPlan orderPlan = ExchangePrecisionPolicy.normalizeCloseQty(
                config.getSymbol(),
                closeQty,
                closeQty.max(exposureQty),
                riskDecision.getEntryPrice(),
                rules,
                fullClose
        );
        // A rejected close keeps the policy's own reason, so callers see why precision rules
        // refused it.
        if (orderPlan == null || !orderPlan.isExecutable()) {
            String reason = orderPlan == null ? "close order plan unavailable" : orderPlan.getRejectionReason();
            return new MarginExecutablePlan(false, basePlan, null, null, null, null, reason);
        }
        // The plan label is the quantity step as a plain string, such as 0.001, or a fixed label
        // when no rules are present.
        ExecutionSizingPlan executionPlan = ExecutionSizingPlan.fromExecutableOrderPlan(
                orderPlan,
                rules == null ? "margin_reduce_close" : value(rules.getQtyStep()).stripTrailingZeros().toPlainString()
        );
        // Reducing or closing never borrows, so the borrow amount is zero with no coin. Selling
        // repays quote and buying repays base.
        SpotMarginExecutionPlan marginPlan = SpotMarginExecutionPlan.builder()
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType())
                .borrowCoin(null)
                .borrowAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .borrowRules(null)
                .orderQty(orderPlan.getNormalizedQty())
                .referencePrice(riskDecision.getEntryPrice())
                .repaymentIntent(riskDecision.getSignalType() == SignalType.SELL
                        ? SpotMarginRepaymentIntent.REPAY_QUOTE_AFTER_SELL
                        : SpotMarginRepaymentIntent.REPAY_BASE_AFTER_BUY)
                .build();
        // When no cover buffer was applied, the logged buffer is one.
        logger.infoEvent("spot_executor", "margin_reduce_close_plan", riskDecision.getTraceId(), Map.of(
                "actionType", actionType,
                "side", riskDecision.getSignalType(),
                "exposureQty", exposureQty,
                "requestedQty", requestedQty,
                "closeQty", orderPlan.getNormalizedQty(),
                "closeShortCoverBufferPct", fullClose && riskDecision.getSignalType() == SignalType.BUY ? BigDecimal.valueOf(config.getCloseShortCoverBufferPct()) : BigDecimal.ONE,
                "repaymentIntent", marginPlan.getRepaymentIntent(),
                "borrowAmount", marginPlan.getBorrowAmount()
        ));
        // Readiness, borrow check and contract stay null here; a contract can be attached later
        // through withContract.
        return new MarginExecutablePlan(true, executionPlan, marginPlan, null, null, null, null);
    }

    /**
     * Derives the margin contract from the side and action: the intent and role decide which asset
     * is borrowed, which is repaid, and which minimum rule applies.
     */
    private MarginExecutionContract buildMarginContract(RiskDecision riskDecision,
                                                        String actionType,
                                                        ExecutionSizingPlan executionPlan,
                                                        SpotMarginExecutionPlan marginPlan,
                                                        AccountSnapshot accountSnapshot) {
        SymbolSpec symbolSpec = SymbolResolver.resolve(config.getSymbol());
        boolean reduceOrClose = isReduceOrCloseAction(actionType, riskDecision);
        // The audit's detectedAction overrides actionType, but it only decides between REDUCE and
        // COVER for buy-side closes.
        String auditedAction = riskDecision == null || riskDecision.getRiskAudit() == null
                ? actionType
                : String.valueOf(riskDecision.getRiskAudit().getOrDefault("detectedAction", actionType));
        MarginIntent intent;
        OrderRole role;
        // A non-BUY side on an opening action, including a null side, falls into the OPEN_SHORT
        // branch.
        SignalType side = riskDecision.getSignalType();
        if (reduceOrClose && side == SignalType.BUY) {
            intent = MarginIntent.CLOSE_SHORT;
            role = "REDUCE".equalsIgnoreCase(auditedAction) ? OrderRole.REDUCE : OrderRole.COVER;
        } else if (reduceOrClose && side == SignalType.SELL) {
            intent = MarginIntent.CLOSE_LONG;
            role = OrderRole.REDUCE;
        } else if (side == SignalType.BUY) {
            intent = MarginIntent.OPEN_LONG;
            role = OrderRole.ENTRY;
        } else {
            intent = MarginIntent.OPEN_SHORT;
            role = OrderRole.ENTRY;
        }
        // Without a unit from the sizing plan, opening buys are quote-denominated and everything
        // else is base-denominated.
        String marketUnit = executionPlan != null && executionPlan.getMarketUnit() != null
                ? executionPlan.getMarketUnit()
                : (side == SignalType.BUY && !reduceOrClose ? "quoteCoin" : "baseCoin");
        QuantityUnit orderUnit = "quoteCoin".equalsIgnoreCase(marketUnit) ? QuantityUnit.QUOTE : QuantityUnit.BASE;
        String orderAsset = orderUnit == QuantityUnit.QUOTE ? symbolSpec.getQuoteAsset() : symbolSpec.getBaseAsset();
        // The margin plan's order quantity wins; the sizing plan's normalized quantity is used
        // only when that is not positive.
        BigDecimal orderAmount = value(marginPlan == null ? null : marginPlan.getOrderQty());
        if (orderAmount.compareTo(BigDecimal.ZERO) <= 0) {
            orderAmount = value(executionPlan == null ? null : executionPlan.getNormalizedQty());
        }
        BigDecimal borrowAmount = value(marginPlan == null ? null : marginPlan.getBorrowAmount());
        String borrowAsset = marginPlan == null ? null : marginPlan.getBorrowCoin();
        // An opening long names the quote asset for borrowing, but its amount comes only from the
        // margin plan, so it may stay zero and borrowRequired false.
        if (intent == MarginIntent.OPEN_LONG) {
            borrowAsset = symbolSpec.getQuoteAsset();
        } else if (intent == MarginIntent.OPEN_SHORT) {
            borrowAsset = symbolSpec.getBaseAsset();
            // Locked base counts as held here; for example, 0.5 free plus 0.3 locked gives 0.8, so
            // a 2.0 short order needs borrowing.
            BigDecimal baseFree = value(accountSnapshot == null ? null : accountSnapshot.getBaseFree()).add(value(accountSnapshot == null ? null : accountSnapshot.getBaseLocked()));
            // A positive borrow amount already set on the margin plan is kept rather than
            // recomputed.
            if (orderAmount.compareTo(baseFree) > 0 && borrowAmount.compareTo(BigDecimal.ZERO) <= 0) {
                borrowAmount = shortBorrowAmount(orderAmount, baseFree);
            }
        }
        // Only a borrow asset equal to the quote asset is quote-denominated; with no borrow asset
        // the amount is tagged with the order asset.
        QuantityUnit borrowUnit = borrowAsset != null && borrowAsset.equalsIgnoreCase(symbolSpec.getQuoteAsset())
                ? QuantityUnit.QUOTE
                : QuantityUnit.BASE;
        // Only closing intents repay: a long close repays quote and a short close repays base.
        String repayAsset = switch (intent) {
            case CLOSE_LONG -> symbolSpec.getQuoteAsset();
            case CLOSE_SHORT -> symbolSpec.getBaseAsset();
            default -> null;
        };
        // Short closes repay by the exchange-reported repayable amount, other closes allow partial
        // repayment, and opening longs check only minimum notional.
        return MarginExecutionContract.builder()
                .traceId(riskDecision.getTraceId())
                .symbol(config.getSymbol())
                .baseCoin(symbolSpec.getBaseAsset())
                .quoteCoin(symbolSpec.getQuoteAsset())
                .side(side)
                .intent(intent)
                .orderRole(role)
                .orderQty(Quantity.of(orderAmount, orderUnit, orderAsset))
                .marketUnit(marketUnit)
                .borrowRequired(borrowAmount.compareTo(BigDecimal.ZERO) > 0)
                .borrowAsset(borrowAsset)
                .borrowAmount(Quantity.of(borrowAmount, borrowUnit, borrowAsset == null ? orderAsset : borrowAsset))
                .repayRequired(repayAsset != null)
                .repayAsset(repayAsset)
                .repayAmountPolicy(intent == MarginIntent.CLOSE_SHORT
                        ? RepayAmountPolicy.BYBIT_REPAYABLE_AMOUNT
                        : (repayAsset == null ? RepayAmountPolicy.NONE : RepayAmountPolicy.PARTIAL_ALLOWED))
                .minRuleType(intent == MarginIntent.OPEN_LONG
                        ? MinRuleType.MIN_NOTIONAL
                        : MinRuleType.MIN_BASE_QTY_AND_MIN_NOTIONAL)
                .closePlan(reduceOrClose ? actionType : null)
                .stopLoss(riskDecision.getAdjustedStopLoss())
                .takeProfit(riskDecision.getAdjustedTakeProfit())
                .sourceRiskDecisionId(riskDecision.getTraceId())
                .build();
    }

    /**
     * Detects a full close from actionType first, then from the audit map, case-insensitively;
     * missing audit keys become the string "null" and never match.
     */
    private boolean isFullCloseRequested(RiskDecision riskDecision, String actionType) {
        if ("CLOSE".equalsIgnoreCase(actionType) || "CLOSE_FULL".equalsIgnoreCase(actionType)) {
            return true;
        }
        if (riskDecision != null && riskDecision.getRiskAudit() != null) {
            Object detectedAction = riskDecision.getRiskAudit().get("detectedAction");
            Object positionActionType = riskDecision.getRiskAudit().get("positionActionType");
            return "CLOSE".equalsIgnoreCase(String.valueOf(detectedAction))
                    || "CLOSE_FULL".equalsIgnoreCase(String.valueOf(detectedAction))
                    || "CLOSE_FULL".equalsIgnoreCase(String.valueOf(positionActionType));
        }
        return false;
    }

    /**
     * Scales the cover quantity so it reaches base debt. For example, borrowed 0.3 plus interest
     * 0.00012 against a close of 0.3 gives a target of 0.30012; times a buffer of 1.003 that is
     * 0.30102036, then normalized up.
     */
    private BigDecimal feeBufferedShortCoverQty(BigDecimal closeQty, AccountSnapshot accountSnapshot, ExchangeInstrumentRules rules) {
        BigDecimal baseDebt = value(accountSnapshot == null ? null : accountSnapshot.getBaseBorrowed())
                .add(value(accountSnapshot == null ? null : accountSnapshot.getBaseInterest()));
        // The debt only raises the target; when there is no positive debt, the close quantity
        // alone is used.
        BigDecimal target = baseDebt.compareTo(BigDecimal.ZERO) > 0 ? baseDebt.max(value(closeQty)) : value(closeQty);
        // 用缓冲乘数放大买回数量，使其覆盖 base 负债。
        BigDecimal coverBufferPct = BigDecimal.valueOf(config.getCloseShortCoverBufferPct());
        // 缓冲系数小于 1 时回退到 1.003。
        if (coverBufferPct.compareTo(BigDecimal.ONE) < 0) {
            coverBufferPct = new BigDecimal("1.003");
        }
        BigDecimal gross = target.multiply(coverBufferPct);
        return QuantityNormalizer.normalizeBaseUp(config.getSymbol(), gross, rules);
    }

    /**
     * Rounds up to whole quantity steps; for example, 0.1234 with step 0.01 gives 13 steps, so
     * 0.13000000. Without a positive step it only rounds up at 8 places.
     */
    private BigDecimal ceilOrderQty(BigDecimal quantity, ExchangeInstrumentRules rules) {
        BigDecimal qty = value(quantity);
        BigDecimal step = value(rules == null ? null : rules.getQtyStep());
        if (step.compareTo(BigDecimal.ZERO) <= 0) {
            return qty.setScale(8, RoundingMode.UP);
        }
        BigDecimal steps = qty.divide(step, 0, RoundingMode.UP);
        return steps.multiply(step).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Caps an opening quantity by every available limit. The account snapshot and sizing plan must
     * be non-null, because both are dereferenced without checks.
     */
    private BigDecimal clampMarginExecutableQty(RiskDecision riskDecision,
                                                AccountSnapshot accountSnapshot,
                                                ExecutionSizingPlan executionSizingPlan,
                                                BorrowReadinessResult readiness,
                                                SpotBorrowCheckResult borrowCheck,
                                                ExchangeInstrumentRules rules) {
        BigDecimal executableQty = value(executionSizingPlan.getNormalizedQty());
        BigDecimal entryPrice = value(riskDecision.getEntryPrice());
        if (riskDecision.getSignalType() == SignalType.BUY) {
            BigDecimal quoteFree = value(accountSnapshot.getQuoteFree());
            BigDecimal borrowCap = value(readiness == null ? null : readiness.getMaxBorrowable());
            BigDecimal maxTradeAmount = value(borrowCheck == null ? null : borrowCheck.getMaxTradeAmount());
            BigDecimal maxTradeQty = value(borrowCheck == null ? null : borrowCheck.getMaxTradeQty());
            // Buy capacity is free quote plus borrowable quote divided by the entry price; for
            // example, (100 + 50) / 30 gives 5.00000000.
            BigDecimal availableBalanceConstrainedSize = entryPrice.compareTo(BigDecimal.ZERO) > 0
                    ? quoteFree.add(borrowCap).divide(entryPrice, 8, RoundingMode.DOWN)
                    : BigDecimal.ZERO;
            // A non-positive exchange limit is read as no limit and skipped, not as a cap of zero.
            if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeQty);
            }
            if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0 && entryPrice.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeAmount.divide(entryPrice, 8, RoundingMode.DOWN));
            }
            if (availableBalanceConstrainedSize.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(availableBalanceConstrainedSize);
            }
        } else if (riskDecision.getSignalType() == SignalType.SELL) {
            BigDecimal baseAvailable = value(accountSnapshot.getBaseFree()).add(value(accountSnapshot.getBaseLocked()));
            BigDecimal borrowCap = value(readiness == null ? null : readiness.getMaxBorrowable());
            BigDecimal maxTradeQty = value(borrowCheck == null ? null : borrowCheck.getMaxTradeQty());
            BigDecimal maxTradeAmount = value(borrowCheck == null ? null : borrowCheck.getMaxTradeAmount());
            // The sell cap of held base plus borrowable base is always applied, so with neither
            // available the quantity becomes zero.
            executableQty = executableQty.min(baseAvailable.add(borrowCap));
            if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeQty);
            }
            if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0 && entryPrice.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeAmount.divide(entryPrice, 8, RoundingMode.DOWN));
            }
        }
        // The instrument's maximum order quantity applies to both sides, and also to other signal
        // types, which skip the side-specific caps.
        if (rules != null && value(rules.getMaxOrderQty()).compareTo(BigDecimal.ZERO) > 0) {
            executableQty = executableQty.min(rules.getMaxOrderQty());
        }
        // Any negative intermediate is floored at zero and the result rounded down, so the clamp
        // never rounds a quantity above a limit.
        return executableQty.max(BigDecimal.ZERO).setScale(8, RoundingMode.DOWN);
    }

}
