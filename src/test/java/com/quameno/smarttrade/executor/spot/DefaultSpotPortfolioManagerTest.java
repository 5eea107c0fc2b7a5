/*
 * Tests of DefaultSpotPortfolioManager: the entry price and profit after adding to a long, the
 * profit after a mark to market, and a rebuild without a price.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultSpotPortfolioManagerTest {

    @Test
    void addingToALongAveragesTheEntryPrice() {
        DefaultSpotPortfolioManager manager = new DefaultSpotPortfolioManager("BTCUSDT");
        // The first buy of 1 at 100 opens the long, and the second buy of 1 at 120 adds to it. The
        // average entry is (1×100 + 1×120) / 2 = 110.
        manager.applyExecution(SignalType.BUY, BigDecimal.ONE, new BigDecimal("100"), new BigDecimal("100"), false);
        SpotExposure exposure = manager.applyExecution(SignalType.BUY, BigDecimal.ONE, new BigDecimal("120"), new BigDecimal("120"), false).getExposure();

        // compareTo is used because BigDecimal.equals also compares scale, so 110 and 110.00 would
        // not be equal.
        assertEquals(0, new BigDecimal("110").compareTo(exposure.getAvgEntryPrice()));
        // At the last price of 120 the profit is (120 − 110) × 2 = 20.
        assertEquals(0, new BigDecimal("20").compareTo(exposure.getUnrealizedPnl()));
    }

    @Test
    void markToMarketValuesProfitAgainstTheAverageEntry() {
        DefaultSpotPortfolioManager manager = new DefaultSpotPortfolioManager("BTCUSDT");
        manager.applyExecution(SignalType.BUY, BigDecimal.ONE, new BigDecimal("100"), new BigDecimal("100"), false);
        manager.applyExecution(SignalType.BUY, BigDecimal.ONE, new BigDecimal("120"), new BigDecimal("120"), false);

        // Marking at 130 keeps the average entry of 110, giving (130 − 110) × 2 = 40.
        SpotExposure exposure = manager.markToMarket(new BigDecimal("130")).getExposure();

        assertEquals(0, new BigDecimal("40").compareTo(exposure.getUnrealizedPnl()));
    }

    @Test
    void rebuildWithoutAPriceKeepsAHeldPositionInMarket() {
        DefaultSpotPortfolioManager manager = new DefaultSpotPortfolioManager("BTCUSDT");
        AccountSnapshot account = AccountSnapshot.builder()
                .baseAsset("BTC")
                .quoteAsset("USDT")
                .baseFree(new BigDecimal("0.5"))
                .quoteFree(new BigDecimal("1000"))
                .source("BYBIT_SPOT")
                .build();

        // No trades, no orders and a null price. The free base of 0.5 alone must still count as a
        // held long spot position, since no price is available to value it.
        SpotExposure exposure = manager.rebuild(account, List.of(), List.of(), null).getExposure();

        assertTrue(exposure.isInMarket());
        assertEquals("LONG_SPOT", exposure.getPositionType());
    }
}
