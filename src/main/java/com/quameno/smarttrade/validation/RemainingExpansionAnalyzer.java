/*
 * Estimates how far price can still move in the trade direction from the current close, in price
 * units. The room to the recent high (for BUY) or recent low (for other sides) is extended by an
 * allowance and capped, with both set as ATR multiples per setup type. The result is then scaled
 * by a capture haircut that rises for early entry variants. The returned record also reports
 * distances to nearby levels, all at eight decimals.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RemainingExpansionAnalyzer {
    private static final int SCALE = 8;

    /**
     * Defaults to PULLBACK_CONTINUATION with a CONFIRMED entry.
     */
    public RemainingExpansion analyze(StructuralScalpContext context,
                                      SignalType side) {
        return analyze(context, side, StructuralScalpSetupType.PULLBACK_CONTINUATION,
                StructuralScalpEntryVariant.CONFIRMED);
    }

    /**
     * The context, its candle, ATR, recent high and low, and VWAP must all be non-null, because
     * every one is dereferenced.
     */
    public RemainingExpansion analyze(StructuralScalpContext context,
                                      SignalType side,
                                      StructuralScalpSetupType setupType,
                                      StructuralScalpEntryVariant entryVariant) {
        BigDecimal close = context.candle().getClose();
        BigDecimal atr = context.atr();
        // Distances are clamped at zero, so a close above the recent high leaves zero resistance
        // room.
        BigDecimal resistance = context.recentHigh().subtract(close).max(BigDecimal.ZERO);
        BigDecimal support = close.subtract(context.recentLow()).max(BigDecimal.ZERO);
        BigDecimal vwap = close.subtract(context.vwap()).abs();
        // BUY uses room to resistance; SELL and every other side use room to support.
        BigDecimal recentExtreme = side == SignalType.BUY ? resistance : support;
        BigDecimal continuationSpace = atr.multiply(capAtr(setupType));
        BigDecimal extensionAllowance = atr.multiply(extensionAllowanceAtr(setupType));
        // Room above 0.35 ATR gives min(room + allowance, cap); otherwise the full cap is used.
        // With ATR 2 and PULLBACK_CONTINUATION (cap 5.0, allowance 1.5), room 1.0 gives 2.5, while
        // room 0.5 gives 5.0.
        BigDecimal available = recentExtreme.compareTo(atr.multiply(new BigDecimal("0.35"))) > 0
                ? recentExtreme.add(extensionAllowance).min(continuationSpace)
                : continuationSpace;
        BigDecimal captureHaircut = captureHaircut(setupType, entryVariant);
        // In the example above, 2.5 × 0.62 = 1.55.
        BigDecimal capturable = available.multiply(captureHaircut);
        // Computed the same way as the VWAP distance, so distanceToVolumeNode always equals
        // distanceToVWAP.
        BigDecimal node = close.subtract(context.vwap()).abs();
        // Available move in ATR units, for example 2.5 / 2 = 1.25; it is zero when ATR is zero to
        // avoid division by zero.
        BigDecimal atrExpansion = atr.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : available.divide(atr, SCALE, RoundingMode.HALF_UP);
        // The capturable move fills both capturableMoveEstimate and remainingExpectedMove.
        return new RemainingExpansion(
                resistance.setScale(SCALE, RoundingMode.HALF_UP),
                support.setScale(SCALE, RoundingMode.HALF_UP),
                vwap.setScale(SCALE, RoundingMode.HALF_UP),
                recentExtreme.setScale(SCALE, RoundingMode.HALF_UP),
                node.setScale(SCALE, RoundingMode.HALF_UP),
                atrExpansion.setScale(SCALE, RoundingMode.HALF_UP),
                available.setScale(SCALE, RoundingMode.HALF_UP),
                capturable.setScale(SCALE, RoundingMode.HALF_UP),
                captureHaircut.setScale(SCALE, RoundingMode.HALF_UP),
                capturable.setScale(SCALE, RoundingMode.HALF_UP)
        );
    }

    /**
     * The switch covers every setup type without a default, so a new constant will not compile
     * until it gets a case here and in the two tables below.
     */
    private BigDecimal capAtr(StructuralScalpSetupType setupType) {
        return switch (setupType) {
            case EMA_RECLAIM -> new BigDecimal("2.70");
            case BREAKOUT_RETEST -> new BigDecimal("3.00");
            case FAST_EXPANSION_RETEST -> new BigDecimal("2.15");
            case DELAYED_EXPANSION_RETEST -> new BigDecimal("2.15");
            case CONTINUATION -> new BigDecimal("2.15");
            case STRUCTURE_LOSS_SHORT -> new BigDecimal("2.70");
            case EMA_DEFENSE_STRONG -> new BigDecimal("2.45");
            case EMA_DEFENSE -> new BigDecimal("2.45");
            case PULLBACK_CONTINUATION -> new BigDecimal("2.50");
        };
    }

    private BigDecimal extensionAllowanceAtr(StructuralScalpSetupType setupType) {
        return switch (setupType) {
            case EMA_RECLAIM -> new BigDecimal("1.00");
            case BREAKOUT_RETEST -> new BigDecimal("1.20");
            case FAST_EXPANSION_RETEST -> new BigDecimal("0.60");
            case DELAYED_EXPANSION_RETEST -> new BigDecimal("0.60");
            case CONTINUATION -> new BigDecimal("0.60");
            case STRUCTURE_LOSS_SHORT -> new BigDecimal("1.00");
            case EMA_DEFENSE_STRONG -> new BigDecimal("0.85");
            case EMA_DEFENSE -> new BigDecimal("0.85");
            case PULLBACK_CONTINUATION -> new BigDecimal("0.75");
        };
    }

    /**
     * Early entry variants add 0.10 to the confirmed haircut, capped at 0.82: EMA_RECLAIM goes
     * from 0.72 to 0.82, and BREAKOUT_RETEST from 0.70 to 0.80.
     */
    private BigDecimal captureHaircut(StructuralScalpSetupType setupType,
                                      StructuralScalpEntryVariant entryVariant) {
        BigDecimal confirmed = switch (setupType) {
            case EMA_RECLAIM -> new BigDecimal("0.72");
            case BREAKOUT_RETEST -> new BigDecimal("0.70");
            case FAST_EXPANSION_RETEST -> new BigDecimal("0.54");
            case DELAYED_EXPANSION_RETEST -> new BigDecimal("0.54");
            case CONTINUATION -> new BigDecimal("0.54");
            case STRUCTURE_LOSS_SHORT -> new BigDecimal("0.66");
            case EMA_DEFENSE_STRONG -> new BigDecimal("0.70");
            case EMA_DEFENSE -> new BigDecimal("0.70");
            case PULLBACK_CONTINUATION -> new BigDecimal("0.62");
        };
        if (entryVariant == StructuralScalpEntryVariant.EARLY_ONE_CANDLE
                || entryVariant == StructuralScalpEntryVariant.PRE_CONFIRMATION_RETEST_PROBE) {
            return confirmed.add(new BigDecimal("0.10")).min(new BigDecimal("0.82"));
        }
        return confirmed;
    }

    public record RemainingExpansion(
            BigDecimal distanceToResistance,
            BigDecimal distanceToSupport,
            BigDecimal distanceToVWAP,
            BigDecimal distanceToRecentExtreme,
            BigDecimal distanceToVolumeNode,
            BigDecimal remainingATRExpansion,
            BigDecimal availableMoveEstimate,
            BigDecimal capturableMoveEstimate,
            BigDecimal captureHaircut,
            BigDecimal remainingExpectedMove
    ) {
    }
}
