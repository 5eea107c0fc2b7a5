/*
 * Turns risk decisions and position actions into spot or margin orders that are sized to the
 * exchange's limits, and treats positions too small to trade as dust that needs manual handling.
 * Order sizing starts in activeSizingPlan and is then checked by precheckOrder, which clamps the
 * quantity to the quantity step, the minimum quantity and the minimum notional. Dust detection
 * runs every close quantity through ExchangePrecisionPolicy.normalizeCloseQty and reads the result
 * as a DustAssessment. Rejections and dust cases are logged through AgentLogger and appended to
 * ExecutionHistoryStore, and dust is also flagged in PositionManager.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exchange.PositionSizingResult;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionPlan;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public class SpotExecutionEngine implements ExecutionEngine {

  /**
   * Base-quantity threshold for a non-dust margin position: a net base inside ±0.000001 never
   * counts as directional exposure.
   */
  private static final BigDecimal BTC_DUST_QTY = new BigDecimal("0.000001");

  /**
   * Smallest quote liability that marks a long as borrowed; a long needs at least 0.01 of quote
   * debt to count as margin exposure.
   */
  private static final BigDecimal MIN_ECONOMIC_NOTIONAL = new BigDecimal("0.01");

  private final AgentConfig config;

  private final PositionManager positionManager;

  private final ExecutionHistoryStore executionHistoryStore;

  private final AgentLogger logger;

  /**
   * Buying power is owned quote (free plus locked) plus borrowing. Borrowing is capped by
   * leverage, and also by the exchange's borrowable amount when that amount is positive. For
   * example, 100 owned with leverageCap 3 gives a leverage capacity of 200; a borrowable of 150
   * gives 250.00000000, and a borrowable of 0 gives 300.00000000.
   */
  private BigDecimal marginBuyingPower(AccountSnapshot accountSnapshot, BorrowingStatus borrowStatus, BigDecimal leverageCap) {
    BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
    BigDecimal quoteLocked = value(accountSnapshot == null ? null : accountSnapshot.getQuoteLocked());
    BigDecimal ownedQuote = quoteFree.add(quoteLocked);
    // A leverageCap below 1 would make this negative, so it is floored at zero.
    BigDecimal leverageBorrowCapacity = ownedQuote.multiply(leverageCap.subtract(BigDecimal.ONE)).max(BigDecimal.ZERO);
    BigDecimal borrowableQuote = effectiveBorrowCapacityForAsset(
        accountSnapshot == null ? null : accountSnapshot.getQuoteAsset(),
        "none",
        borrowStatus
    );
    // A zero or missing borrowable amount is read as no exchange limit, so only the leverage cap
    // applies.
    BigDecimal effectiveBorrow = borrowableQuote.compareTo(BigDecimal.ZERO) > 0
        ? borrowableQuote.min(leverageBorrowCapacity)
        : leverageBorrowCapacity;
    return ownedQuote.add(effectiveBorrow).setScale(8, RoundingMode.HALF_UP);
  }

  /**
   * Builds a failed result, logs a warning and records it as a terminal execution, so every
   * rejection leaves a history entry. The reason and detail must be non-null because Map.of
   * rejects null values; a null quantity is logged as zero.
   */
  private ExecutionResult reject(RiskDecision riskDecision, String reason, OrderResponse response, BigDecimal quantity, String detail) {
    ExecutionResult rejected = ExecutionResult.failure(riskDecision.getTraceId(), reason);
    logger.warnEvent(
        "spot_executor",
        "execution_rejected",
        riskDecision.getTraceId(),
        Map.of("reason", reason, "detail", detail, "side", riskDecision.getSignalType(), "qty", quantity == null ? BigDecimal.ZERO : quantity)
    );
    recordTerminalExecution(riskDecision, rejected, response, quantity, detail);
    return rejected;
  }

  /**
   * Runs in simulation when the config asks for it or when either API credential is blank, so a
   * missing key never leads to live orders.
   */
  private boolean isSimulation() {
    return config.isExecutionSimulationMode()
        || config.getBybitApiKey().isBlank()
        || config.getBybitApiSecret().isBlank();
  }

  /**
   * Places no order. It records a synthetic CLOSE_FULL action for the whole unit count and returns
   * a non-executed REJECTED result marked for manual work.
   */
  private ExecutionResult executeDustCleanup(PositionAction originalAction, Position currentPosition, DustAssessment dust) {
    PositionAction cleanupAction = PositionAction.builder()
        .traceId(originalAction.getTraceId())
        .action(PositionActionType.CLOSE_FULL)
        .unitsToClose(currentPosition.getUnitCount())
        .unitsToOpen(0)
        .updatedStopLoss(originalAction.getUpdatedStopLoss())
        .updatedTakeProfit(originalAction.getUpdatedTakeProfit())
        .confidence(originalAction.getConfidence())
        .reason("Dust cleanup: " + dust.reason())
        .build();
    String message = "DUST_UNEXECUTABLE: " + dust.reason() + " | MANUAL_REQUIRED";
    ExecutionResult cleaned = ExecutionResult.builder()
        .traceId(cleanupAction.getTraceId())
        .executed(false)
        .status(OrderStatus.REJECTED)
        .message(message)
        .timestamp(Instant.now())
        .build();
    // The dust is marked in the position manager before the records are written, so the position
    // stored in the history entry reflects that mark.
    positionManager.markDustUnexecutable(cleanupAction.getTraceId(), dust.reason());
    executionHistoryStore.append(ExecutionRecord.builder()
        .traceId(cleaned.getTraceId())
        .timestamp(cleaned.getTimestamp().toEpochMilli())
        .event("DUST_UNEXECUTABLE")
        .source("EXECUTOR")
        .symbol(config.getSymbol())
        .side(currentPosition.getSide().name())
        .price(currentPosition.getCurrentPrice())
        .qty(currentPosition.getSize())
        .status("MANUAL_REQUIRED")
        .note(message)
        .positionAction(cleanupAction)
        .position(positionManager.getCurrentPosition())
        .build());
    // A short dust remainder is still borrowed base, so a second record flags the open debt for
    // manual repayment.
    if (currentPosition.getSide() == SignalType.SELL) {
      executionHistoryStore.append(ExecutionRecord.builder()
          .traceId(cleaned.getTraceId())
          .timestamp(cleaned.getTimestamp().toEpochMilli())
          .event("DUST_DEBT_OPEN")
          .source("EXECUTOR")
          .symbol(config.getSymbol())
          .side(currentPosition.getSide().name())
          .price(currentPosition.getCurrentPrice())
          .qty(currentPosition.getSize())
          .status("MANUAL_REPAY_REQUIRED")
          .note("Residual short debt is dust; only sync/repay/manual intervention is allowed")
          .positionAction(cleanupAction)
          .position(positionManager.getCurrentPosition())
          .build());
    }
    logger.warnEvent(
        "spot_executor",
        "dust_unexecutable",
        cleanupAction.getTraceId(),
        Map.of(
            "symbol", config.getSymbol(),
            "requestedQty", dust.requestedQty(),
            "normalizedQty", dust.normalizedQty(),
            "effectiveMinQty", dust.effectiveMinQty(),
            "expectedNotional", dust.expectedNotional(),
            "effectiveMinNotional", dust.effectiveMinNotional(),
            "reason", dust.reason()
        )
    );
    return cleaned;
  }

  /**
   * Removes untradeable leftovers from a portfolio snapshot, so later logic sees no position in
   * the market. Borrowed positions are left as they are, even when small.
   */
  private SpotPortfolioSnapshot normalizeDustSnapshot(SpotPortfolioSnapshot snapshot, ExchangeInstrumentRules rules) {
    if (snapshot == null || snapshot.getExposure() == null) {
      return snapshot;
    }
    if (hasDirectionalMarginExposure(snapshot.getExposure())) {
      return snapshot;
    }
    // Uses the absolute net base, so short and long remainders are measured the same way at the
    // current price.
    DustAssessment dust = assessDust(snapshot.getExposure().netBase().abs(), value(snapshot.getExposure().getCurrentPrice()), rules);
    if (!dust.cleanupRequired()) {
      return snapshot;
    }
    // Zeros all exposure, entry prices, stops and order ids, and adds a note explaining the
    // change. Other snapshot fields are carried over by toBuilder.
    return snapshot.toBuilder()
        .exposure(snapshot.getExposure().toBuilder()
            .grossLongBase(BigDecimal.ZERO)
            .grossShortBase(BigDecimal.ZERO)
            .avgEntryPrice(BigDecimal.ZERO)
            .avgShortEntryPrice(BigDecimal.ZERO)
            .unrealizedPnl(BigDecimal.ZERO)
            .positionType("DUST_CLEANED")
            .inMarket(false)
            .build())
        .stopLoss(BigDecimal.ZERO)
        .takeProfit(BigDecimal.ZERO)
        .stopOrderId(null)
        .takeProfitOrderId(null)
        .notes(List.of("spot dust normalized out of tradable exposure"))
        .build();
  }

  /**
   * Exposure counts as directional margin when the net base is beyond the dust threshold and
   * matching debt exists: a long needs quote liabilities of at least 0.01, and a short needs base
   * liabilities above 0.000001.
   */
  private boolean hasDirectionalMarginExposure(SpotExposure exposure) {
    if (exposure == null) {
      return false;
    }
    boolean marginLong = value(exposure.netBase()).compareTo(BTC_DUST_QTY) > 0
        && value(exposure.totalQuoteLiabilities()).compareTo(MIN_ECONOMIC_NOTIONAL) >= 0;
    boolean marginShort = value(exposure.netBase()).compareTo(BTC_DUST_QTY.negate()) < 0
        && value(exposure.totalBaseLiabilities()).compareTo(BTC_DUST_QTY) > 0;
    return marginLong || marginShort;
  }

  /**
   * A CLOSE_FULL request checks the whole position size. A partial close checks the plan quantity
   * rounded to 8 places. If the requested slice is dust, the full position is also checked: a
   * partial close on a tradeable position returns the slice's dust verdict, and otherwise the
   * full-position verdict is returned, so the cleanup covers everything.
   */
  private DustAssessment assessDustAction(
      PositionAction action,
      Position currentPosition,
      ExchangeInstrumentRules rules,
      PositionActionPlan plan
  ) {
    BigDecimal currentQty = value(currentPosition.getSize());
    BigDecimal requestedQty = action.getAction() == PositionActionType.CLOSE_FULL
        ? currentQty
        : value(plan == null ? null : plan.getQuantity()).setScale(8, RoundingMode.HALF_UP);
    ExecutableOrderPlan closePlan = ExchangePrecisionPolicy.normalizeCloseQty(
        config.getSymbol(),
        requestedQty,
        currentQty,
        currentPosition.getCurrentPrice(),
        rules,
        action.getAction() == PositionActionType.CLOSE_FULL
    );
    DustAssessment requested = dustAssessment(closePlan);
    if (!requested.cleanupRequired()) {
      return requested;
    }
    DustAssessment fullPosition = assessDust(currentQty, value(currentPosition.getCurrentPrice()), rules);
    if (action.getAction() != PositionActionType.CLOSE_FULL && !fullPosition.cleanupRequired()) {
      return requested;
    }
    return fullPosition;
  }

  /**
   * Reads a normalized close plan as a dust verdict: a missing or non-executable plan means
   * cleanup is required. A null plan gives zero for every figure and a fixed reason.
   */
  private DustAssessment dustAssessment(ExecutableOrderPlan plan) {
    boolean cleanupRequired = plan == null || !plan.isExecutable();
    String reason = plan == null
        ? "dust cleanup applied because executable order plan is unavailable"
        : plan.getRejectionReason() == null ? "" : plan.getRejectionReason();
    return new DustAssessment(
        cleanupRequired,
        plan == null ? BigDecimal.ZERO : plan.getRawQty(),
        plan == null ? BigDecimal.ZERO : plan.getNormalizedQty(),
        plan == null ? BigDecimal.ZERO : plan.getEffectiveMinQty(),
        plan == null ? BigDecimal.ZERO : plan.getExpectedNotional(),
        plan == null ? BigDecimal.ZERO : plan.getEffectiveMinNotional(),
        reason,
        plan
    );
  }

  /**
   * Checks the quantity as a full close of itself at the reference price.
   */
  private DustAssessment assessDust(BigDecimal quantity, BigDecimal referencePrice, ExchangeInstrumentRules rules) {
    ExecutableOrderPlan plan = ExchangePrecisionPolicy.normalizeCloseQty(
        config.getSymbol(),
        quantity,
        quantity,
        referencePrice,
        rules,
        true
    );
    return dustAssessment(plan);
  }

  /**
   * Wraps the step in a rules object that holds only qtyStep, so only the step applies here.
   */
  private BigDecimal normalizeToStep(BigDecimal quantity, BigDecimal step) {
    return ExchangePrecisionPolicy.roundOrderQty(quantity, ExchangeInstrumentRules.builder().qtyStep(step).build());
  }

  private BigDecimal effectiveMinQty(ExchangeInstrumentRules rules) {
    return ExchangePrecisionPolicy.effectiveMinQty(config.getSymbol(), rules);
  }

  private BigDecimal effectiveMinNotional(ExchangeInstrumentRules rules) {
    return ExchangePrecisionPolicy.effectiveMinNotional(config.getSymbol(), rules);
  }

  /**
   * Plans are taken first from the sizing plan and then from the request. A plan that is present
   * decides everything, and its figures are copied into the request. The manual path below runs
   * only when no plan exists.
   */
  private OrderPrecheckResult precheckOrder(
      OrderRequest request,
      ExchangeInstrumentRules rules,
      BigDecimal referencePrice,
      String traceId,
      String context,
      ExecutionSizingPlan executionSizingPlan
  ) {
    ExecutableOrderPlan plan = executionSizingPlan == null ? null : executionSizingPlan.getExecutableOrderPlan();
    if (plan == null && request != null) {
      plan = request.getExecutableOrderPlan();
    }
    if (plan != null) {
      if (!plan.isExecutable()) {
        return rejectPrecheck(
            traceId,
            context,
            request,
            plan.getNormalizedQty(),
            plan.getExpectedNotional(),
            plan.getQtyStep(),
            plan.getEffectiveMinQty(),
            plan.getEffectiveMinNotional(),
            plan.getRejectionReason()
        );
      }
      // For quote-denominated market orders, the quantity sent is a quote amount. It takes the
      // first positive value among quoteAmount, quantity and normalizedQty, and that value is also
      // reported as the notional.
      if ("quoteCoin".equalsIgnoreCase(plan.getMarketUnit())) {
        BigDecimal quoteAmount = value(plan.getQuoteAmount()).compareTo(BigDecimal.ZERO) > 0
            ? value(plan.getQuoteAmount())
            : value(plan.getQuantity()).compareTo(BigDecimal.ZERO) > 0
                ? value(plan.getQuantity())
                : value(plan.getNormalizedQty());
        OrderRequest plannedRequest = request.toBuilder()
            .quantity(quoteAmount)
            .marketUnit("quoteCoin")
            .executableOrderPlan(plan)
            .build();
        return new OrderPrecheckResult(true, plannedRequest, quoteAmount, quoteAmount, null);
      }
      OrderRequest plannedRequest = request.toBuilder()
          .quantity(plan.getNormalizedQty())
          .marketUnit(plan.getMarketUnit())
          .executableOrderPlan(plan)
          .build();
      return new OrderPrecheckResult(true, plannedRequest, plan.getNormalizedQty(), plan.getExpectedNotional(), null);
    }
    BigDecimal qtyStep = rules == null ? null : rules.getQtyStep();
    // Truncates down to 8 decimals before step rounding, so the quantity is never rounded up past
    // what was requested. For example, 0.123456789 becomes 0.12345678.
    BigDecimal requestedQty = value(request == null ? null : request.getQuantity()).setScale(8, RoundingMode.DOWN);
    BigDecimal truncatedQty = normalizeToStep(requestedQty, qtyStep).setScale(8, RoundingMode.DOWN);
    BigDecimal minQty = effectiveMinQty(rules);
    // A positive limit price is preferred for the notional, and the reference price is used
    // otherwise.
    BigDecimal priceForNotional = value(request == null ? null : request.getPrice()).compareTo(BigDecimal.ZERO) > 0
        ? value(request.getPrice())
        : value(referencePrice);
    // A positive final notional from the sizing plan overrides the computed one. Otherwise the
    // notional is quantity times price, for example 0.001 × 30000 = 30.00000000.
    BigDecimal expectedNotional = value(executionSizingPlan == null ? null : executionSizingPlan.getFinalNotional()).compareTo(BigDecimal.ZERO) > 0
        ? value(executionSizingPlan.getFinalNotional()).setScale(8, RoundingMode.HALF_UP)
        : truncatedQty.multiply(priceForNotional).setScale(8, RoundingMode.HALF_UP);
    BigDecimal minNotional = effectiveMinNotional(rules);
    // The checks run in order: zero quantity, then minQty, then minNotional. The first one that
    // fails gives the rejection reason. A null minimum skips its check.
    if (truncatedQty.compareTo(BigDecimal.ZERO) <= 0) {
      return rejectPrecheck(traceId, context, request, truncatedQty, expectedNotional, qtyStep, minQty, minNotional,
          "order quantity is zero after qtyStep truncation");
    }
    if (minQty != null && truncatedQty.compareTo(minQty) < 0) {
      return rejectPrecheck(traceId, context, request, truncatedQty, expectedNotional, qtyStep, minQty, minNotional,
          "order quantity " + truncatedQty + " is below minQty " + minQty);
    }
    if (minNotional != null && expectedNotional.compareTo(minNotional) < 0) {
      return rejectPrecheck(traceId, context, request, truncatedQty, expectedNotional, qtyStep, minQty, minNotional,
          "BELOW_EXCHANGE_MIN_NOTIONAL: order notional " + expectedNotional + " is below minNotional/minOrderValue " + minNotional);
    }
    return new OrderPrecheckResult(true, request.toBuilder().quantity(truncatedQty).build(), truncatedQty, expectedNotional, null);
  }

  /**
   * The sizing plan is chosen in order: an explicit sizing plan on the decision, then one built
   * from the decision's executable plan, then a new plan from the sizing result at the entry
   * price.
   */
  private ExecutionSizingPlan activeSizingPlan(
      RiskDecision riskDecision,
      PositionSizingResult sizing,
      ExchangeInstrumentRules rules
  ) {
    if (riskDecision != null && riskDecision.getExecutionSizingPlan() != null) {
      return riskDecision.getExecutionSizingPlan();
    }
    if (riskDecision != null && riskDecision.getExecutableOrderPlan() != null) {
      return ExecutionSizingPlan.fromExecutableOrderPlan(riskDecision.getExecutableOrderPlan(), "risk_decision_plan");
    }
    // Falls back from the normalized quantity to the requested quantity and then to the raw
    // quantity, using the first positive one. For example, normalized 0 and requested 0.5 gives
    // 0.5.
    BigDecimal normalizedQty = value(sizing == null ? null : sizing.getNormalizedQuantity());
    if (normalizedQty.compareTo(BigDecimal.ZERO) <= 0) {
      normalizedQty = value(sizing == null ? null : sizing.getRequestedQuantity());
    }
    if (normalizedQty.compareTo(BigDecimal.ZERO) <= 0) {
      normalizedQty = value(sizing == null ? null : sizing.getRawQuantity());
    }
    normalizedQty = normalizedQty.setScale(8, RoundingMode.DOWN);
    normalizedQty.multiply(value(riskDecision == null ? null : riskDecision.getEntryPrice()))
        .setScale(8, RoundingMode.HALF_UP);
    ExecutableOrderPlan plan = ExchangePrecisionPolicy.normalizeOpenQty(
        config.getSymbol(),
        normalizedQty,
        normalizedQty,
        riskDecision == null ? BigDecimal.ZERO : riskDecision.getEntryPrice(),
        rules,
        "baseCoin",
        BigDecimal.ZERO,
        null
    );
    // The label is the step written in plain form, such as 0.001, or "unknown" when no rules are
    // given.
    return ExecutionSizingPlan.fromExecutableOrderPlan(
        plan,
        rules == null ? "unknown" : value(rules.getQtyStep()).stripTrailingZeros().toPlainString()
    );
  }

  /**
   * Dust verdict plus the close-plan figures behind it, used for logging and history notes.
   */
  private record DustAssessment(
      boolean cleanupRequired,
      BigDecimal requestedQty,
      BigDecimal normalizedQty,
      BigDecimal effectiveMinQty,
      BigDecimal expectedNotional,
      BigDecimal effectiveMinNotional,
      String reason,
      ExecutableOrderPlan executableOrderPlan
  ) {
  }

  /**
   * Outcome of the pre-trade check: the adjusted request, the quantity and notional that will be
   * sent, and the reason when it is not executable.
   */
  private record OrderPrecheckResult(
      boolean executable,
      OrderRequest request,
      BigDecimal quantity,
      BigDecimal expectedNotional,
      String rejectionReason
  ) {
  }
}
