/*
 * Turns a risk decision into an order quantity that fits exchange floors, account balance and
 * configured caps. When the risk decision already carries a numeric sizing plan, size copies that
 * plan into a result unchanged. Otherwise it derives a confidence-scaled risk amount and converts
 * it to a quantity through the stop distance. It then caps that quantity in whole notional units,
 * rounds it to the quantity step, and lifts it to the minimum quantity and minimum notional if
 * policy and balance allow. The account source string decides whether live floors from
 * ExchangeExecutionFloorPolicy or the paper floors in the constants apply. Every outcome,
 * rejections included, is returned as a PositionSizingResult, and only the successful paths log
 * it.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.RiskDecision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class DefaultPositionSizer implements PositionSizer {

    /**
     * Paper-account minimum quantity: effectiveMinQty never returns less than this when the
     * account is not live.
     */
    private static final BigDecimal BTC_DUST_QTY = new BigDecimal("0.000001");
    /**
     * Paper-account minimum notional, used as a lower bound in the same way by
     * effectiveMinNotional.
     */
    private static final BigDecimal MIN_ECONOMIC_NOTIONAL = new BigDecimal("0.01");
    /**
     * Notional of one sizing unit; because it is one, a unit count equals the notional in quote
     * currency, rounded down.
     */
    private static final BigDecimal STANDARD_POSITION_NOTIONAL = BigDecimal.ONE;

    private final AgentConfig config;
    private final AgentLogger logger;

    public DefaultPositionSizer(AgentConfig config, AgentLogger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * riskDecision must supply an entry price and an adjusted stop loss, and rules is dereferenced
     * directly on the computed path.
     */
    @Override
    public PositionSizingResult size(
            AccountSnapshot accountSnapshot,
            RiskDecision riskDecision,
            AIDecision aiDecision,
            ExchangeInstrumentRules rules,
            ExecutionPolicy policy
    ) {
        // Notes collect rounding and bump messages along the way and are copied into the result or
        // the rejection, so later additions cannot change a returned result.
        List<String> notes = new ArrayList<>();
        // A precomputed plan wins: its quantities, notional and dust details are reported as they
        // are, units pass through from the risk decision and leverage is fixed at one, with no
        // cap, step or floor checks here.
        ExecutionSizingPlan numericPlan = riskDecision.getExecutionSizingPlan();
        if (numericPlan != null) {
            boolean executable = numericPlan.isExecutable();
            PositionSizingResult result = PositionSizingResult.builder()
                    .requestedUnits(riskDecision.getPositionUnits())
                    .executableUnits(riskDecision.getPositionUnits())
                    .requestedQuantity(value(numericPlan.getNormalizedQty()))
                    .rawQuantity(value(numericPlan.getRawQty()))
                    .normalizedQuantity(value(numericPlan.getNormalizedQty()))
                    .riskAmount(value(riskDecision.getRiskAmount()))
                    .stopDistance(riskDecision.getEntryPrice().subtract(riskDecision.getAdjustedStopLoss()).abs())
                    .expectedNotional(value(numericPlan.getFinalNotional()))
                    .leverageUsed(BigDecimal.ONE)
                    .executable(executable)
                    .rejectionReason(executable ? null : numericPlan.getRejectionReason())
                    .notes(List.of(
                            "execution sizing plan reused from risk decision",
                            "symbolRulesVersion=" + numericPlan.getSymbolRulesVersion(),
                            "dustClassification=" + numericPlan.getDustClassification(),
                            "dustAction=" + numericPlan.getDustAction()
                    ))
                    .build();
            logger.infoEvent("position_sizer", "sized", riskDecision.getTraceId(), result);
            return result;
        }
        // Live accounts are recognised by a source prefix; they take exchange floors and may use
        // auto-adjust for floor bumps. Margin accounts also need both markers somewhere in the
        // source and are held to leverage one.
        boolean liveAccount = accountSnapshot != null
                && accountSnapshot.getSource() != null
                && accountSnapshot.getSource().toUpperCase().startsWith("BYBIT");
        boolean liveMarginAccount = isLiveMarginAccount(accountSnapshot);
        BigDecimal entryPrice = riskDecision.getEntryPrice();
        BigDecimal stopLoss = riskDecision.getAdjustedStopLoss();
        BigDecimal stopDistance = entryPrice.subtract(stopLoss).abs();
        BigDecimal requestedQuantity = riskDecision.getPositionSize() != null
                && riskDecision.getPositionSize().compareTo(BigDecimal.ZERO) > 0
                ? riskDecision.getPositionSize()
                : BigDecimal.ZERO;
        // A positive position size with no positive risk amount is treated as an exact quantity:
        // it skips the stop-distance check, the risk computation and the balance and cap limits,
        // and is only step-rounded and floor-checked.
        boolean explicitExecutionQuantity = requestedQuantity.compareTo(BigDecimal.ZERO) > 0
                && (riskDecision.getRiskAmount() == null || riskDecision.getRiskAmount().compareTo(BigDecimal.ZERO) <= 0);

        // Without an exact quantity, the stop distance later divides the risk amount, so a zero
        // distance must be rejected before that division.
        if (!explicitExecutionQuantity && stopDistance.compareTo(BigDecimal.ZERO) <= 0) {
            return reject(riskDecision.getPositionSize(), stopDistance, "invalid stop distance", notes);
        }
        BigDecimal capitalBudget = capitalBudget(accountSnapshot);
        BigDecimal riskAmount = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal rawQuantity = requestedQuantity;
        if (!explicitExecutionQuantity) {
            // Confidence-scaled risk, expressed as executable spot quantity.
            BigDecimal confidence = aiDecision != null && aiDecision.getConfidence() != null
                    ? aiDecision.getConfidence()
                    : BigDecimal.ONE;
            // Example: budget 1000 and riskPct 0.015 give riskAmount 15; with a stop distance of
            // 500, rawQuantity is 15 / 500 = 0.03.
            BigDecimal riskPct = confidenceScaledRisk(confidence);
            if (riskPct.compareTo(BigDecimal.ZERO) <= 0) {
                return reject(riskDecision.getPositionSize(), stopDistance, "confidence produced zero executable risk", notes);
            }
            riskAmount = capitalBudget.multiply(riskPct).setScale(8, RoundingMode.HALF_UP);
            rawQuantity = riskAmount.divide(stopDistance, 8, RoundingMode.HALF_UP);
            // A positive requested size from the risk decision stays the reported request even
            // when a risk amount drove rawQuantity.
            if (requestedQuantity.compareTo(BigDecimal.ZERO) <= 0) {
                requestedQuantity = rawQuantity;
            }
        }
        // Units default to the requested notional in whole units, e.g. 0.03 at price 50000 is a
        // notional of 1500, i.e. 1500 units. A positive quantity worth less than one unit still
        // counts as one unit.
        int requestedUnits = riskDecision.getPositionUnits() != null
                && riskDecision.getPositionUnits().intValue() > 0
                ? riskDecision.getPositionUnits().intValue()
                : notionalToUnits(requestedQuantity.multiply(entryPrice));
        if (requestedUnits <= 0 && requestedQuantity.compareTo(BigDecimal.ZERO) > 0) {
            requestedUnits = 1;
        }
        // Margin accounts always size at leverage one; other accounts use the configured default
        // leverage only when the policy allows leverage.
        BigDecimal leverageUsed = liveMarginAccount
                ? BigDecimal.ONE
                : policy.isAllowLeverage() ? BigDecimal.valueOf(config.getDefaultLeverage()) : BigDecimal.ONE;
        // The spendable budget is the smaller of the available balance and the capital budget.
        // maxByAvailableBalance is the quantity that budget buys at the entry price, rounded down,
        // and it gates every floor bump below.
        BigDecimal availableBudget = value(accountSnapshot == null ? null : accountSnapshot.getAvailableBalance())
                .min(capitalBudget);
        BigDecimal maxExecutableNotional = availableBudget.multiply(leverageUsed);
        BigDecimal maxByAvailableBalance = maxExecutableNotional.divide(entryPrice, 8, RoundingMode.DOWN);
        // The configured maximum position size is a base quantity, so it is converted to units
        // through the entry price.
        BigDecimal configuredCap = BigDecimal.valueOf(config.getMaxPositionSize());

        int maxUnitsByAvailableBalance = notionalToUnits(maxExecutableNotional);
        int maxUnitsByConfiguredCap = notionalToUnits(configuredCap.multiply(entryPrice));
        // Example: 1500 requested units, an available notional of 300 and a cap of 0.01 at 50000
        // (500 units) leave 300 executable units.
        int executableUnits = explicitExecutionQuantity
                ? requestedUnits
                : Math.min(requestedUnits, Math.min(maxUnitsByAvailableBalance, maxUnitsByConfiguredCap));

        if (executableUnits <= 0) {
            return reject(requestedQuantity, stopDistance, "insufficient available balance", notes);
        }

        // Executable units convert back to a quantity rounded down to eight places, e.g. 300 /
        // 50000 = 0.006; an exact quantity is kept as given.
        BigDecimal cappedQuantity = explicitExecutionQuantity
                ? requestedQuantity
                : BigDecimal.valueOf(executableUnits)
                .multiply(STANDARD_POSITION_NOTIONAL)
                .divide(entryPrice, 8, RoundingMode.DOWN);
        BigDecimal normalized = cappedQuantity;
        // Step rounding is left to ExchangePrecisionPolicy and is noted only when it changes the
        // value.
        if (rules.getQtyStep() != null && rules.getQtyStep().compareTo(BigDecimal.ZERO) > 0) {
            normalized = ExchangePrecisionPolicy.roundOrderQtyToStepScale(cappedQuantity, rules);
            if (normalized.compareTo(cappedQuantity) != 0) {
                notes.add("size rounded from " + cappedQuantity + " to " + normalized);
            }
        }

        BigDecimal effectiveMinQty = effectiveMinQty(rules, liveAccount);
        // A quantity below the floor is raised to it only when a bump is allowed and the available
        // balance can pay for the floor; otherwise the order is rejected.
        if (effectiveMinQty != null && normalized.compareTo(effectiveMinQty) < 0) {
            if (!allowFloorBump(policy, liveAccount) || maxByAvailableBalance.compareTo(effectiveMinQty) < 0) {
                return reject(requestedQuantity, stopDistance, "quantity below minOrderQty", notes);
            }
            notes.add("size bumped to min order quantity " + effectiveMinQty);
            normalized = effectiveMinQty;
        }

        BigDecimal expectedNotional = normalized.multiply(entryPrice).setScale(8, RoundingMode.HALF_UP);
        BigDecimal effectiveMinNotional = effectiveMinNotional(rules, liveAccount);
        // Minimum notional is checked only when the config enforces it, and only after the
        // quantity floor, so this bump can raise an already bumped quantity further.
        if (config.isMinNotionalEnforced() && effectiveMinNotional != null
                && expectedNotional.compareTo(effectiveMinNotional) < 0) {
            BigDecimal bumpedToMinNotional = quantityForMinNotional(effectiveMinNotional, entryPrice, rules);
            if (!allowFloorBump(policy, liveAccount) || maxByAvailableBalance.compareTo(bumpedToMinNotional) < 0) {
                return reject(requestedQuantity, stopDistance, "minimum notional not satisfied", notes);
            }
            notes.add("size bumped to minimum notional " + effectiveMinNotional);
            // max keeps the larger quantity so the bump never shrinks the order; the notional is
            // then recomputed from the final quantity.
            normalized = bumpedToMinNotional.max(normalized);
            expectedNotional = normalized.multiply(entryPrice).setScale(8, RoundingMode.HALF_UP);
        }

        PositionSizingResult result = PositionSizingResult.builder()
                .requestedUnits(requestedUnits)
                .executableUnits(
                        explicitExecutionQuantity
                                ? Math.max(1, executableUnits)
                                : Math.max(1, notionalToUnits(expectedNotional))
                )
                .requestedQuantity(requestedQuantity)
                .rawQuantity(rawQuantity)
                .normalizedQuantity(normalized)
                .riskAmount(riskAmount)
                .stopDistance(stopDistance)
                .expectedNotional(expectedNotional)
                .leverageUsed(leverageUsed)
                .executable(true)
                .notes(List.copyOf(notes))
                .build();
        logger.infoEvent("position_sizer", "sized", riskDecision.getTraceId(), result);
        return result;
    }

    /**
     * Chooses the capital that the risk percentage applies to. Margin accounts use the available
     * balance when it exceeds the total, other live accounts use the total balance, and paper
     * accounts use the smaller of the total balance and the configured initial balance, falling
     * back to whichever is positive. Example: a total of 5000 and an initial balance of 1000 give
     * 1000.
     */
    private BigDecimal capitalBudget(AccountSnapshot accountSnapshot) {
        BigDecimal total = value(accountSnapshot == null ? null : accountSnapshot.getTotalBalance());
        BigDecimal available = value(accountSnapshot == null ? null : accountSnapshot.getAvailableBalance());
        if (isLiveMarginAccount(accountSnapshot) && available.compareTo(total) > 0) {
            return available;
        }
        if (accountSnapshot != null
                && accountSnapshot.getSource() != null
                && accountSnapshot.getSource().toUpperCase().startsWith("BYBIT")) {
            return total;
        }
        BigDecimal configuredBudget = BigDecimal.valueOf(config.getInitialBalance()).setScale(8, RoundingMode.HALF_UP);
        if (configuredBudget.compareTo(BigDecimal.ZERO) <= 0) {
            return total;
        }
        if (total.compareTo(BigDecimal.ZERO) <= 0) {
            return configuredBudget;
        }
        return total.min(configuredBudget);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Interpolates linearly from base to max risk as confidence rises from the minimum to one;
     * below the minimum it returns zero and the caller rejects. Example: base 0.01, max 0.02,
     * minimum 0.6 and confidence 0.8 give normalized 0.5 and risk 0.015.
     */
    private BigDecimal confidenceScaledRisk(BigDecimal confidence) {
        BigDecimal base = BigDecimal.valueOf(config.getBaseRiskPerTrade());
        BigDecimal max = BigDecimal.valueOf(config.getMaxRiskPerTrade());
        BigDecimal minConfidence = BigDecimal.valueOf(config.getAiMinConfidence());
        if (confidence.compareTo(minConfidence) < 0) {
            return BigDecimal.ZERO;
        }
        // Confidence above one is clamped so that risk cannot exceed max.
        BigDecimal bounded = confidence.min(BigDecimal.ONE);
        BigDecimal normalized = bounded.subtract(minConfidence).divide(BigDecimal.ONE.subtract(minConfidence), 8, RoundingMode.HALF_UP);
        BigDecimal extra = max.subtract(base).multiply(normalized);
        return base.add(extra).min(max);
    }

    /**
     * Live accounts take the symbol floor from ExchangeExecutionFloorPolicy; other accounts take
     * the instrument minimum, but never less than the dust quantity.
     */
    private BigDecimal effectiveMinQty(ExchangeInstrumentRules rules, boolean liveAccount) {
        return liveAccount
                ? ExchangeExecutionFloorPolicy.effectiveMinQty(config.getSymbol(), rules)
                : rules == null || rules.getMinOrderQty() == null
                ? BTC_DUST_QTY
                : rules.getMinOrderQty().max(BTC_DUST_QTY);
    }

    private BigDecimal effectiveMinNotional(ExchangeInstrumentRules rules, boolean liveAccount) {
        return liveAccount
                ? ExchangeExecutionFloorPolicy.effectiveMinNotional(config.getSymbol(), rules)
                : rules == null || rules.getMinNotionalValue() == null
                ? MIN_ECONOMIC_NOTIONAL
                : rules.getMinNotionalValue().max(MIN_ECONOMIC_NOTIONAL);
    }

    /**
     * A bump is allowed by the execution policy for any account, or by the auto-adjust config for
     * live accounts only.
     */
    private boolean allowFloorBump(ExecutionPolicy policy, boolean liveAccount) {
        return (policy != null && policy.isAllowMinQtyBump()) || (liveAccount && config.isAutoAdjustQuantity());
    }

    /**
     * Finds the smallest quantity whose notional reaches the minimum: the division rounds up, then
     * rounds up again to a whole step. Example: a minimum of 20 at price 50000 gives 0.0004, which
     * becomes 0.001 with a step of 0.001. Non-positive inputs give zero.
     */
    private BigDecimal quantityForMinNotional(BigDecimal minNotional, BigDecimal entryPrice, ExchangeInstrumentRules rules) {
        if (value(minNotional).compareTo(BigDecimal.ZERO) <= 0 || value(entryPrice).compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal raw = minNotional.divide(entryPrice, 8, RoundingMode.UP);
        BigDecimal step = rules == null ? null : rules.getQtyStep();
        if (step == null || step.compareTo(BigDecimal.ZERO) <= 0) {
            return raw;
        }
        return raw.divide(step, 0, RoundingMode.UP).multiply(step);
    }

    private boolean isLiveMarginAccount(AccountSnapshot accountSnapshot) {
        if (accountSnapshot == null || accountSnapshot.getSource() == null) {
            return false;
        }
        return accountSnapshot.getSource().toUpperCase().contains("BYBIT")
                && accountSnapshot.getSource().toUpperCase().contains("MARGIN");
    }

    /**
     * Counts whole units of notional, rounding down; a null or non-positive notional gives zero
     * units.
     */
    private int notionalToUnits(BigDecimal notional) {
        if (notional == null || notional.compareTo(BigDecimal.ZERO) <= 0) {
            return 0;
        }
        return notional.divide(STANDARD_POSITION_NOTIONAL, 0, RoundingMode.DOWN).intValue();
    }

    /**
     * Builds a non-executable result with every sizing figure zeroed and leverage one, keeping
     * only the request, the stop distance, the reason and the notes gathered so far.
     */
    private PositionSizingResult reject(
            BigDecimal requestedQuantity,
            BigDecimal stopDistance,
            String reason,
            List<String> notes
    ) {
        return PositionSizingResult.builder()
                .requestedUnits(0)
                .executableUnits(0)
                .requestedQuantity(requestedQuantity == null ? BigDecimal.ZERO : requestedQuantity)
                .rawQuantity(BigDecimal.ZERO)
                .normalizedQuantity(BigDecimal.ZERO)
                .riskAmount(BigDecimal.ZERO)
                .stopDistance(stopDistance)
                .expectedNotional(BigDecimal.ZERO)
                .leverageUsed(BigDecimal.ONE)
                .executable(false)
                .rejectionReason(reason)
                .notes(List.copyOf(notes))
                .build();
    }
}
