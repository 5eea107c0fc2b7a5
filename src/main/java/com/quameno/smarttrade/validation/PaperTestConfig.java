/*
 * Settings for a paper test run: candle input and report folder, trade cap, fee and slippage
 * rates, starting balance, exchange order limits and a maximum holding period in candles.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.nio.file.Path;

public record PaperTestConfig(
        Path candlePath,
        Path reportDir,
        int maxTrades,
        BigDecimal feeRate,
        BigDecimal slippageRate,
        BigDecimal initialBalance,
        BigDecimal minOrderQty,
        BigDecimal qtyStep,
        BigDecimal tickSize,
        BigDecimal minNotional,
        int maxHoldCandles
) {
    /**
     * Fills fixed values around the given paths and balance: 1000 trades, 0.10% fee, 0.05%
     * slippage, 0.000001 minimum quantity and step, 0.01 tick and minimum notional, and 120
     * candles of holding.
     */
    public static PaperTestConfig defaults(Path candlePath, Path reportDir, BigDecimal initialBalance) {
        return new PaperTestConfig(
                candlePath,
                reportDir,
                1000,
                new BigDecimal("0.0010"),
                new BigDecimal("0.0005"),
                initialBalance,
                new BigDecimal("0.000001"),
                new BigDecimal("0.000001"),
                new BigDecimal("0.01"),
                new BigDecimal("0.01"),
                120
        );
    }
}
