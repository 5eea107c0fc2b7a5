/*
 * Test data for the validation lab: a seeded random walk of 1-minute candles that switches
 * between up, down, choppy and burst regimes, written as one JSON candle per line the way
 * MarketDataReplayLoader reads it.
 */
package com.quameno.smarttrade.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class ReplayTestCandles {

    /**
     * Timestamps are written in epoch seconds, one minute apart from this start.
     */
    static final long START_EPOCH_SECONDS = 1_717_200_000L;

    private ReplayTestCandles() {
    }

    /**
     * new Random(seed) makes the output a fixed function of minutes and seed, so a given seed
     * always writes the same candles.
     */
    static Path write(Path file, int minutes, long seed) throws IOException {
        Random random = new Random(seed);
        List<String> lines = new ArrayList<>();
        double price = 30_000.0;
        int regime = 0;
        int left = 0;
        for (int i = 0; i < minutes; i++) {
            // left counts the minutes still to run in the regime. Starting at 0 forces a draw on
            // the first minute, and each regime then lasts 61 to 360 minutes.
            if (left-- <= 0) {
                regime = random.nextInt(4);
                left = 60 + random.nextInt(300);
            }
            // Regimes 0 and 1 trend up and down, regime 2 is flat, and regime 3 is a burst that
            // draws its direction again every minute.
            double drift = switch (regime) {
                case 0 -> 0.00012;
                case 1 -> -0.00012;
                case 2 -> 0.0;
                default -> random.nextBoolean() ? 0.0006 : -0.0006;
            };
            double vol = regime == 2 ? 0.0005 : regime == 3 ? 0.0018 : 0.0009;
            double open = price;
            double close = open * (1 + drift + random.nextGaussian() * vol);
            double high = Math.max(open, close) * (1 + Math.abs(random.nextGaussian() * vol * 0.6));
            double low = Math.min(open, close) * (1 - Math.abs(random.nextGaussian() * vol * 0.6));
            // Volume is tripled in bursts and grows with the candle body. For example, a 0.1% move
            // multiplies it by 1 + 0.001 × 300 = 1.3.
            double volume = Math.abs(12 + random.nextGaussian() * 4) * (regime == 3 ? 3 : 1)
                    * (1 + Math.abs(close - open) / open * 300);
            // Locale.ROOT keeps a dot as the decimal separator on any machine. Prices are printed
            // to 2 places.
            lines.add(String.format(Locale.ROOT,
                    "{\"timestamp\":%d,\"open\":%.2f,\"high\":%.2f,\"low\":%.2f,\"close\":%.2f,\"volume\":%.4f}",
                    START_EPOCH_SECONDS + 60L * i, open, high, low, close, volume));
            // The next open is the unrounded close, so printed opens and closes can differ in the
            // last cent.
            price = close;
        }
        Files.write(file, lines);
        return file;
    }
}
