/*
 * Immutable report of a paper session. It holds the session's figures as given, counts of
 * positions, orders and fills, mode flags, a summary and a generation time. The service builds one
 * on every persist and on report, and writes it both as JSON and as text.
 */
package com.quameno.smarttrade.paper.execution;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

public record PaperSessionReport(
        String reportId,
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
        int positionsCount,
        int ordersCount,
        int fillsCount,
        boolean simulated,
        boolean live,
        boolean orderSent,
        boolean exchangeAdapterInvoked,
        boolean humanReviewRequired,
        String summary,
        Instant generatedAt
) {

    /**
     * Normalises like the session: ids must be non-blank and are trimmed, and status and
     * generatedAt must be non-null. Null amounts become zero with trailing zeros stripped, and a
     * null summary becomes empty.
     */
    public PaperSessionReport {
        reportId = requireText(reportId, "reportId");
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
        summary = summary == null ? "" : summary.trim();
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt");
    }

    /**
     * Copies session figures and flags as they stand, without recomputing them. Counts are list
     * sizes, so a freshly started session reports 1 order and 1 fill. humanReviewRequired is
     * always true and the summary is fixed. The report id comes from the session id, so
     * regenerating keeps the id and only generatedAt changes.
     */
    public static PaperSessionReport from(PaperExecutionSession session, Instant generatedAt) {
        return new PaperSessionReport(
                "paper-session-report-" + session.sessionId(),
                session.sessionId(),
                session.status(),
                session.startingCapital(),
                session.cashBalance(),
                session.equity(),
                session.realizedPnl(),
                session.unrealizedPnl(),
                session.totalFees(),
                session.totalSlippage(),
                session.maxDrawdown(),
                session.positions().size(),
                session.orders().size(),
                session.fills().size(),
                session.simulated(),
                session.live(),
                session.orderSent(),
                session.exchangeAdapterInvoked(),
                true,
                "Paper session report generated from local fictitious capital only.",
                generatedAt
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
