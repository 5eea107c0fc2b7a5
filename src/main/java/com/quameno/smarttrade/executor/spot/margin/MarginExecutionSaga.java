/*
 * Records each step of a margin trade as a record rebuilt with toBuilder and written to an
 * operation repository, while a separate liability repository tracks the debt outstanding on the
 * borrowed asset. Callers create a record with start and then pass the latest returned record into
 * each mark method in turn: borrow, order submission and state, repay, and then completion,
 * cooldown or failure. No mark method reloads its input, so passing a stale record loses earlier
 * changes. Every amount is stored at eight decimals with half-up rounding. Liability rows are
 * derived from account snapshots, and close, reduce or cover operations that borrowed nothing are
 * reconciled against the newest liability row for the same symbol and asset.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.MarginLiabilityRecord;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginOperationStep;
import com.quameno.smarttrade.executor.model.MarginRecoveryClassification;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Margin operation lifecycle and liability tracking.
 */
public class MarginExecutionSaga {
    /**
     * Only save, findByOperationId and findActive are called on this repository; findActive
     * decides which operations recordOrphanLiability can reuse.
     */
    private final MarginOperationRepository operationRepository;
    /**
     * Looked up by operation id for an operation's own row, and scanned in full by
     * relatedLiabilityForSettlement when a settlement-only operation needs an anchor.
     */
    private final MarginLiabilityRepository liabilityRepository;
    private final AgentLogger logger;

    public MarginExecutionSaga(MarginOperationRepository operationRepository, MarginLiabilityRepository liabilityRepository, AgentLogger logger) {
        this.operationRepository = operationRepository;
        this.liabilityRepository = liabilityRepository;
        this.logger = logger;
    }

