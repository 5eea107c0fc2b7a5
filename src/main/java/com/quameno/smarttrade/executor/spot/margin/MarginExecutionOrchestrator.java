/*
 * Turns a trade signal side and free-text action into a margin command, then writes that command's
 * lifecycle events into an execution history store. commandFor picks the command, and
 * shouldRepayAfterOrder and shouldOpenDirectionalPosition tell the caller which later steps apply.
 * Each record method checks its own preconditions and then hands off to append, which builds one
 * ExecutionRecord stamped with the current time, a fixed source and this instance's symbol. Prices
 * and quantities are scaled to 8 decimals. Nothing orders the record calls, so events appear in
 * the history in whatever order the caller makes them.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;

public class MarginExecutionOrchestrator {

    /**
     * Fixed for the life of the instance and written on every record.
     */
    private final String symbol;
    /**
     * May be null, in which case append drops every event and all record methods do nothing.
     */
    private final ExecutionHistoryStore executionHistoryStore;

    public MarginExecutionOrchestrator(String symbol,
                                       ExecutionHistoryStore executionHistoryStore) {
        this.symbol = symbol;
        this.executionHistoryStore = executionHistoryStore;
    }

    public MarginCommand commandFor(SignalType orderSide,
                                    String actionType) {

        // A null action counts as an open, and upper-casing makes the later substring checks
        // case-insensitive.
        String action = actionType == null
                ? "OPEN"
                : actionType.toUpperCase();

        // This is a substring match, and CLOSE is tested before REDUCE, so an action containing
        // both words becomes a close. For example, ("close", SELL) gives CLOSE_LONG. Any side
        // other than BUY, null included, closes or reduces the long.
        if (action.contains("CLOSE")) {
            return orderSide == SignalType.BUY
                    ? MarginCommand.CLOSE_SHORT
                    : MarginCommand.CLOSE_LONG;
        }

        if (action.contains("REDUCE")) {
            return orderSide == SignalType.BUY
                    ? MarginCommand.REDUCE_SHORT
                    : MarginCommand.REDUCE_LONG;
        }

        // Any other action text, such as "OPEN" or "ADD", opens a position in the direction of the
        // side.
        if (orderSide == SignalType.SELL) {
            return MarginCommand.OPEN_SHORT;
        }

        if (orderSide == SignalType.BUY) {
            return MarginCommand.OPEN_LONG;
        }

        // This is reached only when the action is neither close nor reduce and the side is neither
        // BUY nor SELL. Both should-methods return false for the resulting null.
        return null;
    }

    /**
     * Repayment follows close and reduce commands only, never opens or null.
     */
    public boolean shouldRepayAfterOrder(MarginCommand command) {
        return command != null
                && (command.isClose() || command.isReduce());
    }

    /**
     * Comparing by identity makes this null-safe.
     */
    public boolean shouldOpenDirectionalPosition(MarginCommand command) {
        return command == MarginCommand.OPEN_LONG
                || command == MarginCommand.OPEN_SHORT;
    }

    public void recordBorrowConfirmed(String traceId,
                                      MarginCommand command,
                                      MarginLifecycleResult borrowResult,
                                      BigDecimal price) {

        // Only confirmed borrows are recorded, and null or unconfirmed results are dropped
        // silently. The borrowed asset goes into the record's side field.
        if (borrowResult == null
                || !borrowResult.isConfirmed()) {
            return;
        }

        append(
                traceId,
                "BORROW_CONFIRMED",
                command,
                borrowResult.getAsset(),
                price,
                borrowResult.getQuantity(),
                borrowResult.getStatus(),
                borrowResult.getReason()
        );
    }

    public void recordOrderFilled(String traceId,
                                  MarginCommand command,
                                  OrderResponse response,
                                  BigDecimal price) {

        // Without a status there is nothing to match on, so nothing is recorded.
        if (response == null
                || response.getStatus() == null) {
            return;
        }

        // Only FILLED and PARTIALLY_FILLED produce an event, and every other status records
        // nothing. The side field holds the command name.
        switch (response.getStatus()) {
            case FILLED,
                 PARTIALLY_FILLED ->
                    append(
                            traceId,
                            "ORDER_FILLED",
                            command,
                            side(command),
                            price,
                            response.getExecutedQty(),
                            response.getStatus().name(),
                            "Margin order fill confirmed"
                    );

            default -> {

            }
        }
    }

    public void recordPositionOpened(String traceId,
                                     MarginCommand command,
                                     OrderResponse response,
                                     BigDecimal price) {

        // Applies to open commands only, and writes two events with the same trace, price,
        // quantity and status: first the contract, then the opened position.
        if (!shouldOpenDirectionalPosition(command)
                || response == null) {
            return;
        }

        append(
                traceId,
                "POSITION_CONTRACT_CREATED",
                command,
                side(command),
                price,
                response.getExecutedQty(),
                response.getStatus().name(),
                "Directional margin contract created; liability linked to lifecycle"
        );

        append(
                traceId,
                "POSITION_OPENED",
                command,
                side(command),
                price,
                response.getExecutedQty(),
                response.getStatus().name(),
                "Directional margin position opened; liability remains associated"
        );
    }

    public void recordProtectionPlaced(String traceId,
                                       MarginCommand command,
                                       BigDecimal price,
                                       BigDecimal qty,
                                       String note) {

        // Protection is logged only for open commands, always with status ACTIVE. The quantity
        // comes from the caller, not from an order response.
        if (!shouldOpenDirectionalPosition(command)) {
            return;
        }

        append(
                traceId,
                "PROTECTION_PLACED",
                command,
                side(command),
                price,
                qty,
                "ACTIVE",
                note
        );
    }

    public void recordPositionClosed(String traceId,
                                     MarginCommand command,
                                     OrderResponse response,
                                     BigDecimal price) {

        // Reduce commands are excluded, so only full closes produce POSITION_CLOSED.
        if (command == null
                || !command.isClose()
                || response == null) {
            return;
        }

        append(
                traceId,
                "POSITION_CLOSED",
                command,
                side(command),
                price,
                response.getExecutedQty(),
                response.getStatus().name(),
                "Directional margin exposure close order filled"
        );
    }

    public void recordRepayRequested(String traceId,
                                     MarginCommand command,
                                     String asset,
                                     BigDecimal price,
                                     BigDecimal qty) {

        // Written with no guard and a fixed status of REQUESTED. The asset to repay goes into the
        // side field.
        append(
                traceId,
                "REPAY_REQUESTED",
                command,
                asset,
                price,
                qty,
                "REQUESTED",
                "Repay allowed for margin " + command.name()
        );
    }

    public void recordRepayConfirmed(String traceId,
                                     MarginCommand command,
                                     MarginLifecycleResult repayResult,
                                     BigDecimal price) {

        if (repayResult == null
                || !repayResult.isConfirmed()) {
            return;
        }

        // Mirrors recordBorrowConfirmed: only a confirmed result is written, with the repaid asset
        // in the side field.
        append(
                traceId,
                "REPAY_CONFIRMED",
                command,
                repayResult.getAsset(),
                price,
                repayResult.getQuantity(),
                repayResult.getStatus(),
                repayResult.getReason()
        );
    }

    public void recordLiabilityOnlyRecoveryEntered(String traceId,
                                                   MarginCommand command,
                                                   String asset,
                                                   BigDecimal price,
                                                   BigDecimal qty,
                                                   String note) {

        // Written with no guard and a fixed status of OPEN, so the same trace can hold this event
        // alongside later repay events.
        append(
                traceId,
                "LIABILITY_ONLY_RECOVERY_ENTERED",
                command,
                asset,
                price,
                qty,
                "OPEN",
                note
        );
    }

    /**
     * Depending on the caller, side holds either the command name or an asset.
     */
    private void append(String traceId,
                        String event,
                        MarginCommand command,
                        String side,
                        BigDecimal price,
                        BigDecimal qty,
                        String status,
                        String note) {

        if (executionHistoryStore == null) {
            return;
        }

        // The timestamp is taken at append time, not order time. The note gets the command name as
        // a prefix, for example "OPEN_LONG | Margin order fill confirmed", or "UNKNOWN | ..." when
        // the command is null.
        executionHistoryStore.append(
                ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(Instant.now().toEpochMilli())
                        .event(event)
                        .source("MARGIN_ORCHESTRATOR")
                        .symbol(symbol)
                        .side(side)
                        .price(scale(price))
                        .qty(scale(qty))
                        .status(status)
                        .note((command == null ? "UNKNOWN" : command.name())
                                + " | " + note)
                        .build()
        );
    }

    /**
     * The side field therefore repeats the command name, with "NONE" for null.
     */
    private String side(MarginCommand command) {
        return command == null
                ? "NONE"
                : command.name();
    }

    /**
     * Null becomes 0.00000000, and other values round half-up to 8 places, so 1.234567895 becomes
     * 1.23456790.
     */
    private BigDecimal scale(BigDecimal amount) {
        return (amount == null
                ? BigDecimal.ZERO
                : amount)
                .setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The six values combine an action (open, close, reduce) with a direction (long, short).
     */
    public enum MarginCommand {

        OPEN_LONG,
        OPEN_SHORT,

        CLOSE_LONG,
        CLOSE_SHORT,

        REDUCE_LONG,
        REDUCE_SHORT;

        public boolean isClose() {
            return this == CLOSE_LONG
                    || this == CLOSE_SHORT;
        }

        public boolean isReduce() {
            return this == REDUCE_LONG
                    || this == REDUCE_SHORT;
        }
    }
}
