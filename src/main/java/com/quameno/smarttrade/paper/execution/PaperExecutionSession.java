/*
 * Immutable state of one paper session: its status, account figures, positions, orders and fills,
 * plus mode flags and start and stop times. The service builds a RUNNING session on start and
 * persists it as JSON. It later reads the session back and calls stopped to mark it finished.
 * Reports are derived from it unchanged.
 */
package com.quameno.smarttrade.paper.execution;

import com.quameno.smarttrade.lab.paper.PaperFillArtifact;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record PaperExecutionSession(
        String sessionId,
        PaperExecutionStatus status,
        BigDecimal startingCapital,
        BigDecimal cashBalance,
        BigDecimal equity,
        BigDecimal realizedPnl,
        BigDecimal unrealizedPnl,
        BigDecimal totalFees,
        BigDecimal totalSlippage,
        BigDecimal maxDrawdown,
        List<PaperPosition> positions,
        List<PaperOrder> orders,
        List<PaperFillArtifact> fills,
        boolean simulated,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        String reason,
        Instant startedAt,
        Instant stoppedAt
) {

    /**
     * Null amounts become zero and every amount loses trailing zeros. Null lists become empty, and
     * all lists are copied unmodifiable; List.copyOf throws on null elements. A null reason
     * becomes empty text. Only stoppedAt is left unchecked, so a running session carries null
     * there.
     */
    public PaperExecutionSession {
        sessionId = requireText(sessionId, "sessionId");
        status = Objects.requireNonNull(status, "status");
        startingCapital = amount(startingCapital);
        cashBalance = amount(cashBalance);
        equity = amount(equity);
        realizedPnl = amount(realizedPnl);
        unrealizedPnl = amount(unrealizedPnl);
        totalFees = amount(totalFees);
        totalSlippage = amount(totalSlippage);
        maxDrawdown = amount(maxDrawdown);
        positions = List.copyOf(positions == null ? List.of() : positions);
        orders = List.copyOf(orders == null ? List.of() : orders);
        fills = List.copyOf(fills == null ? List.of() : fills);
        reason = reason == null ? "" : reason.trim();
        startedAt = Objects.requireNonNull(startedAt, "startedAt");
    }

    /**
     * Returns a copy with status STOPPED, a fixed operator reason and the given stop time.
     * Figures, lists and flags carry over without being recomputed.
     */
    public PaperExecutionSession stopped(Instant stoppedAt) {
        return new PaperExecutionSession(
                sessionId,
                PaperExecutionStatus.STOPPED,
                startingCapital,
                cashBalance,
                equity,
                realizedPnl,
                unrealizedPnl,
                totalFees,
                totalSlippage,
                maxDrawdown,
                positions,
                orders,
                fills,
                simulated,
                live,
                orderSent,
                exchangeAdapterInvoked,
                "Paper execution session stopped by operator.",
                startedAt,
                stoppedAt
        );
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
