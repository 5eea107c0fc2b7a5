/*
 * Turns an AI trade proposal into an approved or rejected RiskDecision through a fixed chain of
 * gates followed by position sizing. assess drives the whole flow. It first rejects on approval,
 * degraded mode, entry price, confidence, risk/reward, stop placement and losing streak. It then
 * derives an effective balance and a risk percent, turns them into a quantity, and clamps that
 * quantity by capital, leverage, configured caps and exchange floors. It classifies the order
 * against existing exposure and checks borrow capacity before building an execution plan. Every
 * exit goes through either reject or the final builder, and both log an audit map built from the
 * RiskAudit record.
 */
package com.quameno.smarttrade.risk;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.spot.SpotExposure;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradePerformanceSnapshot;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.RiskDecisionCategory;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no per-call state: each assess call reads a fresh performance snapshot and works only from
 * the supplied RiskContext and the injected collaborators.
 */
public class DefaultRiskManager implements RiskManager {
    /**
     * Factor used to halve the base risk. The halvings compound: a 3-loss streak, a hit weekly
     * profit target and a breached weekly loss limit together turn 0.02 into 0.0025.
     */
    private static final BigDecimal HALF = BigDecimal.valueOf(0.5);
    /**
     * Serves two roles: it caps the per-trade risk percent in AGGRESSIVE mode, and it is the
     * numerator of the aggressive leverage bound. For example, 0.10 / 0.02 stop distance gives 5x.
     */
    private static final BigDecimal AGGRESSIVE_MAX_ACCOUNT_RISK = new BigDecimal("0.10");
    private static final BigDecimal AGGRESSIVE_TARGET_REWARD_MULTIPLIER = new BigDecimal("2.0");
    /**
     * Base-asset debt at or below this amount does not count as an open liability when deciding
     * whether an entry must wait for repayment.
     */
    private static final BigDecimal BASE_DUST_TOLERANCE = new BigDecimal("0.000001");
    /**
     * Quote-asset counterpart of the base threshold. For example, 0.005 of quote debt plus
     * interest is ignored, while 0.02 counts as actionable.
     */
    private static final BigDecimal QUOTE_DUST_TOLERANCE = new BigDecimal("0.01");

    private final AgentConfig agentConfig;
    private final TradeHistoryStore tradeHistoryStore;
    private final AgentLogger logger;
    /**
     * May be null, as with the three-argument constructor. assessBorrowingNeed then falls back to
     * the context's borrowing details, and applyBorrowTradeCaps leaves the size unchanged.
     */
    private final BorrowReadinessProvider borrowReadinessProvider;

    /**
     * Builds a manager without a borrow readiness provider.
     */
    public DefaultRiskManager(AgentConfig agentConfig, TradeHistoryStore tradeHistoryStore, AgentLogger logger) {
        this(agentConfig, tradeHistoryStore, logger, null);
    }

    public DefaultRiskManager(
        AgentConfig agentConfig,
        TradeHistoryStore tradeHistoryStore,
        AgentLogger logger,
        BorrowReadinessProvider borrowReadinessProvider
    ) {
        this.agentConfig = agentConfig;
        this.tradeHistoryStore = tradeHistoryStore;
        this.logger = logger;
        this.borrowReadinessProvider = borrowReadinessProvider;
    }

