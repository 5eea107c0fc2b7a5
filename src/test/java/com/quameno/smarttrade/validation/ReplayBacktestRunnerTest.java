/*
 * Test of the replay's exit simulation through ReplayBacktestRunner: every simulated trade enters
 * at the entry candle's open slipped against the trader, pays the fee rate on the notional of both
 * legs, and books net PnL as gross PnL less those fees.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ReplayBacktestRunnerTest {

    @TempDir
    Path tempDir;

    @Test
    void exitSimulationAppliesSlippageAndFeesOnBothLegs() throws IOException {
        // The same mapper is passed to the loader and the runner.
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        Path file = ReplayTestCandles.write(tempDir.resolve("candles.ndjson"), 1500, 7L);
        List<MarketData> candles = new MarketDataReplayLoader(mapper).load(file);
        BigDecimal feeRate = new BigDecimal("0.0010");
        BigDecimal slippage = new BigDecimal("0.0005");
        PaperTestConfig defaults = PaperTestConfig.defaults(file, tempDir, new BigDecimal("1000"));
        // Only feeFee rate (0.0010) and slippage (0.0005) differ from the defaults built for a
        // balance of 1000; every other field is copied across unchanged.
        PaperTestConfig paperConfig = new PaperTestConfig(file, tempDir, defaults.maxTrades(), feeRate, slippage,
                defaults.initialBalance(), defaults.minOrderQty(), defaults.qtyStep(), defaults.tickSize(),
                defaults.minNotional(), defaults.maxHoldCandles());

        ExpectancyReport report = new ReplayBacktestRunner(mapper, new ExpectancyReportService())
                .run(AgentConfig.defaultConfig(), paperConfig, PaperTestScenario.baseline(), candles);

        Map<Instant, MarketData> byTime = candles.stream()
                .collect(Collectors.toMap(MarketData::getTimestamp, Function.identity()));
        // The formulas below are checked only on trades whose exit reason does not contain +FINAL.
        List<PaperTrade> singleExitTrades = report.tradeDiagnostics().stream()
                .filter(trade -> !trade.exitReason().contains("+FINAL"))
                .toList();
        // Without this check, an empty list would let the loop pass without checking anything.
        assertFalse(singleExitTrades.isEmpty());
        for (PaperTrade trade : singleExitTrades) {
            // entryTime must equal a candle timestamp exactly; otherwise get returns null and the
            // test fails with an exception.
            BigDecimal open = byTime.get(trade.entryTime()).getOpen();
            // For example, an open of 30000 gives 30015 for a BUY and 29985 for a SELL. The value
            // is rounded half up to 4 places before it is compared with the stored entry price.
            BigDecimal slipped = trade.side() == SignalType.BUY
                    ? open.multiply(BigDecimal.ONE.add(slippage))
                    : open.multiply(BigDecimal.ONE.subtract(slippage));
            assertEquals(0, slipped.setScale(4, RoundingMode.HALF_UP).compareTo(trade.entryPrice()));
            // Fees are charged at the fee rate on both legs, rounded to 8 places. For example,
            // 0.01 entered at 30015 and exited at 30100 gives (300.15 + 301.00) × 0.001 = 0.60115.
            BigDecimal fees = trade.quantity().multiply(trade.entryPrice())
                    .add(trade.quantity().multiply(trade.exitPrice()))
                    .multiply(feeRate).setScale(8, RoundingMode.HALF_UP);
            assertEquals(0, fees.compareTo(trade.fees()));
            // compareTo is used so that BigDecimal scale differences do not fail equal amounts.
            assertEquals(0, trade.grossPnl().subtract(fees).compareTo(trade.netPnl()));
        }
    }
}
