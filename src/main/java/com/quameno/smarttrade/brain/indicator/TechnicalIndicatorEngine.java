/*
 * Computes the indicator snapshot the pipeline works from: fast and slow EMA of closes, RSI, the
 * latest volume and its moving average. Periods come from AgentConfig and are read on every call.
 * The input is validated first, then closes and volumes are pulled into parallel lists for the
 * per-indicator calculators. The result is stamped with the last candle's timestamp and logged
 * before it is returned.
 */
package com.quameno.smarttrade.brain.indicator;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.List;

public class TechnicalIndicatorEngine implements IndicatorEngine {

    private final AgentConfig agentConfig;
    private final ExponentialMovingAverageCalculator emaCalculator;
    private final RelativeStrengthIndexCalculator rsiCalculator;
    private final VolumeAnalysisCalculator volumeAnalysisCalculator;
    private final AgentLogger logger;

    public TechnicalIndicatorEngine(
            AgentConfig agentConfig,
            ExponentialMovingAverageCalculator emaCalculator,
            RelativeStrengthIndexCalculator rsiCalculator,
            VolumeAnalysisCalculator volumeAnalysisCalculator,
            AgentLogger logger
    ) {
        this.agentConfig = agentConfig;
        this.emaCalculator = emaCalculator;
        this.rsiCalculator = rsiCalculator;
        this.volumeAnalysisCalculator = volumeAnalysisCalculator;
        this.logger = logger;
    }

    /**
     * Calculates technical indicators from MarketData and returns an IndicatorResult.
     * This layer contains no strategy, signal, AI, or execution logic.
     */
    @Override
    public IndicatorResult calculate(List<MarketData> marketDataWindow) {
        // Validation must come before the mapping below: a null candle or field would otherwise
        // fail inside the streams or the calculators with a less specific error.
        validateInput(marketDataWindow);

        // The closes and volumes lists keep candle order, so index i in each refers to the same
        // candle and the last element is the newest.
        List<BigDecimal> closes = marketDataWindow.stream()
                .map(MarketData::getClose)
                .toList();
        List<BigDecimal> volumes = marketDataWindow.stream()
                .map(MarketData::getVolume)
                .toList();

        BigDecimal emaFast = emaCalculator.calculate(
                closes,
                agentConfig.activeEmaFastPeriod()
        );

        BigDecimal emaSlow = emaCalculator.calculate(
                closes,
                agentConfig.activeEmaSlowPeriod()
        );

        BigDecimal rsi = rsiCalculator.calculate(
                closes,
                agentConfig.activeRsiPeriod()
        );

        // Volume is the newest candle's raw value. The average below includes that same candle, so
        // a spike lifts both sides of any comparison.
        BigDecimal volume = marketDataWindow.get(marketDataWindow.size() - 1).getVolume();
        BigDecimal avgVolume = volumeAnalysisCalculator.average(
                volumes,
                agentConfig.getAvgVolumePeriod()
        );

        IndicatorResult indicatorResult = IndicatorResult.builder()
                .emaFast(emaFast)
                .emaSlow(emaSlow)
                .rsi(rsi)
                .volume(volume)
                .avgVolume(avgVolume)
                .timestamp(marketDataWindow.get(marketDataWindow.size() - 1).getTimestamp())
                .build();

        logger.info(
                "Indicator values emaFast={} emaSlow={} rsi={} volume={} avgVolume={}",
                indicatorResult.getEmaFast(),
                indicatorResult.getEmaSlow(),
                indicatorResult.getRsi(),
                indicatorResult.getVolume(),
                indicatorResult.getAvgVolume()
        );

        return indicatorResult;
    }

    private void validateInput(List<MarketData> marketDataWindow) {
        if (marketDataWindow == null || marketDataWindow.isEmpty()) {
            throw new IllegalArgumentException("Market data is required for indicator calculation");
        }

        // The window must satisfy the largest need: the slow EMA period, RSI period plus one (RSI
        // works on differences between consecutive closes), or the volume-average period. For
        // example, slow 21, RSI 14 and volume 20 give max(21, 15, 20) = 21 candles.
        int requiredSize = Math.max(
                agentConfig.activeEmaSlowPeriod(),
                Math.max(agentConfig.activeRsiPeriod() + 1, agentConfig.getAvgVolumePeriod())
        );

        if (marketDataWindow.size() < requiredSize) {
            throw new IllegalArgumentException(
                    "Not enough market data to calculate indicators; required=" + requiredSize
            );
        }

        // Every candle is checked, not just the latest, because all closes and volumes feed the
        // calculators; the reported index points to the first bad entry.
        for (int index = 0; index < marketDataWindow.size(); index++) {
            MarketData candle = marketDataWindow.get(index);
            if (candle == null
                    || candle.getTimestamp() == null
                    || candle.getClose() == null
                    || candle.getVolume() == null) {
                throw new IllegalArgumentException("Market data contains null candle fields at index=" + index);
            }
        }
    }

    /**
     * Uses the same formula as validateInput so callers can request just enough candles; the two
     * expressions must be changed together or windows will be rejected.
     */
    public int requiredCandles() {
        return Math.max(
                agentConfig.activeEmaSlowPeriod(),
                Math.max(agentConfig.activeRsiPeriod() + 1, agentConfig.getAvgVolumePeriod())
        );
    }
}