    /**
     * The order of the gates matters. The cheap validation checks run before any sizing, sizing
     * runs before exposure classification, and the borrow checks see the final capped size. Every
     * rejection carries the most recent audit, so later rejections record the requested size and
     * the detected action.
     */
    @Override
    public RiskDecision assess(AIDecision aiDecision, RiskContext context) {
        // Taken once at the current instant, so the losing-streak gate, the weekly limits and the
        // reason text all read the same figures.
        TradePerformanceSnapshot snapshot = tradeHistoryStore.snapshot(Instant.now());
        // Built before sizing, so it has a null requested size and an UNDETERMINED action. Early
        // rejections carry this audit.
        RiskAudit audit = buildRiskAudit(aiDecision, context, null, "UNDETERMINED");
        // Rejects before any numeric checks, so the later code never has to size a NONE signal.
        if (!aiDecision.isApproved() || aiDecision.getSignalType() == SignalType.NONE) {
            return reject(aiDecision, RiskDecisionCategory.MARKET_STRATEGY, "AI did not approve the trade", audit);
        }
        // Only an explicit FALSE blocks here; a null executionAllowed flag lets the trade
        // continue.
        if (context != null && Boolean.FALSE.equals(context.getExecutionAllowed())) {
            return reject(
                aiDecision,
                RiskDecisionCategory.ENVIRONMENT_CONFIG,
                "DEGRADED_MODE_ACTIVE",
                audit
            );
        }
        // Guarantees a positive entry price, so later divisions by entry (stop percent, notional
        // floor, capital cap) cannot divide by zero.
        if (aiDecision.getEntryPrice() == null || aiDecision.getEntryPrice().compareTo(BigDecimal.ZERO) <= 0) {
            return reject(
                aiDecision,
                RiskDecisionCategory.ENVIRONMENT_CONFIG,
                "Entry price must be greater than zero",
                audit
            );
        }
        // The config value is a double converted with BigDecimal.valueOf, and a null confidence is
        // rejected. This lets determineRiskPercent dereference confidence freely. For example,
        // 0.64 against a 0.65 minimum is rejected.
        if (aiDecision.getConfidence() == null
                || aiDecision.getConfidence().compareTo(BigDecimal.valueOf(agentConfig.getAiMinConfidence())) < 0) {
            return reject(
                aiDecision,
                RiskDecisionCategory.MARKET_STRATEGY,
                "Confidence below configured minimum: aiConfidence="
                    + value(aiDecision.getConfidence()).setScale(2, RoundingMode.HALF_UP)
                    + " threshold="
                    + BigDecimal.valueOf(agentConfig.getAiMinConfidence()).setScale(2, RoundingMode.HALF_UP)
                    + " executionMode=" + executionMode(context).name(),
                audit
            );
        }
        // A null risk/reward is treated as below the minimum; the value is printed as zero through
        // value().
        if (aiDecision.getRiskReward() == null
                || aiDecision.getRiskReward().compareTo(BigDecimal.valueOf(agentConfig.getAiMinRiskReward())) < 0) {
            return reject(
                aiDecision,
                RiskDecisionCategory.MARKET_STRATEGY,
                "Risk/reward below minimum threshold: rr="
                    + value(aiDecision.getRiskReward()).setScale(2, RoundingMode.HALF_UP)
                    + " threshold="
                    + BigDecimal.valueOf(agentConfig.getAiMinRiskReward()).setScale(2, RoundingMode.HALF_UP),
                audit
            );
        }
        // Also rejects a missing stop or take-profit and any signal other than BUY or SELL. From
        // here on, the signal is always BUY or SELL.
        if (!isStopLossValid(aiDecision)) {
            return reject(aiDecision, RiskDecisionCategory.MARKET_STRATEGY, "Invalid stop loss placement", audit);
        }
        // A hard stop at five consecutive losses. Three or four losses only halve the risk inside
        // determineRiskPercent.
        if (snapshot.getConsecutiveLosses() >= 5) {
            return reject(
                aiDecision,
                RiskDecisionCategory.MARKET_STRATEGY,
                "Trading paused after 5 consecutive losses",
                audit
            );
        }

        // The balance is derived in three steps: live or historical balance, then the configured
        // budget cap, then the liability haircut. For example, a live total of 1000 with 50 quote
        // debt and 0.1 base debt at price 200 gives 1000 − 50 − 20 = 930.
        BigDecimal currentBalance = resolveCurrentBalance(snapshot, context);
        currentBalance = capCapitalAtRisk(currentBalance, context);
        BigDecimal effectiveBalance = applyLiabilityHaircut(currentBalance, aiDecision, context);
        // Computed before the risk percent because a breached weekly loss limit still allows
        // trades that oppose real exposure. Only the direction is compared here, not the size.
        boolean potentialRiskReducingAction = isOppositeSideToRealExposure(aiDecision, context);
        BigDecimal riskPercent;
        // determineRiskPercent signals a weekly-loss block by throwing IllegalStateException. The
        // catch turns the exception message into a MARKET_STRATEGY rejection.
        try {
            riskPercent = determineRiskPercent(aiDecision, snapshot, effectiveBalance, context, potentialRiskReducingAction);
        } catch (IllegalStateException exception) {
            return reject(
                aiDecision,
                RiskDecisionCategory.MARKET_STRATEGY,
                exception.getMessage(),
                audit
            );
        }
        // Example: an effective balance of 930 at 0.02 risks 18.6. With entry 100 and stop 98, the
        // stop distance is 2.0000.
        BigDecimal riskAmount = effectiveBalance.multiply(riskPercent).setScale(4, RoundingMode.HALF_UP);
        BigDecimal stopDistance = aiDecision.getEntryPrice().subtract(aiDecision.getStopLoss()).abs().setScale(4, RoundingMode.HALF_UP);
        // Both prices are rounded to 4 decimals first, so stops closer than 0.00005 to the entry
        // become zero distance. This guards the division that follows.
        if (stopDistance.compareTo(BigDecimal.ZERO) <= 0) {
            return reject(aiDecision, RiskDecisionCategory.SIZING, "Stop distance is zero", audit);
        }

        AggregateExposure aggregateExposure = context == null ? null : context.getAggregateExposure();
        // A null fraction means full size. A non-positive fraction is read as an intent to hold
        // and is rejected, and a fraction above 1 is clamped to 1.
        BigDecimal fraction = aiDecision.getPositionFraction() == null ? BigDecimal.ONE : aiDecision.getPositionFraction();
        if (fraction.compareTo(BigDecimal.ZERO) <= 0) {
            return reject(aiDecision, RiskDecisionCategory.SIZING, "Position fraction is zero; holding position", audit);
        }
        if (fraction.compareTo(BigDecimal.ONE) > 0) {
            fraction = BigDecimal.ONE;
        }
        // Raw quantity is the risk amount divided by the stop distance: 18.6 / 2 = 9.3 units, kept
        // to 8 decimals.
        BigDecimal rawPositionSize = riskAmount.divide(stopDistance, 8, RoundingMode.HALF_UP);
        BigDecimal leverageFactor = marginLeverageFactor(aiDecision, context);
        // With margin active and borrow limits present, this cap comes from owned plus borrowable
        // funds; otherwise it is the balance times leverage divided by entry.
        BigDecimal capitalCap = maxCapitalCap(aiDecision, context, effectiveBalance, leverageFactor);
        // The configured maximum position size is scaled by the same leverage factor, so margin
        // trades get a proportionally larger configured cap.
        BigDecimal configuredCap = BigDecimal.valueOf(agentConfig.getMaxPositionSize()).multiply(leverageFactor);
        // The tighter of the capital and configured caps. It is also what the exchange-floor gate
        // compares against, before the fraction is applied.
        BigDecimal capitalExecutableSize = capitalCap.min(configuredCap).setScale(8, RoundingMode.HALF_UP);
        // Clamps the raw quantity into [0, cap]. For example, raw 9.3 with caps 9.3 and 5 gives 5.
        BigDecimal maxExecutableSize = rawPositionSize.max(BigDecimal.ZERO).min(capitalExecutableSize).setScale(8, RoundingMode.HALF_UP);
        // The fraction applies after capping, so 5 × 0.5 = 2.5 units. planned risk, by contrast,
        // scales the uncapped risk amount, so it can exceed stop × size when a cap binds.
        BigDecimal positionSize = maxExecutableSize.multiply(fraction).setScale(6, RoundingMode.HALF_UP);
        BigDecimal plannedRiskAmount = riskAmount.multiply(fraction).setScale(4, RoundingMode.HALF_UP);
        // Classification uses the size before the exchange floor. The audit is then rebuilt to
        // record that size, the detected action and the dust label.
        ExposureAssessment exposureAssessment = assessExposure(aiDecision, context, positionSize);
        audit = buildRiskAudit(aiDecision, context, positionSize, exposureAssessment.actionName())
            .withDust(exposureAssessment.dustClassification())
            .withReasonDetail(exposureAssessment.reasonDetail());
        // Blocks OPEN and SCALE entries when margin debt above the dust thresholds has consumed
        // the whole balance. REDUCE and CLOSE are exempt because they shrink exposure; REVERSE is
        // exempt here but rejected later.
        if (requiresOpenMarginLiabilityRecovery(context, effectiveBalance, exposureAssessment)) {
            return reject(
                aiDecision,
                RiskDecisionCategory.SIZING,
                openMarginLiabilityReason(context, effectiveBalance, exposureAssessment),
                audit
            );
        }
        // The floor is zero unless the account snapshot comes from the live source. The comparison
        // uses the pre-fraction cap, so this rejects only when even the full allowance cannot
        // reach the exchange minimum.
        BigDecimal minimumExecutableSize = minimumExecutableSize(aiDecision, context, positionSize);
        if (minimumExecutableSize.compareTo(BigDecimal.ZERO) > 0 && capitalExecutableSize.compareTo(minimumExecutableSize) < 0) {
            return reject(
                aiDecision,
                RiskDecisionCategory.SIZING,
                "Exchange minimum executable size exceeds available capital or configured position cap: requiredQty>="
                    + minimumExecutableSize.setScale(8, RoundingMode.HALF_UP)
                    + " requiredNotional>="
                    + minimumExecutableSize.multiply(value(aiDecision.getEntryPrice())).setScale(8, RoundingMode.HALF_UP)
                    + " maxExecutableQty="
                    + capitalExecutableSize.setScale(8, RoundingMode.HALF_UP)
                    + " effectiveBalance="
                    + effectiveBalance.setScale(2, RoundingMode.HALF_UP)
                    + " leverageCap="
                    + leverageFactor.setScale(2, RoundingMode.HALF_UP)
                    + " executionMode="
                    + executionMode(context).name(),
                audit
            );
        }
        // When the fraction-scaled size is below the floor but the cap allows it, the size is
        // raised to the floor. The risk becomes the larger of the planned risk and stop × floored
        // size. For example, a floor of 0.2 with stop 2 gives at least 0.4.
        boolean exchangeFloorApplied = minimumExecutableSize.compareTo(BigDecimal.ZERO) > 0
            && positionSize.compareTo(minimumExecutableSize) < 0;
        if (exchangeFloorApplied) {
            positionSize = minimumExecutableSize.setScale(6, RoundingMode.HALF_UP);
        }
        riskAmount = exchangeFloorApplied
            ? plannedRiskAmount.max(stopDistance.multiply(positionSize).setScale(4, RoundingMode.HALF_UP))
            : plannedRiskAmount;
        // Zero is reachable when the raw size or the cap rounds to zero and no exchange floor
        // lifted it.
        if (positionSize.compareTo(BigDecimal.ZERO) <= 0) {
            return reject(aiDecision, RiskDecisionCategory.SIZING, "Position sizing resulted in zero exposure", audit);
        }
        // Rebuilt because the floor may have changed positionSize. The pre-decision log must show
        // the size that the stacking, reversal and borrow gates will judge.
        audit = buildRiskAudit(aiDecision, context, positionSize, exposureAssessment.actionName())
            .withDust(exposureAssessment.dustClassification())
            .withReasonDetail(exposureAssessment.reasonDetail());
        logger.infoEvent("risk", "pre_decision_audit", aiDecision.getTraceId(), audit.asMap());

        // Scaling into same-side exposure needs stacking to be enabled and the recorded entry
        // count to be below the configured maximum. A null count skips the count check.
        if (exposureAssessment.isScale()) {
            if (!agentConfig.isAllowStackingEntries()) {
                return reject(
                    aiDecision,
                    RiskDecisionCategory.MARKET_STRATEGY,
                    "POSITION_SCALING_NOT_ALLOWED: " + exposureAssessment.reasonDetail(),
                    audit
                );
            }
            if (aggregateExposure != null
                    && aggregateExposure.getScalingEntryCount() != null
                    && aggregateExposure.getScalingEntryCount() >= agentConfig.getMaxScalingEntries()) {
                return reject(
                    aiDecision,
                    RiskDecisionCategory.MARKET_STRATEGY,
                    "POSITION_SCALING_NOT_ALLOWED: max scaling entries reached; " + exposureAssessment.reasonDetail(),
                    audit
                );
            }
        }
        // An opposite-side order larger than the existing exposure would flip the side in one
        // order, so it is always rejected.
        if (exposureAssessment.isReverse()) {
            return reject(
                aiDecision,
                RiskDecisionCategory.MARKET_STRATEGY,
                "INCOHERENT_REVERSAL: " + exposureAssessment.reasonDetail(),
                audit
            );
        }
        // Default for REDUCE and CLOSE: no readiness result, the size unchanged and no rejection.
        BorrowSizingInsight borrowSizingInsight = new BorrowSizingInsight(null, positionSize, null);
        // OPEN and SCALE orders first have their size capped by exchange trade limits, then have
        // any remaining borrow shortfall checked. Reductions bypass both because they do not need
        // new funds.
        if (!exposureAssessment.isClose()) {
            borrowSizingInsight = applyBorrowTradeCaps(aiDecision, context, positionSize);
            if (borrowSizingInsight.rejection() != null) {
                return reject(
                    aiDecision,
                    borrowSizingInsight.rejection().category(),
                    borrowSizingInsight.rejection().reason(),
                    audit
                );
            }
            if (borrowSizingInsight.adjustedPositionSize().compareTo(BigDecimal.ZERO) <= 0) {
                return reject(
                    aiDecision,
                    RiskDecisionCategory.SIZING,
                    "Position sizing resulted in zero exposure after borrow capacity checks",
                    audit
                );
            }
            // After the caps, the risk is the larger of the planned risk and stop × capped size. A
            // smaller capped size therefore still reports the planned risk figure.
            positionSize = borrowSizingInsight.adjustedPositionSize().setScale(8, RoundingMode.HALF_UP);
            riskAmount = plannedRiskAmount.max(stopDistance.multiply(positionSize).setScale(4, RoundingMode.HALF_UP));
            // Runs on the capped size, so it judges only the shortfall that remains after the
            // trade limits.
            BorrowRejection borrowingRejection = assessBorrowingNeed(aiDecision, context, positionSize);
            if (borrowingRejection != null) {
                return reject(
                    aiDecision,
                    borrowingRejection.category(),
                    borrowingRejection.reason(),
                    audit
                );
            }
        } else {
            // A reduce or close is never larger than the effective exposure, so it cannot flip the
            // side. For example, exposure 1.0 and size 1.0 stay 1.0.
            positionSize = positionSize.min(exposureAssessment.exposureSize()).setScale(8, RoundingMode.HALF_UP);
            // Keeps the classification detail and records that the borrow path was skipped.
            audit = audit.withReasonDetail(exposureAssessment.reasonDetail() + "; borrow checks skipped for reduce/close");
        }
        // The raw quantity passed is raw × fraction before any cap. This lets the plan carry both
        // the requested and the normalized quantity.
        ExecutionSizingPlan executionSizingPlan = buildExecutionSizingPlan(
            aiDecision,
            context,
            rawPositionSize.multiply(fraction).setScale(8, RoundingMode.HALF_UP),
            positionSize,
            borrowSizingInsight.readiness()
        );
        // Add-on checks run only when the aggregate is really in the market. Example: existing
        // stop risk 10, stop 2 × 2.5 units = 5, so the estimate is 15. Against a cap of 930 × 0.02
        // = 18.6, it passes.
        if (exposureAssessment.isScale() && aggregateExposure != null && aggregateExposure.isInMarket()) {
            BigDecimal newTotalSize = aggregateExposure.getTotalSize().add(positionSize);
            BigDecimal estimatedRisk = aggregateExposure.getEstimatedStopRisk().add(stopDistance.multiply(positionSize));
            BigDecimal riskCap = effectiveBalance.multiply(BigDecimal.valueOf(agentConfig.getMaxAggregateRiskPct()))
                .setScale(4, RoundingMode.HALF_UP);
            if (estimatedRisk.compareTo(riskCap) > 0) {
                return reject(
                    aiDecision,
                    RiskDecisionCategory.MARKET_STRATEGY,
                    "EXCESSIVE_AGGREGATE_RISK",
                    audit
                );
            }
            // Example: an existing 1 unit at 100 plus 1 unit at 106 gives a new average of 103.
            // The drift is 3/100 = 0.03, which is not above 0.03, so the add-on is allowed.
            BigDecimal newAverageEntry = weightedAverage(
                aggregateExposure.getAverageEntryPrice(),
                aggregateExposure.getTotalSize(),
                aiDecision.getEntryPrice(),
                positionSize
            );
            // The denominator is floored at 1, so for assets priced below 1 the drift is measured
            // against 1 rather than the real average.
            BigDecimal entryDrift = newAverageEntry.subtract(aggregateExposure.getAverageEntryPrice())
                .abs()
                .divide(aggregateExposure.getAverageEntryPrice().max(BigDecimal.ONE), 6, RoundingMode.HALF_UP);
            if (entryDrift.compareTo(BigDecimal.valueOf(0.03d)) > 0) {
                return reject(
                    aiDecision,
                    RiskDecisionCategory.MARKET_STRATEGY,
                    "AVERAGE_PRICE_WORSENING_TOO_MUCH",
                    audit
                );
            }
            // Logged only for add-ons that passed both aggregate checks, after the size is final.
            logger.infoEvent("risk", "addon_evaluated", aiDecision.getTraceId(), Map.of(
                "existingSize", aggregateExposure.getTotalSize(),
                "incrementalSize", positionSize,
                "newTotalSize", newTotalSize,
                "newAverageEntry", newAverageEntry,
                "estimatedAggregateRisk", estimatedRisk
            ));
        }

        // Approved decisions carry the exposure audit plus the price-movement fields; rejections
        // carry only the exposure audit.
        Map<String, Object> decisionRiskAudit = audit.asMap();
        decisionRiskAudit.putAll(priceMovementRiskAudit(aiDecision));
        // An approved decision has a null category and prices rounded to 4 decimals. The reason
        // text renders the risk percent by moving the point: 0.015 becomes 1.50%.
        RiskDecision decision = RiskDecision.builder()
            .traceId(aiDecision.getTraceId())
            .approved(true)
            .category(null)
            .signalType(aiDecision.getSignalType())
            .positionSize(positionSize)
            .riskAmount(riskAmount)
            .entryPrice(aiDecision.getEntryPrice().setScale(4, RoundingMode.HALF_UP))
            .adjustedStopLoss(aiDecision.getStopLoss().setScale(4, RoundingMode.HALF_UP))
            .adjustedTakeProfit(aiDecision.getTakeProfit().setScale(4, RoundingMode.HALF_UP))
            .confidence(aiDecision.getConfidence())
            .reason(
                "Risk checks passed at "
                    + riskPercent.movePointRight(2).setScale(2, RoundingMode.HALF_UP)
                    + "% risk"
                    + "; sizeFraction=" + fraction.stripTrailingZeros().toPlainString()
                    + "; effectiveBalance=" + effectiveBalance.setScale(2, RoundingMode.HALF_UP)
                    + "; weeklyFees=" + snapshot.getWeeklyFees().setScale(2, RoundingMode.HALF_UP)
                    + "; weeklyInterest=" + snapshot.getWeeklyInterest().setScale(2, RoundingMode.HALF_UP)
                    + "; executionMode=" + executionMode(context).name()
                    + (exchangeFloorApplied
                        ? "; exchangeFloorApplied=" + minimumExecutableSize.stripTrailingZeros().toPlainString()
                        : "")
                    + (executionSizingPlan.getBorrowAmount().compareTo(BigDecimal.ZERO) > 0
                        ? "; borrowAmount=" + executionSizingPlan.getBorrowAmount().stripTrailingZeros().toPlainString()
                        : "; borrowAmount=0")
                    + (exposureAssessment.isScale() ? "; addOn=true" : "; addOn=false")
                    + "; riskAction=" + exposureAssessment.actionName()
            )
            .aiDecision(aiDecision)
            .executionSizingPlan(executionSizingPlan)
            .executableOrderPlan(executionSizingPlan.getExecutableOrderPlan())
            .riskAudit(decisionRiskAudit)
            .build();
        // Two events are logged: the compact audit payload and the full decision.
        logger.infoEvent("risk", "risk_decision_audit", aiDecision.getTraceId(), decisionAuditPayload(decision, audit));
        logger.infoEvent("risk", "decision_approved", aiDecision.getTraceId(), decision);
        return decision;
    }

