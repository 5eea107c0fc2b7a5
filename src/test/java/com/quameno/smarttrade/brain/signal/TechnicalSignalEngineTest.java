/*
 * Tests of the plain EMA/RSI/volume rule of TechnicalSignalEngine: a trend with RSI in its band and
 * confirmed volume gives a directional signal, RSI outside the band gives none.
 */
package com.quameno.smarttrade.brain.signal;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.memory.log.Slf4jAgentLogger;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TechnicalSignalEngineTest {

    /**
     * Anti-chop is off here so only the EMA, RSI and volume rule decides; the chop test builds its
     * own engine with defaults.
     */
    private final TechnicalSignalEngine engine = new TechnicalSignalEngine(
            AgentConfig.defaultConfig().toBuilder().antiChopEnabled(false).build(),
            new Slf4jAgentLogger(TechnicalSignalEngineTest.class));

    /**
     * Average volume is fixed at 100, so a volume of 120 is 1.2 times average.
     */
    private static IndicatorResult indicators(String fast, String slow, String rsi, String volume) {
        return IndicatorResult.builder()
                .emaFast(new BigDecimal(fast))
                .emaSlow(new BigDecimal(slow))
                .rsi(new BigDecimal(rsi))
                .volume(new BigDecimal(volume))
                .avgVolume(new BigDecimal("100"))
                .timestamp(Instant.parse("2024-01-01T00:00:00Z"))
                .build();
    }

    @Test
    void trendWithRsiInBandAndVolumeGivesDirectionalSignal() {
        // BUY comes from fast 101 over slow 100 with RSI 60; the SELL case mirrors it with fast 99
        // under slow 100 and RSI 40, both at the same volume.
        assertEquals(SignalType.BUY, engine.generate(indicators("101", "100", "60", "120")).getSignalType());
        assertEquals(SignalType.SELL, engine.generate(indicators("99", "100", "40", "120")).getSignalType());
    }

    @Test
    void rsiOutsideTheTrendBandGivesNoSignal() {
        // Same rising trend and volume as the BUY case; only RSI moves to 85, so the NONE comes
        // from the RSI band.
        Signal signal = engine.generate(indicators("101", "100", "85", "120"));
        assertEquals(SignalType.NONE, signal.getSignalType());
        assertTrue(signal.getReason().contains("RSI not aligned with trend"), signal.getReason());
    }

    @Test
    void twoChopFlagsBelowTheBlockScoreLowerConfidence() {
        // Default anti-chop: block score 3, penalty 0.10. Low spread and neutral RSI are two flags.
        Signal signal = new TechnicalSignalEngine(AgentConfig.defaultConfig(), new Slf4jAgentLogger(TechnicalSignalEngineTest.class))
                .generate(indicators("100.01", "100", "52", "120"));
        assertEquals(SignalType.BUY, signal.getSignalType());
        // Expected with scale 2, since BigDecimal equals compares scale as well as value.
        assertEquals(new BigDecimal("0.60"), signal.getConfidence());
    }
}
