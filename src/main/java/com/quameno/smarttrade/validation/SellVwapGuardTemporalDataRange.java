/*
 * Time span and candle count covered by a report; empty() leaves both instants null and the count
 * zero.
 */
package com.quameno.smarttrade.validation;

import java.time.Instant;

public record SellVwapGuardTemporalDataRange(
        Instant start,
        Instant end,
        long candles
) {
    public static SellVwapGuardTemporalDataRange empty() {
        return new SellVwapGuardTemporalDataRange(null, null, 0);
    }
}
