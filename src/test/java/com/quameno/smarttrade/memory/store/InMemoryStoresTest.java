/*
 * Test of the two in-memory stores no program builds: InMemoryMarketDataStore returns the newest
 * ticks oldest first and clamps a count above its size; InMemoryPositionStore holds nothing until
 * the first save and each save replaces the previous position.
 */
package com.quameno.smarttrade.memory.store;

import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.sensor.model.MarketData;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InMemoryStoresTest {

    @Test
    void marketDataAndPositionStoresKeepTheNewestState() {
        InMemoryMarketDataStore ticks = new InMemoryMarketDataStore();
        assertTrue(ticks.latest(3).isEmpty());
        for (int close = 1; close <= 5; close++) {
            ticks.append(MarketData.builder().close(BigDecimal.valueOf(close)).build());
        }
        assertEquals(List.of(BigDecimal.valueOf(4), BigDecimal.valueOf(5)),
                ticks.latest(2).stream().map(MarketData::getClose).toList());
        assertEquals(5, ticks.latest(10).size());

        InMemoryPositionStore positions = new InMemoryPositionStore();
        assertNull(positions.get());
        positions.save(Position.builder().symbol("BTCUSDT").size(BigDecimal.ONE).build());
        positions.save(Position.builder().symbol("BTCUSDT").size(BigDecimal.TEN).build());
        assertEquals(BigDecimal.TEN, positions.get().getSize());
    }
}
