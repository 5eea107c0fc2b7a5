/*
 * Gates a trade on a bearish higher-timeframe bias derived from five-minute candles up to the
 * decision index. The candles are grouped into clock hours by timestamp, and only hours holding at
 * least 12 candles contribute a close. A 21-period EMA over those hourly closes is compared with
 * its value three hours earlier. Null or empty input, too few hours, or any non-bearish reading
 * rejects.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HtfBearishBiasGate {

    /**
     * Hours with fewer candles than this are skipped as incomplete, which usually drops the hour
     * in progress.
     */
    private static final int CANDLES_PER_HOUR = 12;
    private static final int EMA_PERIOD = 21;
    private static final int SLOPE_LOOKBACK_HOURS = 3;

    public Decision evaluate(
            List<MarketData> fiveMinuteCandles,
            int decisionIndex
    ) {
        if (fiveMinuteCandles == null
                || fiveMinuteCandles.isEmpty()
                || decisionIndex < 0) {
            return Decision.reject(
                    "PROFILE_REJECT_SELL_RETEST_HTF_SAMPLE_INSUFFICIENT"
            );
        }

        // Clamps to the list size, so an index past the end uses every candle; candles after
        // decisionIndex never count.
        int stop = Math.min(
                fiveMinuteCandles.size(),
                decisionIndex + 1
        );

        List<BigDecimal> hourlyCloses = completedHourlyCloses(
                fiveMinuteCandles.subList(0, stop)
        );

        // Requires at least 24 hourly closes, so the EMA at the earlier point, three hours back,
        // still covers 21 closes.
        if (hourlyCloses.size() < EMA_PERIOD + SLOPE_LOOKBACK_HOURS) {
            return Decision.reject(
                    "PROFILE_REJECT_SELL_RETEST_HTF_SAMPLE_INSUFFICIENT"
            );
        }

        int last = hourlyCloses.size() - 1;

        BigDecimal latestClose = hourlyCloses.get(last);
        BigDecimal priorClose = hourlyCloses.get(last - SLOPE_LOOKBACK_HOURS);

        BigDecimal latestEma = ema(
                hourlyCloses,
                last
        );

        BigDecimal priorEma = ema(
                hourlyCloses,
                last - SLOPE_LOOKBACK_HOURS
        );

        // All three must hold: the close is below the close three hours earlier, the EMA fell over
        // the same span, and the close is under the EMA. Equal values count as not bearish.
        boolean bearishBias =
                latestClose.compareTo(priorClose) < 0
                        && latestEma.compareTo(priorEma) < 0
                        && latestClose.compareTo(latestEma) < 0;

        return bearishBias
                ? Decision.allow()
                : Decision.reject(
                "PROFILE_REJECT_SELL_RETEST_HTF_NOT_BEARISH"
        );
    }

    /**
     * Buckets keep the order in which their hours first appear in the list, and the last candle in
     * each bucket supplies its close, so results follow list order rather than being sorted by
     * time. Candles without a timestamp are skipped.
     */
    private List<BigDecimal> completedHourlyCloses(
            List<MarketData> candles
    ) {
        Map<Long, List<MarketData>> hourlyBuckets =
                new LinkedHashMap<>();

        for (MarketData candle : candles) {
            Instant timestamp = candle.getTimestamp();

            if (timestamp == null) {
                continue;
            }

            // Integer division by 3600 maps each epoch second to its UTC hour.
            long bucket =
                    timestamp.getEpochSecond()
                            / 3600L;

            hourlyBuckets
                    .computeIfAbsent(
                            bucket,
                            ignored -> new ArrayList<>()
                    )
                    .add(candle);
        }

        List<BigDecimal> closes =
                new ArrayList<>();

        for (List<MarketData> bucket
                : hourlyBuckets.values()) {

            if (bucket.size()
                    >= CANDLES_PER_HOUR) {

                closes.add(
                        bucket.get(
                                bucket.size() - 1
                        ).getClose()
                );
            }
        }

        return closes;
    }

    /**
     * Seeds with the first close and folds every close up to endIndex, so each call rescans from
     * the start. The multiplier is 2/22 rounded to 12 places, about 0.090909090909.
     */
    private BigDecimal ema(
            List<BigDecimal> closes,
            int endIndex
    ) {
        BigDecimal multiplier =
                new BigDecimal("2")
                        .divide(
                                new BigDecimal(
                                        EMA_PERIOD + 1
                                ),
                                12,
                                RoundingMode.HALF_UP
                        );

        BigDecimal result =
                closes.get(0);

        for (int i = 1; i <= endIndex; i++) {
            result = closes.get(i)
                    .subtract(result)
                    .multiply(multiplier)
                    .add(result);
        }

        return result;
    }

    /**
     * allowed is true only with a null reason; every rejection names why.
     */
    public record Decision(
            boolean allowed,
            String rejectionReason
    ) {

        private static Decision allow() {
            return new Decision(
                    true,
                    null
            );
        }

        private static Decision reject(
                String reason
        ) {
            return new Decision(
                    false,
                    reason
            );
        }
    }
}
