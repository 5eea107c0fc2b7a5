/*
 * One trade's row in the per-trade table: its rank by net PnL, its keys back to the candle, window
 * and split, its UTC month, net PnL, fees and exit reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;

public record SellVwapGuardOutlierTradePnl(
        int rankByNetPnl,
        int tradeIndex,
        int candleIndex,
        Instant timestamp,
        String month,
        String windowLabel,
        String splitId,
        BigDecimal netPnl,
        BigDecimal fees,
        String exitReason) {
}
