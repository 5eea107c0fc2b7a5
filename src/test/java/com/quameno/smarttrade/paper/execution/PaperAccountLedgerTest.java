/*
 * Test of the rule behind the stb paper and session account figures: positions are built from the
 * accepted fills only, and the ledger turns fills and positions into cash, equity, fees and
 * slippage.
 */
package com.quameno.smarttrade.paper.execution;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.lab.paper.PaperFillArtifact;
import com.quameno.smarttrade.lab.paper.PaperFillRequest;
import com.quameno.smarttrade.lab.paper.PaperFillSimulator;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Fills come from the real simulator, so the ledger figures rest on the simulator's price, fee and
 * slippage rules, not on hand-built fills.
 */
class PaperAccountLedgerTest {

    private final PaperFillSimulator simulator = new PaperFillSimulator();

    @Test
    void ledgerValuesCashEquityFeesAndSlippageFromTheFills() {
        // The LIVE fill comes back rejected with zero quantity; it is here to show that such a
        // fill adds to neither positions nor fees.
        List<PaperFillArtifact> fills = List.of(
                fill(TradeSignalAction.BUY, "PAPER", "100", "2"),
                fill(TradeSignalAction.BUY, "LIVE", "100", "2"));
        // Only the accepted buy forms a position: two units at 100.05.
        List<PaperPosition> positions = new PositionManager().positions(fills);
        PaperAccountLedger.Snapshot snapshot = new PaperAccountLedger().snapshot(new BigDecimal("1000"), fills, positions);

        assertEquals(1, positions.size());
        assertEquals(0, new BigDecimal("4.002").compareTo(positions.get(0).unrealizedPnl()));
        // Cash is 1000 minus the notional 200.1 minus the fee 0.2001, giving 799.6999.
        assertEquals(0, new BigDecimal("799.6999").compareTo(snapshot.cashBalance()));
        // Equity is cash plus the notional plus the unrealized PnL: 799.6999 + 200.1 + 4.002 =
        // 1003.8019.
        assertEquals(0, new BigDecimal("1003.8019").compareTo(snapshot.equity()));
        assertEquals(0, new BigDecimal("0.2001").compareTo(snapshot.totalFees()));
        // Slippage is 0.05 per unit over two units, which is 0.1; the rejected fill adds nothing.
        assertEquals(0, new BigDecimal("0.1").compareTo(snapshot.totalSlippage()));
        assertEquals(0, snapshot.maxDrawdown().signum());
    }

    private PaperFillArtifact fill(TradeSignalAction action, String mode, String price, String quantity) {
        // The signal id depends only on the action, so both fills carry "signal-BUY"; the
        // rejection comes from the mode, not from the id.
        TradeSignal signal = new TradeSignal("alpha", "ETHUSDT", "15m", action, "test", "TEST", Instant.EPOCH,
                Map.of("mode", mode, "signalId", "signal-" + action));
        return simulator.simulate(PaperFillRequest.quantity(signal, new BigDecimal(price), new BigDecimal(quantity)));
    }
}
