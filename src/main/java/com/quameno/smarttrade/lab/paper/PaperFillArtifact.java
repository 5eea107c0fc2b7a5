/*
 * Records one simulated paper fill as an immutable value, pairing requested against executed
 * price, quantity and notional with slippage, fee and the flags stating it was simulated rather
 * than live. Only fillId, fillStatus and createdAt are required; everything else is defaulted, so
 * accessors never return null.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

/**
 * Result of a local paper-only fill simulation.
 *
 * <p>It documents what a paper fill model would have executed.</p>
 */
public record PaperFillArtifact(
        String fillId,
        String strategyId,
        String signalId,
        String symbol,
        TradeSignalAction action,
        BigDecimal requestedPrice,
        BigDecimal executedPrice,
        BigDecimal requestedQuantity,
        BigDecimal executedQuantity,
        BigDecimal requestedNotional,
        BigDecimal executedNotional,
        PaperFillStatus fillStatus,
        BigDecimal slippageAmount,
        BigDecimal slippageRate,
        BigDecimal feeAmount,
        boolean simulated,
        boolean live,
        boolean exchangeAdapterInvoked,
        boolean orderSent,
        String reason,
        Instant createdAt
) {
    /**
     * Missing text becomes "UNKNOWN" or empty and a missing action becomes HOLD rather than
     * throwing, so a signal with unknown fields still yields an artifact.
     */
    public PaperFillArtifact {
        fillId = requireText(fillId, "fillId");
        strategyId = defaultText(strategyId, "UNKNOWN");
        signalId = defaultText(signalId, "UNKNOWN");
        symbol = defaultText(symbol, "UNKNOWN");
        action = action == null ? TradeSignalAction.HOLD : action;
        requestedPrice = money(requestedPrice);
        executedPrice = money(executedPrice);
        requestedQuantity = quantity(requestedQuantity);
        executedQuantity = quantity(executedQuantity);
        requestedNotional = money(requestedNotional);
        executedNotional = money(executedNotional);
        fillStatus = Objects.requireNonNull(fillStatus, "fillStatus");
        slippageAmount = money(slippageAmount);
        slippageRate = rate(slippageRate);
        feeAmount = money(feeAmount);
        reason = defaultText(reason, "");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static String defaultText(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * Null becomes zero and trailing zeros are dropped, so 10.50 and 10.500 both become 10.5 and
     * artifacts built from either are equal; 100 is kept as 1E+2, whose toString differs from
     * plain "100".
     */
    private static BigDecimal money(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    /**
     * Same null-to-zero and trailing-zero rule as money, applied to quantities; rate below does
     * the same for slippageRate.
     */
    private static BigDecimal quantity(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    private static BigDecimal rate(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
