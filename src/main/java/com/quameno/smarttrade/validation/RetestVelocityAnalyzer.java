/*
 * Measures how quickly and how far price came back to a defended level after a breakout,
 * expressing each distance in ATR units taken from the structural context at the retest candle.
 * The velocity class depends only on the candle gap between breakout and retest.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class RetestVelocityAnalyzer {
    private static final int SCALE = 8;

    /**
     * Both indices must be valid positions in candles. A retest index before the breakout index
     * gives a lag of 0, which counts as FAST. For example, with a breakout at 10, a retest at 11
     * is FAST, 12 is MODERATE and 13 is SLOW.
     */
    public RetestVelocity analyze(List<MarketData> candles,
                                  int breakoutIndex,
                                  int retestIndex,
                                  SignalType side,
                                  BigDecimal defendedLevel) {
        StructuralScalpContext context = StructuralScalpContext.from(candles, retestIndex);
        if (context == null) {
            // With no context there is no ATR, so the result is SLOW with zero measures at scale
            // 8.
            return new RetestVelocity(Velocity.SLOW, 0, zero(), zero(), zero());
        }
        int lag = Math.max(0, retestIndex - breakoutIndex);
        // Floor the ATR so the divisions below never divide by zero.
        BigDecimal atr = context.atr().max(new BigDecimal("0.00000001"));
        MarketData breakout = candles.get(breakoutIndex);
        MarketData retest = candles.get(retestIndex);
        // A breakout close on the wrong side of the level counts as zero extension.
        BigDecimal breakoutExtension = directional(side, defendedLevel, breakout.getClose())
                .max(BigDecimal.ZERO)
                .divide(atr, SCALE, RoundingMode.HALF_UP);
        // This value is not clipped, so a negative value means the retest closed past the level
        // against the side. For example, a BUY with a level of 100, a close of 99.5 and an ATR of
        // 2 gives -0.25.
        BigDecimal acceptedCloseBuffer = directional(side, defendedLevel, retest.getClose())
                .divide(atr, SCALE, RoundingMode.HALF_UP);
        BigDecimal retestRange = retest.getHigh().subtract(retest.getLow()).abs()
                .divide(atr, SCALE, RoundingMode.HALF_UP);
        Velocity velocity = lag <= 1 ? Velocity.FAST : lag == 2 ? Velocity.MODERATE : Velocity.SLOW;
        return new RetestVelocity(velocity, lag, breakoutExtension, acceptedCloseBuffer, retestRange);
    }

    private BigDecimal directional(SignalType side, BigDecimal start, BigDecimal end) {
        // Any side other than BUY is measured as a sell.
        return side == SignalType.BUY ? end.subtract(start) : start.subtract(end);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public enum Velocity {
        FAST,
        MODERATE,
        SLOW
    }

    public record RetestVelocity(Velocity velocity,
                                 int candlesFromBreakoutToRetest,
                                 BigDecimal breakoutExtensionAtr,
                                 BigDecimal acceptedCloseBufferAtr,
                                 BigDecimal retestRangeAtr) {}
}
