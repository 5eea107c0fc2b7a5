/*
 * Supports spot-margin order execution by classifying an order against the live net base exposure
 * as open, scale, reduce, close or reverse, and by turning reduce or close decisions into position
 * actions. It reads margin operation records to decide whether they block new entries, are still
 * awaiting order confirmation, or should give way to the live portfolio. It also writes recovery
 * outcomes to the execution history and the warning log. Before a borrow, it checks the planned
 * amount against exchange readiness when a spot-margin borrow manager is present, or otherwise
 * against a BorrowingStatus.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginOperationStep;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowReadiness;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpotExecutionEngine implements ExecutionEngine {

    private final AgentConfig config;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    private final AgentLogger logger;
    private final SpotBorrowManager borrowManager;
    /**
     * May be null; when present, borrowValidationIssue uses its readiness assessment and skips the
     * BorrowingStatus checks entirely.
     */
    private final BybitSpotMarginBorrowManager spotMarginBorrowManager;

    /**
     * Builds an audit map whose insertion order is kept by LinkedHashMap. detectedAction is only
     * added when the record has a non-blank action type, and it is upper-cased. liabilityId reuses
     * the operation id, and the close plan is always HARD_STOP_LOSS.
     */
    private Map<String, Object> recoveryRiskAudit(MarginOperationRecord operation) {
        Map<String, Object> audit = new LinkedHashMap<>();
        String actionType = operation.getActionType();
        if (actionType != null && !actionType.isBlank()) {
            audit.put("detectedAction", actionType.toUpperCase());
        }
        audit.put("recoverySource", "PENDING_CONFIRMATION");
        audit.put("operationId", operation.getOperationId());
        audit.put("borrowedAsset", operation.getLiabilityAsset());
        audit.put("liabilityId", operation.getOperationId());
        audit.put("closePlan", PositionClosePolicy.HARD_STOP_LOSS.name());
        return audit;
    }

    /**
     * The record prefers the operation's own trace id over the caller's. Price is zero when there
     * is no response. Quantity is the executed quantity when it is positive, and otherwise the
     * requested quantity. Status falls back to UNKNOWN.
     */
    private void recordRecoveryExecution(String traceId, MarginOperationRecord operation, OrderResponse response, String event, String note) {
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(operation.getTraceId() == null ? traceId : operation.getTraceId())
                .timestamp(Instant.now().toEpochMilli())
                .event(event)
                .source("RECOVERY")
                .symbol(operation.getSymbol())
                .side(operation.getSide() == null ? "NONE" : operation.getSide().name())
                .price(response == null ? BigDecimal.ZERO : value(response.getAveragePrice()))
                .qty(response != null && value(response.getExecutedQty()).compareTo(BigDecimal.ZERO) > 0 ? value(response.getExecutedQty()) : value(operation.getRequestedQuantity()))
                .status(response != null && response.getStatus() != null ? response.getStatus().name() : OrderStatus.UNKNOWN.name())
                .exchangeOrderId(response == null ? null : response.getOrderId())
                .note(note + " operationId=" + operation.getOperationId()
                        + " clientOrderId=" + (operation.getClientOrderId() == null ? "" : operation.getClientOrderId()))
                .position(positionManager.getCurrentPosition())
                .build());
        // Map.of rejects null values, so a missing order id becomes "" and a missing status
        // becomes "UNKNOWN" before logging.
        logger.warnEvent("spot_executor", "pending_confirmation_recovered", traceId, Map.of(
                "event", event,
                "operationId", operation.getOperationId(),
                "orderId", response == null || response.getOrderId() == null ? "" : response.getOrderId(),
                "status", response == null || response.getStatus() == null ? "UNKNOWN" : response.getStatus().name()));
    }

    /**
     * A null record is never pending. A record counts as pending either through its step or
     * through a recoverable failure whose reason mentions pending confirmation.
     */
    private boolean isPendingConfirmationOperation(MarginOperationRecord operation) {
        if (operation == null) {
            return false;
        }
        if (operation.getStep() == MarginOperationStep.ORDER_PENDING_CONFIRMATION) {
            return true;
        }
        // A recoverable failure still counts as pending when its reason says the order awaits confirmation.
        String reason = operation.getStatusReason() == null ? "" : operation.getStatusReason().toLowerCase();
        return operation.getStep() == MarginOperationStep.FAILED_RECOVERABLE && reason.contains("pending confirmation");
    }

    /**
     * Every step from borrow request through repay, recovery and failure blocks new entries. Any
     * step not listed falls to the default and does not block.
     */
    private boolean isEntryBlockingOperation(MarginOperationRecord operation) {
        if (operation == null) {
            return false;
        }
        return switch (operation.getStep()) {
            case BORROW_REQUESTED,
                    BORROW_CONFIRMED,
                    ORDER_SUBMITTED,
                    ORDER_PENDING_CONFIRMATION,
                    ORDER_PARTIALLY_FILLED,
                    ORDER_FILLED,
                    ORPHAN_LIABILITY,
                    LIABILITY_RECOVERED,
                    REPAY_REQUESTED,
                    REPAY_PARTIALLY_CONFIRMED,
                    RECOVERY_SUPERSEDED_BY_LIVE_STATE,
                    RECOVERY_WAITING_REPAY,
                    RECOVERY_IN_PROGRESS,
                    FAILED_RECOVERABLE,
                    FAILED_MANUAL_INTERVENTION -> true;
            default -> false;
        };
    }

    /**
     * For each side, the loan plus interest is summed and taken as an absolute value, and each
     * side has its own floor. A liability is actionable when either side reaches its floor.
     * Example: quote borrowed 0.008 plus interest 0.002 gives 0.010, which is at least 0.01, so
     * the result is true. Base 0.0000005 plus 0.0000004 gives 0.0000009, which is below 0.000001
     * and on its own would be false.
     */
    private boolean hasActionableLiability(AccountSnapshot accountSnapshot) {
        if (accountSnapshot == null) {
            return false;
        }
        BigDecimal minimumOutstandingBaseLoan = new BigDecimal("0.000001");
        BigDecimal minimumOutstandingQuoteLoan = new BigDecimal("0.01");
        return value(accountSnapshot.getBaseBorrowed()).add(value(accountSnapshot.getBaseInterest())).abs().compareTo(minimumOutstandingBaseLoan) >= 0
                || value(accountSnapshot.getQuoteBorrowed()).add(value(accountSnapshot.getQuoteInterest())).abs().compareTo(minimumOutstandingQuoteLoan) >= 0;
    }

    /**
     * A null status is treated the same as UNKNOWN and PENDING_CONFIRMATION.
     */
    private boolean isPendingStatus(OrderStatus status) {
        return status == null || status == OrderStatus.UNKNOWN || status == OrderStatus.PENDING_CONFIRMATION;
    }

    /**
     * Decides whether the live portfolio should replace a recovery record. It returns true when
     * the live liability asset differs from the recorded one, or when the live quantity differs
     * from the requested quantity by more than the tolerance.
     */
    private boolean shouldSupersedeRecovery(MarginOperationRecord operation, SpotPortfolioSnapshot livePortfolio, BigDecimal liveExposureQty) {
        if (operation == null) {
            return false;
        }
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            // With no live exposure, the record is superseded only if the live quantity is zero
            // and the step comes earlier than ORDER_PARTIALLY_FILLED. This comparison depends on
            // the declaration order of MarginOperationStep, so reordering its constants changes
            // the outcome.
            return liveExposureQty.compareTo(BigDecimal.ZERO) == 0
                    && operation.getStep().ordinal() < MarginOperationStep.ORDER_PARTIALLY_FILLED.ordinal();
        }
        String liveLiabilityAsset = liveLiabilityAsset(livePortfolio, operation.getLiabilityAsset());
        // A null asset is only possible here when net base is zero and the record has no liability
        // asset. In that case nothing can be compared, so the record is kept.
        if (liveLiabilityAsset == null) {
            return false;
        }
        if (!liveLiabilityAsset.equalsIgnoreCase(operation.getLiabilityAsset())) {
            return true;
        }
        BigDecimal requested = value(operation.getRequestedQuantity());
        // If either quantity is non-positive, no quantity comparison is meaningful, so the record
        // is kept.
        if (requested.compareTo(BigDecimal.ZERO) <= 0 || liveExposureQty.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        // Example: requested 0.01000000 and live 0.01000040 give a delta of 0.0000004, within
        // tolerance, so the record is kept. Live 0.00990000 gives a delta of 0.0001, so the record
        // is superseded.
        BigDecimal qtyTolerance = new BigDecimal("0.00000050");
        BigDecimal qtyDelta = requested.subtract(liveExposureQty).abs();
        return qtyDelta.compareTo(qtyTolerance) > 0;
    }

    /**
     * Returns zero at scale 8 when there is no live exposure, when the record is null, or when the
     * live liability asset does not match the recorded one. Otherwise it returns the absolute net
     * base, rounded HALF_UP to 8 decimals.
     */
    private BigDecimal liveExposureQuantityFor(MarginOperationRecord operation, SpotPortfolioSnapshot livePortfolio) {
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        String liveLiabilityAsset = liveLiabilityAsset(livePortfolio, operation == null ? null : operation.getLiabilityAsset());
        if (liveLiabilityAsset == null || operation == null || !liveLiabilityAsset.equalsIgnoreCase(operation.getLiabilityAsset())) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return livePortfolio.getExposure().netBase().abs().setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A short position (negative net base) always maps to the base asset. A long position keeps
     * the fallback when one is given and uses the quote asset only when the fallback is null. A
     * flat position returns the fallback unchanged.
     */
    private String liveLiabilityAsset(SpotPortfolioSnapshot livePortfolio, String fallbackAsset) {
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

    /**
     * Any order with no prior in-market exposure is "open". A zero net base counts as a BUY
     * exposure side here.
     */
    private String classifyActionType(SpotPortfolioSnapshot beforePortfolio, SignalType side, BigDecimal requestedQty) {
        if (beforePortfolio == null || beforePortfolio.getExposure() == null || !beforePortfolio.getExposure().isInMarket()) {
            return "open";
        }
        BigDecimal netBase = beforePortfolio.getExposure().netBase();
        // Example with net base -0.5 (short): a SELL is "scale". A BUY of 0.3 is "reduce", a BUY
        // of 0.5 is "close", and a BUY of 0.8 is "reverse".
        SignalType exposureSide = netBase.compareTo(BigDecimal.ZERO) < 0 ? SignalType.SELL : SignalType.BUY;
        if (side == exposureSide) {
            return "scale";
        }
        BigDecimal exposureQty = netBase.abs().setScale(8, RoundingMode.HALF_UP);
        // Both sides are rounded HALF_UP to 8 decimals before comparing, so a request of
        // 0.500000004 against exposure 0.5 classifies as "close".
        BigDecimal requested = value(requestedQty).setScale(8, RoundingMode.HALF_UP);
        // Exposure that rounds to zero is treated as a fresh open, even though the snapshot
        // reported being in market.
        if (exposureQty.compareTo(BigDecimal.ZERO) <= 0) {
            return "open";
        }
        if (requested.compareTo(exposureQty) < 0) {
            return "reduce";
        }
        if (requested.compareTo(exposureQty) == 0) {
            return "close";
        }
        return "reverse";
    }

    /**
     * The action type argument is checked first. Otherwise the decision's risk audit
     * detectedAction is matched case-insensitively, which covers audits such as those built by
     * recoveryRiskAudit.
     */
    private boolean isReduceOrCloseAction(String actionType, RiskDecision riskDecision) {
        if ("reduce".equalsIgnoreCase(actionType) || "close".equalsIgnoreCase(actionType)) {
            return true;
        }
        Object detected = riskDecision == null || riskDecision.getRiskAudit() == null
                ? null
                : riskDecision.getRiskAudit().get("detectedAction");
        return detected != null && ("CLOSE".equalsIgnoreCase(String.valueOf(detected)) || "REDUCE".equalsIgnoreCase(String.valueOf(detected)));
    }

    /**
     * Returns null unless the action is a reduce or close and the risk audit names a
     * positionActionType. Without that entry, no position action is produced.
     */
    private PositionAction positionActionFromRiskDecision(RiskDecision riskDecision, String actionType) {
        if (riskDecision == null || !isReduceOrCloseAction(actionType, riskDecision)) {
            return null;
        }
        Object actionName = riskDecision.getRiskAudit() == null ? null : riskDecision.getRiskAudit().get("positionActionType");
        if (actionName == null) {
            return null;
        }
        Position current = positionManager.getCurrentPosition();
        BigDecimal requested = value(riskDecision.getPositionSize());
        // A full close requires an open position with positive size and a requested size at least
        // that large. Example: current size 2 with a requested size of 2.5 is a full close.
        boolean fullClose = current != null && value(current.getSize()).compareTo(BigDecimal.ZERO) > 0 && requested.compareTo(value(current.getSize())) >= 0;
        PositionActionType action;
        try {
            // An unrecognised action name makes valueOf throw. The action is then inferred as
            // CLOSE_FULL on a full close, or REDUCE otherwise.
            action = PositionActionType.valueOf(String.valueOf(actionName));
        } catch (Exception ignored) {
            action = fullClose ? PositionActionType.CLOSE_FULL : PositionActionType.REDUCE;
        }
        // Units to close come from the current position's unit count on a full close, and from the
        // decision's units otherwise. A null count becomes 1, and the result is never below 1.
        // Stop-loss and take-profit are set to zero.
        return PositionAction.builder()
                .traceId(riskDecision.getTraceId())
                .action(action)
                .unitsToClose(fullClose ? Math.max(1, current.getUnitCount() == null ? 1 : current.getUnitCount().intValue()) : Math.max(1, riskDecision.getPositionUnits() == null ? 1 : riskDecision.getPositionUnits().intValue()))
                .unitsToOpen(0)
                .updatedStopLoss(BigDecimal.ZERO)
                .updatedTakeProfit(BigDecimal.ZERO)
                .confidence(riskDecision.getConfidence())
                .reason("Spot margin " + actionType + " from opposite-side execution: " + riskDecision.getReason())
                .build();
    }

    /**
     * Only logs; it never changes state or throws on a mismatch. It runs only for filled or
     * partially filled orders with a before snapshot.
     */
    private void verifyMarginExposureReduced(RiskDecision decision,
                                             OrderResponse response,
                                             SpotPortfolioSnapshot beforePortfolio,
                                             String actionType) {
        if (response == null || beforePortfolio == null || beforePortfolio.getExposure() == null) {
            return;
        }
        if (response.getStatus() != OrderStatus.FILLED && response.getStatus() != OrderStatus.PARTIALLY_FILLED) {
            return;
        }
        // The portfolio is re-read after the fill. If it cannot be read, the after quantity equals
        // the before quantity, so exposureReduced reports true.
        SpotPortfolioSnapshot afterPortfolio = currentSpotPortfolio().orElse(null);
        BigDecimal beforeQty = beforePortfolio.getExposure().netBase().abs();
        BigDecimal afterQty = afterPortfolio == null || afterPortfolio.getExposure() == null
                ? beforeQty
                : afterPortfolio.getExposure().netBase().abs();
        logger.infoEvent("spot_executor", "margin_reduce_close_verified", decision.getTraceId(), Map.of(
                "actionType", actionType,
                "side", decision.getSignalType(),
                "orderStatus", response.getStatus(),
                "filledQty", value(response.getExecutedQty()),
                "beforeNetBase", beforePortfolio.getExposure().netBase(),
                "afterNetBase", afterPortfolio == null || afterPortfolio.getExposure() == null ? BigDecimal.ZERO : afterPortfolio.getExposure().netBase(),
                "exposureReduced", afterQty.compareTo(beforeQty) <= 0
        ));
    }

    /**
     * Returns null when the borrow may proceed, and otherwise a message explaining the refusal. A
     * plan with no positive borrow amount never needs validation.
     */
    private String borrowValidationIssue(SpotMarginExecutionPlan plan, BorrowingStatus borrowing, String traceId) {
        String asset = plan == null ? null : plan.getBorrowCoin();
        BigDecimal required = plan == null ? BigDecimal.ZERO : value(plan.getBorrowAmount());
        if (required.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        if (spotMarginBorrowManager != null && asset != null) {
            BybitSpotMarginBorrowReadiness readiness = spotMarginBorrowManager.assessBorrowReadiness(asset, traceId);
            if (readiness == null) {
                return "spot margin borrow status unavailable";
            }
            if (!readiness.isReady()) {
                return switch (readiness.getStatus()) {
                    case SPOT_MARGIN_DISABLED -> "spot margin disabled on exchange: " + readiness.getReason();
                    case COIN_NOT_BORROWABLE -> "spot margin borrow coin not eligible for " + asset + ": " + readiness.getReason();
                    case NO_BORROW_QUOTA -> "spot margin borrow quota for " + asset + " is zero";
                    case ENDPOINT_NOT_FOUND, API_ERROR -> "spot margin borrow endpoint error for " + asset + ": " + readiness.getReason();
                    case UNSUPPORTED_CONFIGURATION -> "spot margin borrow unsupported configuration for " + asset + ": " + readiness.getReason();
                    case READY -> null;
                };
            }
            // Exchange rules take priority for the ceiling, falling back to the readiness maximum.
            // Alignment is checked before the quota, so a misaligned request reports the quantized
            // amount it should have used.
            BorrowRules rules = readiness.getBorrowRules();
            BigDecimal maxBorrowable = rules == null ? value(readiness.getMaxBorrowable()) : rules.effectiveMaximumBorrow();
            if (maxBorrowable.compareTo(BigDecimal.ZERO) <= 0) {
                return "spot margin borrow quota for " + asset + " is zero";
            }
            if (rules != null && !rules.isAligned(required)) {
                BigDecimal expected = rules.quantizeRequest(required);
                return "spot margin borrow amount " + required.setScale(8, RoundingMode.HALF_UP)
                        + " is not aligned to exchange borrow rules; expected=" + expected.setScale(8, RoundingMode.HALF_UP);
            }
            // Example: required 150 with a ceiling of 100 returns "quota exceeded", with both
            // values shown at 8 decimals.
            if (required.compareTo(maxBorrowable) > 0) {
                return "spot margin borrow quota exceeded for " + asset
                        + "; requested=" + required.setScale(8, RoundingMode.HALF_UP)
                        + "; max=" + maxBorrowable.setScale(8, RoundingMode.HALF_UP);
            }
            return null;
        }
        // Without a readiness manager, the BorrowingStatus path applies, in this order: disabled,
        // error, minimum floor, zero quota, quota exceeded, inconclusive, then availability.
        if (borrowing == null) {
            return "spot margin borrow status unavailable";
        }
        BorrowingStatusClassification classification = borrowing.resolvedClassification();
        if (classification == BorrowingStatusClassification.CONFIRMED_DISABLED) {
            return "spot margin disabled on exchange: " + borrowing.getReason();
        }
        if (classification == BorrowingStatusClassification.ERROR) {
            return "spot margin borrow endpoint error for " + asset + ": " + borrowing.getReason();
        }
        // A non-positive minimum means the exchange imposes no floor, and the check is skipped.
        BigDecimal minimumBorrow = ExchangeExecutionFloorPolicy.minimumBorrowForAsset(config.getSymbol(), asset);
        if (minimumBorrow.compareTo(BigDecimal.ZERO) > 0
                && value(plan.getBorrowAmount()).compareTo(BigDecimal.ZERO) > 0
                && value(plan.getBorrowAmount()).compareTo(minimumBorrow) < 0) {
            return "spot margin borrow amount " + value(plan.getBorrowAmount()).setScale(8, RoundingMode.HALF_UP)
                    + " is below exchange borrow minimum " + minimumBorrow.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal maxBorrowable = maxBorrowableForAsset(borrowing, asset);
        // A zero ceiling is fatal only when borrowing is confirmed enabled. Otherwise an unknown
        // ceiling of zero skips the quota check below.
        if (classification == BorrowingStatusClassification.CONFIRMED_ENABLED && maxBorrowable.compareTo(BigDecimal.ZERO) <= 0) {
            return "spot margin borrow quota for " + asset + " is zero";
        }
        if (maxBorrowable.compareTo(BigDecimal.ZERO) > 0 && required.compareTo(maxBorrowable) > 0) {
            return "spot margin borrow quota exceeded for " + asset
                    + "; requested=" + required.setScale(8, RoundingMode.HALF_UP)
                    + "; max=" + maxBorrowable.setScale(8, RoundingMode.HALF_UP);
        }
        // An inconclusive status is allowed through once the quota checks pass, without consulting
        // availability.
        if (classification == BorrowingStatusClassification.INCONCLUSIVE) {
            return null;
        }
        if (!borrowing.isAvailable()) {
            return "spot margin borrow unavailable for " + asset + ": " + borrowing.getReason();
        }
        return null;
    }

    /**
     * Matches the asset case-insensitively against the symbol's base and quote assets. Any other
     * asset gets zero, which disables the quota checks in borrowValidationIssue.
     */
    private BigDecimal maxBorrowableForAsset(BorrowingStatus borrowing, String asset) {
        if (borrowing == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(symbolBaseAsset())) {
            return value(borrowing.getMaxBorrowableBase());
        }
        if (asset.equalsIgnoreCase(symbolQuoteAsset())) {
            return value(borrowing.getMaxBorrowableQuote());
        }
        return BigDecimal.ZERO;
    }

    /**
     * Prefers the borrow manager's rule-based capacity when it is positive. Otherwise it falls
     * back to the status maximum for the asset, which is zero for an unknown asset.
     */
    private BigDecimal effectiveBorrowCapacityForAsset(String asset, String traceId, BorrowingStatus borrowing) {
        BigDecimal rulesCapacity = borrowManager.effectiveBorrowCapacity(asset, traceId);
        if (rulesCapacity.compareTo(BigDecimal.ZERO) > 0) {
            return rulesCapacity;
        }
        return maxBorrowableForAsset(borrowing, asset);
    }

}
