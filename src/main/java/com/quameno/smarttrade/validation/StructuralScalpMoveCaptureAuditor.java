/*
 * Measures how much of a signal's move could have been captured, by replaying closed candles after
 * entry. audit() builds a CONFIRMED sample and, for four setup types, an entry shifted one candle
 * earlier. Each sample combines a projection from RemainingExpansionAnalyzer, taken at the
 * confirmation candle, with the favorable excursion and best close-based gain realized over a
 * bounded horizon, minus modelled costs. report() groups the samples by setup and variant and
 * averages them into summaries.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StructuralScalpMoveCaptureAuditor {

    private static final int SCALE = 8;
    /**
     * An extra cost of 0.02% of price, added once per trade in totalPointCost.
     */
    private static final BigDecimal TRAILING_FRICTION_RATE = new BigDecimal("0.00020");
    private static final int DEFAULT_HORIZON_CANDLES = 12;

    /**
     * One analyzer per auditor, shared by every sample call.
     */
    private final RemainingExpansionAnalyzer expansionAnalyzer = new RemainingExpansionAnalyzer();

    public List<MoveCaptureAuditSample> audit(
            StructuralScalpSignal signal,
            List<MarketData> candles,
            PaperTestConfig config
    ) {
        // Clamps the horizon to the range 1 to 12. Example: maxHoldCandles 30 gives 12, and 0
        // gives 1.
        int horizon = Math.max(1, Math.min(DEFAULT_HORIZON_CANDLES, config.maxHoldCandles()));
        List<MoveCaptureAuditSample> samples = new ArrayList<>();
        samples.add(sample(
                signal,
                candles,
                config,
                StructuralScalpEntryVariant.CONFIRMED,
                signal.entryCandleIndex(),
                horizon,
                false
        ));
        // An early variant needs a previous candle to exist, hence entry index > 0.
        if (supportsEarlyCounterfactual(signal.setupType()) && signal.entryCandleIndex() > 0) {
            samples.add(sample(
                    signal,
                    candles,
                    config,
                    StructuralScalpEntryVariant.EARLY_ONE_CANDLE,
                    signal.entryCandleIndex() - 1,
                    horizon,
                    true
            ));
        }
        // The returned list is immutable.
        return List.copyOf(samples);
    }

    public StructuralScalpMoveCaptureAuditReport report(
            List<MoveCaptureAuditSample> samples,
            int horizonCandles
    ) {
        // LinkedHashMap keeps the groups in the order their first sample appeared.
        Map<String, List<MoveCaptureAuditSample>> grouped = new LinkedHashMap<>();
        for (MoveCaptureAuditSample sample : samples) {
            String key = sample.setupType().name() + "|" + sample.entryVariant().name();
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(sample);
        }
        List<MoveCaptureAuditSummary> summaries = grouped.values().stream()
                .map(this::summarize)
                .toList();
        // Counted by the CONFIRMED variant, and reported as auditedSignals.
        long confirmed = samples.stream()
                .filter(sample -> sample.entryVariant() == StructuralScalpEntryVariant.CONFIRMED)
                .count();
        // Counted by the counterfactual flag rather than by variant name.
        long early = samples.stream()
                .filter(MoveCaptureAuditSample::counterfactualOnly)
                .count();
        return new StructuralScalpMoveCaptureAuditReport(
                horizonCandles,
                confirmed,
                early,
                summaries,
                List.copyOf(samples),
                "Outcome fields use future candles for audit only. EARLY_ONE_CANDLE is counterfactual shadow data and does not authorize or simulate an executable order."
        );
    }

    /**
     * Both variants use the context at the confirmation candle, so shifting the entry changes the
     * realized prices but not the inputs to the projection, apart from the variant itself.
     */
    private MoveCaptureAuditSample sample(
            StructuralScalpSignal signal,
            List<MarketData> candles,
            PaperTestConfig config,
            StructuralScalpEntryVariant variant,
            int entryIndex,
            int horizon,
            boolean counterfactualOnly
    ) {
        StructuralScalpContext signalContext =
                StructuralScalpContext.from(candles, signal.confirmationCandleIndex());
        RemainingExpansionAnalyzer.RemainingExpansion projection = expansionAnalyzer.analyze(
                signalContext,
                signal.side(),
                signal.setupType(),
                variant
        );
        // Entry is at the open of the entry candle.
        BigDecimal entryPrice = candles.get(entryIndex).getOpen();
        BigDecimal costPoints = totalPointCost(entryPrice, config.feeRate(), config.slippageRate());
        // The window is inclusive, so it spans up to horizon+1 candles, cut at the last candle.
        int end = Math.min(candles.size() - 1, entryIndex + horizon);
        BigDecimal available = zero();
        BigDecimal gross = zero();
        // available is the largest high or low excursion in the trade's favor. gross is the best
        // close-based gain, never below zero.
        for (int index = entryIndex; index <= end; index++) {
            MarketData candle = candles.get(index);
            available = available.max(favorableExtreme(signal.side(), entryPrice, candle));
            BigDecimal close = directional(signal.side(), entryPrice, candle.getClose());
            gross = gross.max(close.max(BigDecimal.ZERO));
        }
        // Net can be negative when costs exceed the best close gain. Only net above zero marks the
        // sample as net-capturable.
        BigDecimal net = gross.subtract(costPoints).setScale(SCALE, RoundingMode.HALF_UP);
        List<String> notes = counterfactualOnly
                ? List.of("SHADOW_COUNTERFACTUAL_NOT_EXECUTION_ELIGIBLE", "ENTRY_SHIFTED_ONE_CANDLE_EARLIER")
                : List.of("CLOSED_BAR_CAPTURABILITY_AUDIT");
        // The capturable estimate error is realized gross minus the projected capturable move, so
        // a positive value means the projection was too low.
        return new MoveCaptureAuditSample(
                signal.setupType(),
                variant,
                signal.side(),
                signal.signalCandleIndex(),
                signal.confirmationCandleIndex(),
                entryIndex,
                entryPrice.setScale(SCALE, RoundingMode.HALF_UP),
                costPoints,
                projection.availableMoveEstimate(),
                projection.capturableMoveEstimate(),
                available.setScale(SCALE, RoundingMode.HALF_UP),
                gross.setScale(SCALE, RoundingMode.HALF_UP),
                net,
                ratio(gross, available),
                gross.subtract(projection.capturableMoveEstimate()).setScale(SCALE, RoundingMode.HALF_UP),
                net.compareTo(BigDecimal.ZERO) > 0,
                counterfactualOnly,
                notes
        );
    }

    /**
     * Every sample in a group shares setup and variant, and groups are created on insert, so the
     * first sample exists and labels the whole group.
     */
    private MoveCaptureAuditSummary summarize(List<MoveCaptureAuditSample> samples) {
        MoveCaptureAuditSample first = samples.get(0);
        BigDecimal averageEstimatedAvailable = average(samples.stream()
                .map(MoveCaptureAuditSample::estimatedAvailableMove)
                .toList());
        BigDecimal averageRealizedCapturable = average(samples.stream()
                .map(MoveCaptureAuditSample::realizedCapturableGrossMove)
                .toList());
        long netCapturable = samples.stream()
                .filter(MoveCaptureAuditSample::netCapturable)
                .count();
        // The last field divides two averages, which is not the same as averaging the per-sample
        // ratios passed just before it.
        return new MoveCaptureAuditSummary(
                first.setupType(),
                first.entryVariant(),
                samples.size(),
                netCapturable,
                ratio(BigDecimal.valueOf(netCapturable), BigDecimal.valueOf(samples.size())),
                averageEstimatedAvailable,
                average(samples.stream().map(MoveCaptureAuditSample::estimatedCapturableMove).toList()),
                average(samples.stream().map(MoveCaptureAuditSample::realizedAvailableMove).toList()),
                averageRealizedCapturable,
                average(samples.stream().map(MoveCaptureAuditSample::realisticallyCapturableNetMove).toList()),
                average(samples.stream().map(MoveCaptureAuditSample::availableToCapturableRatio).toList()),
                average(samples.stream().map(MoveCaptureAuditSample::capturableEstimateError).toList()),
                ratio(averageRealizedCapturable, averageEstimatedAvailable)
        );
    }

    /**
     * Only these four setups get an early one-candle counterfactual.
     */
    private boolean supportsEarlyCounterfactual(StructuralScalpSetupType type) {
        return type == StructuralScalpSetupType.EMA_RECLAIM
                || type == StructuralScalpSetupType.EMA_DEFENSE
                || type == StructuralScalpSetupType.BREAKOUT_RETEST
                || type == StructuralScalpSetupType.PULLBACK_CONTINUATION;
    }

    /**
     * Round-trip fees count twice, slippage 2.5 times, plus trailing friction. Example: price 100,
     * fee 0.001, slippage 0.0005 gives 0.2 + 0.125 + 0.02 = 0.345.
     */
    private BigDecimal totalPointCost(BigDecimal price, BigDecimal feeRate, BigDecimal slippageRate) {
        return price.multiply(feeRate)
                .multiply(new BigDecimal("2"))
                .add(price.multiply(slippageRate).multiply(new BigDecimal("2.50")))
                .add(price.multiply(TRAILING_FRICTION_RATE))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Any side other than BUY is treated as a short, measured from the candle low.
     */
    private BigDecimal favorableExtreme(SignalType side, BigDecimal entryPrice, MarketData candle) {
        if (side == SignalType.BUY) {
            return candle.getHigh().subtract(entryPrice).max(BigDecimal.ZERO);
        }
        return entryPrice.subtract(candle.getLow()).max(BigDecimal.ZERO);
    }

    /**
     * Signed result, so an adverse close is negative. The caller floors it at zero.
     */
    private BigDecimal directional(SignalType side, BigDecimal entryPrice, BigDecimal price) {
        return side == SignalType.BUY
                ? price.subtract(entryPrice)
                : entryPrice.subtract(price);
    }

    /**
     * An empty list returns zero at scale 8.
     */
    private BigDecimal average(List<BigDecimal> values) {
        return values.isEmpty()
                ? zero()
                : values.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(values.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * A null or zero denominator returns zero, so a sample with no available move has ratio 0
     * rather than throwing.
     */
    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator) {
        return denominator == null || denominator.compareTo(BigDecimal.ZERO) == 0
                ? zero()
                : numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
