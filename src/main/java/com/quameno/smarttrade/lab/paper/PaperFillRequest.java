/*
 * Carries the inputs for one paper fill simulation: the trade signal, a price, either a quantity
 * or a notional amount, the simulation config and the request time. The factories fix which sizing
 * field is set and take the time from the signal.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.strategy.TradeSignal;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * Request for a local paper-only fill simulation.
 *
 * <p>A missing config falls back to the defaults; a missing request time falls back to the
 * trade signal's timestamp.</p>
 */
public record PaperFillRequest(
        TradeSignal tradeSignal,
        BigDecimal requestedPrice,
        BigDecimal requestedQuantity,
        BigDecimal requestedNotional,
        PaperFillSimulationConfig config,
        Instant requestedAt
) {
    public PaperFillRequest {
        // A null config becomes the defaults, so config() is never null.
        config = config == null ? PaperFillSimulationConfig.defaults() : config;
        // An explicit time wins; otherwise the signal's timestamp is used, and when both the time
        // and the signal are null, requestedAt stays null.
        requestedAt = requestedAt == null ? tradeSignal == null ? null : tradeSignal.timestamp() : requestedAt;
    }

    /**
     * Sizes by quantity with default fee and slippage rates; requestedNotional is left null.
     */
    public static PaperFillRequest quantity(TradeSignal tradeSignal, BigDecimal requestedPrice, BigDecimal requestedQuantity) {
        return new PaperFillRequest(
                tradeSignal,
                requestedPrice,
                requestedQuantity,
                null,
                PaperFillSimulationConfig.defaults(),
                tradeSignal == null ? null : tradeSignal.timestamp()
        );
    }

    /**
     * Same as above with a caller config; a null config still ends up as the defaults through the
     * constructor.
     */
    public static PaperFillRequest quantity(
            TradeSignal tradeSignal,
            BigDecimal requestedPrice,
            BigDecimal requestedQuantity,
            PaperFillSimulationConfig config
    ) {
        return new PaperFillRequest(
                tradeSignal,
                requestedPrice,
                requestedQuantity,
                null,
                config,
                tradeSignal == null ? null : tradeSignal.timestamp()
        );
    }

    /**
     * Sizes by notional instead, leaving requestedQuantity null; none of these factories sets both
     * sizing fields.
     */
    public static PaperFillRequest notional(
            TradeSignal tradeSignal,
            BigDecimal requestedPrice,
            BigDecimal requestedNotional,
            PaperFillSimulationConfig config
    ) {
        return new PaperFillRequest(
                tradeSignal,
                requestedPrice,
                null,
                requestedNotional,
                config,
                tradeSignal == null ? null : tradeSignal.timestamp()
        );
    }
}