    /**
     * decision must be non-null because getTraceId is called on it directly, even though
     * actionType itself tolerates null. The record is saved before the log event, and the returned
     * instance is the one the first mark call must receive.
     */
    public MarginOperationRecord start(RiskDecision decision, String symbol, String liabilityAsset, BigDecimal requestedQuantity, BigDecimal expectedNotional) {
        // Captured once so that createdAt and updatedAt are equal on a new record.
        long now = Instant.now().toEpochMilli();
        MarginOperationRecord record = MarginOperationRecord.builder()
                .operationId("mop-" + UUID.randomUUID())
                .traceId(decision.getTraceId())
                .symbol(symbol)
                .side(decision.getSignalType())
                .step(MarginOperationStep.INIT)
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .liabilityAsset(liabilityAsset)
                .requestedQuantity(scale(requestedQuantity))
                .expectedNotional(scale(expectedNotional))
                .borrowAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .filledQuantity(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .repaidAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .outstandingAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .linkedOrderIds(List.of())
                .actionType(actionType(decision))
                .source("ENGINE")
                .statusReason("Margin operation initialized")
                .createdAt(now)
                .updatedAt(now)
                .build();
        operationRepository.save(record);
        logger.infoEvent("margin_saga", "operation_started", decision.getTraceId(), record);
        return record;
    }

    /**
     * Always writes, replacing borrowAmount with the scaled request; a null amount is stored as
     * 0.00000000 because scale treats null as zero.
     */
    public MarginOperationRecord markBorrowRequested(MarginOperationRecord record, BigDecimal borrowAmount) {
        return save(record.toBuilder()
                .step(MarginOperationStep.BORROW_REQUESTED)
                .borrowAmount(scale(borrowAmount))
                .statusReason("Borrow requested")
                .updatedAt(now())
                .build());
    }

    /**
     * Overwrites the requested borrow with the exchange-confirmed figure, so a confirmed amount
     * that differs from the request replaces it rather than adding to it.
     */
    public MarginOperationRecord markBorrowConfirmed(MarginOperationRecord record, BigDecimal borrowAmount, String txRef) {
        return save(record.toBuilder()
                .step(MarginOperationStep.BORROW_CONFIRMED)
                .borrowAmount(scale(borrowAmount))
                .borrowTxRef(txRef)
                .statusReason("Borrow confirmed by exchange")
                .updatedAt(now())
                .build());
    }

    /**
     * The order id is appended only when it is new and non-blank, and the earlier client order id
     * is kept when the response carries none.
     */
    public MarginOperationRecord markOrderSubmitted(MarginOperationRecord record, OrderResponse response) {
        return save(record.toBuilder()
                .step(MarginOperationStep.ORDER_SUBMITTED)
                .linkedOrderIds(mergeOrderIds(record, response))
                .clientOrderId(clientOrderId(record, response))
                .statusReason("Order submitted to exchange")
                .updatedAt(now())
                .build());
    }

    /**
     * FILLED, PARTIALLY_FILLED and PENDING_CONFIRMATION each map to their own step, and every
     * other status falls back to ORDER_SUBMITTED. filledQuantity is replaced by the response's
     * executedQty rather than summed, and a null quantity is stored as zero.
     */
    public MarginOperationRecord markOrderState(MarginOperationRecord record, OrderResponse response) {
        MarginOperationStep step = response.getStatus() == OrderStatus.FILLED
                ? MarginOperationStep.ORDER_FILLED
                : response.getStatus() == OrderStatus.PARTIALLY_FILLED
                ? MarginOperationStep.ORDER_PARTIALLY_FILLED
                : response.getStatus() == OrderStatus.PENDING_CONFIRMATION
                ? MarginOperationStep.ORDER_PENDING_CONFIRMATION
                : MarginOperationStep.ORDER_SUBMITTED;
        return save(record.toBuilder()
                .step(step)
                .linkedOrderIds(mergeOrderIds(record, response))
                .clientOrderId(clientOrderId(record, response))
                .filledQuantity(scale(response.getExecutedQty()))
                .statusReason("Order state updated from exchange")
                .updatedAt(now())
                .build());
    }

    /**
     * Lowers the truth level to UNKNOWN, but saveIfChanged does not compare truth level. If the
     * stored copy already matches on step, amounts, refs, order ids and reason, the stored copy is
     * returned unchanged. The warning is logged on every call, including calls that wrote nothing.
     */
    public MarginOperationRecord markOrderPendingConfirmation(MarginOperationRecord record, OrderResponse response) {
        MarginOperationRecord updated = saveIfChanged(record.toBuilder()
                .step(MarginOperationStep.ORDER_PENDING_CONFIRMATION)
                .truthLevel(TruthLevel.UNKNOWN)
                .linkedOrderIds(mergeOrderIds(record, response))
                .clientOrderId(clientOrderId(record, response))
                .statusReason("Order pending confirmation after mandatory exchange reconciliation")
                .updatedAt(now())
                .build());
        logger.warnEvent("margin_saga", "order_pending_confirmation", updated.getTraceId(), updated);
        return updated;
    }

    /**
     * Only the step and the reason change. Because the amount appears only in the reason text, a
     * different repay amount gives a different reason and forces a write.
     */
    public MarginOperationRecord markRepayRequested(MarginOperationRecord record, BigDecimal repayAmount) {
        return saveIfChanged(record.toBuilder()
                .step(MarginOperationStep.REPAY_REQUESTED)
                .statusReason("Repay requested amount=" + scale(repayAmount))
                .updatedAt(now())
                .build());
    }

    /**
     * outstandingAmount must be non-null because compareTo is called on it directly. For example,
     * an outstanding of 0.5 gives REPAY_PARTIALLY_CONFIRMED and the operation stays open. An
     * outstanding of 0 gives REPAY_CONFIRMED and then completes the operation, which means two
     * writes. repaidAmount is replaced by the given figure, not added to the earlier one.
     */
    public MarginOperationRecord markRepayResult(MarginOperationRecord record, BigDecimal repayAmount, BigDecimal outstandingAmount, String txRef) {
        MarginOperationStep step = outstandingAmount.compareTo(BigDecimal.ZERO) > 0
                ? MarginOperationStep.REPAY_PARTIALLY_CONFIRMED
                : MarginOperationStep.REPAY_CONFIRMED;
        MarginOperationRecord updated = save(record.toBuilder()
                .step(step)
                .repaidAmount(scale(repayAmount))
                .outstandingAmount(scale(outstandingAmount))
                .repayTxRef(txRef)
                .statusReason(outstandingAmount.compareTo(BigDecimal.ZERO) > 0 ? "Repay partially confirmed" : "Repay confirmed")
                .updatedAt(now())
                .build());
        // Completion needs an outstanding of exactly zero; a negative outstanding takes the
        // REPAY_CONFIRMED branch above but is not completed here.
        if (outstandingAmount.compareTo(BigDecimal.ZERO) == 0) {
            updated = complete(updated, "Operation completed with zero outstanding liability");
        }
        return updated;
    }

    /**
     * The caller supplies the truth level, but saveIfChanged ignores truth level. A repeat call
     * that differs only in truth level returns the stored record without writing.
     */
    public MarginOperationRecord markRecoverableFailure(MarginOperationRecord record, String reason, TruthLevel truthLevel) {
        return saveIfChanged(record.toBuilder()
                .step(MarginOperationStep.FAILED_RECOVERABLE)
                .truthLevel(truthLevel)
                .statusReason(reason)
                .updatedAt(now())
                .build());
    }

    /**
     * Uses save rather than saveIfChanged, so every call writes even when nothing but the retry
     * counter and timestamps moved. Each scaled figure is written twice: once into its own field
     * and once into the status reason, where it can be read.
     */
    public MarginOperationRecord markRepayCooldownPending(
            MarginOperationRecord record,
            BigDecimal realDebtAmount,
            BigDecimal realDebtNotional,
            BigDecimal netExposureBase,
            BigDecimal netExposureNotional,
            BigDecimal repayableAmount,
            BigDecimal availableRepayBalance,
            BigDecimal missingRepayAmount,
            String reason,
            long nextRetryAt,
            long retryUntil) {
        // A null count means this is the first cooldown, so the count becomes 1; a stored 2
        // becomes 3. The count is read from the record passed in, so a stale record repeats an
        // earlier count.
        int retryCount = record.getRetryCount() == null ? 1 : record.getRetryCount() + 1;
        MarginOperationRecord updated = save(record.toBuilder()
                .step(MarginOperationStep.REPAY_COOLDOWN_PENDING)
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .realDebtAmount(scale(realDebtAmount))
                .realDebtNotional(scale(realDebtNotional))
                .netExposureBase(scale(netExposureBase))
                .netExposureNotional(scale(netExposureNotional))
                .repayableAmount(scale(repayableAmount))
                .availableRepayBalance(scale(availableRepayBalance))
                .missingRepayAmount(scale(missingRepayAmount))
                .repayBlockedReason(reason)
                .recoveryClassification(MarginRecoveryClassification.REPAY_COOLDOWN)
                .nextRetryAt(nextRetryAt)
                .retryUntil(retryUntil)
                .retryCount(retryCount)
                .statusReason("Repay cooldown pending: " + reason
                        + "; classification=REPAY_COOLDOWN"
                        + "; realDebtAmount=" + scale(realDebtAmount)
                        + "; realDebtNotional=" + scale(realDebtNotional)
                        + "; netExposureBase=" + scale(netExposureBase)
                        + "; netExposureNotional=" + scale(netExposureNotional)
                        + "; repayableAmount=" + scale(repayableAmount)
                        + "; availableRepayBalance=" + scale(availableRepayBalance)
                        + "; missingRepayAmount=" + scale(missingRepayAmount)
                        + "; nextRetryAt=" + nextRetryAt
                        + "; retryUntil=" + retryUntil
                        + "; retryCount=" + retryCount)
                .updatedAt(now())
                .build());
        // Only the liability row keyed by this operation's own id is touched; rows found through
        // settlement are not. The cooldown text is appended to the existing reason each time, so
        // the reason grows with every retry, and nothing is written when no row exists.
        liabilityRepository.findByOperationId(record.getOperationId()).ifPresent(liability ->
                liabilityRepository.save(liability.toBuilder()
                        .statusReason(liability.getStatusReason()
                                + "; classification=REPAY_COOLDOWN"
                                + "; realDebtAmount=" + scale(realDebtAmount)
                                + "; realDebtNotional=" + scale(realDebtNotional)
                                + "; netExposureBase=" + scale(netExposureBase)
                                + "; netExposureNotional=" + scale(netExposureNotional)
                                + "; repayBlockedReason=" + reason
                                + "; nextRetryAt=" + nextRetryAt
                                + "; retryUntil=" + retryUntil)
                        .updatedAt(now())
                        .build()));
        return updated;
    }

    /**
     * The step comes from keywords in the reason; for example, "Insufficient balance to repay"
     * becomes RECOVERY_WAITING_REPAY. The write is skipped when the stored copy already matches.
     */
    public MarginOperationRecord markManualIntervention(MarginOperationRecord record, String reason) {
        MarginOperationStep recoveryStep = recoveryStepFor(reason);
        return saveIfChanged(record.toBuilder()
                .step(recoveryStep)
                .statusReason(reason)
                .updatedAt(now())
                .build());
    }

    /**
     * Always writes COMPLETED and then closes the liability; markRepayResult also reaches this
     * method when the outstanding amount hits zero.
     */
    public MarginOperationRecord complete(MarginOperationRecord record, String reason) {
        MarginOperationRecord completed = save(record.toBuilder()
                .step(MarginOperationStep.COMPLETED)
                .statusReason(reason)
                .updatedAt(now())
                .build());
        clearLiabilityIfNeeded(completed, reason);
        return completed;
    }

    /**
     * Debt is read from the snapshot side that matches the liability asset. For example, a base
     * asset with 1.2 borrowed and 0.003 interest gives outstanding 1.20300000 and interest
     * 0.00300000; with no anchor the event is LIABILITY_OPENED and the status is OPEN. The anchor
     * is the operation's own row or, for settlement-only operations, the newest related row. When
     * nothing material differs from the anchor, the anchor is returned and nothing is written.
     */
    public MarginLiabilityRecord recordLiability(MarginOperationRecord operation, AccountSnapshot snapshot, String source, TruthLevel truthLevel) {
        BigDecimal outstanding = liabilityForAsset(snapshot, operation.getLiabilityAsset());
        BigDecimal interest = interestForAsset(snapshot, operation.getLiabilityAsset());
        Optional<MarginLiabilityRecord> prior = liabilityRepository.findByOperationId(operation.getOperationId());
        // The related lookup runs only when the operation has no row of its own. With positive
        // debt only OPEN rows qualify, while with zero debt a row that is already closed can also
        // be the anchor.
        Optional<MarginLiabilityRecord> related = prior.isPresent()
                ? Optional.empty()
                : relatedLiabilityForSettlement(operation, outstanding.compareTo(BigDecimal.ZERO) > 0);
        MarginLiabilityRecord anchor = prior.orElseGet(() -> related.orElse(null));
        // The nested choice reduces to this: zero outstanding always gives LIABILITY_CLEARED, and
        // positive outstanding gives LIABILITY_OPENED only when there is no anchor, otherwise
        // LIABILITY_UPDATED.
        String event = prior.isEmpty()
                ? (anchor == null
                ? (outstanding.compareTo(BigDecimal.ZERO) > 0 ? "LIABILITY_OPENED" : "LIABILITY_CLEARED")
                : (outstanding.compareTo(BigDecimal.ZERO) > 0 ? "LIABILITY_UPDATED" : "LIABILITY_CLEARED"))
                : (outstanding.compareTo(BigDecimal.ZERO) > 0 ? "LIABILITY_UPDATED" : "LIABILITY_CLEARED");

        // When an anchor exists, the row takes the anchor's operation id and source, so a
        // settlement operation's figures stay attached to the original borrowing operation's
        // liability.
        MarginLiabilityRecord record = MarginLiabilityRecord.builder()
                .event(event)
                .operationId(anchor == null ? operation.getOperationId() : anchor.getOperationId())
                .symbol(operation.getSymbol())
                .liabilityAsset(operation.getLiabilityAsset())
                .borrowAmount(anchorBorrowAmount(anchor, operation))
                .interestAccrued(scale(interest))
                .repaidAmount(anchorRepaidAmount(anchor, operation, outstanding))
                .outstandingAmount(scale(outstanding))
                .status(outstanding.compareTo(BigDecimal.ZERO) > 0 ? "OPEN" : "CLOSED")
                .borrowTxRef(firstNonBlank(operation.getBorrowTxRef(), anchor == null ? null : anchor.getBorrowTxRef()))
                .repayTxRef(firstNonBlank(operation.getRepayTxRef(), anchor == null ? null : anchor.getRepayTxRef()))
                .linkedOrderIds(mergeOrderIds(anchor, operation))
                .source(anchor == null ? source : anchor.getSource())
                .truthLevel(truthLevel)
                .statusReason(liabilityStatusReason(anchor, operation, outstanding, interest))
                .updatedAt(now())
                .build();
        // sameLiability ignores event, truth level, reason, borrow amount and source, so a change
        // in only those fields is not written.
        if (anchor != null && sameLiability(anchor, record)) {
            return anchor;
        }
        liabilityRepository.save(record);
        return record;
    }

    /**
     * Records debt found on the exchange that no running operation accounts for. The first active
     * operation for the same asset (matched case-insensitively) whose step is ORPHAN_LIABILITY is
     * reused. Because only that step is matched, an operation created here as LIABILITY_RECOVERED
     * is not picked up by a later call.
     */
    public MarginOperationRecord recordOrphanLiability(String traceId,
                                                       String symbol,
                                                       SignalType side,
                                                       String liabilityAsset,
                                                       BigDecimal outstandingAmount,
                                                       BigDecimal liveExposureQuantity,
                                                       boolean associatedWithExposure,
                                                       String reason) {
        Optional<MarginOperationRecord> existing = activeOperations().stream()
                .filter(operation -> operation.getLiabilityAsset() != null
                        && operation.getLiabilityAsset().equalsIgnoreCase(liabilityAsset)
                        && operation.getStep() == MarginOperationStep.ORPHAN_LIABILITY)
                .findFirst();
        // On reuse, side is taken as given, without the NONE default that new records get. Borrow
        // and outstanding are both set to the current debt. The liability row is written on every
        // call, even when saveIfChanged wrote nothing.
        if (existing.isPresent()) {
            MarginOperationRecord updated = saveIfChanged(existing.get().toBuilder()
                    .side(side)
                    .requestedQuantity(scale(liveExposureQuantity))
                    .borrowAmount(scale(outstandingAmount))
                    .outstandingAmount(scale(outstandingAmount))
                    .statusReason(reason)
                    .updatedAt(now())
                    .build());
            saveOrphanLiabilityRecord(updated, outstandingAmount, associatedWithExposure, reason);
            return updated;
        }
        // With no known original borrow, the current debt is used as expectedNotional,
        // borrowAmount and outstandingAmount alike, while filled and repaid start at zero.
        long now = now();
        MarginOperationRecord operation = MarginOperationRecord.builder()
                .operationId("mop-orphan-" + UUID.randomUUID())
                .traceId(traceId)
                .symbol(symbol)
                .side(side == null ? SignalType.NONE : side)
                .step(associatedWithExposure ? MarginOperationStep.LIABILITY_RECOVERED : MarginOperationStep.ORPHAN_LIABILITY)
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .liabilityAsset(liabilityAsset)
                .requestedQuantity(scale(liveExposureQuantity))
                .expectedNotional(scale(outstandingAmount))
                .borrowAmount(scale(outstandingAmount))
                .filledQuantity(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .repaidAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .outstandingAmount(scale(outstandingAmount))
                .linkedOrderIds(List.of())
                .source(associatedWithExposure ? "RECOVERY_ASSOCIATED_LIABILITY" : "ORPHAN_LIABILITY")
                .statusReason(reason)
                .createdAt(now)
                .updatedAt(now)
                .build();
        operationRepository.save(operation);
        saveOrphanLiabilityRecord(operation, outstandingAmount, associatedWithExposure, reason);
        logger.warnEvent("margin_saga", "orphan_liability_recorded", traceId, operation);
        return operation;
    }

    /**
     * The result is whatever findActive returns; no filtering is done here.
     */
    public List<MarginOperationRecord> activeOperations() {
        return operationRepository.findActive();
    }

    public List<MarginLiabilityRecord> liabilities() {
        return liabilityRepository.loadAll();
    }

    public Optional<MarginOperationRecord> findByOperationId(String operationId) {
        return operationRepository.findByOperationId(operationId);
    }

    /**
     * Returns the same instance it wrote, without reloading, so the caller continues with exactly
     * what was saved.
     */
    private MarginOperationRecord save(MarginOperationRecord record) {
        operationRepository.save(record);
        return record;
    }

    /**
     * When a stored copy matches on every field that sameOperationalState compares, that stored
     * copy is returned and the new updatedAt and truth level are discarded. With no stored copy,
     * the record is always written.
     */
    private MarginOperationRecord saveIfChanged(MarginOperationRecord record) {
        Optional<MarginOperationRecord> current = operationRepository.findByOperationId(record.getOperationId());
        if (current.isPresent() && sameOperationalState(current.get(), record)) {
            return current.get();
        }
        return save(record);
    }

    /**
     * The caller's list is returned as is when there is nothing to add; otherwise a copy is
     * returned with the new id at the end, which keeps ids in the order they were first seen. The
     * record's list must be non-null, and start and recordOrphanLiability both set it to an empty
     * list.
     */
    private List<String> mergeOrderIds(MarginOperationRecord record, OrderResponse response) {
        if (response == null || response.getOrderId() == null || response.getOrderId().isBlank()) {
            return record.getLinkedOrderIds();
        }
        if (record.getLinkedOrderIds().contains(response.getOrderId())) {
            return record.getLinkedOrderIds();
        }
        ArrayList<String> ids = new ArrayList<String>(record.getLinkedOrderIds());
        ids.add(response.getOrderId());
        return ids;
    }

    /**
     * A non-blank client id in the response wins; otherwise the record's current one is kept,
     * which may be null.
     */
    private String clientOrderId(MarginOperationRecord record, OrderResponse response) {
        if (response != null && response.getClientOrderId() != null && !response.getClientOrderId().isBlank()) {
            return response.getClientOrderId();
        }
        return record.getClientOrderId();
    }

    /**
     * Reads "detectedAction" from the risk audit map and converts it with toString.
     * isSettlementOnlyOperation later checks the result for CLOSE, REDUCE or COVER.
     */
    private String actionType(RiskDecision decision) {
        if (decision == null || decision.getRiskAudit() == null) {
            return null;
        }
        Object detected = decision.getRiskAudit().get("detectedAction");
        return detected == null ? null : detected.toString();
    }

    /**
     * The base side is checked before the quote side, so if both sides named the same asset the
     * base figures would be used. For example, base borrowed 0.5 and interest 0.0001 give
     * 0.50010000. An asset matching neither side gives zero at scale 8, and a null snapshot or
     * asset gives a plain zero.
     */
    private BigDecimal liabilityForAsset(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return scale(value(snapshot.getBaseBorrowed()).add(value(snapshot.getBaseInterest())));
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return scale(value(snapshot.getQuoteBorrowed()).add(value(snapshot.getQuoteInterest())));
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Returns interest only, using the same matching order as liabilityForAsset; the debt figure
     * above already includes this interest.
     */
    private BigDecimal interestForAsset(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return scale(value(snapshot.getBaseInterest()));
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return scale(value(snapshot.getQuoteInterest()));
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Treats null as zero so that the compareTo calls throughout this class never meet a null.
     */
    private BigDecimal value(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * Every stored amount passes through this method; for example, 0.123456789 becomes 0.12345679
     * and null becomes 0.00000000.
     */
    private BigDecimal scale(BigDecimal amount) {
        return value(amount).setScale(8, RoundingMode.HALF_UP);
    }

    private long now() {
        return Instant.now().toEpochMilli();
    }

    /**
     * compareTo treats 1.0 and 1.00000000 as equal. The comparison leaves out updatedAt, truth
     * level, side, requested and filled quantity, client order id and the retry and cooldown
     * fields. A change in only those fields is therefore not written by saveIfChanged.
     */
    private boolean sameOperationalState(MarginOperationRecord left, MarginOperationRecord right) {
        return left.getStep() == right.getStep()
                && value(left.getOutstandingAmount()).compareTo(value(right.getOutstandingAmount())) == 0
                && value(left.getRepaidAmount()).compareTo(value(right.getRepaidAmount())) == 0
                && value(left.getBorrowAmount()).compareTo(value(right.getBorrowAmount())) == 0
                && java.util.Objects.equals(left.getRepayTxRef(), right.getRepayTxRef())
                && java.util.Objects.equals(left.getBorrowTxRef(), right.getBorrowTxRef())
                && java.util.Objects.equals(left.getLinkedOrderIds(), right.getLinkedOrderIds())
                && java.util.Objects.equals(left.getStatusReason(), right.getStatusReason());
    }

    /**
     * Compares status, outstanding, interest, repaid, tx refs and order ids, and leaves out borrow
     * amount, event, source, truth level and reason.
     */
    private boolean sameLiability(MarginLiabilityRecord left, MarginLiabilityRecord right) {
        return java.util.Objects.equals(left.getStatus(), right.getStatus())
                && value(left.getOutstandingAmount()).compareTo(value(right.getOutstandingAmount())) == 0
                && value(left.getInterestAccrued()).compareTo(value(right.getInterestAccrued())) == 0
                && value(left.getRepaidAmount()).compareTo(value(right.getRepaidAmount())) == 0
                && java.util.Objects.equals(left.getRepayTxRef(), right.getRepayTxRef())
                && java.util.Objects.equals(left.getBorrowTxRef(), right.getBorrowTxRef())
                && java.util.Objects.equals(left.getLinkedOrderIds(), right.getLinkedOrderIds());
    }

    /**
     * The first group that matches wins, so the order of checks matters. For example, "Recovery
     * waiting for balance" contains "waiting" and becomes RECOVERY_WAITING_REPAY, not
     * RECOVERY_IN_PROGRESS. A null or empty reason falls through to FAILED_MANUAL_INTERVENTION.
     */
    private MarginOperationStep recoveryStepFor(String reason) {
        String normalized = reason == null ? "" : reason.toLowerCase();
        if (normalized.contains("live exchange state superseding")
                || normalized.contains("live state superseding")
                || normalized.contains("superseding historical")) {
            return MarginOperationStep.RECOVERY_SUPERSEDED_BY_LIVE_STATE;
        }
        if (normalized.contains("waiting")
                || normalized.contains("insufficient")
                || normalized.contains("balance")) {
            return MarginOperationStep.RECOVERY_WAITING_REPAY;
        }
        if (normalized.contains("resolved")
                || normalized.contains("cleared")
                || normalized.contains("zero")) {
            return MarginOperationStep.RECOVERY_RESOLVED;
        }
        if (normalized.contains("recovery")
                || normalized.contains("recover")) {
            return MarginOperationStep.RECOVERY_IN_PROGRESS;
        }
        return MarginOperationStep.FAILED_MANUAL_INTERVENTION;
    }

    /**
     * The row is always OPEN, EXCHANGE_CONFIRMED and zero interest, whatever the amount. Borrow
     * and repaid come from the operation, but outstanding comes from the caller's figure.
     */
    private void saveOrphanLiabilityRecord(MarginOperationRecord operation,
                                           BigDecimal outstandingAmount,
                                           boolean associatedWithExposure,
                                           String reason) {
        MarginLiabilityRecord record = MarginLiabilityRecord.builder()
                .event(associatedWithExposure ? "LIABILITY_RECOVERED_FROM_EXCHANGE" : "ORPHAN_LIABILITY")
                .operationId(operation.getOperationId())
                .symbol(operation.getSymbol())
                .liabilityAsset(operation.getLiabilityAsset())
                .borrowAmount(scale(operation.getBorrowAmount()))
                .interestAccrued(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .repaidAmount(scale(operation.getRepaidAmount()))
                .outstandingAmount(scale(outstandingAmount))
                .status("OPEN")
                .borrowTxRef(operation.getBorrowTxRef())
                .repayTxRef(operation.getRepayTxRef())
                .linkedOrderIds(operation.getLinkedOrderIds())
                .source(associatedWithExposure ? "RECOVERY_ASSOCIATED_LIABILITY" : "ORPHAN_LIABILITY")
                .truthLevel(TruthLevel.EXCHANGE_CONFIRMED)
                .statusReason(reason)
                .updatedAt(now())
                .build();
        liabilityRepository.save(record);
    }

    /**
     * The anchor is the operation's own row or, for settlement-only operations, the newest related
     * row, open or closed. If the anchor is already CLOSED at zero, nothing is written, so
     * repeated complete calls do not add rows. With no anchor at all, a cleared row is still
     * written under the operation's own id.
     */
    private void clearLiabilityIfNeeded(MarginOperationRecord operation, String reason) {
        Optional<MarginLiabilityRecord> prior = liabilityRepository.findByOperationId(operation.getOperationId());
        Optional<MarginLiabilityRecord> anchor = prior.isPresent()
                ? prior
                : relatedLiabilityForSettlement(operation, false);
        if (anchor.isPresent()
                && "CLOSED".equalsIgnoreCase(anchor.get().getStatus())
                && value(anchor.get().getOutstandingAmount()).compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        MarginLiabilityRecord target = anchor.orElse(null);
        // Passing zero outstanding to anchorRepaidAmount raises repaid to at least the anchor's
        // borrow plus interest.
        MarginLiabilityRecord cleared = MarginLiabilityRecord.builder()
                .event("LIABILITY_CLEARED")
                .operationId(target == null ? operation.getOperationId() : target.getOperationId())
                .symbol(operation.getSymbol())
                .liabilityAsset(operation.getLiabilityAsset())
                .borrowAmount(anchorBorrowAmount(target, operation))
                .interestAccrued(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .repaidAmount(anchorRepaidAmount(target, operation, BigDecimal.ZERO))
                .outstandingAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .status("CLOSED")
                .borrowTxRef(firstNonBlank(operation.getBorrowTxRef(), target == null ? null : target.getBorrowTxRef()))
                .repayTxRef(firstNonBlank(operation.getRepayTxRef(), target == null ? null : target.getRepayTxRef()))
                .linkedOrderIds(mergeOrderIds(target, operation))
                .source("SAGA_COMPLETE")
                .truthLevel(operation.getTruthLevel())
                .statusReason("Completed with zero outstanding liability: " + reason)
                .updatedAt(now())
                .build();
        liabilityRepository.save(cleared);
    }

    /**
     * Returns the most recently updated row with the same symbol and asset (compared
     * case-insensitively) and a different operation id. For example, rows updated at 1000 and 2000
     * give the one at 2000. Every scanned row needs a non-null operation id, and a null symbol on
     * the operation matches nothing.
     */
    private Optional<MarginLiabilityRecord> relatedLiabilityForSettlement(MarginOperationRecord operation, boolean requireOpen) {
        if (!isSettlementOnlyOperation(operation)) {
            return Optional.empty();
        }
        return liabilityRepository.loadAll().stream()
                .filter(record -> record.getSymbol() != null && record.getSymbol().equalsIgnoreCase(operation.getSymbol()))
                .filter(record -> record.getLiabilityAsset() != null && record.getLiabilityAsset().equalsIgnoreCase(operation.getLiabilityAsset()))
                .filter(record -> !record.getOperationId().equalsIgnoreCase(operation.getOperationId()))
                .filter(record -> !requireOpen || "OPEN".equalsIgnoreCase(record.getStatus()))
                .sorted((left, right) -> Long.compare(right.getUpdatedAt(), left.getUpdatedAt()))
                .findFirst();
    }

    /**
     * An operation is settlement-only when it borrowed nothing positive and its action contains
     * CLOSE, REDUCE or COVER as a case-sensitive substring; for example, zero borrow with
     * "CLOSE_SHORT" counts.
     */
    private boolean isSettlementOnlyOperation(MarginOperationRecord operation) {
        if (operation == null) {
            return false;
        }
        if (value(operation.getBorrowAmount()).compareTo(BigDecimal.ZERO) > 0) {
            return false;
        }
        String actionType = operation.getActionType();
        return actionType != null && (actionType.contains("CLOSE") || actionType.contains("REDUCE") || actionType.contains("COVER"));
    }

    /**
     * The anchor's positive borrow is preferred, so the original figure survives when a settlement
     * operation with zero borrow reconciles it.
     */
    private BigDecimal anchorBorrowAmount(MarginLiabilityRecord anchor, MarginOperationRecord operation) {
        if (anchor != null && value(anchor.getBorrowAmount()).compareTo(BigDecimal.ZERO) > 0) {
            return scale(anchor.getBorrowAmount());
        }
        return scale(operation.getBorrowAmount());
    }

    /**
     * Repaid is the larger of the operation's and the anchor's repaid amounts, and at zero debt it
     * is at least the anchor's borrow plus interest. For example, op repaid 0, anchor repaid 0.4,
     * borrow 1.0 and interest 0.01 give 1.01000000 at zero outstanding, and 0.40000000 otherwise.
     */
    private BigDecimal anchorRepaidAmount(MarginLiabilityRecord anchor, MarginOperationRecord operation, BigDecimal outstanding) {
        BigDecimal candidate = value(operation.getRepaidAmount());
        if (anchor != null) {
            candidate = candidate.max(value(anchor.getRepaidAmount()));
            if (outstanding.compareTo(BigDecimal.ZERO) == 0) {
                candidate = candidate.max(value(anchor.getBorrowAmount()).add(value(anchor.getInterestAccrued())));
            }
        }
        return scale(candidate);
    }

    /**
     * Anchor ids come first, and a duplicate keeps its first position; List.copyOf returns an
     * unmodifiable list.
     */
    private List<String> mergeOrderIds(MarginLiabilityRecord anchor, MarginOperationRecord operation) {
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        if (anchor != null && anchor.getLinkedOrderIds() != null) {
            ids.addAll(anchor.getLinkedOrderIds());
        }
        if (operation != null && operation.getLinkedOrderIds() != null) {
            ids.addAll(operation.getLinkedOrderIds());
        }
        return List.copyOf(ids);
    }

    /**
     * When the first value is null or blank, the second is returned even if it is also blank or
     * null.
     */
    private String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second;
    }

    /**
     * For example, this gives "Outstanding=1.20300000 interest=0.00300000", with " reconciledBy="
     * and the current operation id added when the anchor belongs to another operation.
     */
    private String liabilityStatusReason(MarginLiabilityRecord anchor, MarginOperationRecord operation, BigDecimal outstanding, BigDecimal interest) {
        StringBuilder reason = new StringBuilder("Outstanding=")
                .append(scale(outstanding))
                .append(" interest=")
                .append(scale(interest));
        if (anchor != null && !anchor.getOperationId().equalsIgnoreCase(operation.getOperationId())) {
            reason.append(" reconciledBy=").append(operation.getOperationId());
        }
        return reason.toString();
    }
}
