/*
 * Immutable trade journal entry that pairs the signal's setup (prices, size, risk) with its
 * outcome, costs and wallet balances. Instances come from the Lombok builder, which Jackson also
 * uses to rebuild records from JSON. effectiveNetPnl turns the stored money fields into one net
 * figure.
 */
package com.quameno.smarttrade.memory.store;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Enriched trade journal entry containing both signal metadata and post-trade outcome.
 */
@Getter
@ToString
@EqualsAndHashCode
@Builder
@JsonDeserialize(builder = TradeRecord.TradeRecordBuilder.class)
public final class TradeRecord {

    /**
     * No field is checked, so any field left out of the builder or the JSON stays null, and
     * readers must allow for that.
     */
    private final Instant timestamp;
    private final SignalType signalType;
    private final BigDecimal entryPrice;
    private final BigDecimal stopLoss;
    private final BigDecimal takeProfit;
    private final BigDecimal positionSize;
    private final BigDecimal riskAmount;
    private final BigDecimal realizedPnl;
    private final BigDecimal fees;
    private final BigDecimal interest;
    /**
     * When set, this value is returned as is by effectiveNetPnl, even if it differs from
     * realizedPnl minus fees and interest.
     */
    private final BigDecimal netRealizedPnl;
    private final TradeOutcome outcome;
    private final String traceId;
    private final String origin;
    private final String executionMode;
    private final String tradingMode;
    private final String closeReason;
    private final String borrowedAsset;
    private final String repaidAsset;
    private final String orderId;
    private final String lifecycleEvent;
    private final BigDecimal favorableMovePoints;
    private final BigDecimal maxFavorableExcursionPoints;
    private final BigDecimal mfeCaptureRatio;
    private final BigDecimal givebackPoints;
    private final BigDecimal openingTotalBalance;
    private final BigDecimal currentTotalBalance;
    private final BigDecimal walletPnl;
    private final String walletPnlSource;

    /**
     * Net realized PnL.
     *
     * <p>Returns {@code netRealizedPnl} when present; otherwise gross PnL minus
     * fees and interest, with missing values treated as zero.</p>
     */
    public BigDecimal effectiveNetPnl() {
        final BigDecimal gross = realizedPnl == null ? BigDecimal.ZERO : realizedPnl;
        // A stored net value wins, so the gross value read above goes unused on this path.
        if (netRealizedPnl != null) {
            return netRealizedPnl;
        }
        final BigDecimal feeValue = fees == null ? BigDecimal.ZERO : fees;
        final BigDecimal interestValue = interest == null ? BigDecimal.ZERO : interest;
        // For example, realizedPnl 10, fees 0.5 and interest null give 10 − 0.5 − 0 = 9.5.
        return gross.subtract(feeValue).subtract(interestValue);
    }

    /**
     * An empty prefix makes Jackson match JSON properties to the builder's setters, which Lombok
     * names exactly after the fields.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class TradeRecordBuilder {
    }
}
