/*
 * Tests of paper fills and realized PnL: a fill moves the price against the order by the slippage
 * rate and pays the fee on the executed notional, a non-PAPER signal is rejected with nothing
 * executed; exits realize against the average entry price, each exit is one trade counted as a
 * win or a loss, fees reduce net PnL, and a fill of another strategy is refused.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PaperFillAndPnlTest {

    private final PaperFillSimulator simulator = new PaperFillSimulator();

    @Test
    void fillsApplySlippageAndFeesAndRejectNonPaperSignals() {
        PaperFillArtifact buy = fill("alpha", TradeSignalAction.BUY, "PAPER", "100", "2");
        assertEquals(PaperFillStatus.FILLED, buy.fillStatus());
        assertEquals(0, new BigDecimal("100.05").compareTo(buy.executedPrice()));
        assertEquals(0, new BigDecimal("200.1").compareTo(buy.executedNotional()));
        assertEquals(0, new BigDecimal("0.2001").compareTo(buy.feeAmount()));

        assertEquals(0, new BigDecimal("199.9").compareTo(fill("alpha", TradeSignalAction.SELL, "PAPER", "200", "1").executedPrice()));

        PaperFillArtifact live = fill("alpha", TradeSignalAction.BUY, "LIVE", "100", "2");
        assertEquals(PaperFillStatus.REJECTED, live.fillStatus());
        assertEquals(0, live.executedQuantity().signum());
    }

    @Test
    void exitsRealizeAgainstTheAverageEntryAndFeesReduceNetPnl() {
        List<PaperFillArtifact> fills = List.of(
                fill("alpha", TradeSignalAction.BUY, "PAPER", "100", "2"),
                fill("alpha", TradeSignalAction.BUY, "LIVE", "100", "5"),
                fill("alpha", TradeSignalAction.SELL, "PAPER", "120", "1"),
                fill("alpha", TradeSignalAction.SELL, "PAPER", "90", "1"));
        PaperPnlMetricsArtifact metrics = new PaperPnlMetricsEngine().calculate(PaperPnlMetricsRequest.of("alpha", fills));

        assertEquals(2, metrics.numberOfTrades());
        assertEquals(1, metrics.winningTrades());
        assertEquals(1, metrics.losingTrades());
        // Entry 100.05; exits 119.94 and 89.955 realize 19.89 and -10.095; fees 0.2001 + 0.11994 + 0.089955.
        assertEquals(0, new BigDecimal("0.409995").compareTo(metrics.totalFees()));
        assertEquals(0, new BigDecimal("9.385005").compareTo(metrics.netPnl()));

        assertThrows(IllegalArgumentException.class, () -> new PaperPnlMetricsEngine().calculate(
                PaperPnlMetricsRequest.of("alpha", List.of(fill("beta", TradeSignalAction.BUY, "PAPER", "100", "1")))));
    }

    private PaperFillArtifact fill(String strategyId, TradeSignalAction action, String mode, String price, String quantity) {
        TradeSignal signal = new TradeSignal(strategyId, "ETHUSDT", "15m", action, "test", "TEST", Instant.EPOCH,
                Map.of("mode", mode, "signalId", "signal-" + action));
        return simulator.simulate(PaperFillRequest.quantity(signal, new BigDecimal(price), new BigDecimal(quantity)));
    }
}
