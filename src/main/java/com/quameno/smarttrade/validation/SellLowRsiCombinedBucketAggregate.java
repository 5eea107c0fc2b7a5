/*
 * Trade count and economic results for one combination of RSI, VWAP distance, lower wick, relative
 * volume and MAE-before-MFE bucket labels.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellLowRsiCombinedBucketAggregate(
        String rsiBucket,
        String vwapDistanceBucket,
        String lowerWickBucket,
        String volumeRelativeBucket,
        String maeBeforeMfeBucket,
        BigDecimal netPnl,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        long trades
) {
}
