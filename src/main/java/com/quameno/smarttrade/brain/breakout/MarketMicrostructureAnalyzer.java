/*
 * Turns the candle at signalIndex, up to 20 candles before it and an optional order book into a
 * MarketMicrostructureSnapshot of breakout-confirmation ratios. analyze walks the prior window
 * once to collect ranges and volumes. It then scores the signal candle's body, close location and
 * rejection wick against the breakout direction, and compares its volume and range with the
 * window's mean volume and median range. Spread and top-five depth imbalance come from
 * bookMetrics. Missing inputs add warning codes instead of failing, and an invalid index yields an
 * all-zero snapshot.
 */
package com.quameno.smarttrade.brain.breakout;

import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.sensor.model.OrderBook;
import com.quameno.smarttrade.sensor.model.OrderBookEntry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class MarketMicrostructureAnalyzer {
    /**
     * Number of candles before the signal candle used as the baseline; fewer are used near the
     * start of the list.
     */
    private static final int DEFAULT_LOOKBACK = 20;

    public MarketMicrostructureSnapshot analyze(List<MarketData> candles, int signalIndex, BreakoutDirection direction) {
        // Passes no order book, so the result always carries the order-book-unavailable warning.
        return analyze(candles, signalIndex, direction, null);
    }

    public MarketMicrostructureSnapshot analyze(List<MarketData> candles, int signalIndex, BreakoutDirection direction,
            OrderBook orderBook) {
        // An out-of-range index returns the zeroed snapshot with one warning instead of throwing
        // from candles.get.
        if (candles == null || candles.isEmpty() || signalIndex < 0 || signalIndex >= candles.size()) {
            return unavailable("BREAKOUT_MICROSTRUCTURE_NO_SIGNAL_CANDLE");
        }
        // A null direction becomes NONE, which makes body ratio, close location and wick all zero
        // below.
        BreakoutDirection side = direction == null ? BreakoutDirection.NONE : direction;
        MarketData signal = candles.get(signalIndex);
        // The window excludes the signal candle: signalIndex 30 gives candles 10..29 (20 samples),
        // signalIndex 5 gives 0..4 (5 samples), and signalIndex 0 gives none.
        int start = Math.max(0, signalIndex - DEFAULT_LOOKBACK);
        List<BigDecimal> priorRanges = new ArrayList<>();
        List<BigDecimal> priorVolumes = new ArrayList<>();
        for (int i = start; i < signalIndex; i++) {
            MarketData candle = candles.get(i);
            priorRanges.add(range(candle));
            priorVolumes.add(BreakoutMath.nonNegative(candle.getVolume()));
        }
        List<String> warnings = new ArrayList<>();
        // Index 0 leaves both lists empty, so the volume and range ratios have no baseline to
        // compare with; the warning records that.
        if (priorRanges.isEmpty()) {
            warnings.add("BREAKOUT_MICROSTRUCTURE_INSUFFICIENT_LOOKBACK");
        }
        BigDecimal signalRange = range(signal);
        BigDecimal body = BreakoutMath.value(signal.getClose()).subtract(BreakoutMath.value(signal.getOpen())).abs();
        // The body counts only when the candle closed in the breakout direction, so a falling
        // candle on a bullish signal scores zero even with a large body.
        BigDecimal bodyRatio = directionalBody(signal, side) ? BreakoutMath.divide(body, signalRange) : BigDecimal.ZERO;
        BigDecimal closeLocation = directionalCloseLocation(signal, signalRange, side);
        BigDecimal rejectionWick = directionalRejectionWick(signal, side);
        // The wick is measured against the body, floored at 1e-8 so a doji's zero body still gives
        // a nonzero divisor; bullish high 110, open 102, close 108 gives wick 2 over body 6, about
        // 0.33.
        BigDecimal wickRatio = BreakoutMath.divide(rejectionWick, body.max(new BigDecimal("0.00000001")));
        // Raw signal volume over the mean of the non-negative prior volumes; average returns zero
        // for an empty window.
        BigDecimal volumeRatio = BreakoutMath.divide(BreakoutMath.value(signal.getVolume()), average(priorVolumes));
        // The baseline is the median of prior ranges, so one outlier candle in the window does not
        // move it.
        BigDecimal rangeExpansion = BreakoutMath.divide(signalRange, BreakoutMath.median(priorRanges));
        BookMetrics book = bookMetrics(orderBook);
        if (!book.available()) {
            warnings.add("BREAKOUT_MICROSTRUCTURE_ORDER_BOOK_UNAVAILABLE");
        }
        return new MarketMicrostructureSnapshot(signal.getClose(), volumeRatio, rangeExpansion, bodyRatio,
                closeLocation, wickRatio, book.spreadPct(), book.imbalance(), priorRanges.size(), book.available(),
                warnings);
    }

    private BigDecimal range(MarketData candle) {
        return BreakoutMath.value(candle.getHigh()).subtract(BreakoutMath.value(candle.getLow())).abs();
    }

    /**
     * Fraction of the range between the close and the far extreme, where 1 means a close at the
     * high for bullish or at the low for bearish; bullish high 110, low 100, close 108 gives
     * (108-100)/10 = 0.8.
     */
    private BigDecimal directionalCloseLocation(MarketData candle, BigDecimal candleRange, BreakoutDirection direction) {
        if (direction == BreakoutDirection.BEARISH) {
            return BreakoutMath.divide(BreakoutMath.value(candle.getHigh()).subtract(BreakoutMath.value(candle.getClose())), candleRange);
        }
        if (direction == BreakoutDirection.BULLISH) {
            return BreakoutMath.divide(BreakoutMath.value(candle.getClose()).subtract(BreakoutMath.value(candle.getLow())), candleRange);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns the wick that pushed back against the breakout: the upper wick for bullish, the
     * lower wick for bearish, floored at zero; NONE gives zero.
     */
    private BigDecimal directionalRejectionWick(MarketData candle, BreakoutDirection direction) {
        if (direction == BreakoutDirection.BEARISH) {
            return BreakoutMath.value(candle.getOpen()).min(BreakoutMath.value(candle.getClose()))
                    .subtract(BreakoutMath.value(candle.getLow()))
                    .max(BigDecimal.ZERO);
        }
        if (direction == BreakoutDirection.BULLISH) {
            return BreakoutMath.value(candle.getHigh())
                    .subtract(BreakoutMath.value(candle.getOpen()).max(BreakoutMath.value(candle.getClose())))
                    .max(BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }

    /**
     * True only when the candle's direction matches; open equal to close is false for both sides,
     * and NONE is always false.
     */
    private boolean directionalBody(MarketData candle, BreakoutDirection direction) {
        return direction == BreakoutDirection.BULLISH && BreakoutMath.value(candle.getClose()).compareTo(BreakoutMath.value(candle.getOpen())) > 0
                || direction == BreakoutDirection.BEARISH && BreakoutMath.value(candle.getClose()).compareTo(BreakoutMath.value(candle.getOpen())) < 0;
    }

    /**
     * Mean rounded to 8 decimals HALF_UP; an empty list gives zero instead of dividing by zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        if (values.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(values.size()), 8, RoundingMode.HALF_UP);
    }

    /**
     * Needs both sides non-empty and takes the best prices from index 0, so it relies on each list
     * holding its best level first.
     */
    private BookMetrics bookMetrics(OrderBook orderBook) {
        if (orderBook == null || empty(orderBook.getBids()) || empty(orderBook.getAsks())) {
            return new BookMetrics(false, BigDecimal.ZERO, BigDecimal.ZERO);
        }
        OrderBookEntry bestBid = orderBook.getBids().get(0);
        OrderBookEntry bestAsk = orderBook.getAsks().get(0);
        BigDecimal bid = BreakoutMath.value(bestBid.getPrice());
        BigDecimal ask = BreakoutMath.value(bestAsk.getPrice());
        // The spread is a fraction of the midpoint, not multiplied by 100: bid 99.9 and ask 100.1
        // give midpoint 100 and spreadPct 0.002. A crossed book, with ask below bid, gives zero.
        BigDecimal midpoint = bid.add(ask).divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP);
        BigDecimal spreadPct = BreakoutMath.divide(ask.subtract(bid).max(BigDecimal.ZERO), midpoint);
        BigDecimal bidQty = depthQuantity(orderBook.getBids());
        BigDecimal askQty = depthQuantity(orderBook.getAsks());
        BigDecimal total = bidQty.add(askQty);
        // Imbalance lies in -1..1 and is positive when bids outweigh asks: 30 bid against 10 ask
        // gives (30-10)/40 = 0.5. Zero total depth gives zero instead of dividing by zero.
        BigDecimal imbalance = total.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : bidQty.subtract(askQty).divide(total, 8, RoundingMode.HALF_UP);
        return new BookMetrics(true, spreadPct, imbalance);
    }

    // Sums the quantity of the top five levels on one side of the book.
    private BigDecimal depthQuantity(List<OrderBookEntry> levels) {
        return levels.stream()
                .limit(5)
                .map(level -> BreakoutMath.nonNegative(level.getQuantity()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private boolean empty(List<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Every metric is zero, with no lookback samples and no order book; the single warning names
     * the reason.
     */
    private MarketMicrostructureSnapshot unavailable(String warning) {
        return new MarketMicrostructureSnapshot(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, false,
                List.of(warning));
    }

    /**
     * available is false only together with zero spread and zero imbalance.
     */
    private record BookMetrics(boolean available, BigDecimal spreadPct, BigDecimal imbalance) {
    }
}
