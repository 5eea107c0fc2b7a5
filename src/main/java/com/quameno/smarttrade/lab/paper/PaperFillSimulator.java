/*
 * Builds a paper-trading fill for a trade signal without placing any order. simulate checks the
 * request in a fixed order and returns a REJECTED artifact with zero execution figures at the
 * first failure. Otherwise it derives the quantity, a slippage-adjusted price, the notional and
 * the fee from the request's config. Every field that depends on time uses one instant, read from
 * the injected clock at the start of the call. The class holds no mutable state, so calls are
 * independent.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class PaperFillSimulator {

    /**
     * Decimal places kept when a quantity is derived as notional divided by price.
     */
    private static final int QUANTITY_SCALE = 8;
    private static final String MODE_KEY = "mode";
    private static final String SIGNAL_ID_KEY = "signalId";
    private static final String PAPER_MODE = "PAPER";

    /**
     * The only time source for createdAt and the fill ID. The no-argument constructor uses system
     * UTC time, and a fixed Clock makes the output reproducible.
     */
    private final Clock clock;

    public PaperFillSimulator() {
        this(Clock.systemUTC());
    }

    public PaperFillSimulator(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public PaperFillArtifact simulate(PaperFillRequest request) {
        // Read once, so the fill ID and createdAt always hold the same millisecond.
        Instant now = Instant.now(clock);
        // A missing request still gives an artifact rather than an exception. UNKNOWN placeholders
        // and HOLD fill the fields that have no source.
        if (request == null) {
            return rejected(
                    "UNKNOWN",
                    "UNKNOWN",
                    "UNKNOWN",
                    TradeSignalAction.HOLD,
                    null,
                    null,
                    null,
                    "PaperFillRequest is required.",
                    now
            );
        }

        TradeSignal signal = request.tradeSignal();
        if (signal == null) {
            return rejected(
                    "UNKNOWN",
                    "UNKNOWN",
                    "UNKNOWN",
                    TradeSignalAction.HOLD,
                    request.requestedPrice(),
                    request.requestedQuantity(),
                    request.requestedNotional(),
                    "TradeSignal is required.",
                    now
            );
        }

        // Resolved before the mode check, so even a non-paper rejection carries the signal's ID.
        String signalId = signalId(signal);
        // The mode is matched after trimming and upper-casing, so " paper " passes. A missing
        // metadata map or a missing mode key is rejected.
        if (!isPaper(signal.metadata())) {
            return rejected(
                    signal.strategyId(),
                    signalId,
                    signal.symbol(),
                    signal.action(),
                    request.requestedPrice(),
                    request.requestedQuantity(),
                    request.requestedNotional(),
                    "TradeSignal mode must be PAPER.",
                    now
            );
        }
        if (isBlank(signal.strategyId())) {
            return rejected(
                    signal.strategyId(),
                    signalId,
                    signal.symbol(),
                    signal.action(),
                    request.requestedPrice(),
                    request.requestedQuantity(),
                    request.requestedNotional(),
                    "TradeSignal strategyId is required.",
                    now
            );
        }
        if (isBlank(signal.symbol())) {
            return rejected(
                    signal.strategyId(),
                    signalId,
                    signal.symbol(),
                    signal.action(),
                    request.requestedPrice(),
                    request.requestedQuantity(),
                    request.requestedNotional(),
                    "TradeSignal symbol is required.",
                    now
            );
        }
        // Checked before the quantity step, because a notional-only request divides by this price.
        if (!positive(request.requestedPrice())) {
            return rejected(
                    signal.strategyId(),
                    signalId,
                    signal.symbol(),
                    signal.action(),
                    request.requestedPrice(),
                    request.requestedQuantity(),
                    request.requestedNotional(),
                    "Requested price must be positive.",
                    now
            );
        }

        // An explicit positive quantity takes priority; otherwise the quantity comes from the
        // notional. Zero means neither source was usable. This rejection still reports the raw
        // requested values, not the derived zero.
        BigDecimal requestedQuantity = requestedQuantity(request);
        if (!positive(requestedQuantity)) {
            return rejected(
                    signal.strategyId(),
                    signalId,
                    signal.symbol(),
                    signal.action(),
                    request.requestedPrice(),
                    request.requestedQuantity(),
                    request.requestedNotional(),
                    "Requested quantity or notional must be positive.",
                    now
            );
        }

        PaperFillSimulationConfig config = request.config();
        BigDecimal executedQuantity = executedQuantity(requestedQuantity, config);
        // PARTIALLY_FILLED only when the config cap cut the amount. For example, requested 2 with
        // a maximum of 0.5 executes 0.5.
        PaperFillStatus fillStatus = executedQuantity.compareTo(requestedQuantity) < 0
                ? PaperFillStatus.PARTIALLY_FILLED
                : PaperFillStatus.FILLED;
        // Slippage always moves the price against the signal: buys pay more and exits receive
        // less.
        BigDecimal executedPrice = executedPrice(signal.action(), request.requestedPrice(), config.slippageRate());
        // The notional uses executed values, not requested ones: 100.1 × 0.5 = 50.05.
        BigDecimal executedNotional = executedPrice.multiply(executedQuantity).stripTrailingZeros();
        // The fee rate applies to the executed notional: 50.05 × 0.001 = 0.05005.
        BigDecimal feeAmount = executedNotional.multiply(config.feeRate()).stripTrailingZeros();
        // A per-unit price difference, not scaled by quantity (100.1 − 100 = 0.1).
        // PaperPnlMetricsEngine multiplies it by the executed quantity when summing.
        BigDecimal slippageAmount = executedPrice.subtract(request.requestedPrice()).abs().stripTrailingZeros();
        // A notional the caller supplied is kept even when a quantity was also given. Otherwise it
        // is price × quantity, e.g. 100 × 2 = 200.
        BigDecimal requestedNotional = request.requestedNotional() == null
                ? request.requestedPrice().multiply(requestedQuantity).stripTrailingZeros()
                : request.requestedNotional().stripTrailingZeros();

        // The requested price is echoed as given, while the derived amounts have trailing zeros
        // stripped.
        return new PaperFillArtifact(
                fillId(signalId, now),
                signal.strategyId(),
                signalId,
                signal.symbol(),
                signal.action(),
                request.requestedPrice(),
                executedPrice,
                requestedQuantity,
                executedQuantity,
                requestedNotional,
                executedNotional,
                fillStatus,
                slippageAmount,
                config.slippageRate(),
                feeAmount,
                true,
                false,
                false,
                false,
                fillStatus == PaperFillStatus.PARTIALLY_FILLED
                        ? "Paper fill simulated with deterministic partial fill."
                        : "Paper fill simulated deterministically.",
                now
        );
    }

    /**
     * Builds the REJECTED form. Executed price, quantity and notional, plus slippage, slippage
     * rate and fee, are all zero. Requested values pass through unchanged and may be null.
     */
    private PaperFillArtifact rejected(
            String strategyId,
            String signalId,
            String symbol,
            TradeSignalAction action,
            BigDecimal requestedPrice,
            BigDecimal requestedQuantity,
            BigDecimal requestedNotional,
            String statusReason,
            Instant createdAt
    ) {
        return new PaperFillArtifact(
                fillId(signalId, createdAt),
                strategyId,
                signalId,
                symbol,
                action,
                requestedPrice,
                BigDecimal.ZERO,
                requestedQuantity,
                BigDecimal.ZERO,
                requestedNotional,
                BigDecimal.ZERO,
                PaperFillStatus.REJECTED,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                true,
                false,
                false,
                false,
                statusReason,
                createdAt
        );
    }

    private boolean isPaper(Map<String, Object> metadata) {
        Object mode = metadata == null ? null : metadata.get(MODE_KEY);
        // Any metadata value type is accepted, because the comparison uses its toString form.
        return mode != null && PAPER_MODE.equals(mode.toString().trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Uses the trimmed metadata signalId when it is non-blank. Otherwise it builds one from the
     * strategy ID and the signal timestamp in epoch milliseconds, e.g. signal-s1-1000.
     */
    private String signalId(TradeSignal signal) {
        Object value = signal.metadata().get(SIGNAL_ID_KEY);
        if (value == null || value.toString().isBlank()) {
            return "signal-" + signal.strategyId() + "-" + signal.timestamp().toEpochMilli();
        }
        return value.toString().trim();
    }

    /**
     * Appends the creation epoch milliseconds to the signal ID. A null or blank signal ID becomes
     * "unknown", so rejected requests still get an ID.
     */
    private String fillId(String signalId, Instant createdAt) {
        String safeSignalId = signalId == null || signalId.isBlank() ? "unknown" : signalId;
        return "paper-fill-" + safeSignalId + "-" + createdAt.toEpochMilli();
    }

    /**
     * Notional route example: a notional of 100 at price 3 gives 33.33333333, rounded half-up to
     * QUANTITY_SCALE places.
     */
    private BigDecimal requestedQuantity(PaperFillRequest request) {
        if (positive(request.requestedQuantity())) {
            return request.requestedQuantity().stripTrailingZeros();
        }
        // The price is checked again here, so the division never sees a zero or null divisor.
        if (positive(request.requestedNotional()) && positive(request.requestedPrice())) {
            return request.requestedNotional()
                    .divide(request.requestedPrice(), QUANTITY_SCALE, RoundingMode.HALF_UP)
                    .stripTrailingZeros();
        }
        return BigDecimal.ZERO;
    }

    /**
     * The cap applies only when partial fills are allowed and a maximum is set. A request at or
     * below the cap fills in full.
     */
    private BigDecimal executedQuantity(BigDecimal requestedQuantity, PaperFillSimulationConfig config) {
        if (!config.allowPartialFill() || config.maxFillQuantity() == null) {
            return requestedQuantity.stripTrailingZeros();
        }
        if (requestedQuantity.compareTo(config.maxFillQuantity()) > 0) {
            return config.maxFillQuantity().stripTrailingZeros();
        }
        return requestedQuantity.stripTrailingZeros();
    }

    private BigDecimal executedPrice(
            TradeSignalAction action,
            BigDecimal requestedPrice,
            BigDecimal slippageRate
    ) {
        // Example with price 100 and slippage rate 0.001: BUY gives 100.1, SELL and CLOSE_POSITION
        // give 99.9, HOLD stays 100.
        BigDecimal multiplier = switch (action) {
            case BUY -> BigDecimal.ONE.add(slippageRate);
            case SELL, CLOSE_POSITION -> BigDecimal.ONE.subtract(slippageRate);
            case HOLD -> BigDecimal.ONE;
        };
        return requestedPrice.multiply(multiplier).stripTrailingZeros();
    }

    /**
     * Null counts as not positive, so missing amounts fail the checks instead of throwing.
     */
    private boolean positive(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