    /**
     * Uses the live account total when it is positive and its source is neither SIMULATED nor
     * UNAVAILABLE (case-insensitive). Otherwise it returns the balance tracked by trade history.
     */
    private BigDecimal resolveCurrentBalance(TradePerformanceSnapshot snapshot, RiskContext context) {
        if (context == null
                || context.getAccountSnapshot() == null
                || context.getAccountSnapshot().getTotalBalance() == null
                || context.getAccountSnapshot().getTotalBalance().compareTo(BigDecimal.ZERO) <= 0) {
            return snapshot.getCurrentBalance();
        }
        String source = context.getAccountSnapshot().getSource();
        // Simulated or unavailable account data falls back to the tracked history balance
        if (source != null && ("SIMULATED".equalsIgnoreCase(source) || "UNAVAILABLE".equalsIgnoreCase(source))) {
            return snapshot.getCurrentBalance();
        }
        // Rounded to 4 decimals, like the other balance figures used in sizing.
        return context.getAccountSnapshot().getTotalBalance().setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Chooses the base risk from confidence, then halves it for a losing streak, a met weekly
     * target and a breached weekly loss limit. It applies the execution-mode multiplier and caps
     * the result. The only way it fails is the weekly-loss IllegalStateException.
     */
    private BigDecimal determineRiskPercent(
        AIDecision aiDecision,
        TradePerformanceSnapshot snapshot,
        BigDecimal currentBalance,
        RiskContext context,
        boolean potentialRiskReducingAction
    ) {
        BigDecimal confidence = aiDecision.getConfidence();
        // At or below 0.70 confidence the configured base risk applies; above it, the risk scales
        // linearly toward the maximum.
        BigDecimal baseRisk = confidence.compareTo(BigDecimal.valueOf(0.70d)) <= 0
                ? BigDecimal.valueOf(agentConfig.getBaseRiskPerTrade())
                : interpolateRisk(confidence);

        // Covers streaks of 3 or 4, since 5 or more is rejected before this method runs.
        if (snapshot.getConsecutiveLosses() >= 3) {
            baseRisk = baseRisk.multiply(HALF).setScale(6, RoundingMode.HALF_UP);
        }

        // Falls back to the current effective balance when no positive week-start equity is
        // recorded.
        BigDecimal weekStartEquity = value(snapshot.getWeekStartEquity()).compareTo(BigDecimal.ZERO) > 0
                ? snapshot.getWeekStartEquity()
                : currentBalance;
        BigDecimal realizedPnlWeek = value(snapshot.getWeeklyPnl());
        // Example: start equity 1000 with a 5% target and a 5% limit. A PnL of 50 or more halves
        // the risk, and a PnL of −50 or less triggers the loss-limit branch.
        BigDecimal weeklyProfitTarget = weekStartEquity.multiply(BigDecimal.valueOf(agentConfig.getWeeklyProfitTargetPct()));
        BigDecimal weeklyLossLimit = weekStartEquity.multiply(BigDecimal.valueOf(agentConfig.getWeeklyLossLimitPct()));
        if (realizedPnlWeek.compareTo(weeklyProfitTarget) >= 0) {
            baseRisk = baseRisk.multiply(HALF).setScale(6, RoundingMode.HALF_UP);
        }
        if (realizedPnlWeek.compareTo(weeklyLossLimit.negate()) <= 0) {
            // Drawdown is computed only for the log entry. For example, −60 against 1000 gives
            // 0.060000.
            BigDecimal currentDrawdownPct = weekStartEquity.compareTo(BigDecimal.ZERO) <= 0
                    ? BigDecimal.ZERO
                    : realizedPnlWeek.abs().divide(weekStartEquity, 6, RoundingMode.HALF_UP);
            // During a breach, trades below 0.75 confidence are rejected unless they oppose real
            // exposure. Qualifying trades continue at half risk.
            String blockReason = confidence.compareTo(BigDecimal.valueOf(0.75d)) < 0 && !potentialRiskReducingAction
                    ? "Weekly loss limit breached; rejecting lower-confidence trade"
                    : "Weekly loss limit breached; risk reduced by policy but action allowed";
            logger.warnEvent("risk", "weekly_loss_limit_evaluated", aiDecision.getTraceId(), Map.of(
                "startEquity", weekStartEquity,
                "realizedPnlWeek", realizedPnlWeek,
                "lossLimit", weeklyLossLimit,
                "currentDrawdownPct", currentDrawdownPct,
                "weeklyFees", snapshot.getWeeklyFees(),
                "weeklyInterest", snapshot.getWeeklyInterest(),
                "confidence", confidence,
                "riskReducingAction", potentialRiskReducingAction,
                "blockReason", blockReason
            ));
            if (confidence.compareTo(BigDecimal.valueOf(0.75d)) < 0 && !potentialRiskReducingAction) {
                throw new IllegalStateException(blockReason);
            }
            baseRisk = baseRisk.multiply(HALF).setScale(6, RoundingMode.HALF_UP);
        }

        // SAFE mode scales the risk by 0.70, so 0.02 becomes 0.014. The result is then capped by
        // the configured maximum, which is tightened to 0.10 in AGGRESSIVE mode.
        BigDecimal adjusted = baseRisk.multiply(executionModeRiskMultiplier(context)).setScale(6, RoundingMode.HALF_UP);
        BigDecimal configuredCap = BigDecimal.valueOf(agentConfig.getMaxRiskPerTrade());
        if (executionMode(context) == ExecutionMode.AGGRESSIVE) {
            configuredCap = configuredCap.min(AGGRESSIVE_MAX_ACCOUNT_RISK);
        }
        // Only an upper bound is applied; the halvings can take the risk well below the base
        // value.
        return adjusted.min(configuredCap);
    }

    /**
     * Subtracts outstanding borrowing plus interest, valued at the mark price or else the entry
     * price, and floors the result at zero. A zero result later triggers the open-liability gate.
     */
    private BigDecimal applyLiabilityHaircut(BigDecimal currentBalance, AIDecision aiDecision, RiskContext context) {
        if (context == null || context.getAccountSnapshot() == null) {
            return currentBalance;
        }
        BigDecimal baseDebt = value(context.getAccountSnapshot().getBaseBorrowed())
            .add(value(context.getAccountSnapshot().getBaseInterest()));
        BigDecimal quoteDebt = value(context.getAccountSnapshot().getQuoteBorrowed())
            .add(value(context.getAccountSnapshot().getQuoteInterest()));
        BigDecimal price = context.getMarkPrice() != null ? context.getMarkPrice() : aiDecision.getEntryPrice();
        // Base debt is converted to quote terms: 0.1 base × 200 = 20, which is added to the quote
        // debt.
        BigDecimal liabilityValue = quoteDebt.add(baseDebt.multiply(value(price)));
        BigDecimal effective = currentBalance.subtract(liabilityValue).setScale(4, RoundingMode.HALF_UP);
        return effective.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : effective;
    }

    /**
     * True only when margin is active, the action adds exposure, debt exceeds a dust threshold,
     * and the haircut balance is zero or less.
     */
    private boolean requiresOpenMarginLiabilityRecovery(RiskContext context, BigDecimal effectiveBalance, ExposureAssessment exposureAssessment) {
        if (context == null || !context.isMarginActive() || context.getAccountSnapshot() == null) {
            return false;
        }
        if (exposureAssessment == null || exposureAssessment.isClose() || exposureAssessment.isReverse()) {
            return false;
        }
        BigDecimal baseDebt = value(context.getAccountSnapshot().getBaseBorrowed()).add(value(context.getAccountSnapshot().getBaseInterest()));
        BigDecimal quoteDebt = value(context.getAccountSnapshot().getQuoteBorrowed()).add(value(context.getAccountSnapshot().getQuoteInterest()));
        boolean actionableLiability = baseDebt.compareTo(BASE_DUST_TOLERANCE) > 0
            || quoteDebt.compareTo(QUOTE_DUST_TOLERANCE) > 0;
        return actionableLiability && value(effectiveBalance).compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * Builds the rejection text, tolerating a missing context or wallet. Debts are shown to 8
     * decimals and the balance to 2.
     */
    private String openMarginLiabilityReason(RiskContext context, BigDecimal effectiveBalance, ExposureAssessment exposureAssessment) {
        AccountSnapshot wallet = context == null ? null : context.getAccountSnapshot();
        BigDecimal baseDebt = wallet == null ? BigDecimal.ZERO : value(wallet.getBaseBorrowed()).add(value(wallet.getBaseInterest())).setScale(8, RoundingMode.HALF_UP);
        BigDecimal quoteDebt = wallet == null ? BigDecimal.ZERO : value(wallet.getQuoteBorrowed()).add(value(wallet.getQuoteInterest())).setScale(8, RoundingMode.HALF_UP);
        return "OPEN_MARGIN_LIABILITY_REPAY_REQUIRED: baseOutstanding=" + baseDebt
            + " quoteOutstanding=" + quoteDebt
            + " effectiveBalance=" + value(effectiveBalance).setScale(2, RoundingMode.HALF_UP)
            + " detectedAction=" + (exposureAssessment == null ? "UNDETERMINED" : exposureAssessment.actionName());
    }


    /**
     * Live-sourced balances are used in full. Other balances are limited to the configured initial
     * balance: 1500 against 1000 gives 1000. A non-positive budget or balance is returned
     * unchanged.
     */
    private BigDecimal capCapitalAtRisk(BigDecimal currentBalance, RiskContext context) {
        BigDecimal configuredBudget = BigDecimal.valueOf(agentConfig.getInitialBalance()).setScale(4, RoundingMode.HALF_UP);
        if (usesLiveAccountBudget(context)) {
            return currentBalance;
        }
        if (configuredBudget.compareTo(BigDecimal.ZERO) <= 0
            || currentBalance == null
            || currentBalance.compareTo(BigDecimal.ZERO) <= 0) {
            return currentBalance;
        }
        return currentBalance.min(configuredBudget);
    }

    /**
     * Null-to-zero helper used throughout, so missing amounts act as zero rather than throwing.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Records the stop and target distances as fractions of the entry. For example, entry 100,
     * stop 98 and target 106 give 0.02 and 0.06. A missing or zero entry yields zeros.
     */
    private Map<String, Object> priceMovementRiskAudit(AIDecision aiDecision) {
        BigDecimal entry = value(aiDecision == null ? null : aiDecision.getEntryPrice());
        BigDecimal stop = value(aiDecision == null ? null : aiDecision.getStopLoss());
        BigDecimal take = value(aiDecision == null ? null : aiDecision.getTakeProfit());
        BigDecimal stopLossPct = entry.compareTo(BigDecimal.ZERO) <= 0
            ? BigDecimal.ZERO
            : entry.subtract(stop).abs().divide(entry, 8, RoundingMode.HALF_UP);
        BigDecimal takeProfitPct = entry.compareTo(BigDecimal.ZERO) <= 0
            ? BigDecimal.ZERO
            : take.subtract(entry).abs().divide(entry, 8, RoundingMode.HALF_UP);
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("entryValidationOnly", true);
        audit.put("stopLossPct", stopLossPct);
        audit.put("takeProfitPct", takeProfitPct);
        audit.put("riskManagerExitPolicy", "RiskManager validates viability only; PositionManager owns point-based exits");
        return audit;
    }

    /**
     * Linear interpolation from the base risk at confidence 0.70 to the maximum risk at 1.0.
     * Example: base 0.01, max 0.03 and confidence 0.85 give normalized 0.5 and a risk of 0.02.
     */
    private BigDecimal interpolateRisk(BigDecimal confidence) {
        BigDecimal minConfidence = BigDecimal.valueOf(0.70d);
        BigDecimal maxConfidence = BigDecimal.ONE;
        BigDecimal normalized = confidence.subtract(minConfidence)
            .divide(maxConfidence.subtract(minConfidence), 6, RoundingMode.HALF_UP);
        // The range comes from subtracting the doubles before conversion to BigDecimal.
        BigDecimal range = BigDecimal.valueOf(agentConfig.getMaxRiskPerTrade() - agentConfig.getBaseRiskPerTrade());
        return BigDecimal.valueOf(agentConfig.getBaseRiskPerTrade()).add(range.multiply(normalized)).setScale(6, RoundingMode.HALF_UP);
    }

    /**
     * The stop distance as a fraction of entry must lie within the configured band. The stop and
     * target must sit on the correct sides of the entry. Example: a BUY at 100 with stop 98 (0.02)
     * needs a target above 100.
     */
    private boolean isStopLossValid(AIDecision aiDecision) {
        if (aiDecision.getEntryPrice() == null || aiDecision.getStopLoss() == null || aiDecision.getTakeProfit() == null) {
            return false;
        }
        BigDecimal entry = aiDecision.getEntryPrice();
        BigDecimal stop = aiDecision.getStopLoss();
        // Safe to divide here because assess has already rejected non-positive entry prices.
        BigDecimal distancePct = entry.subtract(stop).abs().divide(entry, 6, RoundingMode.HALF_UP);
        if (distancePct.compareTo(BigDecimal.valueOf(agentConfig.getMinStopDistancePct())) < 0) {
            return false;
        }
        if (distancePct.compareTo(BigDecimal.valueOf(agentConfig.getMaxStopDistancePct())) > 0) {
            return false;
        }
        if (aiDecision.getSignalType() == SignalType.BUY) {
            return stop.compareTo(entry) < 0 && aiDecision.getTakeProfit().compareTo(entry) > 0;
        }
        if (aiDecision.getSignalType() == SignalType.SELL) {
            return stop.compareTo(entry) > 0 && aiDecision.getTakeProfit().compareTo(entry) < 0;
        }
        return false;
    }

    private BigDecimal weightedAverage(BigDecimal leftPrice, BigDecimal leftQty, BigDecimal rightPrice, BigDecimal rightQty) {
        BigDecimal totalQty = value(leftQty).add(value(rightQty));
        if (totalQty.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return value(leftPrice).multiply(value(leftQty)).add(value(rightPrice).multiply(value(rightQty)))
            .divide(totalQty, 8, RoundingMode.HALF_UP);
    }

    /**
     * Returns null when no borrow is needed or the borrow can proceed. Simulated execution,
     * inactive margin and a missing snapshot skip the check entirely.
     */
    private BorrowRejection assessBorrowingNeed(AIDecision aiDecision, RiskContext context, BigDecimal positionSize) {
        if (context == null || context.isExecutionSimulated() || !context.isMarginActive() || context.getAccountSnapshot() == null) {
            return null;
        }
        BigDecimal requestedBorrow;
        String asset;
        if (aiDecision.getSignalType() == SignalType.BUY) {
            BigDecimal requiredNotional = value(aiDecision.getEntryPrice()).multiply(value(positionSize)).setScale(8, RoundingMode.HALF_UP);
            // A BUY shortfall is the notional minus free quote: 0.5 × 100 = 50, minus 30 free,
            // gives 20 to borrow.
            requestedBorrow = requiredNotional.subtract(value(context.getAccountSnapshot().getQuoteFree())).max(BigDecimal.ZERO);
            asset = context.getAccountSnapshot().getQuoteAsset() == null ? "QUOTE" : context.getAccountSnapshot().getQuoteAsset();
        } else if (aiDecision.getSignalType() == SignalType.SELL) {
            // A SELL counts both free and locked base as available. For example, size 1.0 against
            // 0.3 free plus 0.2 locked leaves 0.5 to borrow.
            BigDecimal baseAvailable = value(context.getAccountSnapshot().getBaseFree()).add(value(context.getAccountSnapshot().getBaseLocked()));
            requestedBorrow = value(positionSize).subtract(baseAvailable).max(BigDecimal.ZERO);
            asset = context.getAccountSnapshot().getBaseAsset() == null ? "BASE" : context.getAccountSnapshot().getBaseAsset();
        } else {
            return null;
        }
        // No shortfall means no borrow, so readiness is never queried.
        if (requestedBorrow.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        // When a provider exists, its fresh readiness result decides the outcome; the context's
        // borrowing details are not consulted.
        if (borrowReadinessProvider != null) {
            BorrowReadinessResult readiness = borrowReadinessProvider.getBorrowReadiness(
                asset,
                aiDecision.getTraceId(),
                agentConfig.getSymbol(),
                aiDecision.getSignalType(),
                positionSize,
                aiDecision.getEntryPrice()
            );
            if (readiness == null) {
                return borrowReject("spot margin borrow status unavailable");
            }
            // Maps each non-ready status to a reason text. A SELL with no quota gets the fixed
            // NO_BASE_BORROW_AVAILABLE code that the sizing step also uses.
            if (readiness.getStatus() != BorrowReadinessStatus.READY) {
                return switch (readiness.getStatus()) {
                    case SPOT_MARGIN_DISABLED -> borrowReject("spot margin disabled on exchange: " + readiness.getReason());
                    case COIN_NOT_BORROWABLE -> borrowReject("spot margin coin not borrowable for " + asset + ": " + readiness.getReason());
                    case NO_BORROW_QUOTA -> borrowReject(
                        aiDecision.getSignalType() == SignalType.SELL
                            ? "NO_BASE_BORROW_AVAILABLE"
                            : "spot margin borrow quota for " + asset + " is zero"
                    );
                    case ENDPOINT_NOT_FOUND, API_ERROR, STATUS_UNAVAILABLE -> borrowReject("spot margin borrow endpoint error for " + asset + ": " + readiness.getReason());
                    case UNSUPPORTED_CONFIGURATION -> borrowReject("spot margin borrow unsupported configuration for " + asset + ": " + readiness.getReason());
                    case READY -> null;
                };
            }
            BorrowRules rules = readiness.getBorrowRules();
            // Borrow rules, when present, take precedence over the raw maximum borrowable from the
            // readiness result.
            BigDecimal maxBorrowable = rules == null ? value(readiness.getMaxBorrowable()) : rules.effectiveMaximumBorrow();
            if (maxBorrowable.compareTo(BigDecimal.ZERO) <= 0) {
                return borrowReject(
                    aiDecision.getSignalType() == SignalType.SELL
                        ? "NO_BASE_BORROW_AVAILABLE"
                        : "spot margin borrow quota for " + asset + " is zero"
                );
            }
            // Exceeding the quota is tolerated when owned plus borrowable funds would still reach
            // the exchange floor; otherwise the request is rejected with both amounts.
            if (requestedBorrow.compareTo(maxBorrowable) > 0) {
                if (!canDownsizeToBorrowCapacity(aiDecision, context, asset, maxBorrowable)) {
                    return borrowReject("spot margin borrow quota exceeded for " + asset
                        + "; requested=" + requestedBorrow.setScale(8, RoundingMode.HALF_UP)
                        + "; max=" + maxBorrowable.setScale(8, RoundingMode.HALF_UP));
                }
            }
            return null;
        }
        // Without a provider, the borrowing details attached to the context are required.
        if (context.getBorrowingDetails() == null) {
            return borrowReject("spot margin borrow status unavailable");
        }
        // The asset matches the quote asset for a BUY, so the quote limit is selected; otherwise
        // the base limit is used.
        BigDecimal maxBorrowable = asset.equalsIgnoreCase(context.getAccountSnapshot().getQuoteAsset())
            ? value(context.getBorrowingDetails().getMaxBorrowableQuote())
            : value(context.getBorrowingDetails().getMaxBorrowableBase());
        // Checks run in a fixed order: confirmed disabled, then error, then confirmed enabled with
        // zero quota, then quota exceeded. After those, an inconclusive status passes and the
        // availability flag decides the rest.
        BorrowingStatusClassification classification = context.getBorrowingDetails().resolvedClassification();
        if (classification == BorrowingStatusClassification.CONFIRMED_DISABLED) {
            return borrowReject("spot margin disabled on exchange: " + context.getBorrowingDetails().getReason());
        }
        if (classification == BorrowingStatusClassification.ERROR) {
            return borrowReject("spot margin borrow endpoint error for " + asset + ": " + context.getBorrowingDetails().getReason());
        }
        if (classification == BorrowingStatusClassification.CONFIRMED_ENABLED && maxBorrowable.compareTo(BigDecimal.ZERO) <= 0) {
            return borrowReject("spot margin borrow quota for " + asset + " is zero");
        }
        if (maxBorrowable.compareTo(BigDecimal.ZERO) > 0 && requestedBorrow.compareTo(maxBorrowable) > 0) {
            if (!canDownsizeToBorrowCapacity(aiDecision, context, asset, maxBorrowable)) {
                return borrowReject("spot margin borrow quota exceeded for " + asset
                    + "; requested=" + requestedBorrow.setScale(8, RoundingMode.HALF_UP)
                    + "; max=" + maxBorrowable.setScale(8, RoundingMode.HALF_UP));
            }
        }
        if (classification == BorrowingStatusClassification.INCONCLUSIVE) {
            return null;
        }
        if (!context.getBorrowingDetails().isAvailable()) {
            return borrowReject("spot margin borrow unavailable for " + asset + ": " + context.getBorrowingDetails().getReason());
        }
        return null;
    }

    /**
     * Every borrow rejection uses the BORROW_READINESS category.
     */
    private BorrowRejection borrowReject(String reason) {
        return new BorrowRejection(RiskDecisionCategory.BORROW_READINESS, reason);
    }

    /**
     * Shrinks the size to the exchange's per-trade limits from the provider's readiness result. It
     * rejects only SELLs that cannot borrow any base. Any missing input returns the size
     * unchanged, with no readiness and no rejection.
     */
    private BorrowSizingInsight applyBorrowTradeCaps(AIDecision aiDecision, RiskContext context, BigDecimal positionSize) {
        if (borrowReadinessProvider == null || context == null
            || context.isExecutionSimulated()
            || !context.isMarginActive()
            || context.getAccountSnapshot() == null
            || positionSize == null
            || positionSize.compareTo(BigDecimal.ZERO) <= 0) {
            return new BorrowSizingInsight(null, value(positionSize), null);
        }
        // A BUY borrows the quote asset and a SELL borrows the base asset; a null asset skips the
        // caps.
        String asset = aiDecision.getSignalType() == SignalType.BUY
            ? context.getAccountSnapshot().getQuoteAsset()
            : aiDecision.getSignalType() == SignalType.SELL ? context.getAccountSnapshot().getBaseAsset() : null;
        if (asset == null) {
            return new BorrowSizingInsight(null, value(positionSize), null);
        }
        BorrowReadinessResult readiness = borrowReadinessProvider.getBorrowReadiness(
            asset,
            aiDecision.getTraceId(),
            agentConfig.getSymbol(),
            aiDecision.getSignalType(),
            positionSize,
            aiDecision.getEntryPrice()
        );
        // Unlike assessBorrowingNeed, a null readiness here neither rejects nor resizes.
        if (readiness == null) {
            return new BorrowSizingInsight(null, value(positionSize), null);
        }
        // Only a SELL with no borrow quota is rejected at this point; other non-ready statuses
        // pass through unchanged for assessBorrowingNeed to judge.
        if (!readiness.isReady()) {
            if (aiDecision.getSignalType() == SignalType.SELL
                && readiness.getStatus() == BorrowReadinessStatus.NO_BORROW_QUOTA) {
                return new BorrowSizingInsight(
                    readiness,
                    BigDecimal.ZERO,
                    borrowReject("NO_BASE_BORROW_AVAILABLE")
                );
            }
            return new BorrowSizingInsight(readiness, value(positionSize), null);
        }
        BigDecimal adjusted = value(positionSize);
        BigDecimal maxTradeQty = value(readiness.getMaxTradeQty());
        // A ready SELL with a borrow check result but no positive trade quantity has nothing to
        // borrow, so it is rejected.
        if (aiDecision.getSignalType() == SignalType.SELL
                && maxTradeQty.compareTo(BigDecimal.ZERO) <= 0
                && readiness.getBorrowCheckResult() != null) {
            return new BorrowSizingInsight(
                readiness,
                BigDecimal.ZERO,
                borrowReject("NO_BASE_BORROW_AVAILABLE")
            );
        }
        // A positive quantity limit caps the size directly.
        if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0) {
            adjusted = adjusted.min(maxTradeQty);
        }
        BigDecimal maxTradeAmount = value(readiness.getMaxTradeAmount());
        BigDecimal entryPrice = value(aiDecision.getEntryPrice());
        // A positive amount limit is turned into a quantity by rounding down: 45 / 100 =
        // 0.45000000.
        if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0 && entryPrice.compareTo(BigDecimal.ZERO) > 0) {
            adjusted = adjusted.min(maxTradeAmount.divide(entryPrice, 8, RoundingMode.DOWN));
        }
        // A SELL reduced to zero by these caps is rejected; a BUY at zero is caught by the
        // caller's zero-size check.
        if (aiDecision.getSignalType() == SignalType.SELL && adjusted.compareTo(BigDecimal.ZERO) <= 0) {
            return new BorrowSizingInsight(
                readiness,
                BigDecimal.ZERO,
                borrowReject("NO_BASE_BORROW_AVAILABLE")
            );
        }
        // Rounded down so the result never exceeds either cap.
        return new BorrowSizingInsight(readiness, adjusted.setScale(8, RoundingMode.DOWN), null);
    }

    /**
     * Answers whether owned funds plus the maximum borrowable reach the exchange floor. A zero
     * floor, as for non-live accounts, answers false.
     */
    private boolean canDownsizeToBorrowCapacity(AIDecision aiDecision, RiskContext context, String asset, BigDecimal maxBorrowable) {
        if (context == null || context.getAccountSnapshot() == null || maxBorrowable == null) {
            return false;
        }
        // A current size of zero is passed, so the SELL borrow-minimum branch compares only the
        // base floor with the base held.
        BigDecimal minimumSize = minimumExecutableSize(aiDecision, context, BigDecimal.ZERO);
        if (minimumSize.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        if (aiDecision.getSignalType() == SignalType.BUY) {
            BigDecimal entryPrice = value(aiDecision.getEntryPrice());
            if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
                return false;
            }
            // Example: free quote 30 plus borrowable 20 at entry 100 gives 0.5 units against the
            // floor.
            BigDecimal executableQty = value(context.getAccountSnapshot().getQuoteFree())
                .add(value(maxBorrowable))
                .divide(entryPrice, 8, RoundingMode.DOWN);
            return executableQty.compareTo(minimumSize) >= 0;
        }
        if (aiDecision.getSignalType() == SignalType.SELL) {
            BigDecimal executableQty = value(context.getAccountSnapshot().getBaseFree())
                .add(value(context.getAccountSnapshot().getBaseLocked()))
                .add(value(maxBorrowable));
            return executableQty.compareTo(minimumSize) >= 0;
        }
        return false;
    }

    /**
     * The floor is the larger of the symbol's minimum quantity and the minimum notional divided by
     * entry, rounded up. For example, a 5 notional minimum at 100 gives 0.05. Non-live accounts
     * get zero, which disables the floor gates.
     */
    private BigDecimal minimumExecutableSize(AIDecision aiDecision, RiskContext context, BigDecimal currentSize) {
        if (!usesLiveAccountBudget(context)) {
            return BigDecimal.ZERO;
        }
        BigDecimal entryPrice = value(aiDecision.getEntryPrice());
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal minQty = ExchangeExecutionFloorPolicy.effectiveMinQty(agentConfig.getSymbol(), null);
        BigDecimal minNotional = ExchangeExecutionFloorPolicy.effectiveMinNotional(agentConfig.getSymbol(), null);
        BigDecimal floorFromNotional = minNotional.compareTo(BigDecimal.ZERO) <= 0
            ? BigDecimal.ZERO
            : minNotional.divide(entryPrice, 8, RoundingMode.UP);
        BigDecimal floor = minQty.max(floorFromNotional);
        // On margin, an order that must borrow also has to satisfy the minimum borrow amount for
        // the borrowed asset.
        if (context != null && context.getAccountSnapshot() != null && context.isMarginActive()) {
            if (aiDecision.getSignalType() == SignalType.BUY) {
                BigDecimal quoteFree = value(context.getAccountSnapshot().getQuoteFree());
                BigDecimal floorNotional = floor.multiply(entryPrice).setScale(8, RoundingMode.HALF_UP);
                BigDecimal minBorrowQuote = ExchangeExecutionFloorPolicy.minimumBorrowForAsset(
                    agentConfig.getSymbol(),
                    context.getAccountSnapshot().getQuoteAsset()
                );
                // A borrowing order must borrow at least the exchange's minimum borrow amount
                if (minBorrowQuote.compareTo(BigDecimal.ZERO) > 0 && floorNotional.compareTo(quoteFree) > 0) {
                    // Example: free quote 3, minimum borrow 10 and entry 100 give (3 + 10) / 100 =
                    // 0.13, rounded up.
                    BigDecimal borrowFloor = quoteFree.add(minBorrowQuote).divide(entryPrice, 8, RoundingMode.UP);
                    floor = floor.max(borrowFloor);
                }
            } else if (aiDecision.getSignalType() == SignalType.SELL) {
                BigDecimal baseAvailable = value(context.getAccountSnapshot().getBaseFree())
                    .add(value(context.getAccountSnapshot().getBaseLocked()));
                BigDecimal minBorrowBase = ExchangeExecutionFloorPolicy.minimumBorrowForAsset(
                    agentConfig.getSymbol(),
                    context.getAccountSnapshot().getBaseAsset()
                );
                BigDecimal effectiveCurrent = currentSize == null ? BigDecimal.ZERO : currentSize;
                // A SELL whose size or floor exceeds the base held will borrow, so the floor rises
                // to at least the minimum base borrow.
                if (minBorrowBase.compareTo(BigDecimal.ZERO) > 0 && effectiveCurrent.max(floor).compareTo(baseAvailable) > 0) {
                    floor = floor.max(minBorrowBase);
                }
            }
            return floor;
        }
        return floor;
    }

    // Only snapshots coming from the live exchange account are treated as a real budget
    private boolean usesLiveAccountBudget(RiskContext context) {
        if (context == null || context.getAccountSnapshot() == null || context.getAccountSnapshot().getSource() == null) {
            return false;
        }
        // Compared after uppercasing, so any case of the prefix counts as live.
        String source = context.getAccountSnapshot().getSource().toUpperCase();
        return source.startsWith("BYBIT");
    }

    /**
     * Produces the plan the executor receives. The final quantity is rounded down to 8 decimals
     * and the borrow amount is derived from the wallet; both are normalized by the precision
     * policy, and the borrow amount is clamped when borrow rules exist.
     */
    private ExecutionSizingPlan buildExecutionSizingPlan(
        AIDecision aiDecision,
        RiskContext context,
        BigDecimal rawQty,
        BigDecimal normalizedQty,
        BorrowReadinessResult readiness
    ) {
        BigDecimal finalQty = value(normalizedQty).setScale(8, RoundingMode.DOWN);
        BigDecimal entryPrice = value(aiDecision.getEntryPrice());
        BigDecimal finalNotional = finalQty.multiply(entryPrice).setScale(8, RoundingMode.HALF_UP);
        BigDecimal borrowAmount = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        if (context != null && context.getAccountSnapshot() != null) {
            if (aiDecision.getSignalType() == SignalType.BUY) {
                // A BUY borrows whatever notional free quote does not cover.
                borrowAmount = finalNotional.subtract(value(context.getAccountSnapshot().getQuoteFree())).max(BigDecimal.ZERO);
            } else if (aiDecision.getSignalType() == SignalType.SELL) {
                BigDecimal baseAvailable = value(context.getAccountSnapshot().getBaseFree()).add(value(context.getAccountSnapshot().getBaseLocked()));
                BigDecimal missingBase = finalQty.subtract(baseAvailable).max(BigDecimal.ZERO);
                // A SELL shortfall is inflated by the safety percentage and increased by a
                // non-negative reserve, rounded up. For example, 0.5 × 1.02 + 0.001 gives 0.511.
                borrowAmount = missingBase.compareTo(BigDecimal.ZERO) <= 0
                    ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                    : missingBase.multiply(BigDecimal.valueOf(agentConfig.getSpotMarginShortBaseBorrowSafetyPct()))
                        .add(BigDecimal.valueOf(agentConfig.getSpotMarginShortMinBaseReserve()).max(BigDecimal.ZERO))
                        .setScale(8, RoundingMode.UP);
            }
        }
        BorrowRules borrowRules = readiness == null ? null : readiness.getBorrowRules();
        if (borrowRules != null && borrowAmount.compareTo(BigDecimal.ZERO) > 0) {
            borrowAmount = ExchangePrecisionPolicy.clampBorrowQty(borrowAmount, borrowRules);
        }
        // Records where the borrow figures came from; without a provider result, a fixed fallback
        // label is used.
        String sourceVersion = readiness == null || readiness.getBorrowCheckSourceVersion() == null
            ? "LOCAL_RULES_FALLBACK"
            : readiness.getBorrowCheckSourceVersion();
        ExecutableOrderPlan plan;
        // A margin BUY is normalized as a quote amount. The quantity and notional fields are then
        // overwritten with the risk-sized values, so the plan keeps the size that risk approved.
        if (context != null && context.isMarginActive() && aiDecision.getSignalType() == SignalType.BUY) {
            ExecutableOrderPlan quotePreview = ExchangePrecisionPolicy.normalizeMarketBuyQuoteAmount(
                agentConfig.getSymbol(),
                rawQty,
                finalQty,
                finalNotional,
                entryPrice,
                null,
                borrowAmount,
                borrowRules
            );
            plan = quotePreview.toBuilder()
                .normalizedQty(finalQty)
                .expectedNotional(finalNotional)
                .quantity(finalQty)
                .quoteAmount(finalNotional)
                .build();
        } else {
            // All other orders are normalized as a base-coin quantity.
            plan = ExchangePrecisionPolicy.normalizeOpenQty(
                agentConfig.getSymbol(),
                rawQty,
                finalQty,
                entryPrice,
                null,
                "baseCoin",
                borrowAmount,
                borrowRules
            );
        }
        return ExecutionSizingPlan.fromExecutableOrderPlan(plan, sourceVersion);
    }

    /**
     * Returns 1 without margin. Otherwise it returns the smaller of the configured leverage and
     * the aggressive bound, never below 1. For example, configured 10 with a 2% aggressive stop
     * gives 5.
     */
    private BigDecimal marginLeverageFactor(AIDecision aiDecision, RiskContext context) {
        if (context == null || !context.isMarginActive()) {
            return BigDecimal.ONE;
        }
        BigDecimal configuredLeverage = configuredMarginLeverage(context);
        BigDecimal stopDistancePct = stopDistancePct(aiDecision);
        BigDecimal targetLeverage = aggressiveCompatibleLeverage(stopDistancePct, configuredLeverage, executionMode(context));
        return configuredLeverage.min(targetLeverage).max(BigDecimal.ONE);
    }

    /**
     * The quantity the capital allows. Example: 930 × 1 / 100 gives 9.3. On margin with a positive
     * borrow limit, owned plus borrowable funds replace the leverage ceiling: BUY (50 + 200) / 100
     * = 2.5 units, SELL 0.5 + 2 = 2.5 units.
     */
    private BigDecimal maxCapitalCap(AIDecision aiDecision, RiskContext context, BigDecimal effectiveBalance, BigDecimal leverageFactor) {
        BigDecimal entryPrice = value(aiDecision.getEntryPrice());
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal leverageCeilingQty = effectiveBalance.multiply(leverageFactor).divide(entryPrice, 8, RoundingMode.HALF_UP);
        if (context == null || !context.isMarginActive() || context.getAccountSnapshot() == null) {
            return leverageCeilingQty;
        }
        BorrowingStatus borrowing = context.getBorrowingDetails();
        if (aiDecision.getSignalType() == SignalType.BUY) {
            BigDecimal quoteOwned = value(context.getAccountSnapshot().getQuoteFree()).add(value(context.getAccountSnapshot().getQuoteLocked()));
            BigDecimal borrowableQuote = borrowing == null ? BigDecimal.ZERO : value(borrowing.getMaxBorrowableQuote());
            if (borrowableQuote.compareTo(BigDecimal.ZERO) <= 0) {
                return leverageCeilingQty;
            }
            BigDecimal borrowDrivenQty = quoteOwned.add(borrowableQuote).divide(entryPrice, 8, RoundingMode.HALF_UP);
            return borrowDrivenQty;
        }
        if (aiDecision.getSignalType() == SignalType.SELL) {
            BigDecimal baseOwned = value(context.getAccountSnapshot().getBaseFree()).add(value(context.getAccountSnapshot().getBaseLocked()));
            BigDecimal borrowableBase = borrowing == null ? BigDecimal.ZERO : value(borrowing.getMaxBorrowableBase());
            if (borrowableBase.compareTo(BigDecimal.ZERO) <= 0) {
                return leverageCeilingQty;
            }
            BigDecimal borrowDrivenQty = baseOwned.add(borrowableBase).setScale(8, RoundingMode.HALF_UP);
            return borrowDrivenQty;
        }
        return leverageCeilingQty;
    }

    /**
     * A missing context or mode defaults to NORMAL.
     */
    private ExecutionMode executionMode(RiskContext context) {
        return context == null || context.getExecutionMode() == null ? ExecutionMode.NORMAL : context.getExecutionMode();
    }

    /**
     * Only SAFE reduces risk; NORMAL and AGGRESSIVE keep the base value, and AGGRESSIVE is limited
     * through its risk cap instead.
     */
    private BigDecimal executionModeRiskMultiplier(RiskContext context) {
        return switch (executionMode(context)) {
            case SAFE -> new BigDecimal("0.70");
            case NORMAL -> BigDecimal.ONE;
            case AGGRESSIVE -> BigDecimal.ONE;
        };
    }

    /**
     * Clamps the context's margin level to between 1 and the configured maximum, which is itself
     * at least 1. For example, level 20 with a maximum of 5 gives 5; a null level gives 1.
     */
    private BigDecimal configuredMarginLeverage(RiskContext context) {
        BigDecimal configuredMargin = value(context == null ? null : context.getMarginLevel());
        if (configuredMargin.compareTo(BigDecimal.ONE) < 0) {
            configuredMargin = BigDecimal.ONE;
        }
        BigDecimal configuredCap = BigDecimal.valueOf(Math.max(1, agentConfig.getMaxConfiguredLeverage()));
        return configuredMargin.min(configuredCap).max(BigDecimal.ONE);
    }

    /**
     * Returns zero when either price is missing or non-positive, which makes the aggressive
     * leverage bound fall back to the configured leverage.
     */
    private BigDecimal stopDistancePct(AIDecision aiDecision) {
        if (aiDecision == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal entryPrice = value(aiDecision.getEntryPrice());
        BigDecimal stopLoss = value(aiDecision.getStopLoss());
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0 || stopLoss.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return entryPrice.subtract(stopLoss).abs().divide(entryPrice, 8, RoundingMode.HALF_UP);
    }

    // In aggressive mode, leverage is bounded so that a stop-out loses at most the aggressive account risk
    private BigDecimal aggressiveCompatibleLeverage(BigDecimal stopDistancePct, BigDecimal configuredLeverage, ExecutionMode executionMode) {
        if (executionMode != ExecutionMode.AGGRESSIVE || stopDistancePct == null || stopDistancePct.compareTo(BigDecimal.ZERO) <= 0) {
            return configuredLeverage.max(BigDecimal.ONE);
        }
        // Example: a stop distance of 0.04 gives 2.5x, rounded down to 8 decimals. A wide stop of
        // 0.2 gives 0.5, which is raised to 1.
        BigDecimal target = AGGRESSIVE_MAX_ACCOUNT_RISK.divide(stopDistancePct, 8, RoundingMode.DOWN);
        return target.max(BigDecimal.ONE);
    }

    /**
     * Builds a rejection with an audit that has no context and zero requested size.
     */
    private RiskDecision reject(AIDecision aiDecision, RiskDecisionCategory category, String reason) {
        return reject(aiDecision, category, reason, buildRiskAudit(aiDecision, null, BigDecimal.ZERO, "UNDETERMINED"));
    }

    /**
     * Rejections always report zero size and zero risk and keep the prices unrounded, unlike
     * approvals. They are logged at warn level with the same two events as approvals.
     */
    private RiskDecision reject(AIDecision aiDecision, RiskDecisionCategory category, String reason, RiskAudit audit) {
        RiskAudit effectiveAudit = audit == null
            ? buildRiskAudit(aiDecision, null, BigDecimal.ZERO, "UNDETERMINED")
            : audit;
        RiskDecision decision = RiskDecision.builder()
            .traceId(aiDecision.getTraceId())
            .approved(false)
            .category(category)
            .signalType(aiDecision.getSignalType())
            .positionSize(BigDecimal.ZERO)
            .riskAmount(BigDecimal.ZERO)
            .entryPrice(aiDecision.getEntryPrice())
            .adjustedStopLoss(aiDecision.getStopLoss())
            .adjustedTakeProfit(aiDecision.getTakeProfit())
            .confidence(aiDecision.getConfidence())
            .reason(reason)
            .aiDecision(aiDecision)
            .riskAudit(effectiveAudit.asMap())
            .build();
        logger.warnEvent("risk", "risk_decision_audit", aiDecision.getTraceId(), decisionAuditPayload(decision, effectiveAudit));
        logger.warnEvent("risk", "decision_rejected", aiDecision.getTraceId(), decision);
        return decision;
    }

    /**
     * Aggregate exposure takes precedence; the persisted position is consulted only when the
     * aggregate is absent, out of market, dust or directionless. Dust is judged at the mark price,
     * falling back to the entry price.
     */
    private boolean isOppositeSideToRealExposure(AIDecision aiDecision, RiskContext context) {
        if (aiDecision == null || aiDecision.getSignalType() == null || aiDecision.getSignalType() == SignalType.NONE) {
            return false;
        }
        AggregateExposure aggregate = context == null ? null : context.getAggregateExposure();
        Position persisted = context == null ? null : context.getPersistedPosition();
        BigDecimal referencePrice = value(context == null ? null : context.getMarkPrice());
        if (referencePrice.compareTo(BigDecimal.ZERO) <= 0) {
            referencePrice = value(aiDecision.getEntryPrice());
        }
        if (aggregate != null
                && aggregate.isInMarket()
                && !isDustExposure(aggregate.getSymbol(), aggregate.getTotalSize(), referencePrice)
                && aggregate.getDirection() != null
                && aggregate.getDirection() != SignalType.NONE) {
            return aggregate.getDirection() != aiDecision.getSignalType();
        }
        return persisted != null
            && persisted.getStatus() == PositionStatus.OPEN
            && value(persisted.getSize()).compareTo(BigDecimal.ZERO) > 0
            && !isDustExposure(persisted.getSymbol(), persisted.getSize(), referencePrice)
            && persisted.getSide() != null
            && persisted.getSide() != SignalType.NONE
            && persisted.getSide() != aiDecision.getSignalType();
    }

    /**
     * Picks the effective exposure, aggregate first then the persisted position, ignoring dust. It
     * compares side and size with the order. Example, against a 1.0 long: a SELL of 0.4 is REDUCE,
     * 1.0 is CLOSE, 1.5 is REVERSE, and a BUY is SCALE.
     */
    private ExposureAssessment assessExposure(AIDecision aiDecision, RiskContext context, BigDecimal plannedPositionSize) {
        AggregateExposure aggregate = context == null ? null : context.getAggregateExposure();
        Position persisted = context == null ? null : context.getPersistedPosition();
        BigDecimal referencePrice = value(context == null ? null : context.getMarkPrice());
        if (referencePrice.compareTo(BigDecimal.ZERO) <= 0) {
            referencePrice = value(aiDecision.getEntryPrice());
        }
        boolean aggregateRawInMarket = aggregate != null && aggregate.isInMarket();
        boolean aggregateDust = aggregateRawInMarket
            && isDustExposure(aggregate.getSymbol(), aggregate.getTotalSize(), referencePrice);
        boolean aggregateEffective = aggregateRawInMarket && !aggregateDust;
        boolean persistedRawOpen = persisted != null
            && persisted.getStatus() == PositionStatus.OPEN
            && value(persisted.getSize()).compareTo(BigDecimal.ZERO) > 0;
        boolean persistedDust = persistedRawOpen
            && isDustExposure(persisted.getSymbol(), persisted.getSize(), referencePrice);
        boolean persistedEffective = persistedRawOpen && !persistedDust;
        boolean hasExposure = aggregateEffective || persistedEffective;
        SignalType exposureSide = aggregateEffective
            ? aggregate.getDirection()
            : persistedEffective ? persisted.getSide() : SignalType.NONE;
        BigDecimal exposureSize = aggregateEffective
            ? value(aggregate.getTotalSize())
            : persistedEffective ? value(persisted.getSize()) : BigDecimal.ZERO;
        // ZERO means neither source is raw-open, and REAL means neither source is dust. Any dust
        // source yields DUST, even when the other source is real.
        String dustClassification = !aggregateRawInMarket && !persistedRawOpen
            ? "ZERO"
            : (!aggregateDust && !persistedDust ? "REAL" : "DUST");
        // No effective exposure, or one without a usable side, counts as a fresh OPEN.
        if (!hasExposure || exposureSide == null || exposureSide == SignalType.NONE) {
            return new ExposureAssessment(
                RiskAction.OPEN,
                dustClassification,
                "persisted/aggregate exposure is zero or dust; clean entry allowed",
                exposureSize
            );
        }
        if (exposureSide == aiDecision.getSignalType()) {
            return new ExposureAssessment(
                RiskAction.SCALE,
                dustClassification,
                "same-side real exposure detected; allowStackingEntries=" + agentConfig.isAllowStackingEntries()
                    + "; exposureSide=" + exposureSide
                    + "; exposureSize=" + exposureSize.setScale(8, RoundingMode.HALF_UP)
                    + "; requestedSize=" + value(plannedPositionSize).setScale(8, RoundingMode.HALF_UP),
                exposureSize
            );
        }
        // Sizes are compared with compareTo, so 1.0 and 1.00000000 count as equal and classify as
        // CLOSE.
        int sizeComparison = value(plannedPositionSize).compareTo(exposureSize);
        if (sizeComparison < 0) {
            return new ExposureAssessment(
                RiskAction.REDUCE,
                dustClassification,
                "opposite-side order partially reduces existing exposure; exposureSide=" + exposureSide
                    + "; exposureSize=" + exposureSize.setScale(8, RoundingMode.HALF_UP)
                    + "; requestedSize=" + value(plannedPositionSize).setScale(8, RoundingMode.HALF_UP),
                exposureSize
            );
        }
        if (sizeComparison == 0) {
            return new ExposureAssessment(
                RiskAction.CLOSE,
                dustClassification,
                "opposite-side order fully closes existing exposure; exposureSide=" + exposureSide
                    + "; exposureSize=" + exposureSize.setScale(8, RoundingMode.HALF_UP)
                    + "; requestedSize=" + value(plannedPositionSize).setScale(8, RoundingMode.HALF_UP),
                exposureSize
            );
        }
        return new ExposureAssessment(
            RiskAction.REVERSE,
            dustClassification,
            "opposite-side order exceeds existing exposure and would invert side without close/reopen flow; exposureSide="
                + exposureSide
                + "; exposureSize=" + exposureSize.setScale(8, RoundingMode.HALF_UP)
                + "; requestedSize=" + value(plannedPositionSize).setScale(8, RoundingMode.HALF_UP),
            exposureSize
        );
    }

    /**
     * Captures the context state for logging. Wallet fields take precedence over spot-exposure
     * fields, and the source falls back to SPOT_EXPOSURE or UNKNOWN. The notional is size × price,
     * using the mark price or else the entry price.
     */
    private RiskAudit buildRiskAudit(AIDecision aiDecision, RiskContext context, BigDecimal requestedSize, String action) {
        AggregateExposure aggregate = context == null ? null : context.getAggregateExposure();
        Position persisted = context == null ? null : context.getPersistedPosition();
        AccountSnapshot wallet = context == null ? null : context.getAccountSnapshot();
        SpotExposure spotExposure = context == null ? null : context.getSpotExposure();
        BigDecimal price = value(context == null ? null : context.getMarkPrice());
        if (price.compareTo(BigDecimal.ZERO) <= 0 && aiDecision != null) {
            price = value(aiDecision.getEntryPrice());
        }
        // This first dust label looks only at the aggregate; assess later replaces it with the
        // combined label from assessExposure.
        String dust = aggregate == null || !aggregate.isInMarket()
            ? "ZERO"
            : (isDustExposure(aggregate.getSymbol(), aggregate.getTotalSize(), price) ? "DUST" : "REAL");
        return new RiskAudit(
            context == null ? null : context.getTradingMode(),
            context == null ? null : context.getExecutionMode(),
            context != null && Boolean.TRUE.equals(context.getMarginEnabled()),
            context == null ? BigDecimal.ZERO : value(context.getMarginLevel()),
            price,
            persisted == null ? null : persisted.getSide(),
            persisted == null ? BigDecimal.ZERO : value(persisted.getSize()),
            persisted == null || persisted.getStatus() == null ? null : persisted.getStatus().name(),
            persisted == null || persisted.getOrigin() == null ? null : persisted.getOrigin().name(),
            aggregate == null ? null : aggregate.getDirection(),
            aggregate == null ? BigDecimal.ZERO : value(aggregate.getTotalSize()),
            aggregate == null ? BigDecimal.ZERO : value(aggregate.getTotalNotional()),
            aggregate == null ? BigDecimal.ZERO : value(aggregate.getCurrentPrice()),
            aggregate == null ? BigDecimal.ZERO : value(aggregate.getUnrealizedPnl()),
            aggregate == null ? BigDecimal.ZERO : value(aggregate.getRealizedPnl()),
            aggregate == null ? null : aggregate.getTradingMode(),
            aggregate != null && aggregate.isInMarket(),
            wallet == null ? (spotExposure == null ? null : spotExposure.getBaseAsset()) : wallet.getBaseAsset(),
            wallet == null ? (spotExposure == null ? null : spotExposure.getQuoteAsset()) : wallet.getQuoteAsset(),
            wallet == null ? (spotExposure == null ? "UNKNOWN" : "SPOT_EXPOSURE") : wallet.getSource(),
            wallet == null ? BigDecimal.ZERO : value(wallet.getBaseFree()),
            wallet == null ? BigDecimal.ZERO : value(wallet.getBaseLocked()),
            wallet == null
                ? (spotExposure == null ? BigDecimal.ZERO : value(spotExposure.getBaseBorrowed()).add(value(spotExposure.getBaseInterest())))
                : value(wallet.getBaseBorrowed()).add(value(wallet.getBaseInterest())),
            wallet == null ? BigDecimal.ZERO : value(wallet.getQuoteFree()),
            wallet == null ? BigDecimal.ZERO : value(wallet.getQuoteLocked()),
            wallet == null
                ? (spotExposure == null ? BigDecimal.ZERO : value(spotExposure.getQuoteBorrowed()).add(value(spotExposure.getQuoteInterest())))
                : value(wallet.getQuoteBorrowed()).add(value(wallet.getQuoteInterest())),
            context == null ? null : context.getBorrowingStatus(),
            context == null ? null : context.getBorrowingDetails(),
            agentConfig.isAllowStackingEntries(),
            requestedSize == null ? BigDecimal.ZERO : requestedSize,
            requestedSize == null ? BigDecimal.ZERO : value(requestedSize).multiply(price).setScale(8, RoundingMode.HALF_UP),
            dust,
            action == null ? "UNDETERMINED" : action,
            null
        );
    }

    /**
     * Reduces a decision to the fields shared by approval and rejection logs; the audit is
     * embedded as a nested map.
     */
    private Map<String, Object> decisionAuditPayload(RiskDecision decision, RiskAudit audit) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("approved", decision != null && decision.isApproved());
        payload.put("category", decision == null ? null : decision.getCategory());
        payload.put("signalType", decision == null ? null : decision.getSignalType());
        payload.put("positionSize", decision == null ? BigDecimal.ZERO : value(decision.getPositionSize()));
        payload.put("riskAmount", decision == null ? BigDecimal.ZERO : value(decision.getRiskAmount()));
        payload.put("reason", decision == null ? null : decision.getReason());
        payload.put("audit", audit == null ? Map.of() : audit.asMap());
        return payload;
    }

    /**
     * A zero or missing quantity is always dust. Otherwise any one test marks it dust: untradable
     * base precision, economic dust, below the minimum quantity, or below the minimum notional. A
     * zero reference price makes the notional zero.
     */
    private boolean isDustExposure(String symbol, BigDecimal quantity, BigDecimal referencePrice) {
        BigDecimal qty = value(quantity).abs();
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        BigDecimal notional = qty.multiply(value(referencePrice));
        return ExchangePrecisionPolicy.isUntradableBaseDust(symbol, qty)
            || ExchangePrecisionPolicy.isEconomicDust(notional)
            || qty.compareTo(ExchangeExecutionFloorPolicy.effectiveMinQty(symbol, null)) < 0
            || notional.compareTo(ExchangeExecutionFloorPolicy.effectiveMinNotional(symbol, null)) < 0;
    }

    /**
     * How an order relates to existing exposure; assess rejects REVERSE and skips the borrow
     * checks for REDUCE and CLOSE.
     */
    private enum RiskAction {
        OPEN,
        SCALE,
        REDUCE,
        CLOSE,
        REVERSE
    }

    /**
     * An immutable audit snapshot. The with-methods return copies that differ in one field, so
     * each audit passed to reject reflects the state at that step.
     */
    private record RiskAudit(
        TradingMode tradingMode,
        ExecutionMode executionMode,
        boolean marginEnabled,
        BigDecimal marginLevel,
        BigDecimal markPrice,
        SignalType persistedPositionSide,
        BigDecimal persistedPositionSize,
        String persistedPositionStatus,
        String persistedPositionOrigin,
        SignalType aggregateExposureSide,
        BigDecimal aggregateExposureBaseQty,
        BigDecimal aggregateExposureNotional,
        BigDecimal aggregateExposureCurrentPrice,
        BigDecimal aggregateExposureUnrealizedPnl,
        BigDecimal aggregateExposureRealizedPnl,
        TradingMode aggregateExposureTradingMode,
        boolean aggregateExposureInMarket,
        String walletBaseAsset,
        String walletQuoteAsset,
        String walletSource,
        BigDecimal walletBaseFree,
        BigDecimal walletBaseLocked,
        BigDecimal walletBaseLiability,
        BigDecimal walletQuoteFree,
        BigDecimal walletQuoteLocked,
        BigDecimal walletQuoteLiability,
        String borrowingStatus,
        BorrowingStatus borrowingDetails,
        boolean allowStackingEntries,
        BigDecimal requestedSize,
        BigDecimal requestedNotional,
        String dustClassification,
        String detectedAction,
        String reasonDetail
    ) {
        /**
         * Copies every field and replaces only the dust classification.
         */
        RiskAudit withDust(String dust) {
            return new RiskAudit(
                tradingMode,
                executionMode,
                marginEnabled,
                marginLevel,
                markPrice,
                persistedPositionSide,
                persistedPositionSize,
                persistedPositionStatus,
                persistedPositionOrigin,
                aggregateExposureSide,
                aggregateExposureBaseQty,
                aggregateExposureNotional,
                aggregateExposureCurrentPrice,
                aggregateExposureUnrealizedPnl,
                aggregateExposureRealizedPnl,
                aggregateExposureTradingMode,
                aggregateExposureInMarket,
                walletBaseAsset,
                walletQuoteAsset,
                walletSource,
                walletBaseFree,
                walletBaseLocked,
                walletBaseLiability,
                walletQuoteFree,
                walletQuoteLocked,
                walletQuoteLiability,
                borrowingStatus,
                borrowingDetails,
                allowStackingEntries,
                requestedSize,
                requestedNotional,
                dust,
                detectedAction,
                reasonDetail
            );
        }

        /**
         * Copies every field and replaces only the reason detail.
         */
        RiskAudit withReasonDetail(String detail) {
            return new RiskAudit(
                tradingMode,
                executionMode,
                marginEnabled,
                marginLevel,
                markPrice,
                persistedPositionSide,
                persistedPositionSize,
                persistedPositionStatus,
                persistedPositionOrigin,
                aggregateExposureSide,
                aggregateExposureBaseQty,
                aggregateExposureNotional,
                aggregateExposureCurrentPrice,
                aggregateExposureUnrealizedPnl,
                aggregateExposureRealizedPnl,
                aggregateExposureTradingMode,
                aggregateExposureInMarket,
                walletBaseAsset,
                walletQuoteAsset,
                walletSource,
                walletBaseFree,
                walletBaseLocked,
                walletBaseLiability,
                walletQuoteFree,
                walletQuoteLocked,
                walletQuoteLiability,
                borrowingStatus,
                borrowingDetails,
                allowStackingEntries,
                requestedSize,
                requestedNotional,
                dustClassification,
                detectedAction,
                detail
            );
        }

        /**
         * Builds a new LinkedHashMap on each call, in field order. Callers can therefore add keys,
         * as the approval path does, without affecting the record.
         */
        Map<String, Object> asMap() {
            Map<String, Object> audit = new LinkedHashMap<>();
            audit.put("tradingMode", tradingMode);
            audit.put("executionMode", executionMode);
            audit.put("marginEnabled", marginEnabled);
            audit.put("marginLevel", marginLevel);
            audit.put("markPrice", markPrice);
            audit.put("persistedPositionSide", persistedPositionSide);
            audit.put("persistedPositionSize", persistedPositionSize);
            audit.put("persistedPositionStatus", persistedPositionStatus);
            audit.put("persistedPositionOrigin", persistedPositionOrigin);
            audit.put("aggregateExposureSide", aggregateExposureSide);
            audit.put("aggregateExposureBaseQty", aggregateExposureBaseQty);
            audit.put("aggregateExposureNotional", aggregateExposureNotional);
            audit.put("aggregateExposureCurrentPrice", aggregateExposureCurrentPrice);
            audit.put("aggregateExposureUnrealizedPnl", aggregateExposureUnrealizedPnl);
            audit.put("aggregateExposureRealizedPnl", aggregateExposureRealizedPnl);
            audit.put("aggregateExposureTradingMode", aggregateExposureTradingMode);
            audit.put("aggregateExposureInMarket", aggregateExposureInMarket);
            audit.put("walletBaseAsset", walletBaseAsset);
            audit.put("walletQuoteAsset", walletQuoteAsset);
            audit.put("walletSource", walletSource);
            audit.put("walletBaseFree", walletBaseFree);
            audit.put("walletBaseLocked", walletBaseLocked);
            audit.put("walletBaseLiability", walletBaseLiability);
            audit.put("walletQuoteFree", walletQuoteFree);
            audit.put("walletQuoteLocked", walletQuoteLocked);
            audit.put("walletQuoteLiability", walletQuoteLiability);
            audit.put("borrowingStatus", borrowingStatus);
            audit.put("borrowingDetails", borrowingDetails);
            audit.put("allowStackingEntries", allowStackingEntries);
            audit.put("requestedSize", requestedSize);
            audit.put("requestedNotional", requestedNotional);
            audit.put("dustClassification", dustClassification);
            audit.put("detectedAction", detectedAction);
            audit.put("reasonDetail", reasonDetail);
            return audit;
        }
    }

    /**
     * exposureSize is the effective (non-dust) exposure; for reductions and closes, the order size
     * is capped at it.
     */
    private record ExposureAssessment(
        RiskAction action,
        String dustClassification,
        String reasonDetail,
        BigDecimal exposureSize
    ) {
        /**
         * Label used in audits and reason text; a null action reads UNDETERMINED.
         */
        String actionName() {
            return action == null ? "UNDETERMINED" : action.name();
        }

        /**
         * True only for same-side exposure, which triggers the stacking and aggregate-risk checks.
         */
        boolean isScale() {
            return action == RiskAction.SCALE;
        }

        /**
         * True when an opposite-side order is larger than the existing exposure.
         */
        boolean isReverse() {
            return action == RiskAction.REVERSE;
        }

        // Both partial reductions and full closes shrink existing exposure
        boolean isClose() {
            return action == RiskAction.CLOSE || action == RiskAction.REDUCE;
        }
    }

    /**
     * A non-null rejection ends the assessment. Otherwise adjustedPositionSize is the capped size
     * and readiness feeds the borrow rules into the execution plan.
     */
    private record BorrowSizingInsight(
        BorrowReadinessResult readiness,
        BigDecimal adjustedPositionSize,
        BorrowRejection rejection
    ) {}

    /**
     * Category and reason handed straight to reject.
     */
    private record BorrowRejection(RiskDecisionCategory category, String reason) {}
}
